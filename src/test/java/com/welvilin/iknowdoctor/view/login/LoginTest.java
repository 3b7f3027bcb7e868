/*
 * Covers signing in and out against the stub server: the splash's automatic login, the login
 * form's checks, the agreement dialog, logout from settings and the crash log upload. State is
 * read back from the "iknowdoctor_user" preferences, the local database and the server's Store,
 * whose fields are changed under its lock. The helpers user, next, splash and login are
 * package-visible and are reused by the password and registration tests.
 */
package com.welvilin.iknowdoctor.view.login;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import com.lidroid.xutils.db.sqlite.Selector;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.view.CompeleteInfoActivity;
import com.welvilin.iknowdoctor.view.SettingActivity;
import com.welvilin.iknowdoctor.view.StartImageActivity;
import com.welvilin.iknowdoctor_lib.utils.CrashHandler;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Auto-login at the splash, log in, the agreement, log out, the crash log. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The preferences file that holds the logged-in user; an empty uid there means no one is
	 * logged in.
	 */
	static SharedPreferences user() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE);
	}

	/** The activity the screen starts next, once the stand-in has answered. */
	static String next(Activity activity) throws Exception {
		// Waits until a start is queued, then removes it from the queue, so a second call sees
		// only later starts.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	static String splash() throws Exception {
		// Builds a fresh splash on each call and returns the class it opens, so one test can check
		// several stored states in turn.
		return next(Robolectric.buildActivity(StartImageActivity.class).setup().get());
	}

	@Test
	public void splashWithAStoredLoginOpensTheMainScreen() throws Exception {
		Store.User me = TestSupport.loggedIn("周医生");

		assertEquals(MainActivity.class.getName(), splash());
		assertEquals(me.uid, user().getString("uid", ""));
		assertEquals("周医生", user().getString("username", ""));
	}

	@Test
	public void splashClearsARefusedLoginAndSendsAnIncompleteProfileToBeCompleted() throws Exception {
		Store.User stale = TestSupport.loggedIn("吴医生");
		synchronized (StubServer.STORE) {
			// A new token makes the stored one stale. The splash's login is refused, the stored
			// uid is cleared and the login screen opens.
			StubServer.STORE.newToken(stale); // logged in elsewhere since
		}
		assertEquals(LoginActivity.class.getName(), splash());
		assertEquals("", user().getString("uid", ""));

		// An empty name plus complete = false marks an unfinished profile. The splash keeps the
		// token and sends the user on to completion.
		Store.User incomplete = TestSupport.loggedIn("");
		synchronized (StubServer.STORE) {
			incomplete.complete = false;
		}
		assertEquals(CompeleteInfoActivity.class.getName(), splash());
		assertEquals(incomplete.token, user().getString("token", ""));
	}

	/**
	 * Fills mobile and password and clicks login without waiting; callers wait on a toast or on
	 * next.
	 */
	static LoginActivity login(String mobile, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.input_login_mobilnum)).setText(mobile);
		((EditText) login.findViewById(R.id.input_login_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	@Test
	public void loginStoresTheUserSyncsHisFriendsAndOpensTheMainScreen() throws Exception {
		Store.User me = TestSupport.newUser("郑医生");
		Store.User friend = TestSupport.newUser("冯医生");
		synchronized (StubServer.STORE) {
			StubServer.STORE.befriend(me, friend);
		}
		LoginActivity login = login(me.mobile, "pwd123");

		assertEquals(MainActivity.class.getName(), next(login));
		assertEquals(me.uid, user().getString("uid", ""));
		assertEquals(me.token, user().getString("token", ""));
		assertEquals(me.mobile, user().getString("mobile", ""));
		Selector mine = Selector.from(FriendContactBean.class).where("uid", "=", me.uid);
		// Friends are synced after the login answer arrives, so the friend row is polled for
		// instead of read at once.
		idleUntil(() -> !MyApplication.dbUtils.findAll(mine).isEmpty());
		List<FriendContactBean> friends = MyApplication.dbUtils.findAll(mine);
		assertEquals(friend.uid, friends.get(0).user_id);
		assertEquals("冯医生", friends.get(0).user_name);
	}

	@Test
	public void loginTellsWhatIsWrong() throws Exception {
		Store.User me = TestSupport.newUser("陈医生");
		// An empty field, a ten-digit number and the password "123456" are rejected before any
		// request, so their toasts are there right after the click.
		login("", "pwd123");
		assertEquals("手机号和密码不能为空,请输入！", ShadowToast.getTextOfLatestToast());
		login("1391234567", "pwd123");
		assertEquals("您输入的手机号格式不正确!", ShadowToast.getTextOfLatestToast());
		login(me.mobile, "123456");
		assertEquals("手机号或密码输入错误，请重新输入！", ShadowToast.getTextOfLatestToast());

		// A wrong password and an unknown number need the server's answer, so their toasts are
		// polled for.
		login(me.mobile, "pwd124");
		idleUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		login(TestSupport.newMobile(), "pwd123");
		idleUntil(() -> "手机号未注册，请注册后登录！".equals(ShadowToast.getTextOfLatestToast()));
		// None of the failed attempts leaves a user stored.
		assertEquals("", user().getString("uid", ""));
	}

	@Test
	public void agreementShowsThePageTheStandInServes() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.url_agreement).performClick();
		Dialog agreement = ShadowDialog.getLatestDialog();
		String url = shadowOf((WebView) agreement.findViewById(R.id.web_agreement)).getLastLoadedUrl();

		// The dialog's URL is fetched for real, so the server is started, if it is not already,
		// before it is opened.
		StubServer.startOnce();
		assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("医道服务协议"));
		agreement.findViewById(R.id.ib_title_back).performClick();
		assertFalse(agreement.isShowing());
	}

	@Test
	public void logoutFromSettingsClearsTheUserAndOpensTheLogin() throws Exception {
		Store.User me = TestSupport.loggedIn("褚医生");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.btn_safe_exit).performClick();

		assertEquals(LoginActivity.class.getName(), next(settings));
		assertEquals("成功退出!", ShadowToast.getTextOfLatestToast());
		assertEquals("", user().getString("uid", ""));
		// Logging out also clears the user's token on the server side.
		assertNull(me.token);
	}

	@Test
	public void lastCrashLogIsUploadedAndDeletedOnceAccepted() throws Exception {
		TestSupport.loggedIn("卫医生");
		File log = new File(CrashHandler.ERROR_PATH + "crash.log");
		log.getParentFile().mkdirs();
		// nanoTime makes the content unique to this run, so the last stored upload can be matched
		// to it byte for byte.
		byte[] crash = ("java.lang.IllegalStateException: " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
		Files.write(log.toPath(), crash);
		Robolectric.buildActivity(MainActivity.class).setup();

		// The file is gone only once the upload was accepted, so its disappearance is the signal
		// to compare the last stored upload.
		idleUntil(() -> !log.exists());
		synchronized (StubServer.STORE) {
			assertArrayEquals(crash, StubServer.STORE.crashLogs.get(StubServer.STORE.crashLogs.size() - 1));
		}
	}
}
