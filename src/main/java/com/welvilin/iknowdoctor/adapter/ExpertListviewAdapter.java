/*
 * Shows a list of experts, each row with a round avatar, an unread dot, a name, a title, a follow
 * label and a hospital and department line. The data changes in three ways: reSetData refills the
 * existing list object, setData swaps in another list, and addData appends. Each of them redraws.
 * getData returns the live list, so a caller that holds it sees changes made in place.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.TongDaoBean;
import com.welvilin.iknowdoctor.util.CircleImageTransform;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class ExpertListviewAdapter extends BaseAdapter {
	Logger logger = MyApplication.logger;
	DbUtils dbUtils = MyApplication.dbUtils;
	private Context context;
	/**
	 * Shared with the caller: reSetData and addData change this object in place instead of copying
	 * it.
	 */
	List<TongDaoBean.Special> expertList;
	LayoutInflater li;
	int currpage;
	private Picasso mPica;

	static class ViewHolder {
		ImageView expert_icon;
		ImageView reddot;
		TextView expert_name;
		TextView expert_title;
		TextView expert_fellowed;
		TextView expert_hospital_depart;
	}

	public ExpertListviewAdapter(Context c, List<TongDaoBean.Special> newsData) {
		this.context = c;
		this.expertList = newsData;
		mPica = Picasso.with(context);
		li = LayoutInflater.from(context);
	}
	
	/**
	 * Clearing and then refilling keeps the same list instance, so references obtained earlier
	 * through getData stay valid and show the new rows.
	 */
	public void reSetData(List<TongDaoBean.Special> newsData){
		this.expertList.clear();
		this.expertList.addAll(newsData);
		this.notifyDataSetChanged();
	}
	
	public void setData(List<TongDaoBean.Special> newsData){
		this.expertList = newsData;
		this.notifyDataSetChanged();
	}

	public List<TongDaoBean.Special> getData(){
		return this.expertList;
	}
	
	public void addData(List<TongDaoBean.Special> newExpertLists) {
		this.expertList.addAll(newExpertLists);
	    this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.gui_tongdao_expert_listview_item, null);
			holder.expert_icon = (ImageView) convertView.findViewById(R.id.expert_icon);
			holder.reddot = (ImageView) convertView.findViewById(R.id.expert_reddot);
			holder.expert_name = (TextView) convertView.findViewById(R.id.expert_name);
			holder.expert_title = (TextView) convertView.findViewById(R.id.expert_title);
			holder.expert_fellowed = (TextView) convertView
					.findViewById(R.id.expert_fellowed);
			holder.expert_hospital_depart = (TextView) convertView
					.findViewById(R.id.expert_hospital_depart);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// An empty icon cancels a load still pending for the row and shows the default, so a
		// recycled row does not keep the previous expert's picture.
		if (!StringUtil.isEmpty(expertList.get(position).user_icon)){
			String iconUrlString = "http://img.example" +expertList.get(position).user_icon;
			// CircleImageTransform crops the loaded picture into a circle; the default icon shows
			// on a load error.
			mPica.load(iconUrlString).transform(new CircleImageTransform()).error(R.drawable.icon_user_default).into(holder.expert_icon);
		} else {
			mPica.cancelRequest(holder.expert_icon);
			holder.expert_icon.setImageResource(R.drawable.icon_user_default);
		}

		// Only the string "1" shows the dot; null or any other value hides it.
		if ("1".equals(expertList.get(position).reddot)){
			holder.reddot.setVisibility(View.VISIBLE);
		}else {
			holder.reddot.setVisibility(View.GONE);
		}

		String expertName = expertList.get(position).user_name;
		// A missing or empty name falls back to a fixed placeholder label.
		if (expertName == null || expertName.equals("")){
			expertName = "隐姓埋名";
		}
		holder.expert_name.setText(expertName);
		holder.expert_title.setText(expertList.get(position).title);
		
		// Only "1" counts as followed and gets the followed label and color; every other value
		// shows the plain follow label and color.
		if ("1".equals(expertList.get(position).followed)){
			holder.expert_fellowed.setText("已关注");
			holder.expert_fellowed.setTextColor(context.getResources().getColor(R.color.tongdao_user_hospital));
		}else{
			holder.expert_fellowed.setText("关注");
			holder.expert_fellowed.setTextColor(context.getResources().getColor(R.color.tongdao_user_fellow));
		}
		
		StringBuffer contet = new StringBuffer("");
		contet.append(StringUtil.isEmpty(expertList.get(position).hospital)?"":expertList.get(position).hospital);
		contet.append(StringUtil.isEmpty(expertList.get(position).depart)?"":"　"+expertList.get(position).depart);
		holder.expert_hospital_depart.setText(contet);

		return convertView;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return (expertList != null && expertList.size() > 0) ? expertList
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return expertList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
