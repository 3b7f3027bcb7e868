/*
 * Shows another user's profile, loaded from the server by the "tid" extra, and lets the viewer add
 * that user, delete them, or message them. onBuild reads the caller's uid and the target tid, then
 * loadUserData posts a request whose callback parses the reply into currUser and sends message 0
 * to the handler, which fills the views through setUserData. Add and delete follow the same
 * pattern: the network callback only checks the result code, then sends message 1 or 2 so the
 * handler can update buttons, local tables and the open contact lists. currUser is set only after
 * a successful profile load, so sending a message and adding a friend both depend on that load
 * having finished.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.base.CommonDialog;
import com.welvilin.iknowdoctor.dbbean.entity.ChatListBean;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.entity.ChatMsg;
import com.welvilin.iknowdoctor.entity.UserInfoJsonBean;
import com.welvilin.iknowdoctor.fragment.ContactFragment;
import com.welvilin.iknowdoctor.fragment.NewMessageFragment;
import com.welvilin.iknowdoctor.fragment.PartnerFragment;
import com.welvilin.iknowdoctor.service.SocketIOService;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.util.CircleImageTransform;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;
import com.welvilin.iknowdoctor.widget.IndicatorTabView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import org.apache.log4j.Logger;

@ContentView(R.layout.gui_user_zone)
public class UserZoneActivity extends BaseActivity {
	/**
	 * Logger and database helper are shared application-wide instances, not owned by this
	 * activity.
	 */
	Logger logger = MyApplication.logger;
	DbUtils dbUtils = MyApplication.dbUtils;
	@ViewInject(R.id.user_icon)
	ImageView user_icon;
	@ViewInject(R.id.user_zone_name)
	TextView user_zone_name;
	@ViewInject(R.id.user_zone_nickname)
	TextView user_zone_nickname;
	@ViewInject(R.id.user_zone_hospitalname)
	TextView user_zone_hospitalname;
	@ViewInject(R.id.user_zone_departname)
	TextView user_zone_departname;
	@ViewInject(R.id.user_zone_titlename)
	TextView user_zone_titlename;
	@ViewInject(R.id.user_zone_aboutinfo)
	TextView user_zone_aboutinfo;
	@ViewInject(R.id.ib_userzone_title_back)
	ImageButton ib_userzone_title_back;
	@ViewInject(R.id.ib_userzone_delete)
	ImageButton ib_userzone_delete;
	@ViewInject(R.id.user_addfriend)
	Button user_addfriend;
	@ViewInject(R.id.user_wait)
	Button user_wait;
	@ViewInject(R.id.user_sendmessage)
	Button user_sendmessage;

	private Context context;

	/**
	 * Stays null until loadUserData's callback receives code 1.
	 */
	private FriendContactBean currUser;
	private String myUid;
	/**
	 * Id of the viewed user; it is the target in every request and in every local database query
	 * here.
	 */
	private String currTid;
	private CommonDialog userDialog;
	boolean isChang = false;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		context = this;
		logger.debug("this is gui_news_content");
		myUid = ICommonUtil.getUserInfo(this, "uid");
		// The launching intent must carry extras with a "tid" string, otherwise getExtras()
		// returns null and this line fails.
		currTid = getIntent().getExtras().getString("tid");
		loadUserData();
	}

	/**
	 * 设置顶部数据
	 */
	private void setUserData(FriendContactBean user) {
		if (user != null) {
			if (!StringUtil.isEmpty(user.user_icon)) {
				// The stored icon value is a path, so it is appended to the server base address; a
				// failed load shows the default icon.
				String iconUrlString = "http://app.example" + user.user_icon;
				Picasso.with(this)
						.load(iconUrlString)
						.transform(new CircleImageTransform())
						.error(R.drawable.icon_user_default).into(user_icon);
			}
			user_zone_name.setText(user.user_name);
			if (StringUtil.isEmpty(user.nick_name)) {
				user_zone_nickname.setText("医道号：未设置医道号");
			} else {
				user_zone_nickname.setText("医道号：" + user.nick_name);
			}
			user_zone_hospitalname.setText(user.hospital);
			user_zone_departname.setText(user.departments);
			user_zone_titlename.setText(user.job);
			user_zone_aboutinfo.setText(user.about);
		}
		// 用户id为1111时只显示发消息
		if (Contants.SERVICE_ID.equals(user.user_id)) {
			user_sendmessage.setVisibility(View.VISIBLE);
			ib_userzone_delete.setVisibility(View.GONE);
			user_wait.setVisibility(View.GONE);
			return;
		}
		// 自己界面的话就把按钮删除
		if (myUid.equals(user.user_id)) {
			user_wait.setVisibility(View.GONE);
			ib_userzone_delete.setVisibility(View.GONE);
			user_sendmessage.setVisibility(View.GONE);
			return;
		}

		// 已经是好友
		if (user.is_relation == 2) {
			ib_userzone_delete.setVisibility(View.VISIBLE);
			user_sendmessage.setVisibility(View.VISIBLE);
			return;
		}

		// 申请中的
		if (user.is_relation == 0) {
			user_wait.setVisibility(View.VISIBLE);
			ib_userzone_delete.setVisibility(View.GONE);
			user_sendmessage.setVisibility(View.GONE);
			return;
		}

		// 其他情况显示添加好友
		user_addfriend.setVisibility(View.VISIBLE);
		ib_userzone_delete.setVisibility(View.GONE);
		user_sendmessage.setVisibility(View.GONE);

	}

	/**
	 * 顶部两个按钮的点击事件
	 * @param view
	 */
	@OnClick({ R.id.ib_userzone_title_back, R.id.ib_userzone_delete })
	public void titleImageButtonClick(View view) {
		switch ((view.getId())) {
		// 返回
		case R.id.ib_userzone_title_back:
			logger.debug("Button 返回 onClick");
			onBackPressed();
			finish();
			break;
		// 删除顶部按钮
		case R.id.ib_userzone_delete:
			// Deleting the friend goes through the server, while deleting the chat record only
			// clears local ChatMsg rows and keeps the friendship.
			userDialog = new CommonDialog(context,
					R.layout.gui_delete_user_popup, "", "",
					new CommonDialog.CommonDialogListener() {

						@Override
						public void onClick(View view) {
							switch (view.getId()) {
							case R.id.deleteuser_delete:// 删除好友
								onDeleteUserRuquest();
								userDialog.dismiss();
								break;
							case R.id.deleteuser_deleterecode:// 删除聊天记录
								deleteDbChatMsg();
								userDialog.dismiss();
								break;
							case R.id.deleteuser_cancle:
								userDialog.dismiss();
								break;
							}
						}
					});
			// 调整dialog背景大小
			userDialog.showDialog(0, this.getWindowManager().getDefaultDisplay()
					.getHeight());
			break;
		default:
			break;
		}

	}

	/**
	 * 底部按钮点击事件
	 * @param view
	 */
	@OnClick({ R.id.user_sendmessage, R.id.user_addfriend })
	public void bottomBarImageButtonClick(View view) {
		switch (view.getId()) {
		// 底部发消息按钮
		case R.id.user_sendmessage:
			// 到聊天界面
			Intent intent = new Intent(this, ChatViewActivity.class);
			Bundle bundle = new Bundle();
			// When nick_name is empty, user_name is used and also written back into
			// currUser.nick_name, so later reads of the nickname see the fallback.
			String nameString = currUser.nick_name;
			if (StringUtil.isEmpty(currUser.nick_name)) {
				currUser.nick_name = currUser.user_name;
				nameString = currUser.nick_name;
			}
			bundle.putString("nickname", nameString);
			bundle.putString("tid", currTid);
			intent.putExtras(bundle);
			startActivity(intent);
			// The profile screen closes after opening the chat, so going back from the chat does
			// not return here.
			finish();
			break;
		// 添加好友
		case R.id.user_addfriend:
			onAddFriend();
			break;
		}
	}

	/**
	 * 加载用户资料
	 */
	private void loadUserData() {
		// 发出请求，获取用户资料
		HttpUtil.sendPost(this, "https://app.example/user/person/getperoninfo", getParams(0),
				new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object result) {
						if (isSuccess) {
							Gson gson = new Gson();
							UserInfoJsonBean resultBean = gson.fromJson(
									result.toString(), UserInfoJsonBean.class);
							// Codes other than -1 and 1 are ignored, and a failed request
							// (isSuccess false) shows nothing.
							switch (resultBean.code) {
							case -1:
								ToastUtil.showShort(context, "加载失败，请检测一下网络.....");
								break;
							case 1:
								currUser = resultBean.data;
								// A confirmed friend is written to the local friend table so the
								// contact list matches the server.
								if (currUser.is_relation == 2) {
									// 更新好友列表
									AppCommonUtil.addOneFriendToDb(context,
											currUser);
								}
								// The handler was created with this activity, so handleMessage
								// runs on the UI thread; view changes are routed through it
								// instead of being made in this callback.
								handler.sendEmptyMessage(0);
								break;
							}
						}
					}
				});
	}

	/**
	 * 添加好友的返回处理
	 */
	private void onAddFriend() {
		// 发出添加好友请求
		HttpUtil.sendPost(this, "https://mobile.example/user/person/addrelation", getParams(1),
				new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object result) {
						if (isSuccess) {
							// Only the reply's code field is read here, and every case other than
							// -1 and 1 is dropped.
							int code = ICommonUtil.getJsonCode(context,
									result.toString());
							switch (code) {
							case -1:
								ToastUtil.showShort(context, "请检测一下网络.....");
								break;
							case 1:
								handler.sendEmptyMessage(1);
								break;
							}
						}
					}
				});
	}

	/**
	 * 处理收到的返回结果 删除好友
	 */
	private void onDeleteUserRuquest() {
		// 发出删除好友请求
		HttpUtil.sendPost(this, "https://mobile.example/user/person/delrelation",
				getParams(0), new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object result) {
						if (isSuccess) {
							int code = ICommonUtil.getJsonCode(context,
									result.toString());
							switch (code) {
							case -1:
								ToastUtil.showShort(context,
										"删除好友失败，请检测一下网络.....");
								break;
							case 1:
								// Local rows are removed before the handler's message 2 refreshes
								// the lists, so the refresh no longer shows this friend.
								deleteDbUser();
								ToastUtil.showShort(context, "删除好友成功");
								handler.sendEmptyMessage(2);
								break;
							}
						}
					}
				});
	}

	// 更改界面显示数据
	Handler handler = new Handler() {

		// Message 0 means the profile loaded, 1 means the add request succeeded, and 2 means the
		// friend was deleted.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setUserData(currUser);
				break;
			case 1:
				// 成功后
				if (currUser.is_relation == 3) {
					ToastUtil.showShort(UserZoneActivity.this, "添加成功");
					user_sendmessage.setVisibility(View.VISIBLE);
					ib_userzone_delete.setVisibility(View.VISIBLE);
					user_addfriend.setVisibility(View.GONE);
					// 数据库创建好友
					AppCommonUtil.addOneFriendToDb(context, currUser);
					refreshFriendContact();
					return;
				}
				ToastUtil.showShort(UserZoneActivity.this, "申请成功");
				user_addfriend.setVisibility(View.GONE);
				user_wait.setVisibility(View.VISIBLE);
				SocketIOService sIoService = new SocketIOService();
				Log.d("sendAddRelation", "uid:" + myUid + ",tid:" + currTid);
				sIoService.sendAddRelation("uid:" + myUid + ",tid:" + currTid
						+ ",token:'"
						+ ICommonUtil.getUserInfo(context, "token") + "'");
				break;
			case 2:
				refreshFriendContact();
				// Any open chat screen is closed because it would still point at the deleted
				// friend.
				if (MyApplication
						.findActivityBySimpleName(ChatViewActivity.class
								.getSimpleName()) != null) {
					MyApplication.findActivityBySimpleName(
							ChatViewActivity.class.getSimpleName()).finish();
				}
				finish();
				break;
			}
		}

	};

	/**
	 * 删除聊天记录
	 */
	private void deleteDbChatMsg() {
		try {
			// 判断表是否存在
			boolean isExist = dbUtils.tableIsExist(ChatMsg.class);
			// The delete is skipped when the ChatMsg table has never been created; a DbException
			// is only printed, so the caller never learns of a failure.
			if (isExist) {
				dbUtils.delete(ChatMsg.class,
						WhereBuilder.b("uid", "=", myUid).and("tid", "=",
								currTid));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除user数据
	 */
	private void deleteDbUser() {
		try {
			// The tables key their columns differently: chat list rows use myid/uid, while contact
			// and message rows use uid/tid, with currTid as the other user in each case.
			deleteDbChatMsg();
			dbUtils.delete(ChatListBean.class,
					WhereBuilder.b("myid", "=", myUid).and("uid", "=", currTid));
			dbUtils.delete(FriendContactBean.class,
					WhereBuilder.b("uid", "=", myUid).and("tid", "=", currTid));

		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新好友列表
	 */
	private void refreshFriendContact() {
		// 获取Fragment实列
		PartnerFragment partnerFragment = (PartnerFragment) MainActivity.fragmentList
				.get(1);
		// 找到ViewPager
		ViewPager viewPager = partnerFragment.viewPager;
		// Relies on MainActivity.fragmentList holding a PartnerFragment at index 1, and on its
		// pager adapter holding the message page at 0 and contacts at 1; otherwise the casts fail.
		// Each page is refreshed only if its list adapter already exists.
		if (viewPager != null) {
			// 更改数据集
			IndicatorTabView.ViewPagerAdapter viewPageAdpter = (IndicatorTabView.ViewPagerAdapter) viewPager
					.getAdapter();
			if (viewPageAdpter.getCount() > 0) {
				NewMessageFragment msgFragment = ((NewMessageFragment) viewPageAdpter
						.getItem(0));
				if (msgFragment != null
						&& msgFragment.newMsgListviewAdapter != null) {
					msgFragment.onDataChanged();
				}
				ContactFragment contactFragment = ((ContactFragment) viewPageAdpter
						.getItem(1));
				if (contactFragment != null && contactFragment.contactAdapter != null) {
					contactFragment.refreshData();
				}
			}
		}

	}

	/**
	 * 获取上传参数
	 * 
	 * @param tag
	 *            为1的时候即添加好友
	 * @return
	 */
	private RequestParams getParams(int tag) {
		RequestParams params = new RequestParams();
		// Tag 1 (add friend) also sends channel and the current relation, which reads currUser and
		// so needs the profile loaded first. Tag 0 is used for both loading and deleting.
		if (1 == tag) {
			params.addBodyParameter("channel", "0");// 邀请渠道
			params.addBodyParameter("relation", currUser.is_relation + "");// 好友关系
		}
		params.addBodyParameter("id", currTid);// 用户tid
		// 时间戳
		params.addBodyParameter("timestamp", String.valueOf(System
				.currentTimeMillis()));
		// The timestamp is taken in milliseconds at build time, so each request carries a fresh
		// value.
		params.addBodyParameter("uid", myUid);// 我的id
		params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());// 设备token
		return params;
	}
}
