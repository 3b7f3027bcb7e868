/*
 * Adapts a two-level expandable list: string group titles, each with a list of News entries whose
 * name is shown as a child row. level2Data runs parallel to level1Data, so group i's children are
 * level2Data.get(i). The constructor and setData both store the two list references directly.
 * setData also calls notifyDataSetChanged so the list redraws.
 */
package com.welvilin.iknowdoctor.view.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.entity.SearchAllListBean.News;

import java.util.List;

/**
 * 搜索结果列表适配器
 * 
 */
public class SearchListAdapter extends BaseExpandableListAdapter {
	/**
	 * Used only to inflate the group and child row layouts.
	 */
	private Context context;
	/** 一级列表数据 */
	private List<String> level1Data;
	/** 二级列表数据 */
	private List<List<News>> level2Data;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 * @param level1Data
	 *            一级列表数据
	 * @param level2Data
	 *            二级列表数据
	 */
	public SearchListAdapter(Context context, List<String> level1Data,
			List<List<News>> level2Data) {
		super();
		this.context = context;
		this.level1Data = level1Data;
		this.level2Data = level2Data;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getGroupCount() {
		return level1Data.size();
	}

	/**
	 * level2Data needs an entry for every group index; fewer entries make this lookup throw
	 * IndexOutOfBoundsException.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return level2Data.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return level1Data.get(groupPosition);
	}

	@Override
	public News getChild(int groupPosition, int childPosition) {
		return level2Data.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is only the child's position, so children at the same position in different
		// groups share an id.
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder1 holder = null;
		if (convertView == null) {
			holder = new ViewHolder1();
			convertView = View.inflate(context,
					R.layout.inc_search_news_list_item, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder1) convertView.getTag();
		}
		holder.level1Title.setText(getGroup(groupPosition));

		// The arrow icon follows the expansion state: up when expanded, down when collapsed.
		if (isExpanded) {
			holder.img_down_up.setBackgroundResource(R.drawable.up_icon);
		} else {// true is Expanded or false is not isExpanded
			holder.img_down_up.setBackgroundResource(R.drawable.down_icon);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder2 holder = null;
		if (convertView == null) {
			holder = new ViewHolder2();
			// Child rows use the drug list item layout, and search_drug_name shows the News
			// entry's name.
			convertView = View.inflate(context,
					R.layout.inc_search_durg_list_item, null);
			holder.level2Title = (TextView) convertView.findViewById(R.id.search_drug_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder2) convertView.getTag();
		}
		holder.level2Title.setText(getChild(groupPosition, childPosition).name);
		return convertView;
	}

	/**
	 * 设置数据
	 * 
	 * @param level1Data
	 *            一级列表数据
	 * @param level2Data
	 *            二级列表数据
	 */
	public void setData(List<String> level1Data, List<List<News>> level2Data) {
		// Both lists are replaced together to keep group and child indexes aligned.
		this.level1Data = level1Data;
		this.level2Data = level2Data;
		this.notifyDataSetChanged();
	}

	/**
	 * 提供给一级列表使用的ViewHolder
	 * 
	 */
	static class ViewHolder1 {
		/** 一级列表Title */
		TextView level1Title;
		/**
		 * Shows the up or down arrow set in getGroupView.
		 */
		ImageView img_down_up;
	}

	/**
	 * 提供给二级列表使用的ViewHolder
	 * 
	 */
	static class ViewHolder2 {
		/** 二级列表Title */
		TextView level2Title;
	}
}
