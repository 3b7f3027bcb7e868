/*
 * Runs the main screen, where three tab buttons swap three fragments into one container while
 * background work runs alongside. onCreate starts push, injects views, uploads any saved crash log
 * and builds the fragment list showing home. It may also run a version check whose download
 * progress returns through handler into a custom notification. It then starts SocketIOService on a
 * worker thread with a repeating alarm and registers a receiver for news-count broadcasts.
 * fragmentList is static and shared across instances. Each tab's view tag must be a numeric string
 * that indexes into that list.
 */
package com.welvilin.iknowdoctor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RemoteViews;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseFragment;
import com.welvilin.iknowdoctor.fragment.GrowUpFragment;
import com.welvilin.iknowdoctor.fragment.HomeFragment;
import com.welvilin.iknowdoctor.fragment.PartnerFragment;
import com.welvilin.iknowdoctor.service.SocketIOProtector;
import com.welvilin.iknowdoctor.service.SocketIOService;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.VersionUtil;
import com.welvilin.iknowdoctor_lib.utils.CrashHandler;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.main)
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Static, so it outlives the activity; initFragmentList clears it before refilling so a
	 * recreated activity does not add duplicates. Index 0 is home, 1 is partner and 2 is grow-up,
	 * matched by position to Contants.FRAGMENT_TAG.
	 */
	public static List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
	/**
	 * Fragment currently placed in the container; switchFragment compares against it to skip a
	 * replace of the same instance.
	 */
	private Fragment mPreFragment;
	ReceiveNewsBroadcastReceiver mReceiver;
	Logger logger = MyApplication.logger;
	/**
	 * While nm is non-null a download notification is being shown; CreateDownloadNofity builds it
	 * on the first call and only updates it afterwards, and the success path resets nm to null.
	 */
	private NotificationManager nm = null;
	private Notification notification = null;
	private RemoteViews views = null;
	private long lastTime = 0;
	/**
	 * Starts at rb_home_news while onCreate shows the home fragment, so clicking that tab is
	 * ignored until another tab has been chosen.
	 */
	private int preCheckedId = R.id.rb_home_news;
	/**
	 * Stays null until the first initAlarm call, and that call sets it, so the alarm is scheduled
	 * at most once per activity instance.
	 */
	private AlarmManager al;
	private HomeFragment mHomeFragment;

	/**
	 * Progress is kept in KiB: total/1024 is the bar maximum and now/1024 the position. The
	 * percent text is now*1.0/total*100 truncated to int, so now 512000 of total 2048000 shows
	 * "25%".
	 */
	private void CreateDownloadNofity(String path, long total, long now) {
		if (nm == null) {
			String fileName = path.substring(path.lastIndexOf("/") + 1);
			// 获取系统Notification服务
			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			views = new RemoteViews(getPackageName(), R.layout.gui_notifycation);
			notification = new Notification(R.drawable.logo, "正在后台下载"
					+ fileName, 1000);
			views.setImageViewResource(R.id.notify_icon, R.drawable.logo);
			views.setTextViewText(
					R.id.notify_title,
					"正在下载  "
							+ fileName
									.substring(fileName.lastIndexOf("/") + 1));
			views.setProgressBar(R.id.notify_progressbar, (int) (total / 1024),
					0, false);
			views.setTextViewText(R.id.notify_progress, "0%");
			notification.contentView = views;
			// Auto-cancel removes the notification when the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// 启动该通知
			nm.notify(0, notification);
		} else {
			// The update branch reuses views and notification from the first call; path is read
			// only when the notification is first built.
			views.setProgressBar(R.id.notify_progressbar, (int) (total / 1024),
					(int) (now / 1024), false);
			views.setTextViewText(
					R.id.notify_progress,
					new StringBuilder(String.valueOf((int) (now * 1.0 / total * 100)))
							.append("%").toString());
			nm.notify(0, notification);
		}
	}

	/**
	 * Created on the thread that constructs the activity, which is the main thread for an
	 * activity, so messages run on the UI looper; it is handed to VersionUtil.checkVersion.
	 * DOWN_LOADING messages must carry a Bundle with fileName, total and current.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == Contants.DOWN_LOADING) {
				Log.d("MainActivity", "正在下载......");
				Bundle bunlde = (Bundle) msg.obj;
				CreateDownloadNofity(bunlde.getString("fileName"), bunlde
						.getLong("total"), (bunlde.getLong("current")));
			} else if (msg.what == Contants.DOWN_SUCCESS) {
				// Assumes at least one DOWN_LOADING message came first, since views and nm are set
				// only by CreateDownloadNofity.
				views.setTextViewText(R.id.notify_progress, "下载完成");
				nm.notify(0, notification);
				// After one second it clears every notification and nulls nm and notification, so
				// the next download builds a fresh one; views is rebuilt on that build.
				postDelayed(new Runnable() {
					public void run() {
						nm.cancelAll();
						nm = null;
						notification = null;
					}
				}, 1000);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushManager.getInstance().initialize(this);
		// Sets the content view from @ContentView and binds @OnClick. It must run before
		// initFragmentList, whose replace needs R.id.container to exist.
		ViewUtils.inject(this);
		startCommintCrashLog();
		MyApplication.activityList.add(this);
		initFragmentList();
		// The flag is flipped from true to false after the check, so later onCreate calls in the
		// same process skip the check unless something sets it back.
		if (GlobalParams.isshowupdatedialog) {
			VersionUtil.checkVersion(this, handler, null);
			GlobalParams.isshowupdatedialog = !GlobalParams.isshowupdatedialog;
		}
		new Thread() {
			public void run() {
				startCommunicationService();
			};
		}.start();
		initBroadcastRecevier();
	}

	private void startCommunicationService() {
		Intent intent = new Intent(MainActivity.this, SocketIOService.class);
		startService(intent);
		initAlarm(intent);
	}

	/**
	 * Schedules a repeating RTC_WAKEUP alarm that starts now and repeats every 3 * 60 * 1000 =
	 * 180000 ms, each time sending the same service intent. PendingIntent.getService with request
	 * code 0 and an equal intent matches an existing one, so a later instance replaces the alarm
	 * rather than adding a second.
	 */
	private void initAlarm(Intent intent) {
		if (al == null) {
			al = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		} else {
			return;
		}
		PendingIntent mSender = PendingIntent.getService(MainActivity.this, 0,
				intent, 0);
		al.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				3 * 60 * 1000, mSender);

	}

	/**
	 * The saved log is deleted only when the post succeeds and the reply code equals REQUEST_OK.
	 * On failure or a JSONException the file stays and is sent again on the next onCreate.
	 */
	private void startCommintCrashLog() {
		final File file = getCrashFile();
		if (file != null) {
			HttpUtil.sendPost(
					MainActivity.this,
					false,
					HttpContants.COMMINT_CRASH_URL,
					getFileParams(file),
					new HttpUtil.onComplete() {

						@Override
						public void onResult(boolean isSuccess, Object result) {
							try {
								if (isSuccess) {
									JSONObject resultJson = new JSONObject(
											result.toString());
									if (resultJson.getString("code").equals(
											HttpContants.REQUEST_OK)) {
										file.delete();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
		}
	}

	/**
	 * Returns null when crash.log is absent under CrashHandler.ERROR_PATH; callers treat null as
	 * nothing to upload.
	 */
	private File getCrashFile() {
		File file = new File(CrashHandler.ERROR_PATH + "crash.log");
		if (!file.exists()) {
			file = null;
		}
		return file;
	}

	private RequestParams getFileParams(File file) {
		RequestParams rparams = new RequestParams();
		rparams.addBodyParameter("crash", file);
		return rparams;
	}

	private void initFragmentList() {
		mHomeFragment = new HomeFragment();
		fragmentList.clear();
		fragmentList.add(mHomeFragment);
		fragmentList.add(new PartnerFragment());
		fragmentList.add(new GrowUpFragment());
		mPreFragment = fragmentList.get(1);
		switchFragment(mHomeFragment, Contants.FRAGMENT_TAG[0]);
	}

	@Override
	@OnClick({ R.id.rb_home_partner, R.id.rb_home_news,
			R.id.rb_home_grow })
	public void onClick(View v) {
		int resid = v.getId();
		if (resid == preCheckedId)
			return;
		// The clicked view's tag is parsed as an int index, so the tags on the three tab buttons
		// must be "0", "1" or "2" in fragmentList order, or parseInt throws.
		int index = Integer.parseInt(findViewById(resid).getTag().toString());
		switchFragment(fragmentList.get(index), Contants.FRAGMENT_TAG[index]);
		changMenuStatus(resid);
	}

	private void changMenuStatus(int checkedId) {
		if (checkedId != preCheckedId) {
			((RadioButton) findViewById(checkedId)).setChecked(true);
			((RadioButton) findViewById(preCheckedId)).setChecked(false);
		}
		// Updated after the checked states are swapped, so the next onClick compares against the
		// tab now shown.
		preCheckedId = checkedId;
	}

	/**
	 * 切换Fragment
	 */
	private void switchFragment(Fragment fragment, String tag) {
		// A null or identical fragment makes no transaction. replace takes out whatever the
		// container holds, and commit applies it asynchronously.
		if (fragment == null || mPreFragment == fragment) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.container, fragment, tag).commit();
		mPreFragment = fragment;
	}

	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();
		
		// A second back press within 1500 ms exits: presses at 10000 and 11200 ms differ by 1200
		// and exit. Presses at 10000 and 12000 ms only show the toast again and restart the
		// window.
		if ((currentTime - lastTime) < 1500) {
				
				GlobalParams.DEFAULT_LOAD_INDEX="1";
				Intent intent = new Intent(MainActivity.this,
						SocketIOProtector.class);
				startService(intent);
				// Finishes every activity tracked in MyApplication.activityList, which onCreate
				// joined, before the default back handling.
				MyApplication.finishAllActivity();
				super.onBackPressed();
		} else {
			ToastUtil.showShort(MainActivity.this,
					getString(R.string.str_press_again_to_exit));
			lastTime = currentTime;

		}

	}

	private void initBroadcastRecevier() {
		mReceiver = new ReceiveNewsBroadcastReceiver();
		IntentFilter mFilter = new IntentFilter("com.welvilin.iknowdoctor.NEWS");
		// Only senders holding Contants.MESSAGE_PERMISSION can deliver to this receiver; it is
		// unregistered in onDestroy.
		registerReceiver(mReceiver, mFilter, Contants.MESSAGE_PERMISSION, null);
	}

	public class ReceiveNewsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Only intent is checked for null, so broadcasts must carry extras or getInt below
				// throws.
				Bundle mBundle = intent.getExtras();
				// A missing newsTotal reads as 0, which hides the unread dot; any positive value
				// shows it.
				int total = mBundle.getInt("newsTotal", 0);
				findViewById(R.id.tv_msg_num).setVisibility(
						total > 0?View.VISIBLE:View.GONE);
				Log.d("mainredpoint", total+"");
				// ADD_FRIEND_CODE marks a friend request, which only shows the red dot
				if(total!=SocketIOService.ADD_FRIEND_CODE){
					// Index 1 is the PartnerFragment placed by initFragmentList.
					fragmentList.get(1).setData(mBundle);
				}
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so analytics can time each visible period.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();		
	}
}
