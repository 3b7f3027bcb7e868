/*
 * Shows a news article's discussion comments in a list and lets the signed-in user up-vote one.
 * The constructor reads uid and token once from the private preferences file, and both go into
 * each vote request and each local lookup. Each getView binds avatar, nickname, relative time,
 * vote count and text. Before that it checks the local database through onIsHasAgree to mark
 * comments this user already voted on. A tap on a row's vote button calls onAgree, which posts the
 * vote. On success it saves an UpBean row, updates the count and redraws, so the next bind shows
 * the pressed icon.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.HttpsResultBean;
import com.welvilin.iknowdoctor.entity.NewsDiscussionListBean;
import com.welvilin.iknowdoctor.entity.UpBean;
import com.welvilin.iknowdoctor.util.CircleImageTransform;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class ExpertNewsDiscussionAdapter extends BaseAdapter {
	public ExpertNewsDiscussionAdapter(Context c, List<NewsDiscussionListBean.Discussion> list) {
		super();
		this.context = c;
		this.discussionContent = list;
		mPica = Picasso.with(context);
		li = LayoutInflater.from(context);
		sharedPreferences = c.getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE);
		// Read once here, so a login change after construction is not seen by this adapter.
		// Missing keys become empty strings.
		uid = sharedPreferences.getString("uid", "");
		token = sharedPreferences.getString("token", "");
	}

	SharedPreferences sharedPreferences;
	LayoutInflater li;
	private Context context;
	// 存储数据
	List<NewsDiscussionListBean.Discussion> discussionContent;
	
	Logger logger = MyApplication.logger;
	DbUtils dbUtils = MyApplication.dbUtils; 	
	private Picasso mPica;
	int currpage;
	private String uid,token;
	static class ViewHolder{
		ImageView dis_img;
		TextView dis_nick_name;
		TextView dis_time;
		TextView dis_upnum;
		ImageButton dis_agree;
		TextView dis_content;
	}
	
	@Override
	public int getCount() {
		// A null list and an empty list both give 0, so the list view can be attached before data
		// arrives.
		return discussionContent != null && discussionContent.size() > 0 ? discussionContent.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return discussionContent.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder=new ViewHolder();
			convertView=View.inflate(context, R.layout.gui_news_discussion_listview_item, null);
			holder.dis_img=(ImageView) convertView.findViewById(R.id.dis_img);
			holder.dis_nick_name=(TextView) convertView.findViewById(R.id.dis_nick_name);
			holder.dis_time=(TextView) convertView.findViewById(R.id.dis_time);
			holder.dis_upnum=(TextView) convertView.findViewById(R.id.dis_upnum);
			holder.dis_agree=(ImageButton) convertView.findViewById(R.id.dis_agree);
			holder.dis_content=(TextView) convertView.findViewById(R.id.dis_content);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// Set on every bind, not just when inflating, because a recycled row must vote for its new
		// position rather than the one it first showed.
		holder.dis_agree.setOnClickListener(new AgreeClick(position));
		//头像
		String url = "http://d.example";
		// With no icon the bare host URL is requested; whenever Picasso fails, the error drawable
		// icon_user_default is shown.
		if (!StringUtil.isEmpty(discussionContent.get(position).user_icon)) {
			url += discussionContent.get(position).user_icon;
		}
		mPica.load(url).transform(new CircleImageTransform()).error(R.drawable.icon_user_default).into(holder.dis_img);
		//昵称
		String nickName = discussionContent.get(position).nick_name;
		if(nickName==null||nickName.equals("")){
			nickName = "未设置道号";
		}
		holder.dis_nick_name.setText(nickName);
		//评论时间
		//时间格式转化
		holder.dis_time.setText(ICommonUtil.getDataInterval(discussionContent.get(position).time));
		holder.dis_upnum.setText(discussionContent.get(position).uptimes);
		// 是否已经点赞过
		onIsHasAgree(position);
		
		// Both branches set the icon, so a recycled row never keeps the pressed state of a comment
		// it showed before.
		if (discussionContent.get(position).agree) {
			holder.dis_agree.setImageDrawable(context.getResources().getDrawable(R.drawable.ib_dis_agree_pressed));
		} else {
			holder.dis_agree.setImageDrawable(context.getResources().getDrawable(R.drawable.ib_dis_agree_normal));
		}
		
		holder.dis_content.setText(discussionContent.get(position).content);
		
		return convertView;
	}

	/**
	 * 点赞
	 * 
	 * @param position
	 */
	private void onAgree(final int position) {
		// When isAgree() reports true, a tap only shows a toast and sends nothing.
		if (discussionContent.get(position).isAgree()) {
			ICommonUtil.showToast(context, "你已经点过赞了");
		} else {
			String dis_url = "https://d.example/info/newsdetail/discussup";
			HttpUtil.sendPost(context, dis_url, getParams(position), new HttpUtil.onComplete() {

				@Override
				public void onResult(boolean isSuccess, Object result) {
					// A failed request, or a reply code other than -1 or 1, changes nothing and
					// shows no message.
					if (isSuccess) {
						Gson gson = new Gson();
						final HttpsResultBean resultBean = gson.fromJson(result.toString(), HttpsResultBean.class);
						switch (resultBean.code) {
						case -1:// 点赞失败
							ICommonUtil.showToast(context, "点赞失败");
							break;
						case 1:// 点赞成功
							// The saved row (uid, comment id, expertNewsDiscussUp type) is what
							// onIsHasAgree finds on the next bind. agree is not set here directly,
							// so the pressed icon appears through the redraw triggered below.
							UpBean upBean = new UpBean();
							upBean.setUid(uid);
							upBean.setComment_id(discussionContent.get(position).comment_id+"");
							upBean.setType(Contants.UP.expertNewsDiscussUp);
							//新闻讨论点赞类型为21
							upBean.setIsagree(1);
							try {
								dbUtils.save(upBean);
							} catch (DbException e) {
								e.printStackTrace();
								logger.debug(e.getMessage());
							}
							discussionContent.get(position).setUptimes(resultBean.data.uptimes);
							notifyDataSetChanged();
							ICommonUtil.showToast(context, "点赞成功");
							break;
						}
					}
				}
			});
		}
	}
	/**
	 * 第position条讨论的点赞按钮点击
	 * */
	class AgreeClick implements View.OnClickListener{
		/**
		 * Fixed at construction; getView makes a new instance on each bind, so this matches the
		 * row's current position.
		 */
		public int position;
		public AgreeClick(int position){
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			onAgree(position);
		}
		
	}
	/**
	 * 参数形式
	 * 
	 * @param position
	 * @return
	 */
	private RequestParams getParams(final int position) {
		RequestParams params = new RequestParams();
		int comment_id = discussionContent.get(position).comment_id;
		params.addBodyParameter("id", comment_id+"");// 评论讨论的id
		params.addBodyParameter("type", "1");// 1表示点赞
		params.addBodyParameter("token", token);// 接口验证的身份令牌
		params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));// 时间戳
		params.addBodyParameter("uid", uid);// 登录返回的用户ID
		params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());// 设备标识
		return params;
	}
	/**
	 * 判断这条评论是否点赞
	 */
	private void onIsHasAgree(final int position){
		UpBean upBean=null;
		try {
			// The uid, comment id and expertNewsDiscussUp type must all match, so votes stored by
			// other users or of other kinds do not count. A database error is logged and treated
			// as not voted.
			upBean = dbUtils.findFirst(Selector.from(UpBean.class)
			.where("uid", "=", uid)
			.and("comment_id", "=", discussionContent.get(position).comment_id)
			.and("type", "=", Contants.UP.expertNewsDiscussUp));
		} catch (DbException e) {
			logger.debug(e.getMessage());
			e.printStackTrace();
		}
		if (upBean!=null) {
			discussionContent.get(position).agree=true;
		}
	}
	public void reSetData(List<NewsDiscussionListBean.Discussion> list) {
		// Clears and refills the held list, which is the same object the caller passed to the
		// constructor or setData, so that list changes too. The argument must be non-null.
		discussionContent.clear();
		discussionContent.addAll(list);
		notifyDataSetChanged();
	}
	
	public void setData(List<NewsDiscussionListBean.Discussion> list) {
		// Replaces the reference outright; later reSetData and addData then mutate this new list.
		discussionContent = list;
		notifyDataSetChanged();
	}
	
	public void addData(List<NewsDiscussionListBean.Discussion> list) {
		// Appends to the end, so rows already on screen keep their positions.
		discussionContent.addAll(list);
		notifyDataSetChanged();
	}
}
