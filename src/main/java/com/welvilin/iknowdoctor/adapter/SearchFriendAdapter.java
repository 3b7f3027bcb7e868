/*
 * Fills each friend search row from a map of strings. The "name" entry goes into the name view,
 * and the "status" entry picks the status label and its color, with "0", "1" and "2" each getting
 * their own.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor_lib.adapter.CommonAdapter;
import com.welvilin.iknowdoctor_lib.adapter.CommonViewHolder;

import java.util.List;
import java.util.Map;

public class SearchFriendAdapter extends CommonAdapter<Map<String, String>> {
	public SearchFriendAdapter(Context c, List<Map<String, String>> list) {
		super(c, list);
	}

	@Override
	public int[] getResId() {
		// Row view ids given to the base adapter; bindData looks up these same two ids.
		return new int[] { R.id.tv_friend_name, R.id.tv_friend_status };
	}

	@Override
	public void bindData(int position, CommonViewHolder holder) {
		Map<String, String> item = (Map) getItem(position);
		holder.getView(TextView.class, R.id.tv_friend_name).setText(
				item.get("name"));
		TextView tvStatus = holder.getView(TextView.class,
				R.id.tv_friend_status);
		String status = item.get("status");
		// The map must contain "status". Any value other than "0", "1" or "2" leaves the label's
		// text and color as they were, which on a recycled row means the previous row's.
		if (status.equals("0")) {
			tvStatus.setText("添加");
			tvStatus.setTextColor(Color.parseColor("#00c2fa"));
		} else if (status.equals("1")) {
			tvStatus.setText("等待验证");
			tvStatus.setTextColor(Color.parseColor("#bfbfbf"));
		} else if (status.equals("2")) {
			tvStatus.setText("已添加");
			tvStatus.setTextColor(Color.parseColor("#4FBE36"));
		}
	}

	@Override
	public View getLayout(int position, CommonViewHolder holder) {
		return getContentView(R.layout.gui_friend_list_item);
	}

}
