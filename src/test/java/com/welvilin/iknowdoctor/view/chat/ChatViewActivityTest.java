/*
 * Tests the chat screen against a live peer client. meAndFriend logs in a fresh user, befriends a
 * ChatPeer in the server store, and starts the main screen and the socket service. The @After
 * method closes the service and the peer, so every test must call meAndFriend first. shown turns
 * the list adapter into "> text" or "< text" rows, chosen by which layout is visible, so a whole
 * conversation can be compared as one string. The tests cover history paging, the send button's
 * rules, unread counting and the customer service chat.
 */
package com.welvilin.iknowdoctor.view.chat;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.widget.pulltofresh.PullToRefreshListView;
import com.welvilin.iknowdoctor.ChatPeer;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.dbbean.entity.ChatListBean;
import com.welvilin.iknowdoctor.entity.ChatMsg;
import com.welvilin.iknowdoctor.service.SocketIOService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Chat with a friend and with customer service. */
@RunWith(RobolectricTestRunner.class)
public class ChatViewActivityTest {
	/**
	 * Set by meAndFriend and released in stop; null until then.
	 */
	private ServiceController<SocketIOService> service;
	private ChatPeer friend;
	private MainActivity main;

	@After
	public void stop() {
		// The service is destroyed before the peer disconnects.
		service.destroy();
		friend.close();
	}

	/** Me, logged in with the app started, and a friend on his own phone. */
	private Store.User meAndFriend(String name) throws Exception {
		Store.User me = TestSupport.loggedIn(name + TestSupport.newMobile().substring(8));
		friend = new ChatPeer("友" + me.uid);
		synchronized (StubServer.STORE) {
			StubServer.STORE.befriend(me, friend.user);
		}
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// startCommand(0, 1) passes no flags and start id 1, so the service goes through its start
		// path and not only through create.
		service = Robolectric.buildService(SocketIOService.class).create().startCommand(0, 1);
		return me;
	}

	private static ActivityController<ChatViewActivity> chat(String tid, String nickname) {
		Intent intent = new Intent(MyApplication.context, ChatViewActivity.class).putExtra("tid", tid).putExtra("nickname", nickname);
		return Robolectric.buildActivity(ChatViewActivity.class, intent).setup();
	}

	private static ListView lines(ChatViewActivity chat) {
		// The pull-to-refresh widget wraps the real ListView; rows and items are read from the
		// inner view.
		return ((PullToRefreshListView) chat.findViewById(R.id.msgListView)).getRefreshableView();
	}

	/** The shown lines, top to bottom, each as "> text" (mine) or "< text". */
	private static List<String> shown(ChatViewActivity chat) {
		ListView lines = lines(chat);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < lines.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, so rows off screen count too and no
			// view is reused between them.
			View row = lines.getAdapter().getView(i, null, lines);
			// A row counts as mine when its send layout is visible; the text is then read from the
			// matching send or receive label.
			boolean mine = row.findViewById(R.id.send_msg_layout).getVisibility() == View.VISIBLE;
			shown.add((mine ? "> " : "< ") + ((TextView) row.findViewById(mine ? R.id.send_msg : R.id.receive_msg)).getText());
		}
		return shown;
	}

	@Test
	public void historyPagesBackAndOnlyWordsAreSent() throws Exception {
		Store.User me = meAndFriend("华");
		// Stores seven lines a minute apart. The direction is i % 2 + 1, which gives 2 for odd i
		// and 1 for even i. The assertion below shows odd lines as received and even lines as
		// mine.
		for (int i = 1; i <= 7; i++) {
			MyApplication.dbUtils.saveBindingId(new Gson().fromJson("{\"uid\":\"" + me.uid + "\",\"tid\":\"" + friend.user.uid
					+ "\",\"msg\":\"第" + i + "条\",\"time\":\"2015-06-01 10:0" + i + ":00\",\"direction\":" + (i % 2 + 1) + "}",
					ChatMsg.class));
		}
		ChatViewActivity chat = chat(friend.user.uid, "老友").get();
		assertEquals("[< 第3条, > 第4条, < 第5条, > 第6条, < 第7条]", shown(chat).toString());
		assertEquals("第3条", ((ChatMsg) lines(chat).getItemAtPosition(0)).getMsg()); // the item of a row is the line it shows
		PullToRefreshListView pull = (PullToRefreshListView) chat.findViewById(R.id.msgListView);
		pull.doPullRefreshing(false, 0);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, shown(chat).size());
		assertEquals("< 第1条", shown(chat).get(0));
		pull.doPullRefreshing(false, 0);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(chat.getString(R.string.str_no_has_more_msg), ShadowToast.getTextOfLatestToast());

		View send = chat.findViewById(R.id.btn_send_msg);
		TextView input = (TextView) chat.findViewById(R.id.et_send_msg);
		// Send starts disabled with an empty input. A whitespace-only click adds nothing, so after
		// both clicks the real text is the eighth line.
		assertFalse(send.isEnabled());
		input.setText("   ");
		send.performClick();
		input.setText("收到，马上来");
		send.performClick();
		idleUntil(() -> shown(chat).size() == 8);
		assertEquals("> 收到，马上来", shown(chat).get(7));
		// After sending, the input is cleared. The friend's peer gets exactly one feeds event,
		// which carries the text, so the blank attempt sent nothing.
		assertEquals("", input.getText().toString());
		idleUntil(() -> friend.got("feeds").size() == 1);
		assertTrue(friend.got("feeds").get(0).contains("收到，马上来"));
	}

	@Test
	public void unreadLinesShowOnceAndCustomerServiceAnswers() throws Exception {
		Store.User me = meAndFriend("金");
		friend.say(me.uid, "在吗");
		// it reaches the phone (counted unread) before the chat opens, else it would come both live and as unread
		idleUntil(() -> MyApplication.dbUtils.findFirst(Selector.from(ChatListBean.class).where("myid", "=", me.uid)) != null);
		ActivityController<ChatViewActivity> first = chat(friend.user.uid, "老友");
		idleUntil(() -> shown(first.get()).size() == 1);
		assertEquals("< 在吗", shown(first.get()).get(0));
		// The unread badge on the main screen is still visible while this chat is open.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_msg_num).getVisibility());
		first.pause().stop().destroy();
		idleUntil(() -> main.findViewById(R.id.tv_msg_num).getVisibility() == View.GONE); // all read: the red dot goes

		// read: opened again, the line comes from the phone's history only
		final ActivityController<ChatViewActivity> again = chat(friend.user.uid, "老友");
		// Said after the chat opened, this line arrives live. The list must hold exactly the
		// stored line plus this one, with neither repeated.
		friend.say(me.uid, "还在吗");
		idleUntil(() -> shown(again.get()).size() >= 2);
		assertEquals("[< 在吗, < 还在吗]", shown(again.get()).toString());
		again.pause().stop().destroy();

		// The customer service chat is opened with Contants.SERVICE_ID, and its title's right
		// button is hidden.
		final ChatViewActivity service = chat(Contants.SERVICE_ID, "医道客服").get();
		assertEquals(View.GONE, service.findViewById(R.id.ib_home_title_right).getVisibility());
		((TextView) service.findViewById(R.id.et_send_msg)).setText("希望增加夜间模式");
		service.findViewById(R.id.btn_send_msg).performClick();
		// A sent line appears as mine here with no peer involved.
		idleUntil(() -> shown(service).size() == 1);
		assertEquals("> 希望增加夜间模式", shown(service).get(0));
	}
}
