/*
 * Shows a two-sided chat history in a list, with the backing list's last element at the top row
 * and its first element at the bottom row. Each row inflates one layout that holds both a sent and
 * a received bubble, then hides the one the message's direction does not use. A single new message
 * goes in at index 0, so it appears as the bottom row. A batch added with the list overload is
 * appended, so it appears above every existing row. Times are formatted through ICommonUtil, and
 * message text goes through FaceConversionUtil to become emoji spans.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.emoji.FaceConversionUtil;
import com.welvilin.iknowdoctor.entity.ChatMsg;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.widget.roundimage.RoundedImageView;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private Context ctx;
	/**
	 * Backing list, read in reverse by getItem and getView; addData changes it in place, so the
	 * caller's list changes too.
	 */
	private List<ChatMsg> msg;
	private Picasso mPica;
	/**
	 * Path of the other party's picture, appended to the image host; while it is empty, received
	 * rows start no avatar load.
	 */
	private String mReciverPicUrl;

	static class ViewHolder {
		RelativeLayout sendLayout;
		RoundedImageView mePic;
		TextView sendTime;
		TextView sendMsg;

		RelativeLayout receiveLayout;
		RoundedImageView otherPic;
		TextView receiveTime;
		TextView receiveMsg;
	}

	public ChatAdapter(Context context, List<ChatMsg> list) {
		this.ctx = context;
		this.msg = list;
		mPica = Picasso.with(ctx);
	}

	/**
	 * Index 0 maps to the last row. With [A, B] the rows show B then A; adding C gives [C, A, B],
	 * so C becomes row 2, at the bottom.
	 */
	public void addData(ChatMsg chatMsg) {
		this.msg.add(0, chatMsg);
		this.notifyDataSetChanged();
	}
	
	public void setReceiverPicUrl(String url){
		this.mReciverPicUrl=url;
	}

	/**
	 * Appended elements map to the lowest row numbers, so they appear above all current rows, such
	 * as older history loaded later.
	 */
	public void addData(List<ChatMsg> list) {
		this.msg.addAll(list);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (msg != null && msg.size() > 0) ? msg.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		// Reversed as in getView, so a row position gives the message that row shows.
		return msg.get(msg.size() - 1 - pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// list is shown in reverse order
		int finalPos = msg.size() - 1 - pos;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(ctx,
					R.layout.gui_chart_listview_msg_item, null);

			holder.sendLayout = (RelativeLayout) convertView
					.findViewById(R.id.send_msg_layout);
			holder.mePic = (RoundedImageView) convertView
					.findViewById(R.id.me_picture);
			holder.sendTime = (TextView) convertView
					.findViewById(R.id.send_time);
			holder.sendMsg = (TextView) convertView.findViewById(R.id.send_msg);

			holder.receiveLayout = (RelativeLayout) convertView
					.findViewById(R.id.receive_msg_layout);
			holder.otherPic = (RoundedImageView) convertView
					.findViewById(R.id.other_picture);
			holder.receiveTime = (TextView) convertView
					.findViewById(R.id.receive_time);
			holder.receiveMsg = (TextView) convertView
					.findViewById(R.id.receive_msg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChatMsg mChatMsg = msg.get(finalPos);
		// Direction 1 is drawn in the sent bubble; any other value goes to the received bubble.
		if (mChatMsg.getDirection() == 1) {
			holder.sendLayout.setVisibility(View.VISIBLE);
			holder.receiveLayout.setVisibility(View.GONE);

			String nowTime = ICommonUtil.getChatDateFromat(mChatMsg.getTime());
			// An empty formatted time hides the time line instead of leaving a blank gap.
			holder.sendTime.setVisibility(TextUtils.isEmpty(nowTime) ? View.GONE
					: View.VISIBLE);
			holder.sendTime.setText(ICommonUtil.getChatDateFromat(mChatMsg
					.getTime()));

			// The own avatar path is read from stored user info on every bind. resize(100, 0)
			// scales the image to 100 px wide and keeps its aspect ratio, and the default icon
			// shows if the load fails.
			mPica.load(
					"http://img.example"
							+ ICommonUtil.getUserInfo(ctx,
									"user_icon"))
					.resize(100, 0).error(R.drawable.icon_user_default)
					.into(holder.mePic);

			SpannableString spString = FaceConversionUtil
					.getExpressionString(ctx, mChatMsg.getMsg());
			holder.sendMsg.setText(spString);
		} else {
			holder.sendLayout.setVisibility(View.GONE);
			holder.receiveLayout.setVisibility(View.VISIBLE);

			String nowTime = ICommonUtil.getChatDateFromat(mChatMsg.getTime());
			holder.receiveTime.setVisibility(TextUtils.isEmpty(nowTime) ? View.GONE
					: View.VISIBLE);
			holder.receiveTime.setText(ICommonUtil.getChatDateFromat(mChatMsg
					.getTime()));
			if (!TextUtils.isEmpty(mReciverPicUrl)){
				mPica.load("http://img.example" + mReciverPicUrl).resize(100, 0)
				.error(R.drawable.icon_user_default).into(holder.otherPic);
			}
			SpannableString spString = FaceConversionUtil
					.getExpressionString(ctx, mChatMsg.getMsg());
			holder.receiveMsg.setText(spString);
		}

		return convertView;
	}
}
