/*
 * Backs a list of new-message conversations, filling each row with avatar, unread badge, name,
 * nickname, relative time and emoji-converted content. All reads go through newMsgList: reSetData
 * and addData change that list in place, while setData and sortData replace the reference with the
 * caller's list. The adapter is also its own Comparator, which sortData uses to order rows by type
 * and then by unread count, both descending.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.dbbean.entity.NewMsgDbModel;
import com.welvilin.iknowdoctor.emoji.FaceConversionUtil;
import com.welvilin.iknowdoctor.util.CircleImageTransform;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class NewMsgListviewAdapter extends BaseAdapter implements Comparator<NewMsgDbModel> {
	Logger logger = MyApplication.logger;
	LayoutInflater li;
	private Picasso mPica;
	private Context context;
	/**
	 * Only getCount guards against null here, so getView, getItem, reSetData and addData all
	 * expect a non-null list.
	 */
	List<NewMsgDbModel> newMsgList;

	int currpage;
	public NewMsgListviewAdapter(Context c, List<NewMsgDbModel> list) {
		this.context = c;
		this.newMsgList = list;
		this.mPica = Picasso.with(this.context);
		this.li = LayoutInflater.from(context);
		
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		    ViewHolder holder = null;
			// Rows are recycled: a new row is inflated and its ViewHolder stored as the tag, and a
			// reused row gets its ViewHolder back from the tag.
			if(convertView==null)
			{
				holder = new ViewHolder();
				convertView=View.inflate(context, R.layout.gui_tongdao_newmsg_item, null);
				holder.friend_icon = (ImageView)convertView.findViewById(R.id.friend_icon);
				holder.friend_messagecount = (TextView)convertView.findViewById(R.id.friend_messagecount);
				holder.friend_name = (TextView)convertView.findViewById(R.id.friend_name);
				holder.friend_nickname = (TextView)convertView.findViewById(R.id.friend_nickname);
				holder.friend_lasttime = (TextView)convertView.findViewById(R.id.friend_lasttime);
				holder.friend_messagecontent = (TextView)convertView.findViewById(R.id.friend_messagecontent);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();		
			}
			// The avatar path is appended to the host to build the full URL. An empty path, or a
			// failed Picasso load, shows the default icon.
			if(!StringUtil.isEmpty(newMsgList.get(position).user_icon)){
				String iconUrlString = "http://d.service-host.example"+newMsgList.get(position).user_icon;
				mPica.load(iconUrlString).transform(new CircleImageTransform()).error(R.drawable.icon_user_default).into(holder.friend_icon);//设置用户图
			}else{
				holder.friend_icon.setImageResource(R.drawable.icon_user_default);
			}
			// Every branch sets visibility because recycled rows keep earlier state. For example,
			// unread 3 shows "3", while 0 or less hides the badge.
			if(newMsgList.get(position).unread>0){
				holder.friend_messagecount.setVisibility(View.VISIBLE);
				holder.friend_messagecount.setText(newMsgList.get(position).unread+"");//设置未读数
			}else{
				holder.friend_messagecount.setVisibility(View.GONE);
			}
			String friendName = newMsgList.get(position).user_name;
			// Blank user names get a fixed fallback label so the row never shows empty.
			if(StringUtil.isEmpty(friendName)){
				 friendName = "隐姓埋名";
			}
			holder.friend_name.setText(friendName);//设置名字
			holder.friend_nickname.setText(newMsgList.get(position).nick_name);
			holder.friend_lasttime.setVisibility(View.VISIBLE);
			holder.friend_lasttime.setText(ICommonUtil.getDataInterval(newMsgList.get(position).latest_time));
			SpannableString spString = FaceConversionUtil.getExpressionString(context, newMsgList.get(position).content);
			holder.friend_messagecontent.setText(spString);
		return convertView;
	}
	
	
	/**
	 * Clears and refills the current list object in place, so whoever holds that list sees the new
	 * items too.
	 */
	public void reSetData(List<NewMsgDbModel> data){
		newMsgList.clear();
		newMsgList.addAll(data);
		notifyDataSetChanged();
	}
	/**
	 * 刷新数据  
	 */
	public void setData(List<NewMsgDbModel> datas){
		// After this, later reSetData and addData calls change the caller's list.
		this.newMsgList = datas;
		notifyDataSetChanged();//这个方法是刷新listview的
	}
	/**
	 * 对数据进行降序
	 */
	public void sortData(List<NewMsgDbModel> datas){
		this.newMsgList = datas;
		// Sorts the caller's list in place with compare below.
		Collections.sort(this.newMsgList, this);
		notifyDataSetChanged();//这个方法是刷新listview的
	}
	/**
	 * 加载更多数据  
	 */
	public void addData(List<NewMsgDbModel> moreDatas){

		newMsgList.addAll(moreDatas);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Reports 0 when the list is null or empty.
		return newMsgList != null && newMsgList.size() > 0 ? newMsgList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return newMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	static class ViewHolder {
		ImageView friend_icon;
		TextView friend_messagecount;
		TextView friend_name;
		TextView friend_nickname;
		TextView friend_lasttime;
		TextView friend_messagecontent;
	}
	


	@Override
	public int compare(NewMsgDbModel lhs, NewMsgDbModel rhs) {
		// A positive result puts lhs after rhs. For example, lhs.type 1 and rhs.type 2 give 1, so
		// the type-2 row comes first. When types are equal, unread 5 sorts before unread 2.
		int byType = rhs.type - lhs.type;
		if(byType==0){
			return rhs.unread - lhs.unread;
		}else{
			return byType;
		}
	}
}
