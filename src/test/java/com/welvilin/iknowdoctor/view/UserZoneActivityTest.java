/*
 * Exercises the profile screen against the stub server and simulated peer clients. Each test logs
 * in a fresh user, sets up friends or pending requests in the shared server store, and builds the
 * main screen so the app session runs. It then opens the profile by its "tid" extra. The server
 * answers asynchronously, so idleUntil polls until button visibility changes. Results are checked
 * three ways: through toasts, through the server-side user record, and through rows in the local
 * xUtils database.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.db.sqlite.Selector;
import com.welvilin.iknowdoctor.ChatPeer;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.entity.ChatMsg;
import com.welvilin.iknowdoctor.service.SocketIOService;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** A user's profile; add or delete the friend, delete the chat history, send a message. */
@RunWith(RobolectricTestRunner.class)
public class UserZoneActivityTest {

	/**
	 * Takes the profile screen through create, start and resume with the target's id in the "tid"
	 * extra. The chat screen later receives the id in the same extra.
	 */
	private static Activity profile(String tid) {
		Intent intent = new Intent(MyApplication.context, UserZoneActivity.class).putExtra("tid", tid);
		return Robolectric.buildActivity(UserZoneActivity.class, intent).setup().get();
	}

	/**
	 * Looks up the local friend row for this owner and target pair. findFirst gives null when
	 * there is none, which the deletion check relies on.
	 */
	private static FriendContactBean storedFriend(Store.User me, String tid) throws Exception {
		return MyApplication.dbUtils.findFirst(Selector.from(FriendContactBean.class).where("uid", "=", me.uid).and("tid", "=", tid));
	}

	@Test
	public void aStrangerIsAskedAndOneWhoAskedMeIsAddedAtOnce() throws Exception {
		// The tail of a fresh mobile number makes each run's name unique. Deriving the peers'
		// names from the uid keeps them apart across tests.
		Store.User me = TestSupport.loggedIn("杨" + TestSupport.newMobile().substring(8));
		ChatPeer stranger = new ChatPeer("朱" + me.uid);
		ChatPeer asker = new ChatPeer("秦" + me.uid);
		// The asker sends a request before the app starts, so on its profile the add button should
		// accept at once instead of asking.
		asker.ask(me.uid);
		// The main screen and the socket service are started so the app has a running session for
		// the relation notices awaited below.
		Robolectric.buildActivity(MainActivity.class).setup();
		ServiceController<SocketIOService> service = Robolectric.buildService(SocketIOService.class).create();

		final Activity zone = profile(stranger.user.uid);
		idleUntil(() -> zone.findViewById(R.id.user_addfriend).getVisibility() == View.VISIBLE);
		assertEquals(stranger.user.user_name, ((TextView) zone.findViewById(R.id.user_zone_name)).getText().toString());
		zone.findViewById(R.id.user_addfriend).performClick();
		// For a stranger, the add button turns into the waiting state once the request is
		// accepted. The stranger's peer then sees a request carrying my id and a tip_addrelation
		// event.
		idleUntil(() -> zone.findViewById(R.id.user_wait).getVisibility() == View.VISIBLE);
		assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
		assertTrue(stranger.requests().contains("\"user_id\":\"" + me.uid + "\""));
		idleUntil(() -> !stranger.got("tip_addrelation").isEmpty());

		final Activity askerZone = profile(asker.user.uid);
		idleUntil(() -> askerZone.findViewById(R.id.user_addfriend).getVisibility() == View.VISIBLE);
		askerZone.findViewById(R.id.user_addfriend).performClick();
		// For someone who already asked, the same button makes us friends outright. The profile
		// switches to send-message, the server's friend map gains the asker, a local friend row is
		// written and the asker gets tip_acceptrelation.
		idleUntil(() -> askerZone.findViewById(R.id.user_sendmessage).getVisibility() == View.VISIBLE);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertTrue(me.friends.containsKey(asker.user.uid));
		assertNotNull(storedFriend(me, asker.user.uid));
		idleUntil(() -> !asker.got("tip_acceptrelation").isEmpty());
		// Shuts the service and both peer connections so they do not carry into later tests.
		service.destroy();
		stranger.close();
		asker.close();
	}

	@Test
	public void aFriendsProfileSendsMessagesAndDeletesHistoryAndFriend() throws Exception {
		Store.User me = TestSupport.loggedIn("许" + TestSupport.newMobile().substring(8));
		Store.User friend = TestSupport.newUser("尤" + me.uid);
		// The store is shared with the server's thread, so changes to it are made while holding
		// its lock.
		synchronized (StubServer.STORE) {
			StubServer.STORE.befriend(me, friend);
		}
		// Seeds one stored chat line between me and the friend, so clearing the history has
		// something to remove.
		MyApplication.dbUtils.saveBindingId(new Gson().fromJson("{\"uid\":\"" + me.uid + "\",\"tid\":\"" + friend.uid
				+ "\",\"msg\":\"病历已发\",\"time\":\"2015-06-01 10:00:00\",\"direction\":1}", ChatMsg.class));
		Robolectric.buildActivity(MainActivity.class).setup();

		final Activity zone = profile(friend.uid);
		idleUntil(() -> zone.findViewById(R.id.user_sendmessage).getVisibility() == View.VISIBLE);
		// For a friend, the delete menu is shown alongside send-message, and the friend row is
		// already stored locally.
		assertEquals(View.VISIBLE, zone.findViewById(R.id.ib_userzone_delete).getVisibility());
		assertNotNull(storedFriend(me, friend.uid));
		zone.findViewById(R.id.ib_userzone_delete).performClick();
		// The first dialog choice clears only the chat history: no stored line owned by me is
		// left, while the friend stays, as the second opening shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteuser_deleterecode).performClick();
		assertEquals(0, MyApplication.dbUtils.findAll(Selector.from(ChatMsg.class).where("uid", "=", me.uid)).size());
		// Send-message hands the friend's id and nick name to the chat screen and finishes the
		// profile.
		zone.findViewById(R.id.user_sendmessage).performClick();
		Intent chat = shadowOf(zone).getNextStartedActivity();
		assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(friend.uid, chat.getStringExtra("tid"));
		assertEquals(friend.nick_name, chat.getStringExtra("nickname"));
		assertTrue(zone.isFinishing());

		// A fresh profile is built because the first one is finishing.
		final Activity again = profile(friend.uid);
		idleUntil(() -> again.findViewById(R.id.ib_userzone_delete).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.ib_userzone_delete).performClick();
		// The other dialog choice deletes the friend. The screen finishes only after the server
		// answers, which is why it is polled. After that, both the server's friend map and the
		// local table have lost the friend.
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteuser_delete).performClick();
		idleUntil(again::isFinishing);
		assertEquals("删除好友成功", ShadowToast.getTextOfLatestToast());
		assertFalse(me.friends.containsKey(friend.uid));
		assertNull(storedFriend(me, friend.uid));
	}
}
