/*
 * Shows a list of expert news items, each with an optional picture, a title and a summary. Callers
 * hand in the backing list. They can later replace it with setData, refill it in place with
 * reSetData, or append to it with addData. Each of these calls notifyDataSetChanged so the list
 * view redraws. Rows reuse their child views through ViewHolder.
 */
package com.welvilin.iknowdoctor.adapter;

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
import com.welvilin.iknowdoctor.entity.ExpertNewsListBean;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class ExpertZoneNewsListAdapter extends BaseAdapter {
	public ExpertZoneNewsListAdapter(Context c, List<ExpertNewsListBean.ExpertNewsItem> list) {
		super();

		this.context = c;
		this.expertNewsList = list;
		mPica = Picasso.with(context);
		li = LayoutInflater.from(context);
	}

	LayoutInflater li;
	private Context context;
	
	List<ExpertNewsListBean.ExpertNewsItem> expertNewsList;
	
	Logger logger = MyApplication.logger;
	private Picasso mPica;
	static class ViewHolder{
		ImageView iv_news_icon;
		TextView news_title;
		TextView news_summary;
	}
	
	@Override
	public int getCount() {
		return expertNewsList != null && expertNewsList.size() > 0 ? expertNewsList.size() : 0;
	}
	
	/**
	 * Returns the held list itself, so a caller that edits it has to call notifyDataSetChanged
	 * afterwards for the view to follow.
	 */
	public List<ExpertNewsListBean.ExpertNewsItem> getData(){
		return expertNewsList;
	}
	
	@Override
	public Object getItem(int position) {
		return expertNewsList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder=new ViewHolder();
			convertView=View.inflate(context, R.layout.gui_news_listview_item, null);
			holder.iv_news_icon=(ImageView) convertView.findViewById(R.id.iv_news_icon);
			holder.news_title=(TextView) convertView.findViewById(R.id.news_title);
			holder.news_summary=(TextView) convertView.findViewById(R.id.news_publish_time);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// Visibility is set in both branches because a recycled row may carry GONE from an item
		// with no picture.
		if(StringUtil.isEmpty(expertNewsList.get(position).url)){
			holder.iv_news_icon.setVisibility(View.GONE);
		}else{
			holder.iv_news_icon.setVisibility(View.VISIBLE);
			String url = "http://d.example";
			// The item's url is a path appended to the fixed host; a failed load shows
			// ic_launcher.
			mPica.load(url+expertNewsList.get(position).url).error(R.drawable.ic_launcher).into(holder.iv_news_icon);
		}
		holder.news_title.setText(expertNewsList.get(position).title);
		// The summary goes into the view with id news_publish_time, found once when the row was
		// inflated.
		holder.news_summary.setText(expertNewsList.get(position).summary);
		return convertView;
	}
	
	public void reSetData(List<ExpertNewsListBean.ExpertNewsItem> list) {
		// Works on the held list in place, so the caller's original list is emptied and refilled
		// as well.
		expertNewsList.clear();
		expertNewsList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void setData(List<ExpertNewsListBean.ExpertNewsItem> list) {
		expertNewsList = list;
		notifyDataSetChanged();
	}
	
	public void addData(List<ExpertNewsListBean.ExpertNewsItem> list) {
		expertNewsList.addAll(list);
		notifyDataSetChanged();
	}
}
