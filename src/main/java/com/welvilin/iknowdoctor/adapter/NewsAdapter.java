/*
 * Backs a news list whose rows show title, publish time, comment count, an optional category tag
 * and an optional thumbnail. setData swaps in a new list and addData appends to the current one.
 * Both ignore null or empty input, so the rows on screen stay as they were. getView rebinds every
 * field on recycled rows through a ViewHolder.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.entity.News;
import com.welvilin.iknowdoctor.util.ICommonUtil;

import java.util.List;

public class NewsAdapter extends BaseAdapter {

	private Context context;
	private List<News.TabNewsItem> data;
	private Picasso mPica;

	public NewsAdapter(Context ctx,  List<News.TabNewsItem> list) {
		this.context = ctx;
		this.data = list;
		this.mPica = Picasso.with(this.context);
	}


	/**
	 * 刷新数据
	 * 
	 * @param list
	 */
	public void setData(List<News.TabNewsItem> list) {
		// Passing an empty list cannot clear the view: the old items stay.
		if (list != null && list.size() > 0) {
			this.data = list;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 加载更多数据
	 * 
	 * @param list
	 */
	public void addData(List<News.TabNewsItem> list){
		if(list != null && list.size() > 0){
			// Appends to whatever list is current, which may be the one given to the constructor.
			data.addAll(list);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty list.
		return data != null && data.size() > 0 ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.gui_news_listview_item, null);
			holder.news_item_layout = (RelativeLayout) convertView.findViewById(R.id.news_item_layout);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_news_icon);
			holder.newsTitle = (TextView) convertView.findViewById(R.id.news_title);
			holder.newsPublishTime = (TextView) convertView.findViewById(R.id.news_publish_time);
			holder.newsCommentNum = (TextView) convertView.findViewById(R.id.news_comment_num);
			holder.newsTag = (TextView) convertView.findViewById(R.id.news_tag);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.newsTitle.setText(data.get(position).title);
		holder.newsPublishTime.setText(ICommonUtil.getNewsDataInterval(data.get(position).pub_date));
		// The comment count is shown after a fixed label prefix.
		holder.newsCommentNum.setText("评论数:" + String.valueOf(data.get(position).comments));
		int tagIndex = data.get(position).category;
		// Category 0 means no tag. Any other value indexes Contants.TAG_IMG, so it must lie within
		// that array.
		holder.newsTag.setVisibility(tagIndex==0 ? View.GONE : View.VISIBLE );
		if (tagIndex != 0) {
			holder.newsTag.setBackgroundResource(Contants.TAG_IMG[tagIndex]);
			holder.newsTag.setText(data.get(position).category_name);
		}
		String iconUrl = data.get(position).imgurl;
		// The thumbnail is hidden when imgurl is empty. Otherwise it is loaded and resized to
		// 180x134.
		holder.icon.setVisibility(TextUtils.isEmpty(iconUrl) ? View.GONE : View.VISIBLE );
		if (!TextUtils.isEmpty(iconUrl)) {
			mPica.load(data.get(position).imgurl).resize(180, 134).into(holder.icon);
		}
		return convertView;
	}

	static class ViewHolder {

		RelativeLayout news_item_layout;
		ImageView icon;
		TextView newsTitle;// 资讯标题
		TextView newsPublishTime; // 发表时间
		TextView newsCommentNum;// 评论数目
		TextView newsTag;

	}

}
