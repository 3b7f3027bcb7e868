/*
 * Draws message search results in the chat-list row layout: it shows avatar, name and nickname,
 * and highlights the keyword only in the message text. The adapter holds the caller's list by
 * reference. setData swaps that reference and the keyword, while reSetData and addData change the
 * held list in place. Every change calls notifyDataSetChanged so the ListView redraws.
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
import com.welvilin.iknowdoctor.dbbean.entity.SearchMsgDbModel;
import com.welvilin.iknowdoctor.util.CircleImageTransform;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 搜索消息记录列表
 * 
 */
public class SearchMsgListviewAdapter extends BaseAdapter {
	int currpage;
	private Context context;
	List<SearchMsgDbModel> msgList;
	LayoutInflater li;
	private Picasso mPica;
	Logger logger = MyApplication.logger;
	String keyWord;

	public SearchMsgListviewAdapter(Context c,
			List<SearchMsgDbModel> msgLists,String keyWord) {
		context = c;
		this.msgList = msgLists;
		this.keyWord = keyWord;
		mPica = Picasso.with(context);
		li = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null or empty list yields 0 rows, so the adapter can be bound before the first search.
		if (msgList != null && msgList.size() > 0) {
			return msgList.size();
		}

		return 0;
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		SearchMsgDbModel msg = msgList.get(position);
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

			/**
			 * 不需要显示未读消息数
			 */
			holder.friend_messagecount.setVisibility(View.GONE);

			/**
			 * 不需要更新最新消息时间
			 */
			holder.friend_lasttime.setVisibility(View.GONE);
			
			
			// The unread count and time are hidden only when a row is first inflated. Nothing
			// makes them visible again, so recycled rows keep them hidden.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		/*
		 * 头像
		 */
		if (!StringUtil.isEmpty(msg.user_icon)) {
			// A null or empty icon path falls back to the default drawable; this also clears any
			// avatar left from a recycled row.
			String iconUrlString = "http://avatar.example" + msg.user_icon;
			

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
		String friendName = msg.user_name;
		// An empty user_name (for example, when the LEFT JOIN found no friend row) is replaced
		// with a placeholder name.
		if (StringUtil.isEmpty(friendName)) {
			friendName="隐姓埋名";
		}
		holder.friend_name.setText(friendName);
		/*
		 * 昵称
		 */
		holder.friend_nickname.setText(msg.nick_name);

		/*
		 * 消息内容
		 */
		holder.friend_messagecontent.setText(ICommonUtil.resetColorString(msg.msg, keyWord));

		return convertView;
	}

	/**
	 * 更改原数据（用作更换聊天列表中某条数据排序或添加数据）
	 * 
	 * @param newMsgList
	 *            需要更改某条数据的整个数据
	 */
	public void reSetData(List<SearchMsgDbModel> newMsgList) {
		// Changes the held list in place; in the activity this is searchMsgList.
		this.msgList.clear();
		this.msgList.addAll(newMsgList);
		this.notifyDataSetChanged();
	}

	/**
	 * 设置数据
	 * 
	 * @param newMsgList
	 * @param keyWord
	 */
	public void setData(List<SearchMsgDbModel> newMsgList,String keyWord) {
		// Swaps in the new list and keyword; getView uses the keyword to highlight message text.
		this.msgList = newMsgList;
		this.keyWord = keyWord; 
		this.notifyDataSetChanged();
	}

	/**
	 * 添加数据
	 * 
	 * @param newMsgList
	 */
	public void addData(List<SearchMsgDbModel> newMsgList) {
		// Appends to whichever list setData or the constructor last stored.
		this.msgList.addAll(newMsgList);
		this.notifyDataSetChanged();
	}

	/**
	 * Holds the same child views as the friend adapter's holder, because both adapters use the
	 * same row layout.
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
