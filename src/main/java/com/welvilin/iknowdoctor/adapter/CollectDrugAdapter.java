/*
 * Lists collected drugs by common name and manufacturer, with a checkbox on each row shown only in
 * edit mode. The checkbox click listener records checked positions in selectStatus, and
 * getSelectStatus returns that map as the live map. setData replaces the list and the edit mode
 * together and redraws. The adapter starts out of edit mode.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.entity.CollectDrugBean;

import java.util.HashMap;
import java.util.List;

public class CollectDrugAdapter extends BaseAdapter {

	private Context context;
	private List<CollectDrugBean.CollectDrug> data;
	private boolean isEditeFlg = false;
	/**
	 * The key set is the selection: a checked position maps to true, and an unchecked one is
	 * removed.
	 */
	HashMap<Integer, Boolean> selectStatus = new HashMap<Integer, Boolean>();

	static class ViewHolder {
		CheckBox drug_checkbox;
		TextView collect_drugname;
		TextView collect_drugproduce;
	}

	public CollectDrugAdapter(Context ctx, List<CollectDrugBean.CollectDrug> list) {
		this.context = ctx;
		this.data = list;
		this.isEditeFlg = false;
	}

	/**
	 * getCount accepts a null list and then reports zero rows.
	 */
	public void setData(List<CollectDrugBean.CollectDrug> list, boolean isEditeMode) {
		this.data = list;
		this.isEditeFlg = isEditeMode;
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
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.gui_mycollect_drug_list_item, null);
			holder.drug_checkbox = (CheckBox) convertView
					.findViewById(R.id.drug_checkbox);
			holder.collect_drugname = (TextView) convertView
					.findViewById(R.id.collect_drugname);
			holder.collect_drugproduce = (TextView) convertView
					.findViewById(R.id.collect_drugproduce);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (isEditeFlg) {
			holder.drug_checkbox.setVisibility(View.VISIBLE);
			// Every bind in edit mode shows the box as selectStatus holds it, so a row scrolled
			// out and back keeps its check.
			holder.drug_checkbox.setChecked(selectStatus.containsKey(pos));
		} else {
			holder.drug_checkbox.setVisibility(View.GONE);
		}

		final ViewHolder hd = holder;
		// Rebound on every bind so the captured pos matches the row the recycled view now shows.
		holder.drug_checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hd.drug_checkbox.isChecked()) {
					selectStatus.put(pos, true);
				} else {
					selectStatus.remove(pos);
				}
			}
		});

		holder.collect_drugname.setText(data.get(pos).common_name);
		holder.collect_drugproduce.setText(data.get(pos).manufacturer);

		return convertView;
	}
}
