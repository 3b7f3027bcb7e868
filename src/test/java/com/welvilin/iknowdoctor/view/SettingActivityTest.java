/*
 * Tests the settings page with a user logged in. The first test checks the mobile number and the
 * version text, then clicks each row and checks the screen it starts through the open helper,
 * which reads the next started activity. The second raises the server's version code so the update
 * dialog offers a download, then follows the download notification until it reads done and
 * disappears. The third flips the push switch off and on and checks PushManager each time. Writes
 * to NewsApi.versionCode hold the STORE monitor.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;
import com.welvilin.iknowdoctor.view.login.FindPasswordActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.NewsApi;
import stubserver.Store;
import stubserver.StubServer;

/** Settings and the pages it opens, and its push switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void settingsShowsMobileAndVersionAndOpensEachOfItsPages() throws Exception {
		Store.User me = TestSupport.loggedIn("郑伟");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(me.mobile, ((TextView) setting.findViewById(R.id.tv_user_phonenumber)).getText().toString());
		// The version text is the prefix followed by the second element of getAppVersion's result.
		assertEquals("当前版本是:" + ICommonUtil.getAppVersion(setting)[1],
				((TextView) setting.findViewById(R.id.tv_update_text)).getText().toString());

		assertEquals("修改密码", open(setting, R.id.layout_alter_password, FindPasswordActivity.class).getStringExtra("title"));
		assertEquals(NewMessageNotify.class.getName(), open(setting, R.id.layout_msg_notify, NewMessageNotify.class)
				.getComponent().getClassName());
		Intent feedback = open(setting, R.id.layout_feedback, ChatViewActivity.class);
		assertEquals("1111", feedback.getStringExtra("tid"));
		assertEquals("医道客服", feedback.getStringExtra("nickname"));
		// pages[i] holds the title and URL ending expected for rows[i]; the ExlainActivity is
		// built from the intent that row started.
		String[][] pages = { { "功能介绍", "/download.htm?intro=1" }, { "FAQ", "/question.htm" } };
		int[] rows = { R.id.layout_function_introduce, R.id.layout_FAQ };
		for (int i = 0; i < rows.length; i++) {
			Activity page = Robolectric.buildActivity(ExlainActivity.class, open(setting, rows[i], ExlainActivity.class))
					.setup().get();
			assertEquals(pages[i][0], ((TextView) page.findViewById(R.id.explain_title_text)).getText().toString());
			assertTrue(shadowOf((WebView) page.findViewById(R.id.explain_webview)).getLastLoadedUrl().endsWith(pages[i][1]));
		}

		// the version check asks the stand-in, with its waiting dialog until the answer
		setting.findViewById(R.id.layout_version_update).performClick();
		// The version check is done once a dialog has been created and is no longer showing.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void finishedDownloadIsShownDoneAWhileWithoutHoldingUpTheScreen() throws Exception {
		TestSupport.loggedIn("郑伟");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		synchronized (StubServer.STORE) {
			// A version code of 2 makes the server report a newer version, so the dialog offers an
			// update button.
			NewsApi.versionCode = 2;
		}
		try {
			setting.findViewById(R.id.layout_version_update).performClick();
			idleUntil(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_now_update) != null);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_now_update).performClick();
		} finally {
			synchronized (StubServer.STORE) {
				NewsApi.versionCode = 1;
			}
		}
		NotificationManager nm = (NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content view is inflated to read notify_progress, which shows 下载完成
		// once the download finishes.
		idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty() && "下载完成".equals(((TextView) shadowOf(nm)
				.getAllNotifications().get(0).contentView.apply(setting, null).findViewById(R.id.notify_progress)).getText()));
		// After another 1500 ms of main looper time the notification must be gone.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void pushSwitchTurnsPushOffAndOnAndKeepsIt() {
		TestSupport.loggedIn("冯静");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Intent notify = open(setting, R.id.layout_msg_notify, NewMessageNotify.class);
		Activity page = Robolectric.buildActivity(NewMessageNotify.class, notify).setup().get();
		CheckBox push = (CheckBox) page.findViewById(R.id.msg_switch);
		// Push starts on, so the switch starts checked.
		assertTrue(push.isChecked());
		push.performClick();
		assertFalse(PushManager.getInstance().isPushTurnedOn(page));

		// A new instance reads the push state again and shows the switch unchecked, so the change
		// was kept.
		page = Robolectric.buildActivity(NewMessageNotify.class, notify).setup().get();
		push = (CheckBox) page.findViewById(R.id.msg_switch);
		assertFalse(push.isChecked());
		push.performClick();
		assertTrue(PushManager.getInstance().isPushTurnedOn(page));
	}

	private static Intent open(Activity setting, int row, Class<?> screen) {
		setting.findViewById(row).performClick();
		// getNextStartedActivity takes the intent off the queue, so each call sees the screen its
		// own click started.
		Intent started = shadowOf(setting).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}
}
