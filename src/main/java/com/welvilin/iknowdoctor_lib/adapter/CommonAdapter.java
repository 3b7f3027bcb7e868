package com.welvilin.iknowdoctor_lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter的基类
 * @param <TItem> 实体类
 */
public abstract class CommonAdapter<TItem> extends BaseAdapter {

	protected Context mContext;
	private List<TItem> dataItems;

	/**
	 * 解析xml文件用到的LayoutInflater
	 */
	private LayoutInflater inflater = null;
	private CommonViewHolder mHwkHolder = null;

	/**
	 * 构造方法
	 */
	public CommonAdapter(Context context, List<TItem> items) {
		this.mContext = context;
		this.dataItems = items;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 子类重写后才能NEW
	 */
	public abstract View getLayout(int position, CommonViewHolder holder);
	
	/**
	 * 子类重写后才能NEW
	 */
	public abstract void bindData(int position, CommonViewHolder holder);
	
	/**
	 * 子类重写后才能NEW
	 */
	public abstract int[] getResId();
	
	/**
	 * 子类可重写。</br>
	 * 可用view tag给按键设置标记，在listener里面设置时，不会错乱次序
	 */
	public void setTag(CommonViewHolder holder) {

	}
	
	/**
	 * 刷新、翻页重设数据
	 */
	public void reSetData(List<TItem> items){
		// Emptying the old list first also empties it for any caller still holding that list; the
		// adapter then keeps the passed list itself. The same list passed again is kept as it is.
		if(dataItems != null && dataItems != items && dataItems.size()>0) dataItems.clear();
		dataItems = items;
		this.notifyDataSetChanged();
	}
	
	/**
	 * 往原始list头部添加对象
	 */
	public void addData(List<TItem> items){		
		// Prepends the new items, so existing rows shift down by items.size(); this fails if the
		// current list is null or unmodifiable.
		dataItems.addAll(0, items);
		this.notifyDataSetChanged();
	}
	
	/**
	 * 用传入的list替换原始list
	 */
	public void addToData(List<TItem> items){		
		// Keeps a reference to the passed list, not a copy, so later changes by the caller show up
		// after the next notify.
		dataItems = items;		
		this.notifyDataSetChanged();
	}

	/* 公开资源 */

	public final View getContentView(int layoutid) {
		return inflater.inflate(layoutid, null);
	}

	public int getCount() {
		// A null list counts as zero rows, so the ListView can render before any data is set.
		return (dataItems != null && dataItems.size() > 0) ? dataItems.size() : 0;
	}

	public Object getItem(int position) {
		return dataItems.get(position);
	}

	public long getItemId(int position) {
		// The row position is used as the id, so ids are not stable across inserts at the head.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			mHwkHolder = new CommonViewHolder();

			setTag(mHwkHolder);

			convertView = getLayout(position, mHwkHolder);
			int[] ids = getResId();
			// A layout without declared ids would leave the holder empty, so this fails on the
			// first inflate.
			if (null == ids || ids.length <= 0) {
				throw new RuntimeException("not set array of resource id");
			} else {
				for (int id : ids) {
					mHwkHolder.setView(id, convertView.findViewById(id));
				}
			}
			// Storing the holder on the row view lets recycled rows skip the findViewById calls.
			convertView.setTag(mHwkHolder);

		} else {

			mHwkHolder = (CommonViewHolder) convertView.getTag();

		}

		// Runs on every bind, because a recycled holder may now show a different position.
		mHwkHolder.setTag(position);
		// The data key is the position as text, e.g. row 3 is stored under "3".
		mHwkHolder.setData(String.valueOf(position), dataItems.get(position));

		bindData(position, mHwkHolder);
		return convertView;
	}
	
	public void clear(){
		if(dataItems != null && dataItems.size()>0){
			dataItems.clear();
			// Lets go of the last bound holder without emptying it: its row view stays in the
			// list and is bound again later.
			mHwkHolder = null;
			this.notifyDataSetChanged();
		}
	}
}
