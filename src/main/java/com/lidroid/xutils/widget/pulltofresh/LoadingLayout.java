package com.lidroid.xutils.widget.pulltofresh;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Header or footer of a PullToRefreshBase. Its content keeps its own height while this layout is
 * only as tall as it is pulled open, so the content is revealed rather than squeezed.
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private State mCurState = State.NONE;

	public LoadingLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The child is measured with no height limit, so it always gets its full height whatever
		// the open height is.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The layout itself reports the height its parent asked for, and the child is cut off
		// below it.
		setMeasuredDimension(getMeasuredWidth(), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	public void setState(State state) {
		// Setting the same state again does nothing, so onStateChanged runs once per change.
		if (mCurState != state) {
			mCurState = state;
			onStateChanged(state);
		}
	}

	@Override
	public State getState() {
		return mCurState;
	}

	/**
	 * Height of the content, the one open height at which the layout shows all of it.
	 */
	@Override
	public int getContentSize() {
		View content = getChildAt(0);
		// 0 before the first measure or with no child; pull() divides by it only when it is above
		// 0.
		return content == null ? 0 : content.getMeasuredHeight();
	}

	/**
	 * value is the open height divided by the content size: past 1, letting go starts loading.
	 */
	@Override
	public void onPull(float value) {
		// A refreshing layout is not moved back to a pull state by further pulling.
		if (mCurState != State.REFRESHING) {
			setState(value > 1 ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
		}
	}

	protected abstract void onStateChanged(State state);
}
