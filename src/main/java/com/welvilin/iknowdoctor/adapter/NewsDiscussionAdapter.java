/*
 * Shows the discussion comments on a news item and lets the user upvote each one. Rows show
 * avatar, nickname, time, upvote count and content. Upvote state is kept in the app's local
 * database: each bind queries it through onIsHasAgree and sets the item's agree flag, which picks
 * the highlighted or normal button. Tapping the button calls onAgree, which posts to the server.
 * When the result code is 1, it plays a "+1" animation, saves an UpBean record, updates the count
 * and refreshes the list. The next bind then finds that record and highlights the button. The uid
 * and token are read once, in the constructor.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class NewsDiscussionAdapter extends BaseAdapter {
	Logger logger = MyApplication.logger;
	LayoutInflater li;
	/**
	 * Database shared through the application, used both to read and to save upvote records.
	 */
	DbUtils dbUtils = MyApplication.dbUtils;
	private Picasso mPica;
	private Context context;
	/**
	 * A single animation instance, loaded once and shared by every row's "+1" label.
	 */
	private Animation animation;
	List<NewsDiscussionListBean.Discussion> discussionContent;
	/**
	 * Read once at construction; later changes to the stored user info are not picked up by this
	 * adapter.
	 */
	String myuid ;
	String token;
	int currpage;
	public NewsDiscussionAdapter(Context c, List<NewsDiscussionListBean.Discussion> list) {
		this.context = c;
		this.discussionContent = list;
		this.mPica = Picasso.with(this.context);
		this.li = LayoutInflater.from(context);
		myuid = ICommonUtil.getUserInfo(c, "uid");
		token = ICommonUtil.getUserInfo(c, "token");
		this.animation = AnimationUtils.loadAnimation(c,R.anim.oneplus);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder = null;
			if(convertView==null)
			{
				holder = new ViewHolder();
				convertView=View.inflate(context, R.layout.gui_news_discussion_listview_item, null);
				holder.dis_img = (ImageView)convertView.findViewById(R.id.dis_img);
				holder.dis_nick_name = (TextView)convertView.findViewById(R.id.dis_nick_name);
				holder.dis_time = (TextView)convertView.findViewById(R.id.dis_time);
				holder.dis_upnum = (TextView)convertView.findViewById(R.id.dis_upnum);
				holder.dis_one = (TextView)convertView.findViewById(R.id.dis_one);
				holder.dis_agree = (ImageButton)convertView.findViewById(R.id.dis_agree);
				holder.dis_content = (TextView)convertView.findViewById(R.id.dis_content);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();		
			}
			
			// A new listener is attached on every bind because a recycled row may now show a
			// different position. It also carries that row's "+1" label view.
			holder.dis_agree.setOnClickListener(new AgreeClick(position,holder.dis_one));
			if(!StringUtil.isEmpty(discussionContent.get(position).user_icon)){
				String iconUrlString = "http://d.service-host.example"+discussionContent.get(position).user_icon;
				mPica.load(iconUrlString).transform(new CircleImageTransform()).error(R.drawable.icon_user_default).into(holder.dis_img);//设置用户图
			}else{
				// A recycled row neither keeps nor later gets the previous author's picture.
				mPica.cancelRequest(holder.dis_img);
				holder.dis_img.setImageResource(R.drawable.icon_user_default);
			}
			String nameString = discussionContent.get(position).nick_name;
			if(StringUtil.isEmpty(nameString)){
				nameString="未设置医道号";
			}
			holder.dis_nick_name.setText(nameString);//设置名字
			holder.dis_time.setText(ICommonUtil.getDataInterval(discussionContent.get(position).time));//设置时间
			holder.dis_upnum.setText(discussionContent.get(position).uptimes);//设置支持数目
			// Must run before agree is read. It only ever sets the flag to true and never clears
			// it.
			onIsHasAgree(position);//判断是否点过赞
			if(discussionContent.get(position).agree){//点过赞,显示高亮
			holder.dis_agree.setImageDrawable(context.getResources().getDrawable(R.drawable.ib_dis_agree_pressed));
			}else{
			holder.dis_agree.setImageDrawable(context.getResources().getDrawable(R.drawable.ib_dis_agree_normal));
			}
			holder.dis_content.setText(discussionContent.get(position).content);//设置内容
		return convertView;
	}
	
	
	
	//给指定评论点赞
	private void onAgree(final int position,final View view) {
				// Items already marked as agreed only get a toast, and no request is sent.
				if(discussionContent.get(position).isAgree()){
					ICommonUtil.showToast(context, "你已经点过赞了");
				}else{
					HttpUtil.sendPost(context,"https://d.service-host.example/info/newsdetail/discussup", getParams(position), new HttpUtil.onComplete() {

						@Override
						public void onResult(boolean isSuccess, Object result) {
							if(isSuccess){
								Gson gson = new Gson();
								final HttpsResultBean resultBean  = gson.fromJson(result.toString(), HttpsResultBean.class);
								// Code -1 shows a failure toast, code 1 applies the upvote, and
								// any other code, or a failed request, does nothing visible.
								switch (resultBean.code) {
								case -1:
									ICommonUtil.showToast(context, "点赞失败");
									break;
								case 1:									
									view.setVisibility(View.VISIBLE);
									view.startAnimation(animation);
									 // Hides the "+1" label again 1000 ms after the animation
									 // starts.
									 new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											view.setVisibility(View.GONE);
										}
									},1000);
									//将此次点赞事件加入到本地数据库中，永久保存
									UpBean upBean = new UpBean();
									upBean.setUid(myuid);
									upBean.setComment_id(discussionContent.get(position).comment_id+"");
									upBean.setType(Contants.UP.newsDiscueeUp);// 讨论列表点赞标记 11
									upBean.setIsagree(1);//点赞
									try {
										// A save failure is only logged, and the count update
										// below still happens. Without the record, though, later
										// binds will not show the button highlighted.
										dbUtils.save(upBean);
									} catch (DbException e) {
										e.printStackTrace();
										logger.debug(e.getMessage());
									}
									
									// The count comes from the server reply. The agree flag itself
									// is not set here: the refresh re-binds, and onIsHasAgree then
									// finds the record just saved.
									discussionContent.get(position).setUptimes(resultBean.data.uptimes);//更新界面显示數目
									notifyDataSetChanged();
									ICommonUtil.showToast(context, "点赞成功");	
									break;
								default:
									break;
								}		
							}
						}
					});
			 }	
	}
	
	
	/**
	 * Builds the upvote POST body: comment id, token, uid, device info, and the current time in
	 * milliseconds as timestamp.
	 */
	private RequestParams getParams(int position){
		RequestParams params = new RequestParams();
		int commentId = discussionContent.get(position).comment_id;
		params.addBodyParameter("id",commentId+"");
		params.addBodyParameter("token", token);
		params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
		params.addBodyParameter("uid", myuid);
		params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
		return params;
	}
    /**
     * 判断数据库中是否存在数据，有代表保存过赞
     * @param position
     */
    private void  onIsHasAgree(int position){	
		UpBean upBean = null;
	try {
		// Matches on user, comment and the discussion-upvote type. findFirst yields null when
		// there is no such record, which leaves the flag as it is.
		upBean = dbUtils.findFirst(Selector.from(UpBean.class).where("uid", "=", myuid).and("comment_id", "=",discussionContent.get(position).comment_id).and("type", "=", Contants.UP.newsDiscueeUp));// 讨论列表的点赞 11
	} catch (DbException e) {
		logger.debug(e.getMessage());
		e.printStackTrace();
	}
	if(upBean!=null){
		discussionContent.get(position).agree=true;
	}
		
	}
	
	
	/**
	 * 刷新数据  
	 */
	public void reSetData(List<NewsDiscussionListBean.Discussion> newList){
		// Refills the current list in place rather than replacing it.
		discussionContent.clear();
		discussionContent.addAll(newList);
		notifyDataSetChanged();
	}
	/**
	 * 刷新数据  
	 */
	public void setData(List<NewsDiscussionListBean.Discussion> newList){
		// Replaces the reference, so later in-place changes affect the caller's list.
		this.discussionContent = newList;
		notifyDataSetChanged();//这个方法是刷新listview的
	}
	
	/**
	 * 加载更多数据  
	 */
	public void addData(List<NewsDiscussionListBean.Discussion> moreDatas){

		// Appends to the current list; reSetData also relies on it being non-null.
		discussionContent.addAll(moreDatas);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty list.
		return discussionContent != null && discussionContent.size() > 0 ? discussionContent.size():0;
	}

	@Override
	public Object getItem(int position) {
		return discussionContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	static class ViewHolder {
		ImageView dis_img;
		TextView dis_nick_name;
		TextView dis_time;
		TextView dis_upnum;
		TextView dis_one;
		ImageButton dis_agree;
		TextView dis_content;
	}
	/**
	 * Keeps the position and label view captured at bind time for the click handler.
	 */
	class AgreeClick implements View.OnClickListener{
		public int position ;
		public View myview;
		public AgreeClick(int p,View v){
			this.position=p;
			this.myview=v;
		}
		@Override
		public void onClick(View v) {
			onAgree(position,myview);
			}			
		}
}
