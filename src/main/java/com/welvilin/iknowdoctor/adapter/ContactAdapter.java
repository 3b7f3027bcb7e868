/*
 * Lists contacts grouped by the first character of each contact's spell string, with a status
 * label on each row. That letter is shown as a header on the first row of each group. Only getView
 * uses the SectionIndexer methods here: a row's section is its first character, and the header
 * shows when the row is the first index found for that section. The list must be sorted so that
 * rows sharing a first letter sit next to each other.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.entity.FriendBean;

import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
	private Context ctx;
	private List<FriendBean> data;

	/**
	 * Status codes compared with FriendBean.getStatus. ADD_STATUS has no case in getView, so it
	 * leaves the label empty.
	 */
	public static final int ADD_STATUS = 0;
	public static final int CHECK_STATUS = 1;
	public static final int ADDED_STATUS = 2;

	public static final int INVITE_STATUS = -2;

	public ContactAdapter(Context context, List<FriendBean> list) {
		this.ctx = context;
		this.data = list;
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

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		FriendBean model = data.get(pos);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.gui_contact_list_grounp_item, null);
			viewHolder.tvLetter = (TextView) convertView
					.findViewById(R.id.tv_letter);
			viewHolder.tvContactName = (TextView) convertView
					.findViewById(R.id.tv_contact_name);
			viewHolder.tvStatus = (TextView) convertView
					.findViewById(R.id.tv_contact_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// show the letter header only on the first item of each section
		int section = getSectionForPosition(pos);
		// Example: spells "li", "lu", "ma" give row 1 section 'l', whose first index is 0, so its
		// header is hidden. Row 2 gives 'm', first found at 2, so it shows "M".
		if (pos == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(model.getSpell().substring(0, 1)
					.toUpperCase());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		String stText = "";
		int status = data.get(pos).getStatus();
		// Check and added states disable the label, invite colors it, and other values leave it
		// blank.
		switch (status) {
		case CHECK_STATUS:
			stText = "等待验证";
			viewHolder.tvStatus.setEnabled(false);
			break;
		case ADDED_STATUS:
			stText = "已添加";
			viewHolder.tvStatus.setEnabled(false);
			break;
		case INVITE_STATUS:
			stText = "邀请";
			viewHolder.tvStatus.setTextColor(Color.parseColor("#00c2fa"));
			break;
		}

		viewHolder.tvStatus.setText(stText);
		viewHolder.tvContactName.setText(data.get(pos).getName());
		return convertView;
	}

	@Override
	public Object[] getSections() {
		// No section objects are supplied; only the position and section lookups are used.
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Scans from the top, comparing each lowercased first character with section as a char
		// code, and returns -1 when no row matches. Each call takes time linear in the list size.
		for (int i = 0; i < getCount(); i++) {
			String sortString = data.get(i).getSpell();
			char firstChar = sortString.toLowerCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the first character's char code unchanged, with no lowercasing; an empty spell
		// string throws.
		return data.get(position).getSpell().charAt(0);
	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvContactName;
		TextView tvStatus;
	}
}
