package com.lidroid.xutils.widget.pulltofresh;

/**
 * Contract for the header or footer shown while the list is pulled or loading.
 */
public interface ILoadingLayout {
	/**
	 * 加载布局的状态。
	 */
	public static enum State {

		/** 空状态 */
		NONE,
		/** 重置 */
		RESET,
		/** 下拉刷新 */
		PULL_TO_REFRESH,
		/** 松开刷新 */
		RELEASE_TO_REFRESH,
		/** 正在刷新 */
		REFRESHING,
		/** 正在加载更多 */
		@Deprecated
		LOADING,
		/** 没有更多数据 */
		NO_MORE_DATA
	}
	
	/**
	 * The layout is expected to update what it shows to match the state it is given.
	 */
	public void setState(State state);
	public int getContentSize();

	public State getState();

	/**
	 * 设置用户拉动的距离
	 * @param value 拉动距离
	 */
	public void onPull(float value);
}
