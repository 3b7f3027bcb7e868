/*
 * Lists collected documents by title, source, author and year, and adds a checkbox to each row in
 * edit mode. Checked rows are kept in selectStatus, keyed by row position. The checkbox click
 * listener updates that map, and getSelectStatus hands it to the caller as the live map. setData
 * swaps the list and the mode together and redraws.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.CollectDocumentJsonBean;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class CollectDocumentAdapter extends BaseAdapter {
	Logger logger = MyApplication.logger;
	private Context context;
	private List<CollectDocumentJsonBean.CollectDocument> documentList;
	private boolean isEditeFlg = false;
	/**
	 * Holds only checked positions, each mapped to true. Unchecking removes the key, so the key
	 * set is the selection and containsKey is the only test used on it.
	 */
	HashMap<Integer, Boolean> selectStatus = new HashMap<Integer, Boolean>();

	LayoutInflater li;

	static class ViewHolder {
		CheckBox doc_checkbox;
		TextView doc_name;
		TextView doc_from;
		TextView doc_author;
		TextView doc_year;
	}

	public CollectDocumentAdapter(Context c,
			List<CollectDocumentJsonBean.CollectDocument> document,
			boolean isEditeMode) {
		this.context = c;
		this.documentList = document;
		this.isEditeFlg = isEditeMode;
		li = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		
		CollectDocumentJsonBean.CollectDocument doc = documentList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.gui_document_list_item, null);
			holder.doc_checkbox = (CheckBox) convertView
					.findViewById(R.id.doc_checkbox);
			holder.doc_name = (TextView) convertView.findViewById(R.id.doc_name);
			holder.doc_from = (TextView) convertView.findViewById(R.id.doc_from);
			holder.doc_author = (TextView) convertView.findViewById(R.id.doc_author);
			holder.doc_year = (TextView) convertView.findViewById(R.id.doc_year);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (isEditeFlg) {
			holder.doc_checkbox.setVisibility(View.VISIBLE);
			// Every bind in edit mode shows the box as selectStatus holds it, so a row scrolled
			// out and back keeps its check.
			holder.doc_checkbox.setChecked(selectStatus.containsKey(position));
		} else {
			holder.doc_checkbox.setVisibility(View.GONE);
		}

		final ViewHolder hd = holder;
		// The listener is set again on every bind, so a recycled checkbox writes to the position
		// it now shows, not the one it was created for.
		holder.doc_checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hd.doc_checkbox.isChecked()) {
					selectStatus.put(position, true);
				} else {
					selectStatus.remove(position);
				}
			}
		});

		holder.doc_name.setText(doc.title);
		holder.doc_from.setText(doc.source);
		holder.doc_author.setText(doc.author);
		holder.doc_year.setText(doc.pub_year);

		return convertView;
	}

	/**
	 * Returns the adapter's own map, so a change the caller makes, such as clearing it, shows on
	 * the next redraw.
	 */
	public HashMap<Integer, Boolean> getSelectStatus() {
		return selectStatus;
	}

	/**
	 * Leaves selectStatus as it is; its keys are row positions, not documents.
	 */
	public void setData(
			List<CollectDocumentJsonBean.CollectDocument> searchDocList,
			boolean isEditMode) {
		this.documentList = searchDocList;
		this.isEditeFlg = isEditMode;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows until data is set.
		return (documentList != null && documentList.size() > 0) ? documentList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return documentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
