/*
 * Drives the chat service under Robolectric against the stub server. MainActivity's setup is
 * expected to start SocketIOService, whose controller the test then creates and feeds start
 * commands by hand, while a ChatPeer sends lines that the service must count into the ChatListBean
 * rows of the local database. The unread helper reads those rows, and the tests poll it with
 * idleUntil because lines arrive on the socket asynchronously. Further tests check that a failed
 * login is reported by toast, that a destroyed service leaves no socket listeners, and that
 * SocketIOProtector starts the service both when created and when destroyed.
 */
package com.welvilin.iknowdoctor.service;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.lidroid.xutils.db.sqlite.Selector;
import com.welvilin.iknowdoctor.ChatPeer;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.dbbean.entity.ChatListBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** The message service keeps the chat connection, is restarted after exit, and counts unread lines. */
@RunWith(RobolectricTestRunner.class)
public class SocketIOServiceTest {

	/** The unread count of my conversation with tid, -1 when there is none. */
	private static int unread(String myid, String tid) throws Exception {
		// The row is matched on both my id and the peer's id, so each logged-in user keeps a
		// separate count for the same peer, which the check after the user switch depends on.
		ChatListBean row = MyApplication.dbUtils.findFirst(Selector.from(ChatListBean.class).where("myid", "=", myid).and("uid", "=", tid));
		// Returning -1 rather than 0 lets a poll tell a missing conversation row apart from a row
		// whose count is zero.
		return row == null ? -1 : row.count;
	}

	@Test
	public void linesAreCountedOnceAlsoAfterExitAndTheNextUserIsLoggedIn() throws Exception {
		// A suffix of a fresh mobile number keeps the user name new on each run, and the peer's
		// name embeds my uid for the same reason.
		final Store.User me = TestSupport.loggedIn("欧阳" + TestSupport.newMobile().substring(8));
		final ChatPeer friend = new ChatPeer("司马" + me.uid);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The start request comes from MainActivity and may only appear after its queued work
		// runs, so the test waits before taking the intent.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SocketIOService.class.getName(), start.getComponent().getClassName());
		// Robolectric records the start but does not run the service, so the test builds it from
		// the captured intent and delivers start id 1 itself; id 2 follows after the user switch.
		ServiceController<SocketIOService> service = Robolectric.buildService(SocketIOService.class, start).create()
				.startCommand(0, 1);

		friend.say(me.uid, "早");
		// The waits look for exact counts, 1 here and 2 after the second line, so a line that is
		// counted twice never meets the condition.
		idleUntil(() -> unread(me.uid, friend.user.uid) == 1);
		// The unread badge on the main screen must be visible once a line is counted.
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.tv_msg_num).getVisibility());
		// the app is left; the service still counts
		main.pause().stop().destroy();
		friend.say(me.uid, "在忙吗");
		idleUntil(() -> unread(me.uid, friend.user.uid) == 2);

		// another user logs in on this phone: the service logs the connection in as him
		final Store.User next = TestSupport.loggedIn("诸葛" + me.uid);
		// A second start command, delivered after the stored login has changed, is what moves the
		// connection over to the new user.
		service.startCommand(0, 2);
		friend.say(next.uid, "你好");
		idleUntil(() -> unread(next.uid, friend.user.uid) == 1);
		// The earlier user's row still holds 2, so the line to the new user was counted only in
		// the new user's conversation.
		assertEquals(2, unread(me.uid, friend.user.uid));

		// a refused line is told
		synchronized (StubServer.STORE) {
			// A new token issued inside the store lock makes the "old" token in the message below
			// stale, so the server refuses that line.
			StubServer.STORE.newToken(next);
		}
		// sendMsg is called on a new instance that was never created, and the test still expects
		// the refusal to come back as the expired-login toast.
		new SocketIOService().sendMsg("{\"uid\":\"" + next.uid + "\",\"tid\":\"" + friend.user.uid + "\",\"msg\":\"?\",\"token\":\"old\"}");
		idleUntil(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// Destroying the service and closing the peer keeps connections from carrying over into
		// later tests.
		service.destroy();
		friend.close();
	}

	@Test
	public void aLoginThatCannotBeWrittenIsToldAndTheEndedServiceLeavesNoListeners() throws Exception {
		TestSupport.loggedIn("东方" + TestSupport.newMobile().substring(8));
		// A token containing an apostrophe is written to the user preferences, and the test
		// expects the service to report "can not get sid" for it.
		RuntimeEnvironment.getApplication().getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE).edit()
				.putString("token", "it's").commit();
		// Only create runs here, with no start command, so the login attempt and its toast must
		// come from create alone.
		ServiceController<SocketIOService> service = Robolectric.buildService(SocketIOService.class).create();
		idleUntil(() -> "can not get sid".equals(ShadowToast.getTextOfLatestToast()));
		service.destroy();
		Socket socket = IO.socket("https://chat.example"); // the one socket of that address the service used
		for (String event : new String[] { "pong", "feeds", "login", "news", "chatback", "tip_addrelation",
				"tip_acceptrelation", "chaterror", "connect_timeout", "disconnect" }) {
			// A listener left under any of these event names fails the check, and the failure
			// message names the event.
			assertFalse(event, socket.hasListeners(event));
		}
	}

	@Test
	public void theProtectorStartsTheServiceAgainWhenItEnds() {
		// Creating the protector alone must already have started SocketIOService.
		ServiceController<SocketIOProtector> protector = Robolectric.buildService(SocketIOProtector.class).create();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SocketIOService.class.getName(), started.getComponent().getClassName());
		protector.destroy();
		// getNextStartedService consumes each intent it returns, so this read sees only the start
		// issued by destroy.
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SocketIOService.class.getName(), started.getComponent().getClassName());
	}
}
