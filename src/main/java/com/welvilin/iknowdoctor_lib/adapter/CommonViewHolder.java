/*
 * Caches a list row's child views by resource id and any objects by string key, so a row can be
 * bound again without looking its views up each time. A separate table links a caller's tag, such
 * as a row position, to the id last chosen by setViewTag, so getViewByTag can reach that view
 * later. setView must run before any view lookup that expects a result, and nothing may be called
 * after clear.
 */
package com.welvilin.iknowdoctor_lib.adapter;

import android.view.View;

import java.util.HashMap;

/**
 * 不用每次都findViewById，使用内存来存储每一个视图<br>
 * 用法,在子类的getView方法中   <br>
 * <br>一、在每一个Resource In Id中取Reource Id,即需要实例化的View
 * <br></br>mHwkHolder.setView(R.id.xx,convertView.findViewById(R.id.xxxx));
 * <br>二、存储数据
 * <br></br>mHwkHolder.setData("keyname","data");
 * <br>或自定义viewItem
 * <br></br>viewItem = new ViewItem();一个实体bean
 * <br></br>mHwkHolder.setData("keyname", mResource.topics.get(position));
 * <br></br>mHwkHolder.setViewTag(R.id.txtComment);
 * <br>三、更新数据源
 * <br></br>mHwkHolder = (CommonViewHolder) convertView.getTag();
 * <br>四、取数据过程
 * <br></br>viewItem = mHwkHolder.getData("keyname");
 * <br></br>mHwkHolder.setTag(position);
 */
public class CommonViewHolder {

	/* 永恒不变的主键，视图，对象 */
	private int mResId;//setViewTag设定的视图ID
	private HashMap<Integer, View> mapView ;
	private HashMap<String, Object> mapData ;
	/**
	 * Maps each tag to the id held in mResId when setTag ran; for example, setViewTag(7) then
	 * setTag(3) stores {3: 7}, and getViewByTag(3) returns the view cached under 7.
	 */
	private HashMap<Integer, Integer> mapTag ;
	
	public CommonViewHolder(){
		mapView = new HashMap<Integer, View>();
		mapData = new HashMap<String, Object>();
		//存放getViewByTag用的{tag,resid}
		mapTag = new HashMap<Integer, Integer>();
	}

	/**
	 * 把视图缓存起来<b></b>
	 * 用法：mHwkHolder.setView(R.id.xx,convertView.findViewById(R.id.xxxx));
	 */
	public void setView(int resid, View view) {
		mapView.put(resid, view);
	}

	/**
	 * 假定已经把视图缓存起来
	 * <br>用法：
	 * <br></br>mHwkHolder.setTag(position);
	 */
	public void setTag(int viewResId) {
		/*
		 * 把当前resId存放起来，重新在创建某个视图的时候需要
		 * 可以做为参考之用
		 */
		if(getTag() != 0)
			mapTag.put(viewResId, getTag());
	}

	/**
	 * 把已经缓存的视图的ID作为标记<b></b>
	 * 用法：mHwkHolder.setViewTag(R.id.txtComment);
	 */
	public void setViewTag(int restag) {
		// Both branches store the argument, so passing zero resets the marker and later setTag
		// calls record nothing.
		if (0 != restag) {
			mResId = restag;
		} else {
			mResId = 0;
		}
	}

	/**
	 * 返回已经缓存的视图ID的标记<b></b>
	 */
	public int getTag() {
		return mResId != 0 ? mResId : 0;
	}
	
	/**
	 * 根据标记取出缓存的视图<b></b>
	 */
	public View getViewByTag(int viewTag){
		// Needs an earlier setTag with this tag, because with no entry the lookup gives null,
		// which cannot be unboxed to int.
		return getView(mapTag.get(viewTag));
	}
	
	/**
	 * 根据标记取出缓存的视图<b></b>
	 */
	@SuppressWarnings("unchecked")
	public <T> T getViewByTag(Class<T> clazz,int viewTag){
		return (T) getView(mapTag.get(viewTag));
	}

	/**
	 * 取出所已经缓存的视图<b></b>
	 * 用法：TextView tview = mHwkHolder.getView(R.id.xx);
	 */
	@SuppressWarnings("unchecked")
	public <T> T getView(int viewResId) {
		// The cast is unchecked, so a wrong target type fails only where the caller uses the
		// result; an id never cached gives null.
		return (T) (mapView.containsKey(viewResId) ? mapView.get(viewResId) : null);
	}
	
	/**
	 * 取出所已经缓存的视图<b></b>
	 * 用法：TextView tview = mHwkHolder.getView(TextView.class, R.id.xx);
	 */
	@SuppressWarnings("unchecked")
	public <T> T getView(Class<T> clazz, int viewResId) {
		return (T) (mapView.containsKey(viewResId) ? mapView.get(viewResId) : null);
	}

	/**
	 * 添加数据<b></b>
	 * 用法：mHwkHolder.setData("com",mComment);
	 */
	public void setData(String keyName, Object object) {
		mapData.put(keyName, object);
	}

	/**
	 * 获取所添加数据<b></b>
	 * 用法：TextView tview = (TextView)mHwkHolder.getData("com");
	 */
	@SuppressWarnings("unchecked")
	public <T> T getData(String keyName) {
		// The adapter stores each row's item here, keyed by its position as a string.
		return (T) (mapData.containsKey(keyName) ? mapData.get(keyName) : null);
	}
	
	/**
	 * 获取所添加数据<b></b>
	 * 用法：TextView tview = mHwkHolder.getData(TextView.class,"com");
	 */
	@SuppressWarnings("unchecked")
	public <T> T getData(Class<T> clazz, String keyName) {
		return (T) (mapData.containsKey(keyName) ? mapData.get(keyName) : null);
	}
	
	/**
	 * 清除缓存视图
	 */
	public void clear(){
		// Each map is set to null after clearing, so the holder cannot be used again once cleared.
		mapView.clear();
		mapView = null;
		mapData.clear();
		mapData = null;
		mapTag.clear();
		mapTag = null;
	}
}
