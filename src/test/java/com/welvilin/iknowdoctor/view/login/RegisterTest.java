/*
 * Tests sign-up with an SMS code and profile completion. signUp fills the form and confirms the
 * number dialog if one shows. validate follows the queued intent to the code screen. pick, tapRow
 * and answer drive the selector screens started for a result and hand each picker's result back to
 * its caller by hand. Profiles are completed from rows of bundled tables, and the outcome is
 * checked in the server's Store.
 */
package com.welvilin.iknowdoctor.view.login;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static com.welvilin.iknowdoctor.view.login.LoginTest.next;
import static com.welvilin.iknowdoctor.view.login.LoginTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.entity.TempBean;
import com.welvilin.iknowdoctor.view.CompeleteInfoActivity;
import com.welvilin.iknowdoctor.view.SearchHospitalActivity;
import com.welvilin.iknowdoctor.view.SelectorInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Register with an SMS code, then complete the profile from the bundled tables. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * The view with this id must be an EditText, or the cast throws.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Fills the sign-up form and confirms the number in the dialog. */
	static SignActivity signUp(String mobile, String password) {
		SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
		type(sign, R.id.input_mobilnum, mobile);
		type(sign, R.id.input_pwd, password);
		sign.findViewById(R.id.btn_sign).performClick();
		// The confirm dialog is clicked only when one is showing, so inputs rejected before it
		// still return the screen.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
		}
		return sign;
	}

	static ValidatePhoneActivity validate(SignActivity sign) throws Exception {
		// The code screen opens only after the server answers, so its start is polled.
		idleUntil(() -> shadowOf(sign).peekNextStartedActivity() != null);
		Intent intent = shadowOf(sign).getNextStartedActivity();
		return Robolectric.buildActivity(ValidatePhoneActivity.class, intent).setup().get();
	}

	@Test
	public void newUserRegistersWithTheCodeTextedToHisPhone() throws Exception {
		StubServer.startOnce();
		String mobile = TestSupport.newMobile();
		ValidatePhoneActivity validate = validate(signUp(mobile, "abc123"));
		type(validate, R.id.et_validateNumber, StubServer.smsCode(mobile));
		validate.findViewById(R.id.btn_finished).performClick();

		// A right code registers the number with the given password and leaves the profile
		// incomplete. The uid and token are stored, and the completion screen opens.
		assertEquals(CompeleteInfoActivity.class.getName(), next(validate));
		Store.User me;
		synchronized (StubServer.STORE) {
			me = StubServer.STORE.byMobile(mobile);
		}
		assertEquals("abc123", me.password);
		assertFalse(me.complete);
		assertEquals(me.uid, user().getString("uid", ""));
		assertEquals(me.token, user().getString("token", ""));
	}

	@Test
	public void registrationTellsWhatIsWrong() throws Exception {
		Store.User taken = TestSupport.newUser("蒋医生");
		signUp("", "abc123");
		assertEquals("手机号和密码不能为空,请输入！", ShadowToast.getTextOfLatestToast());
		signUp("23912345678", "abc123");
		assertEquals("您输入的手机号格式不正确!", ShadowToast.getTextOfLatestToast());
		signUp(TestSupport.newMobile(), "abcdef");
		assertEquals("密码必须是6～20位，且包含字母，数字，特殊符号2种以上组合!", ShadowToast.getTextOfLatestToast());
		// An already registered number is rejected only after the server answers, so the toast is
		// polled.
		signUp(taken.mobile, "abc123");
		idleUntil(() -> "该手机已注册,请直接登录！".equals(ShadowToast.getTextOfLatestToast()));

		String mobile = TestSupport.newMobile();
		ValidatePhoneActivity validate = validate(signUp(mobile, "abc123"));
		// Five digits are rejected locally. A wrong six-digit code reaches the server, and the
		// number then stays unregistered.
		type(validate, R.id.et_validateNumber, "12345");
		validate.findViewById(R.id.btn_finished).performClick();
		assertEquals("请输入6位验证码!", ShadowToast.getTextOfLatestToast());
		// Any six digits other than the sent code: "000000", or "000001" if the code is "000000".
		String wrong = StubServer.smsCode(mobile).equals("000000") ? "000001" : "000000";
		type(validate, R.id.et_validateNumber, wrong);
		validate.findViewById(R.id.btn_finished).performClick();
		idleUntil(() -> "请确认验证码！".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (StubServer.STORE) {
			assertNull(StubServer.STORE.byMobile(mobile));
		}
	}

	/** Taps a row of a picker list by its text. */
	static void tapRow(Activity activity, int list, String text) {
		// Compares each row's TempBean value with the text and clicks the first match. If no row
		// matches, the test fails with an AssertionError naming the text.
		AdapterView<?> rows = (AdapterView<?>) activity.findViewById(list);
		for (int i = 0; i < rows.getCount(); i++) {
			if (((TempBean) rows.getItemAtPosition(i)).getValue().equals(text)) {
				// With a null view, the index is passed as both position and id.
				rows.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Hands the result of a screen that was started for a result back to its caller. */
	static void answer(Activity caller, ShadowActivity.IntentForResult started, Activity picker) {
		// The picker must already be finishing, having set its result.
		assertTrue(picker.isFinishing());
		// Delivers the picker's result code and intent to the caller, matched to the request by
		// the intent that started it.
		shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		shadowOf(caller).clearNextStartedActivities(); // the picker was followed here
	}

	/** Taps a field of the profile and picks the path of rows in the selector it opens. */
	static void pick(CompeleteInfoActivity complete, int field, String... path) {
		complete.findViewById(field).performClick();
		ShadowActivity.IntentForResult started = shadowOf(complete).getNextStartedActivityForResult();
		SelectorInfoActivity selector = Robolectric.buildActivity(SelectorInfoActivity.class, started.intent).setup()
				.get();
		// Each tapped row either goes down a level in the same list or ends the choice, e.g.
		// province, city, then hospital for the hospital field.
		for (String row : path) {
			tapRow(selector, R.id.provinces_listview, row);
		}
		answer(complete, started, selector);
	}

	static CompeleteInfoActivity completeInfo() {
		// An empty name and complete = false make the profile unfinished before the screen is
		// built.
		Store.User me = TestSupport.loggedIn("");
		synchronized (StubServer.STORE) {
			me.complete = false;
		}
		return Robolectric.buildActivity(CompeleteInfoActivity.class).setup().get();
	}

	@Test
	public void profileIsCompletedWithRowsPickedFromTheBundledTables() throws Exception {
		CompeleteInfoActivity complete = completeInfo();
		type(complete, R.id.et_userName, "沈医生");
		pick(complete, R.id.et_hospital, "湖北", "武汉", "武汉同济医院");
		pick(complete, R.id.et_departments, "外科", "骨科");
		pick(complete, R.id.et_jobTitle, "主任医师");
		assertEquals("武汉同济医院", ((EditText) complete.findViewById(R.id.et_hospital)).getText().toString());
		complete.findViewById(R.id.btn_join_yidao).performClick();

		assertEquals(MainActivity.class.getName(), next(complete));
		Store.User me;
		synchronized (StubServer.STORE) {
			me = StubServer.STORE.byToken(user().getString("token", ""));
		}
		assertTrue(me.complete);
		assertEquals("沈医生", me.user_name);
		// The picked hospital is sent as id "5". Department and title are stored as keys, which
		// the Store's tables map back to the picked names.
		assertEquals("5", me.hospital);
		assertEquals("武汉同济医院", me.hospital_name);
		assertEquals("骨科", Store.DEPARTS.get(me.depart));
		assertEquals("主任医师", Store.TITLES.get(me.title));
	}

	@Test
	public void profileNeedsEveryFieldAndARealName() throws Exception {
		CompeleteInfoActivity complete = completeInfo();
		// Picking the row named 其他 gives the hospital field the tag "-9999", as checked at the
		// end.
		pick(complete, R.id.et_hospital, "北京", "北京", "其他");
		pick(complete, R.id.et_departments, "儿科"); // a department without sub-departments
		pick(complete, R.id.et_jobTitle, "住院医师");
		// Without a name, every other field is filled, so the empty-field toast comes first. A
		// numeric name is rejected only after a wait.
		complete.findViewById(R.id.btn_join_yidao).performClick();
		assertEquals("信息不能为空，请填写完整！", ShadowToast.getTextOfLatestToast());

		type(complete, R.id.et_userName, "123");
		complete.findViewById(R.id.btn_join_yidao).performClick();
		idleUntil(() -> "用户姓名格式错误,请重新填写！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("-9999", complete.findViewById(R.id.et_hospital).getTag());
		assertEquals("儿科", ((EditText) complete.findViewById(R.id.et_departments)).getText().toString());
	}

	@Test
	public void hospitalIsFoundByNameOrGivenAsOther() throws Exception {
		CompeleteInfoActivity complete = completeInfo();
		// Each case holds the search text, the expected field text and the expected tag. The first
		// finds a listed hospital with tag "5"; the second shows the add-other option and gives
		// "-9999".
		for (String[] found : new String[][] { { "同济", "武汉同济医院", "5" }, { "协和", "其他", "-9999" } }) {
			complete.findViewById(R.id.et_hospital).performClick();
			ShadowActivity.IntentForResult selecting = shadowOf(complete).getNextStartedActivityForResult();
			SelectorInfoActivity selector = Robolectric.buildActivity(SelectorInfoActivity.class, selecting.intent)
					.setup().get();
			// The selector's title button opens the hospital search for a result.
			selector.findViewById(R.id.ib_home_title_right).performClick();
			ShadowActivity.IntentForResult searching = shadowOf(selector).getNextStartedActivityForResult();
			SearchHospitalActivity search = Robolectric.buildActivity(SearchHospitalActivity.class,
					searching.intent).setup().get();
			type(search, R.id.et_search, found[0]);
			if (found[1].equals("其他")) {
				assertEquals(View.VISIBLE, search.findViewById(R.id.addOtherHospital).getVisibility());
				search.findViewById(R.id.other_hospital).performClick();
			} else {
				tapRow(search, R.id.hospital_listview, found[1]);
			}
			// Results go back innermost first: from search to selector, then from selector to the
			// profile.
			answer(selector, searching, search);
			answer(complete, selecting, selector);

			assertEquals(found[1], ((EditText) complete.findViewById(R.id.et_hospital)).getText().toString());
			assertEquals(found[2], complete.findViewById(R.id.et_hospital).getTag());
		}
	}
}
