/*
 * Drives the Growth tab of MainActivity under Robolectric against StubServer, with a logged-in
 * user. The single test first shows the profile card from the locally saved personal info. It then
 * waits for the server's profile to replace both the view and the saved copy. Next it checks that
 * the first hot keyword and each shortcut start the expected screens. Finally it feeds a
 * PersonalActivity result back so that the card refreshes from the returned bean.
 */
package com.welvilin.iknowdoctor.fragment;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.dbbean.entity.PersonalInfoBean;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.ScientificActivity;
import com.welvilin.iknowdoctor.view.SettingActivity;
import com.welvilin.iknowdoctor.view.ischool.MeetTrainActivity;
import com.welvilin.iknowdoctor.view.mycollect.MyCollectActivity;
import com.welvilin.iknowdoctor.view.personal.EduAndWorkInfoActivity;
import com.welvilin.iknowdoctor.view.personal.PersonalActivity;
import com.welvilin.iknowdoctor.view.search.SearchDocumentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

/** The Growth tab: my card, hot literature keywords and the shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class GrowUpFragmentTest {

	@Test
	public void cardShowsTheCacheThenTheServerAndHotKeywordsAndShortcutsOpenTheirScreens() throws Exception {
		Store.User me = TestSupport.loggedIn("赵强");
		// fragmentList is static on MainActivity, so fragments left by an earlier test in the same
		// JVM are cleared before the new activity builds its own.
		MainActivity.fragmentList.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The cached profile is written after setup but before the tab is tapped, so the tab's
		// first bind reads nick_name "cached" and not the server's value.
		ICommonUtil.savePersonalInfo(main, "{\"user_name\":\"赵强\",\"nick_name\":\"cached\",\"job\":\"\"}");
		final TextView nick;
		synchronized (StubServer.STORE) { // the stand-in answers only after this block
			main.findViewById(R.id.rb_home_grow).performClick();
			// Idling runs the tab switch and the card's first bind from the cache while the server
			// still cannot answer.
			shadowOf(Looper.getMainLooper()).idle();
			nick = (TextView) main.findViewById(R.id.nick_name);
			assertEquals("医道号: cached", nick.getText().toString());
		}
		// The card prefixes the nick name with a fixed label; the wait ends once the server's nick
		// replaces "cached", and the next line checks that the answer was also written back to the
		// saved profile.
		idleUntil(() -> nick.getText().toString().equals("医道号: " + me.nick_name));
		assertTrue(ICommonUtil.getPersonalInfo(main).contains(me.nick_name));

		final LinearLayout hot = (LinearLayout) main.findViewById(R.id.hot_search_layout);
		idleUntil(() -> hot.getChildCount() > 0);
		TextView keyword = (TextView) hot.getChildAt(0);
		keyword.performClick();
		// getNextStartedActivity removes the intent it returns, so each later check sees only the
		// start caused by its own click.
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchDocumentActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(keyword.getText().toString(), search.getStringExtra("keyword"));

		// shortcuts[i] pairs with screens[i]; both arrays must keep the same length and order.
		int[] shortcuts = { R.id.iv_setting, R.id.doc_search, R.id.tv_ydxy, R.id.tv_kylw, R.id.tv_czjl, R.id.tv_collect };
		Class<?>[] screens = { SettingActivity.class, SearchDocumentActivity.class, MeetTrainActivity.class,
				ScientificActivity.class, EduAndWorkInfoActivity.class, MyCollectActivity.class };
		for (int i = 0; i < shortcuts.length; i++) {
			main.findViewById(shortcuts[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// the personal screen answers 101 with the saved profile, which the card shows
		main.findViewById(R.id.ll_personal).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonalActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(me.nick_name, ((PersonalInfoBean) edit.getSerializableExtra("personalData")).getNickName());
		PersonalInfoBean saved = new Gson().fromJson("{\"user_name\":\"赵强\",\"nick_name\":\"zq2\",\"job\":\"主治医师\"}",
				PersonalInfoBean.class);
		// receiveResult hands the intent straight to the activity's result handling; the
		// assertions below run without idling, so the card must update synchronously from the
		// bean.
		shadowOf(main).receiveResult(edit, PersonalActivity.RESULT_CODE, new Intent().putExtra("personalData", saved));
		assertEquals("医道号: zq2", nick.getText().toString());
		// The name line joins user_name and job with two spaces.
		assertEquals("赵强  主治医师", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
	}
}
