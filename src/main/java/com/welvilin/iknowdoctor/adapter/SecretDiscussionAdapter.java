/*
 * Backs a ListView of secret-discussion replies: getView binds each SecretDiscussion to a recycled
 * row and sets its agree icon from a lookup in the local xUtils database. Tapping agree runs
 * onDisAgree, which refuses if the item's agree flag is already set and otherwise posts the
 * comment to the server with the body built by getParams. On a success code it plays the oneplus
 * animation on the row's hidden view, stores an UpBean row for this user, comment and type, copies
 * the server's new count into the item and calls notifyDataSetChanged, so the next getView finds
 * the stored row and shows the pressed icon. The list is shared with the caller: reSetData and
 * addData change it in place, while setData swaps it.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.emoji.FaceConversionUtil;
import com.welvilin.iknowdoctor.entity.HttpsResultBean;
import com.welvilin.iknowdoctor.entity.SecretDiscussionListBean;
import com.welvilin.iknowdoctor.entity.UpBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class SecretDiscussionAdapter extends BaseAdapter{
	
	Logger logger = MyApplication.logger;
	DbUtils dbUtils = MyApplication.dbUtils;
	/**
	 * Backing list, held by reference from the constructor; reSetData and addData mutate it, so
	 * the caller's list changes too.
	 */
	List<SecretDiscussionListBean.SecretDiscussion> allDiscussions;
	private Context context;
	LayoutInflater li;
	int currpage;
	/**
	 * Current user id, read once in the constructor; it keys the saved UpBean rows and is sent as
	 * the request's uid parameter.
	 */
	String uid = "";
	/**
	 * One Animation instance shared by every row's popup view.
	 */
	private Animation animation;
	
	public SecretDiscussionAdapter(Context c, List<SecretDiscussionListBean.SecretDiscussion> list){
		this.context = c;
		this.allDiscussions = list;
		this.li = LayoutInflater.from(context);
		uid = ICommonUtil.getUserInfo(context, "uid");
		animation = AnimationUtils.loadAnimation(context, R.anim.oneplus);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows are inflated and their child views cached in a ViewHolder tag; recycled rows
		// reuse that holder.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.gui_secret_discussion_listview_item, null);
			holder.secret_dis_nick_name = (TextView) convertView.findViewById(R.id.secret_dis_nick_name);
			holder.secret_dis_time = (TextView) convertView.findViewById(R.id.secret_dis_time);
			holder.secret_is_upnum = (TextView) convertView.findViewById(R.id.secret_dis_upnum);
			holder.secret_dis_agree = (ImageButton) convertView.findViewById(R.id.secret_dis_agree);
			holder.secret_dis_content = (TextView) convertView.findViewById(R.id.secret_dis_content);
			holder.secret_one = (TextView) convertView.findViewById(R.id.secret_one);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The listener is replaced on every bind, because a recycled row would otherwise keep the
		// position and popup view of the item it showed before.
		holder.secret_dis_agree.setOnClickListener(new AgreeClick(position, holder.secret_one));
		
		String nameString = allDiscussions.get(position).nick_name;
		// A null or empty nickname is shown as a fixed fallback label.
		if (StringUtil.isEmpty(nameString)) {
			nameString = "最新楼";
		}
		holder.secret_dis_nick_name.setText(nameString);
		holder.secret_dis_time.setText(ICommonUtil.getDataInterval(allDiscussions.get(position).time));
		holder.secret_is_upnum.setText(allDiscussions.get(position).uptimes);
		// Must run before the agree check below: it sets the item's agree flag to true when a
		// matching UpBean is stored, but never clears it.
		onIsHasDisAgree(position);//判断是否点赞
		if (allDiscussions.get(position).agree) {
			holder.secret_dis_agree.setImageDrawable(context.getResources().getDrawable(R.drawable.agree_icon_pressed));
		}else {
			holder.secret_dis_agree.setImageDrawable(context.getResources().getDrawable(R.drawable.agree_icon_normal));
		}
		// The content is converted to a SpannableString by FaceConversionUtil before display.
		SpannableString spString = FaceConversionUtil.getExpressionString(context, allDiscussions.get(position).content);
		holder.secret_dis_content.setText(spString);
		return convertView;
	}
	
	/**
	 * Captures the row's position and popup view at bind time, so the click acts on the item shown
	 * then.
	 */
	class AgreeClick implements View.OnClickListener{
		public int position;
		public View myview;
		public AgreeClick(int p, View view) {
			this.position = p;
			this.myview = view;
		}
		
		@Override
		public void onClick(View v) {
			onDisAgree(position, myview);
		}
		
	}
	
	//点赞
	private void onDisAgree(final int position, final View view) {
		// The agree flag is set by onIsHasDisAgree during getView, so an item counts as agreed
		// only once its UpBean row has been saved.
		if (allDiscussions.get(position).isAgree()) {
			ICommonUtil.showToast(context, "你已经点过赞了");
		}else{
			String url = "http://service.example/info/newsdetail/discussup";
			HttpUtil.sendPost(context, url, getParams(position), new HttpUtil.onComplete() {
				@Override
				public void onResult(boolean isSuccess, Object result) {
					// A failed request does nothing; on success the JSON code chooses the outcome:
					// 1 records the agree, -1 shows a retry toast, any other code is ignored.
					if (isSuccess) {
						int code = ICommonUtil.getJsonCode(context, result.toString());
						switch (code) {
							case 1://顶成功
								Gson gson = new Gson();
								// The response is parsed again into HttpsResultBean to read
								// data.uptimes, the updated count.
								HttpsResultBean resultBean = gson.fromJson(result.toString(), HttpsResultBean.class);
								view.setVisibility(View.VISIBLE);
								view.startAnimation(animation);
								// Hides the popup view again 1000 ms after the animation starts.
								new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											view.setVisibility(View.GONE);
										}
									}, 1000);
								
												// Storing the agree with the same uid, comment_id
												// and type that onIsHasDisAgree queries is what
												// makes later binds show the pressed icon and makes
												// onDisAgree refuse a repeat; a save failure is only
												// logged.
												UpBean upBean = new UpBean();
												upBean.setUid(uid);
												upBean.setComment_id(allDiscussions.get(position).comment_id+"");
												upBean.setType(Contants.UP.secretDiscussUp);
												upBean.setIsagree(1);
												try {
													dbUtils.save(upBean);
												} catch (DbException e) {
													e.printStackTrace();
													logger.debug(e.getMessage());
												}
								// notifyDataSetChanged redraws the rows, which reruns
								// onIsHasDisAgree and picks up the row just saved.
								allDiscussions.get(position).setUptimes(resultBean.data.uptimes);
								notifyDataSetChanged();
					
								break;
							case -1:
								ICommonUtil.showToast(context, "服务器睡着了，再试一试！");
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
	 * Builds the POST body: the comment id, a fixed type of 2, the stored token, the current time
	 * in milliseconds, the uid and the device info.
	 */
	private RequestParams getParams(int position){
		RequestParams params = new RequestParams();
		int commentId = allDiscussions.get(position).comment_id;
		params.addBodyParameter("id", commentId+"");
		params.addBodyParameter("type", "2");//2为私密讨论组追贴规则
		params.addBodyParameter("token", ICommonUtil.getUserInfo(context, "token"));
		params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
		return params;
		
	}
	/**
	 * Looks up the first UpBean for this user, comment and secret-discussion type; a database
	 * error is logged and treated as not found.
	 */
	private void onIsHasDisAgree(int position){
		UpBean upBean = null;
		try {
		 upBean = dbUtils.findFirst(Selector.from(UpBean.class)
						.where("uid", "=", uid)
						.and("comment_id", "=", allDiscussions.get(position).comment_id)
						.and("type", "=", Contants.UP.secretDiscussUp)
						);
		} catch (DbException e1) {
			logger.debug(e1.getMessage());
			e1.printStackTrace();
		}
		if (upBean != null) {
			allDiscussions.get(position).agree = true;
		}
	}
	
	/**
	 * Replaces the contents in place, so the list object passed to the constructor keeps tracking
	 * the adapter's data.
	 */
	public void reSetData(List<SecretDiscussionListBean.SecretDiscussion> list){
		allDiscussions.clear();
		allDiscussions.addAll(list);
		notifyDataSetChanged();
		
	}
	/**
	 * Swaps the reference, so later reSetData or addData calls mutate this new list rather than
	 * the original.
	 */
	public void setData(List<SecretDiscussionListBean.SecretDiscussion> list){
		allDiscussions = list;
		notifyDataSetChanged();
	}
	public void addData(List<SecretDiscussionListBean.SecretDiscussion> list){
		allDiscussions.addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return (allDiscussions != null && allDiscussions.size()>0) ? allDiscussions.size() : 0;
	}
	@Override
	public Object getItem(int position) {
		return allDiscussions.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are added or removed.
		return position;
	}
	
	static class ViewHolder{
		TextView secret_one;
		TextView secret_dis_nick_name;
		TextView secret_dis_time;
		TextView secret_is_upnum;
		ImageButton secret_dis_agree;
		TextView secret_dis_content;
	}
	
}
