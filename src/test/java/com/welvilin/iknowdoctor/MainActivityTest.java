/*
 * Drives MainActivity under Robolectric after TestSupport logs a user in. It clicks each bottom
 * tab and checks which fragment lands in the container, then sends the NEWS broadcast to toggle
 * the unread badge, then presses back twice. Each step flushes pending fragment transactions or
 * idles the main looper before asserting, because both are delivered later on the main thread.
 */
package com.welvilin.iknowdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.welvilin.iknowdoctor.fragment.GrowUpFragment;
import com.welvilin.iknowdoctor.fragment.HomeFragment;
import com.welvilin.iknowdoctor.fragment.PartnerFragment;
import com.welvilin.iknowdoctor.service.SocketIOService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen's three tabs, the unread badge and the double back to exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The fragment the tab's button shows, checked to be shown in this activity's container. */
	private static Fragment shown(MainActivity main, int button, String tag) {
		main.findViewById(button).performClick();
		// Fragment transactions are queued; running them now lets the tag lookup find the
		// fragment.
		main.getSupportFragmentManager().executePendingTransactions();
		Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
		assertSame(main, fragment.getActivity());
		// The fragment's view must sit directly in the container, not merely exist.
		assertSame(main.findViewById(R.id.container), fragment.getView().getParent());
		return fragment;
	}

	private static void broadcastNews(int total) {
		// Sent with the app's permission, so only receivers holding it get it; the total is
		// carried both in the JSON and as newsTotal.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.welvilin.iknowdoctor.NEWS")
				.putExtra("messageList", "{\"code\":\"1\",\"data\":{\"total\":" + total + "}}").putExtra("newsTotal", total), Contants.MESSAGE_PERMISSION);
		ShadowLooper.shadowMainLooper().idle();
	}

	@Test
	public void tabsSwitchHomePartnerAndGrowthTheNewsBroadcastShowsTheBadgeAndDoubleBackExits() {
		TestSupport.loggedIn("钱进");
		// started again over a running one, as the empty news collection's button does
		Robolectric.buildActivity(MainActivity.class).setup();
		// The first activity is dropped; only this second one is checked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("home") instanceof HomeFragment);

		// The partner tab must show the very fragment stored at index 1 of MainActivity's static
		// fragmentList.
		assertSame(MainActivity.fragmentList.get(1), shown(main, R.id.rb_home_partner, "partner"));
		assertTrue(MainActivity.fragmentList.get(1) instanceof PartnerFragment);
		assertTrue(shown(main, R.id.rb_home_grow, "grow") instanceof GrowUpFragment);
		assertTrue(shown(main, R.id.rb_home_news, "home") instanceof HomeFragment);

		View badge = main.findViewById(R.id.tv_msg_num);
		broadcastNews(2);
		assertEquals(View.VISIBLE, badge.getVisibility());
		broadcastNews(0);
		assertEquals(View.GONE, badge.getVisibility());
		broadcastNews(SocketIOService.ADD_FRIEND_CODE); // a friend request: the badge only
		assertEquals(View.VISIBLE, badge.getVisibility());

		main.onBackPressed();
		// The first back only shows the toast and keeps the activity; the second finishes it.
		assertEquals(main.getString(R.string.str_press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
