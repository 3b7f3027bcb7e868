/*
 * Drives the personal information screen in Robolectric against the in-process server store: each
 * test seeds a user with a token, opens PersonalActivity with a PersonalInfoBean extra parsed from
 * JSON, edits through the nickname dialog or the photo popup, then taps the title's right button
 * and waits for the screen to finish. Each saved value is checked in the store's user record, and
 * in the iknowdoctor_user shared preferences the app keeps the login in; the nickname test also
 * checks the result intent.
 */
package com.welvilin.iknowdoctor.view.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.dbbean.entity.PersonalInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** Edit my personal information from the Growth card, and the avatar. */
@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {

	@Test
	public void changedNicknameIsCheckedSavedAndReturnedToTheCard() throws Exception {
		// The server is started here because this test builds its users by hand rather than
		// through TestSupport.loggedIn.
		StubServer.startOnce();
		Store.User me;
		String taken;
		synchronized (StubServer.STORE) {
			// The phone number gets a suffix of nanoTime modulo 10000, so a run does not reuse an
			// earlier number; a remainder of 3456 gives 13900003456.
			me = StubServer.STORE.newUser(null, "1390000" + System.nanoTime() % 10000, "pwd");
			me.user_name = "王芳";
			me.nick_name = "wangfang" + me.uid;
			StubServer.STORE.newToken(me);
			// A second user owns the taken nickname; both names end in the first user's uid, so
			// they differ from other tests' users.
			taken = "taken" + me.uid;
			StubServer.STORE.newUser(null, "1380000" + System.nanoTime() % 10000, "pwd").nick_name = taken;
		}
		// Writes the login the app reads: uid, token and nickname; commit() stores it before the
		// screen is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE).edit()
				.putString("uid", me.uid).putString("token", me.token).putString("nickname", me.nick_name).commit();
		PersonalInfoBean card = new Gson().fromJson("{\"user_name\":\"王芳\",\"nick_name\":\"" + me.nick_name
				+ "\",\"sex\":\"女\"}", PersonalInfoBean.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class)
				.putExtra("personalData", card);
		final Activity activity = Robolectric.buildActivity(PersonalActivity.class, intent).setup().get();
		final TextView nickName = (TextView) activity.findViewById(R.id.tv_nick_name);
		// The row first shows the nickname from the card extra.
		assertEquals(me.nick_name, nickName.getText().toString());

		activity.findViewById(R.id.layout_nick_name).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = (EditText) dialog.findViewById(R.id.et_nick_name);
		// a nickname someone else has is refused with free alternatives, and the row keeps the old one
		input.setText(taken);
		dialog.findViewById(R.id.btn_nickname_ok).performClick();
		// The suggestions row appearing marks the server's refusal.
		idleUntil(() -> dialog.findViewById(R.id.ll_nickname).getVisibility() == View.VISIBLE);
		assertEquals(me.nick_name, nickName.getText().toString());
		Button suggestion = (Button) dialog.findViewById(R.id.nick_name_one);
		// The first suggestion is the taken name with 1 appended.
		assertEquals(taken + "1", suggestion.getText().toString());
		suggestion.performClick();
		dialog.findViewById(R.id.btn_nickname_ok).performClick();
		idleUntil(() -> nickName.getText().toString().equals(taken + "1"));

		activity.findViewById(R.id.ib_home_title_right).performClick();
		idleUntil(activity::isFinishing);
		assertEquals(taken + "1", me.nick_name);
		assertEquals("王芳", me.user_name);
		assertEquals("女", me.sex);
		// Result code 101 carries the saved PersonalInfoBean back to the caller.
		assertEquals(101, shadowOf(activity).getResultCode());
		PersonalInfoBean saved = (PersonalInfoBean) shadowOf(activity).getResultIntent()
				.getSerializableExtra("personalData");
		assertEquals(taken + "1", saved.getNickName());
		// The new nickname is also written to the login preferences.
		assertEquals(taken + "1", activity.getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE)
				.getString("nickname", ""));
	}

	@Test
	public void takenPhotoIsUploadedAndSavedAsTheAvatar() throws Exception {
		Store.User me = TestSupport.loggedIn("韩梅");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class).putExtra("personalData",
				new Gson().fromJson("{\"user_name\":\"韩梅\",\"nick_name\":\"" + me.nick_name + "\"}", PersonalInfoBean.class));
		final Activity activity = Robolectric.buildActivity(PersonalActivity.class, intent).setup().get();
		activity.findViewById(R.id.layout_personal_pic).performClick();
		// The avatar row opens a popup, and its take-photo button starts the camera intent.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		// An 8x8 bitmap comes back in the data extra, the way a camera thumbnail is returned.
		final Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		final ImageView pic = (ImageView) activity.findViewById(R.id.iv_user_pic);
		// The same Bitmap object must be shown, compared by identity.
		idleUntil(() -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap() == photo);

		activity.findViewById(R.id.ib_home_title_right).performClick();
		idleUntil(activity::isFinishing);
		// The store holds the uploaded path under /res/upload/, and the app saves that same path
		// locally.
		assertTrue(me.user_icon.startsWith("/res/upload/"));
		assertEquals(me.user_icon, activity.getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE)
				.getString("user_icon", ""));
	}
}
