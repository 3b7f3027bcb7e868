/*
 * Checks the version check against the version the stub server publishes. With a newer code on
 * start, MainActivity is expected to show the update dialog with the notes; choosing update closes
 * it and downloads the package with a progress notification that is removed a second after
 * success, and the package is deleted rather than installed. The settings screen instead reports
 * the current version when nothing newer exists. NewsApi.versionCode is changed under the store
 * lock and restored in finally, so later tests see version 1 again.
 */
package com.welvilin.iknowdoctor.util;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvilin.iknowdoctor.GlobalParams;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.view.SettingActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.NewsApi;
import stubserver.StubServer;

/** The version check on start and from the settings. */
@RunWith(RobolectricTestRunner.class)
public class VersionUtilTest {

	@Test
	public void newerVersionIsOfferedOnStartAndItsDownloadShowsProgressInTheNotification() throws Exception {
		TestSupport.loggedIn("孙强");
		// The start-up check shows its dialog only with this flag set.
		GlobalParams.isshowupdatedialog = true;
		synchronized (StubServer.STORE) {
			NewsApi.versionCode = 2;
		}
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Any dialog is not enough: the wait holds until the latest dialog contains the
			// update_info view.
			idleUntil(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.update_info) != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(NewsApi.versionNotes, ((TextView) dialog.findViewById(R.id.update_info)).getText().toString());

			dialog.findViewById(R.id.btn_now_update).performClick();
			assertFalse(dialog.isShowing());
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// The loop runs one main-looper task at a time and sleeps while the looper is idle, so
			// the first notification is caught before later progress updates or its removal can
			// run.
			while (shadowOf(nm).getAllNotifications().isEmpty()) { // task by task, as the download reports
				if (!shadowOf(Looper.getMainLooper()).isIdle()) {
					shadowOf(Looper.getMainLooper()).runOneTask();
				} else {
					Thread.sleep(10);
				}
			}
			Notification notification = shadowOf(nm).getAllNotifications().get(0);
			// Applying the RemoteViews inflates the notification layout, so its title can be read
			// like any view.
			View progress = notification.contentView.apply(main, null);
			assertEquals("正在下载  iknowdoctor.apk", ((TextView) progress.findViewById(R.id.notify_title)).getText().toString());

			idleUntil(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
			// One second of looper time lets the delayed removal run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // done: a second later the notification goes
			assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
			// not a package signed as this app: deleted, not installed
			assertFalse(new File(Environment.getExternalStorageDirectory(), "YZKJDownload/iknowdoctor.apk").exists());
			// No started activity means no install screen was opened for the deleted package.
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			synchronized (StubServer.STORE) {
				NewsApi.versionCode = 1;
			}
		}
	}

	@Test
	public void settingsSayTheAppIsTheLatestWhenNothingNewerIsPublished() throws Exception {
		TestSupport.loggedIn("孙强");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final TextView version = (TextView) setting.findViewById(R.id.tv_update_text);
		setting.findViewById(R.id.layout_version_update).performClick();
		// The label changes only once the server's answer arrives, so the test waits for its
		// prefix and then checks the full text against the published versionName.
		idleUntil(() -> version.getText().toString().startsWith("当前已是"));
		assertEquals("当前已是最新版本:" + NewsApi.versionName, version.getText().toString());
	}
}
