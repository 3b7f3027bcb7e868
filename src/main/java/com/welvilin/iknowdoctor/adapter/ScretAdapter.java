/*
 * Backs a list of Scret posts that the caller can replace, append to or prepend to, and each
 * change is followed by a redraw. A post whose type is 1 is drawn as a theme row, and its two
 * buttons forward clicks, tagged with the row position, to the SecretDoCallBack given at
 * construction. Any other post shows its content with a like count and a comment count. Liking
 * first checks a local database for an UpBean matching the current uid, the post id and the
 * secret-like type. Only when there is no such record does it post to the server, and a success
 * reply plays a short animation, stores the record and raises the post's count by one.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.HttpsResultBean;
import com.welvilin.iknowdoctor.entity.ScretBean.Scret;
import com.welvilin.iknowdoctor.entity.UpBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.HttpUtil.onComplete;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.SecretDiscuActivity;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * @Dessription 心里医院Adapter
 *
 *
 */
public class ScretAdapter extends BaseAdapter {
	private Context ctx;
	private List<Scret> data;
	/**
	 * Local store of likes already given: onIsHasAgree reads it and onUp writes to it, so it is
	 * what stops a post being liked twice through this adapter.
	 */
	DbUtils dbUtils = MyApplication.dbUtils;
	Logger logger = MyApplication.logger;
	boolean isHasUp = false;
	private Animation animation;
	/**
	 * Read once in the constructor, so likes are checked and recorded under the uid stored when
	 * the adapter was built.
	 */
	String myUid;
	Drawable nozan;
	SecretDoCallBack doCallBack;

	Drawable haszan;

	public ScretAdapter(Context c, List<Scret> list, SecretDoCallBack doCallBack) {

		this.ctx = c;
		this.data = list;
		this.doCallBack = doCallBack;
		this.myUid = ICommonUtil.getUserInfo(ctx, "uid");
		nozan = ctx.getResources().getDrawable(
				R.drawable.agree_icon_normal);
		haszan = ctx.getResources().getDrawable(
				R.drawable.agree_icon_pressed);
		// setCompoundDrawables draws nothing without bounds, so both icons get their minimum size
		// here, once, before any row uses them.
		nozan.setBounds(0, 0, nozan.getMinimumWidth(),nozan.getMinimumHeight());
		haszan.setBounds(0, 0, haszan.getMinimumWidth(),
				haszan.getMinimumHeight());
		animation = AnimationUtils.loadAnimation(ctx, R.anim.oneplus);
	}

	@Override
	public int getCount() {
		return data != null && data.size() > 0 ? data.size() : 0;
	}

	/**
	 * 作用：将指定的值加入到当前data集合的首位 参数：Scret item
	 */
	public void addData(Scret item) {
		// A null item is ignored; otherwise it becomes position 0 and every existing row moves
		// down by one.
		if (item != null) {

			data.add(0, item);
			notifyDataSetChanged();
		}

	}

	/**
	 * 作用：更新所有data数据 参数：List<Scret> list
	 */
	public void setData(List<Scret> list) {

		this.data = list;
		notifyDataSetChanged();
	}

