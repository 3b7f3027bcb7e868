/*
 * Draws friend search results in the chat-list row layout: it hides the unread count and time,
 * loads a round avatar, highlights the keyword in name and nickname, and shows hospital and
 * department. The adapter keeps a reference to the caller's list rather than a copy. setData
 * replaces that reference, while reSetData and addData change the referenced list in place. Each
 * change calls notifyDataSetChanged so the ListView redraws.
 */
package com.welvilin.iknowdoctor.view.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.util.CircleImageTransform;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 搜索好友列表
 * 
 */
public class SearchFriendListviewAdapter extends BaseAdapter {
	int currpage;
	private Context context;
	List<FriendContactBean> friendContactBeanList;
	LayoutInflater li;
	private Picasso mPica;
	Logger logger = MyApplication.logger;
	String keyWord;

	public SearchFriendListviewAdapter(Context c,
			List<FriendContactBean> friendContactBeanList,String keyWord) {
		context = c;
		this.friendContactBeanList = friendContactBeanList;
		this.keyWord = keyWord;
		mPica = Picasso.with(context);
		li = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty list, so the ListView can be bound before any results
		// exist.
		if (friendContactBeanList != null && friendContactBeanList.size() > 0) {
			return friendContactBeanList.size();
		}

		return 0;
	}

	@Override
	public Object getItem(int position) {
		return friendContactBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		FriendContactBean friend = friendContactBeanList.get(position);
		// A new row view is inflated only when none is recycled; its child views are cached in a
		// ViewHolder kept in the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.gui_tongdao_newmsg_item, null);
			holder.friend_icon = (ImageView) convertView
					.findViewById(R.id.friend_icon);
			holder.friend_messagecount = (TextView) convertView
					.findViewById(R.id.friend_messagecount);
			holder.friend_name = (TextView) convertView
					.findViewById(R.id.friend_name);
			holder.friend_nickname = (TextView) convertView
					.findViewById(R.id.friend_nickname);
			holder.friend_lasttime = (TextView) convertView
					.findViewById(R.id.friend_lasttime);
			holder.friend_messagecontent = (TextView) convertView
					.findViewById(R.id.friend_messagecontent);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		/**
		 * 不需要显示未读消息数
		 */
		holder.friend_messagecount.setVisibility(View.GONE);

		/**
		 * 不需要更新最新消息时间
		 */
		holder.friend_lasttime.setVisibility(View.GONE);
		/*
		 * 头像
		 */
		
		if (!StringUtil.isEmpty(friend.user_icon)) {
			// user_icon is appended to a fixed host prefix. The else branch resets the image so a
			// recycled row does not keep an earlier friend's avatar.
			String iconUrlString = "http://avatar.example" + friend.user_icon;
			

			// Picasso crops the avatar into a circle and falls back to the default icon if loading
			// fails.
			mPica.load(iconUrlString)
					.transform(new CircleImageTransform())
					.error(R.drawable.icon_user_default)
					.into(holder.friend_icon);
		} else {
			holder.friend_icon.setImageResource(R.drawable.icon_user_default);
		}

		/*
		 * 真实姓名
		 */
		
		holder.friend_name.setText(ICommonUtil.resetColorString(friend.user_name, keyWord));
		/*
		 * 昵称
		 */
		
		holder.friend_nickname.setText(ICommonUtil.resetColorString(friend.nick_name, keyWord));

		/*
		 * 医院和科室
		 */
		if (!StringUtil.isEmpty(friend.hospital)) {
			// Shows hospital and department separated by a space, for example "City Hospital
			// Cardiology"; without a hospital only the department is shown.
			holder.friend_messagecontent.setText(friend.hospital + " "
					+ friend.departments);
		} else {
			holder.friend_messagecontent.setText(friend.departments);
		}

		return convertView;
	}

	/**
	 * 更改原数据（用作更换聊天列表中某条数据排序或添加数据）
	 * 
	 * @param friendContactBeanList
	 *            需要更改某条数据的整个数据
	 */
	public void reSetData(List<FriendContactBean> friendContactBeanList) {
		// Changes the list the adapter already holds, which is the caller's list when it was
		// passed in by reference.
		this.friendContactBeanList.clear();
		this.friendContactBeanList.addAll(friendContactBeanList);
		this.notifyDataSetChanged();
	}

	/**
	 * 设置数据
	 * 
	 * @param friendContactBeanList
	 * @param keyWord
	 */
	public void setData(List<FriendContactBean> friendContactBeanList,String keyWord) {
		// Replaces the held reference, so later reSetData or addData calls change this new list
		// instead.
		this.friendContactBeanList = friendContactBeanList;
		this.keyWord = keyWord; 
		this.notifyDataSetChanged();
	}

	/**
	 * 添加数据
	 * 
	 * @param friendContactBeanList
	 */
	public void addData(List<FriendContactBean> friendContactBeanList) {
		this.friendContactBeanList.addAll(friendContactBeanList);
		this.notifyDataSetChanged();
	}

	/**
	 * Caches the row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		ImageView friend_icon;
		TextView friend_messagecount;
		TextView friend_name;
		TextView friend_nickname;
		TextView friend_lasttime;
		TextView friend_messagecontent;
	}

}
