/*
 * Lists collected news items with a title, an optional picture and an optional category tag, and
 * shows a checkbox on each row in edit mode. Each checkbox's click listener puts checked row
 * positions into selectStatus, which reaches the caller through getSelectStatus. setData replaces
 * the list and the mode. addData appends to the current list, which must already be non-null.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.entity.CollectNewsBean;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.HashMap;
import java.util.List;

public class CollectNewsAdapter extends BaseAdapter {

	private Context context;
	private List<CollectNewsBean.CollectNews> data;
	private boolean isEditeFlg = false;
	HashMap<Integer, Boolean> selectStatus = new HashMap<Integer, Boolean>();
	private Picasso mPica;

	static class ViewHolder {
		CheckBox checkbox;
		ImageView icon;
		TextView newsTitle;
		TextView newsTag;
	}

	public CollectNewsAdapter(Context ctx, List<CollectNewsBean.CollectNews> list) {
		this.context = ctx;
		this.data = list;
		this.isEditeFlg = false;
		mPica = Picasso.with(context);
	}

	public void setData(List<CollectNewsBean.CollectNews> list, boolean isEditeMode) {
		this.data = list;
		this.isEditeFlg = isEditeMode;
		this.notifyDataSetChanged();
	}

	/**
	 * Appends to the list object last set, so a list passed to the constructor or to setData grows
	 * as well.
	 */
	public void addData(List<CollectNewsBean.CollectNews> list) {
		this.data.addAll(list);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (data != null && data.size() > 0) ? data.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return data.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	public HashMap<Integer, Boolean> getSelectStatus() {
		return selectStatus;
	}

	@Override
	public View getView(final int pos, View convertView, final ViewGroup parent) {
		CollectNewsBean.CollectNews newData = data.get(pos);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.gui_mycollect_news_list_item, null);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.news_checkbox);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.iv_news_icon);
			holder.newsTitle = (TextView) convertView
					.findViewById(R.id.news_title);
			holder.newsTag = (TextView) convertView.findViewById(R.id.news_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (isEditeFlg) {
			holder.checkbox.setVisibility(View.VISIBLE);
			// Every bind in edit mode shows the box as selectStatus holds it, so a row scrolled
			// out and back keeps its check.
			holder.checkbox.setChecked(selectStatus.containsKey(pos));
		} else {
			holder.checkbox.setVisibility(View.GONE);
		}

		final ViewHolder hd = holder;
		// Rebound on each bind so a recycled checkbox writes to the position it now shows.
		holder.checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hd.checkbox.isChecked()) {
					selectStatus.put(pos, true);
				} else {
					selectStatus.remove(pos);
				}
			}
		});

		holder.newsTitle.setText(newData.title);
		// An item without a picture hides the icon so the title takes its room. Otherwise the
		// image loads at 180 by 134 px, with the launcher icon shown if the load fails.
		if (StringUtil.isEmpty(newData.imgurl)) {
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			mPica.load("http://img.example" + newData.imgurl)
					.resize(180, 134).error(R.drawable.ic_launcher)
					.into(holder.icon);
		}

		// idx 0 means no tag and hides it. Any other value picks the tag background from
		// Contants.TAG_IMG and shows the category, so idx must lie within that array's range.
		int idx = newData.idx;
		holder.newsTag.setVisibility(idx == 0 ? View.GONE : View.VISIBLE);
		if (idx != 0) {
			holder.newsTag.setBackgroundResource(Contants.TAG_IMG[idx]);
			holder.newsTag.setText(data.get(pos).category);
		}

		return convertView;
	}
}