	/**
	 * 作用：添加新的数据到当前已有data数据的最后 参数：List<Scret> list
	 */
	public void addListData(List<Scret> list) {

		// data must already be non-null here, unlike getCount, which accepts a null list.
		data.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 作用：获取当前adapter中的所有data数据
	 */
	public List<Scret> getData() {

		return data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(ctx, R.layout.gui_scret_list_item, null);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_scret_content);
			holder.mRlayoutScret = (RelativeLayout) convertView
					.findViewById(R.id.rl_scret_item_bottom);
			holder.tvZan = (TextView) convertView.findViewById(R.id.tv_zan);
			holder.tvOne = (TextView) convertView.findViewById(R.id.tv_one);
			holder.tvComment = (TextView) convertView
					.findViewById(R.id.tv_commnet);
			holder.mRlayoutTheme = (RelativeLayout) convertView
					.findViewById(R.id.rl_scret_theme_item_bottom);
			holder.btnNimingfayan = (Button) convertView
					.findViewById(R.id.btn_nimingfayan);
			holder.btnLetOtherAnswer = (Button) convertView
					.findViewById(R.id.btn_let_other_answer);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		// Built fresh on each bind, so a rule added for one row type never stays on a recycled
		// view that now shows the other type.
		android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		if (data.get(position).type == 1) {
			// theme item
			holder.mRlayoutTheme.setVisibility(View.VISIBLE);
			holder.mRlayoutScret.setVisibility(View.GONE);
			// For theme rows the callback receives the clicked button as its view and must read
			// the row position back from its tag.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.rl_scret_theme_item_bottom);
			holder.btnNimingfayan.setOnClickListener(doCallBack);
			holder.btnNimingfayan.setTag(position);
			holder.btnLetOtherAnswer.setOnClickListener(doCallBack);
			holder.btnLetOtherAnswer.setTag(position);

		} else {

			holder.mRlayoutTheme.setVisibility(View.GONE);
			holder.mRlayoutScret.setVisibility(View.VISIBLE);

			// 赞
			holder.tvZan.setText(String.valueOf(data.get(position).uptimes));
			// Runs one database query per bind; a post shows the pressed icon only when a local
			// like record exists for its id.
			if (onIsHasAgree(data.get(position).id)) {
				holder.tvZan
						.setCompoundDrawables(haszan, null, null, null);
			}else {
				holder.tvZan
				.setCompoundDrawables(nozan, null, null, null);
			}
			// Pins the tvOne view of the holder bound here, so the success animation plays on the
			// row that was tapped.
			final ViewHolder capturedHolder = holder;
			holder.tvZan.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(ctx, "click_secretlistpraise");
					// position is read at click time, so the id sent is that of whatever post sits
					// at that index when the user taps.
					onUp(data.get(position).id, position, capturedHolder.tvOne);
				}
			});

			// 评论
			holder.tvComment.setText(String.valueOf(data.get(position).nc));
			holder.tvComment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int secretId = data.get(position).id;
					Intent intent = new Intent(ctx, SecretDiscuActivity.class);
					intent.putExtra("secret_id", secretId);
					ctx.startActivity(intent);
				}
			});

			lp.addRule(RelativeLayout.ABOVE, R.id.rl_scret_item_bottom);

		}

		holder.tvContent.setLayoutParams(lp);
		// Each pair of line breaks becomes one space, so "a\n\nb" shows as "a b"; content must be
		// non-null.
		holder.tvContent.setText(data.get(position).content.replace("\n\n", " "));

		//背景颜色
		int theme_id = Integer.parseInt(data.get(position).theme_id);
		if (theme_id < 0 || theme_id > 8) {
			theme_id = 0;
		}
		holder.tvContent.setBackgroundResource(Contants.THEME_COLOR[theme_id]);
		return convertView;
	}

	static class ViewHolder {

		TextView tvContent;
		RelativeLayout mRlayoutScret;
		TextView tvZan;
		TextView tvOne;
		TextView tvComment;
		RelativeLayout mRlayoutTheme;
		Button btnNimingfayan;
		Button btnLetOtherAnswer;

	}

	/**
	 * A database error is logged and reported as not liked, which lets onUp go on to send the
	 * request.
	 */
	private boolean onIsHasAgree(int id) {
		UpBean upBean = null;
		boolean hasUp =false;
		try {
			upBean = dbUtils.findFirst(Selector.from(UpBean.class)
					.where("uid", "=", myUid)
					.and("comment_id", "=", id).and("type", "=", Contants.UP.secretUp)
					);
		} catch (DbException e) {
			logger.debug(e.getMessage());
			e.printStackTrace();
		}
		if (upBean != null) {
			hasUp = true;
		}
		return hasUp;
	}

	private void onUp(final int id,final int position,final View view) {

		if (onIsHasAgree(id)) {
			ToastUtil.showShort(ctx, "你已经点过赞了");
		}else {
			
			HttpUtil.sendPost(ctx, false,
					"http://d.app.example/social/secret/secretuptimes", getParams(id),
					new onComplete() {

						@Override
						public void onResult(boolean isSuccess, Object result) {

							if (isSuccess) {
								Gson gson = new Gson();
								HttpsResultBean resultBean = gson.fromJson(
										result.toString(),
										HttpsResultBean.class);
								// Code -1 shows a busy toast and 1 records the like; any other
								// code, or a failed call, does nothing.
								switch (resultBean.code) {
								case -1:
									ToastUtil.showShort(ctx,"服务器忙，请稍后再试.....");
									break;
								case 1:
									view.setVisibility(View.VISIBLE);
									view.startAnimation(animation);
									// Hides the animated view one second after it appears, which
									// gives the animation started above time to play.
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											
											view.setVisibility(View.GONE);
										}
									}, 1000);
									// This is the record onIsHasAgree looks for, so a second tap
									// gets the already-liked toast instead of sending a request.
									UpBean upBean = new UpBean();
									upBean.setUid(myUid);
									upBean.setComment_id(id + "");
									upBean.setType(Contants.UP.secretUp);//3 心理医院
									upBean.setIsagree(1);//赞成
									try {
										dbUtils.save(upBean);
									} catch (DbException e) {
										e.printStackTrace();
										logger.debug(e.getMessage());
									}
									// Raising the count locally and redrawing shows the new total
									// and the pressed icon without reloading the list.
									data.get(position).uptimes = data.get(position).uptimes+1;
									notifyDataSetChanged();
									isHasUp = true;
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
	 * Sends the post id, the current time in milliseconds, the user's uid and the device token as
	 * form fields.
	 */
	private RequestParams getParams(int id) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", id + "");
		params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
		params.addBodyParameter("uid", myUid);
		params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
		return params;
	}

	/**
	 * Receives the theme-row button clicks; the tapped button's tag holds the row position as an
	 * Integer.
	 */
	public interface SecretDoCallBack extends OnClickListener {

	}

}
