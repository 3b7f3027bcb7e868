/*
 * Settings screen that shows the user's phone number and app version, and opens the password,
 * notification, help, FAQ and feedback screens. The version row hands handler to VersionUtil.
 * Download progress messages sent to that handler build, then update, one notification through the
 * shared nm, views and notification fields. When nm is null, the next progress message builds the
 * notification from scratch. Logout posts the user's mobile and token, and only on success clears
 * local login data, closes all activities and opens the login screen.
 */
package com.welvilin.iknowdoctor.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.VersionUtil;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;
import com.welvilin.iknowdoctor.view.login.FindPasswordActivity;
import com.welvilin.iknowdoctor.view.login.LoginActivity;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

@ContentView(R.layout.gui_setting)
public class SettingActivity extends BaseActivity implements OnTitleButtonClickCallBack {

	@ViewInject(R.id.tv_user_phonenumber)
	private TextView tel;
	@ViewInject(R.id.tv_update_text)
	private TextView updateVersion;
	
	/**
	 * Null means no download notification exists yet. The success handler resets it to null, so
	 * the next download builds a fresh one.
	 */
	private NotificationManager nm = null;
	private Notification notification = null;
	RemoteViews views = null;
	
	@Override
	public void onTitleLayoutChange() {
		changeTitleLayout();
	}

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		initData();
	}
	private void changeTitleLayout() {
		Bundle bundle = new Bundle();
		bundle.putInt("key",Contants.TitleLayoutStyle.SETTING_TITLE_LAYOUT_INDEX);
		bundle.putString("value", getString(R.string.str_setting));
		TitleManager.getInstance().init(this);
		TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
		ObserverManager.getInstance().updateUI(bundle);
	}

	private void initData() {
		tel.setText(ICommonUtil.getUserInfo(this, "mobile"));
		updateVersion.setText("当前版本是:" + ICommonUtil.getAppVersion(this)[1]);
	}

	@OnClick({ R.id.layout_phone_number, R.id.layout_alter_password, R.id.layout_msg_notify,
			R.id.layout_function_introduce, R.id.layout_FAQ, R.id.layout_feedback,
			R.id.layout_version_update, R.id.layout_about_us, R.id.btn_safe_exit })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_alter_password:
			Intent i = new Intent(this, FindPasswordActivity.class);
			i.putExtra("title", "修改密码");
			startActivity(i);
			break;
		case R.id.layout_msg_notify:
			startActivity(new Intent(this, NewMessageNotify.class));
			break;

		case R.id.layout_function_introduce:
			 enterExplainView("http://d.medapp.example/download.htm?intro=1", "功能介绍") ;
			break;
		case R.id.layout_FAQ:
			enterExplainView("http://d.medapp.example/question.htm", "FAQ") ;
			break;
		case R.id.layout_feedback:
			Intent intent=new Intent(SettingActivity.this,ChatViewActivity.class);
			intent.putExtra("uid", ICommonUtil.getUserInfo(this, "uid"));
			// Feedback opens a chat between the user's uid and the service account, and records a
			// "click_feedback" analytics event.
			intent.putExtra("tid", Contants.SERVICE_ID);
			intent.putExtra("nickname", "医道客服");
			startActivity(intent);
			MobclickAgent.onEvent(SettingActivity.this, "click_feedback");
			break;
		case R.id.layout_version_update:
			// Progress and completion messages come back to handler below.
			VersionUtil.checkVersion(SettingActivity.this, handler, updateVersion);
			break;
		case R.id.btn_safe_exit:
			loginOut();
			break;
		}
	}

	private void enterExplainView(String url,String title){
		Intent data = new Intent(this, ExlainActivity.class);
		data.putExtra("url", url);
		data.putExtra("title", title);
		startActivity(data);
	}
	
	private void CreateDownloadNofity(String fileName, long total, long current) {
		if (null == nm) {
			// Keeps the part after the last '/', e.g. "/sdcard/app.apk" gives "app.apk", so the
			// later substring on s changes nothing.
			String s = fileName.substring(fileName.lastIndexOf("/") + 1);
			nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			views = new RemoteViews(getPackageName(),R.layout.gui_notifycation);
			notification = new Notification(R.drawable.logo, "正在后台下载" + s,1000);
			views.setImageViewResource(R.id.notify_icon, R.drawable.logo);
			views.setTextViewText(R.id.notify_title,
					"正在下载  " + s.substring(s.lastIndexOf("/") + 1));
			// Progress is counted in KB to fit in an int: a 2,048,000-byte total gives a maximum
			// of 2000.
			views.setProgressBar(R.id.notify_progressbar, (int) (total / 1024),
					0, false);
			views.setTextViewText(R.id.notify_progress, "0%");
			notification.contentView = views;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Id 0 is reused by every update, so each call replaces the same notification instead
			// of adding another.
			nm.notify(0, notification);
		} else {
			views.setProgressBar(R.id.notify_progressbar, (int) (total / 1024),
					(int) (current / 1024), false);
			views.setTextViewText(R.id.notify_progress,
					(int) (current * 1.0 / total * 100) + "%");
			nm.notify(0, notification);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Contants.DOWN_LOADING) {
				Log.d("MainActivity", "正在下载......");
				// The message carries a Bundle with fileName, total and current.
				Bundle bunlde = (Bundle) msg.obj;
				CreateDownloadNofity(bunlde.getString("fileName"),
						bunlde.getLong("total"), bunlde.getLong("current"));
			} else if (msg.what == Contants.DOWN_SUCCESS) {
				// Depends on a DOWN_LOADING message having come first, since views, nm and
				// notification are created there.
				views.setTextViewText(R.id.notify_progress, "下载完成");
				nm.notify(0, notification);
				// Keeps "下载完成" visible for 1.5 s before removing it, without holding up the
				// main thread meanwhile.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						nm.cancelAll();
						notification = null;
						nm = null;
					}
				}, 1500);
			}
		}
	};

	private void loginOut() {
		HttpUtil.sendPost(this, "https://m.medapp.example/login/login/logout", getParams_2(), new HttpUtil.onComplete(){
			@Override
			public void onResult(boolean isSuccess, Object result) {
				// A failed logout does nothing, and the user stays on this screen.
				if (isSuccess) {
					processData(result.toString());
				}							
			}			
		});
	}

	private void processData(String result) {
		// The order matters: login state and cache are cleared and every activity closed before
		// the login screen starts and this one finishes.
		ICommonUtil.loginOut(this);
		ICommonUtil.clearUserCacheInfo(this);
		MyApplication.finishAllActivity();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
		ToastUtil.show(this, "成功退出!");
	}
	 
	private RequestParams getParams_2(){
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile", ICommonUtil.getUserInfo(this, "mobile"));
		params.addBodyParameter("token", ICommonUtil.getUserInfo(this, "token"));
		// Current time in milliseconds; device_token carries the device name from Build.DEVICE.
		params.addBodyParameter("timestamp",String.valueOf(System.currentTimeMillis()));
		params.addBodyParameter("device_token", android.os.Build.DEVICE);
		return params;
	}
	
	@Override
	public void onLeftButtonClick(View view) {
		// Closes settings; the right title button does nothing on this screen.
		finish();
	}

	@Override
	public void onRightButtonClick(View view) {
		
	}
}
