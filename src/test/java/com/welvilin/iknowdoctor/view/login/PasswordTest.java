/*
 * Tests the forgotten-password flow from the login screen through the find and reset screens.
 * reset follows each queued intent into the next activity by hand, because Robolectric does not
 * launch started activities. The texted code is read from StubServer.smsCode once the server has
 * sent it. One test checks that the new password logs in and the old one no longer does. The other
 * walks through each rejected input and ends with the stored password unchanged.
 */
package com.welvilin.iknowdoctor.view.login;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static com.welvilin.iknowdoctor.view.login.LoginTest.login;
import static com.welvilin.iknowdoctor.view.login.LoginTest.next;
import static com.welvilin.iknowdoctor.view.login.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Find the password again with a code texted to the phone. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/** From the login's "forgot password" to the reset screen, which asks the stand-in to text a code. */
	static ResetPasswordActivity reset(String mobile) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.find_pwd).performClick();
		// The find screen is built from the intent the login queued, so it gets the same extras as
		// in the app.
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals("找回密码", ((TextView) find.findViewById(R.id.tv_title)).getText().toString());
		type(find, R.id.et_userTel, mobile);
		find.findViewById(R.id.btn_find_passwd_enter).performClick();
		// Entering a valid number queues the reset screen, which is built from that intent.
		return Robolectric.buildActivity(ResetPasswordActivity.class, shadowOf(find).getNextStartedActivity()).setup()
				.get();
	}

	/**
	 * Types all three fields and then submits; the code may be a wrong one on purpose.
	 */
	static void enter(ResetPasswordActivity reset, String code, String password, String confirm) {
		type(reset, R.id.et_verifyNumber, code);
		type(reset, R.id.et_newPassword, password);
		type(reset, R.id.et_confirmPassword, confirm);
		reset.findViewById(R.id.btn_resetPassword).performClick();
	}

	@Test
	public void newPasswordFromTheTextedCodeLogsInAndTheOldOneNoLonger() throws Exception {
		Store.User me = TestSupport.newUser("韩医生");
		ResetPasswordActivity reset = reset(me.mobile);
		// The code is sent asynchronously, so it is polled for before use.
		idleUntil(() -> StubServer.smsCode(me.mobile) != null);
		enter(reset, StubServer.smsCode(me.mobile), "new456", "new456");

		assertEquals(LoginActivity.class.getName(), next(reset));
		assertEquals("密码已重置，请重新登录", ShadowToast.getTextOfLatestToast());
		// The old password is now refused by the server, which is why the toast is polled.
		login(me.mobile, "pwd123");
		idleUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(MainActivity.class.getName(), next(login(me.mobile, "new456")));
	}

	@Test
	public void resetTellsWhatIsWrong() throws Exception {
		Store.User me = TestSupport.newUser("杨医生");
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		// A seven-digit number fails the format check locally, so no screen is started.
		type(find, R.id.et_userTel, "1391234");
		find.findViewById(R.id.btn_find_passwd_enter).performClick();
		assertEquals(find.getString(R.string.str_telphone_format_wrong), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(find).getNextStartedActivity());

		ResetPasswordActivity reset = reset(me.mobile);
		idleUntil(() -> StubServer.smsCode(me.mobile) != null);
		// "123456" fails the password rule and a mismatched confirmation fails locally; both
		// toasts appear without waiting.
		enter(reset, StubServer.smsCode(me.mobile), "123456", "123456");
		assertEquals("密码必须是6～20位，且包含字母，数字，特殊符号2种以上组合!", ShadowToast.getTextOfLatestToast());
		enter(reset, StubServer.smsCode(me.mobile), "new456", "new457");
		assertEquals(reset.getString(R.string.str_password_not_same), ShadowToast.getTextOfLatestToast());
		// A wrong code is any six digits other than the sent one: "000000", or "000001" if the
		// sent code happens to be "000000".
		String wrong = StubServer.smsCode(me.mobile).equals("000000") ? "000001" : "000000";
		enter(reset, wrong, "new456", "new456");
		idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(reset).getNextStartedActivity());
		// The server still holds the original password, so no failed reset changed it.
		assertEquals("pwd123", me.password);
	}
}
