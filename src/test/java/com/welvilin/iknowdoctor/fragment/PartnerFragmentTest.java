/*
 * Drives the Partner tab of MainActivity together with SocketIOService and ChatPeer clients that
 * act as other users of StubServer. openPartnerTab builds the activity, starts the service and
 * taps the tab, returning the PartnerFragment whose pager holds conversations at index 0 and
 * contacts at index 1. Tests read adapters and badges through small helpers that bind a fresh row
 * and return a view's text, with hidden views read as "". Each peer made through peer() is kept so
 * that stop() closes it and destroys the service after every test.
 */
package com.welvilin.iknowdoctor.fragment;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.widget.pulltofresh.PullToRefreshListView;
import com.welvilin.iknowdoctor.ChatPeer;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.service.SocketIOService;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;
import com.welvilin.iknowdoctor.widget.IndicatorTabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.Store;
import stubserver.StubServer;

/** The Partner tab, its conversations and friends; with the chat screen and the message service, two users become friends and chat. */
@RunWith(RobolectricTestRunner.class)
public class PartnerFragmentTest {
	/**
	 * Filled only by peer(); stop() closes every entry, also when a test fails midway.
	 */
	private final List<ChatPeer> peers = new ArrayList<>();
	private ServiceController<SocketIOService> service;
	private MainActivity main;

	@After
	public void stop() {
		for (ChatPeer peer : peers) {
			peer.close();
		}
		// service stays null when a test fails before openPartnerTab runs.
		if (service != null) {
			service.destroy();
		}
	}

	private ChatPeer peer(String name) throws Exception {
		// A mobile number is "139" plus eight digits, eleven characters, so substring(8) keeps its
		// last three digits and peer names differ between tests sharing one store.
		ChatPeer peer = new ChatPeer(name + TestSupport.newMobile().substring(8));
		peers.add(peer);
		return peer;
	}

	/** The app started and the Partner tab chosen, as the user taps it. */
	private PartnerFragment openPartnerTab() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// startCommand(0, 1) passes flags 0 and start id 1, so the message service runs while the
		// tab loads.
		service = Robolectric.buildService(SocketIOService.class).create().startCommand(0, 1);
		main.findViewById(R.id.rb_home_partner).performClick();
		// Index 1 of fragmentList is the Partner fragment; the wait covers the tab switch
		// finishing.
		idleUntil(() -> MainActivity.fragmentList.get(1).isResumed());
		return (PartnerFragment) MainActivity.fragmentList.get(1);
	}

	private static <T> T tab(PartnerFragment partner, int index) {
		@SuppressWarnings("unchecked")
		T tab = (T) ((IndicatorTabView.ViewPagerAdapter) partner.viewPager.getAdapter()).getItem(index);
		return tab;
	}

	@Test
	public void aRequestIsAcceptedAndTheNewFriendsChat() throws Exception {
		Store.User me = TestSupport.loggedIn("林" + TestSupport.newMobile().substring(8));
		ChatPeer other = peer("周");
		// The request reaches the server before the tab is opened, so it is already there when the
		// tab first loads.
		other.ask(me.uid);
		PartnerFragment partner = openPartnerTab();
		final ContactFragment friends = tab(partner, 1);
		final NewMessageFragment chats = tab(partner, 0);
		idleUntil(() -> friends.friendRequestAdapter.getCount() == 1);
		// The badge of tab 1 counts the pending request.
		assertEquals("1", badge(partner, 1));

		// Binding with null convertView and parent gives a new row carrying the adapter's own
		// click listeners.
		View request = friends.friendRequestAdapter.getView(0, null, null);
		assertEquals(other.user.user_name, text(request, R.id.tv_friend_name));
		request.findViewById(R.id.btn_accept).performClick();
		idleUntil(() -> friends.contactAdapter.getCount() == 1);
		assertEquals(other.user.uid, ((FriendContactBean) friends.contactAdapter.getItem(0)).user_id);
		assertEquals(0, friends.friendRequestAdapter.getCount());
		assertTrue(me.friends.containsKey(other.user.uid));
		// he is told with my card; my conversation list opens with the first line, unread
		idleUntil(() -> !other.got("tip_acceptrelation").isEmpty());
		// The peer's tip_acceptrelation event must carry my uid as user_id.
		assertEquals(me.uid, new JSONObject(other.got("tip_acceptrelation").get(0)).getString("user_id"));
		assertEquals("我们已经是好友了，现在可以开始聊天了！", text(chats, R.id.friend_messagecontent));
		assertEquals("1", badge(partner, 0));

		// he writes: the line shows in my conversations, counted once
		other.say(me.uid, "你好");
		idleUntil(() -> "你好".equals(text(chats, R.id.friend_messagecontent)));
		// Count 2 is the welcome line plus his message, so his message was counted only once.
		assertEquals("2", text(chats, R.id.friend_messagecount));
		assertEquals("2", badge(partner, 0));

		// the row opens the chat, which shows his line; my answer reaches him
		((ListView) chats.getView().findViewById(R.id.firend_messagelist)).performItemClick(null, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(other.user.uid, open.getStringExtra("tid"));
		assertEquals(other.user.nick_name, open.getStringExtra("nickname"));
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, open).setup().get();
		final ListView lines = ((PullToRefreshListView) chat.findViewById(R.id.msgListView)).getRefreshableView();
		// The chat holds one row, his message, bound on the receiving side.
		idleUntil(() -> lines.getAdapter().getCount() == 1);
		assertEquals("你好", text(lines.getAdapter().getView(0, null, lines), R.id.receive_msg));
		((TextView) chat.findViewById(R.id.et_send_msg)).setText("周末见");
		chat.findViewById(R.id.btn_send_msg).performClick();
		idleUntil(() -> lines.getAdapter().getCount() == 2);
		assertEquals("周末见", text(lines.getAdapter().getView(1, null, lines), R.id.send_msg));
		// The sent line must reach the peer as a feeds event, which shows it went out through the
		// service.
		idleUntil(() -> other.got("feeds").toString().contains("周末见"));

		chat.onBackPressed();
		// Back from the chat, the row shows my last line and the unread badge is hidden, which
		// text() reads as "".
		assertEquals("周末见", text(chats, R.id.friend_messagecontent));
		assertEquals("", badge(partner, 0));
	}

	@Test
	public void friendsAreListedByPinyinAndARequestCanBeIgnored() throws Exception {
		Store.User me = TestSupport.loggedIn("吴" + TestSupport.newMobile().substring(8));
		synchronized (StubServer.STORE) {
			for (String name : new String[] { "张伟", "安娜", "李雷" }) {
				// Friendships are made directly in the store under its lock, with no requests
				// involved.
				StubServer.STORE.befriend(me, TestSupport.newUser(name));
			}
		}
		ChatPeer asker = peer("郑");
		asker.ask(me.uid);
		// the friend sync that follows every login
		AppCommonUtil.updataFriendContact();
		final ContactFragment friends = tab(openPartnerTab(), 1);
		idleUntil(() -> friends.friendRequestAdapter.getCount() == 1 && friends.contactAdapter.getCount() == 3);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			View row = friends.contactAdapter.getView(i, null, null);
			rows.add(text(row, R.id.tv_letter) + " " + text(row, R.id.tv_friend_name));
		}
		// Rows are ordered by the pinyin initial shown in each row's letter view, A before L
		// before Z.
		assertEquals(Arrays.asList("A 安娜", "L 李雷", "Z 张伟"), rows);

		friends.friendRequestAdapter.getView(0, null, null).findViewById(R.id.btn_ignor).performClick();
		idleUntil(() -> friends.friendRequestAdapter.getCount() == 0);
		assertEquals(3, friends.contactAdapter.getCount());
		// After the ignore, the asker's own profile query for me must still report is_relation
		// equal to 1.
		assertEquals(1, new JSONObject(asker.post("https://app.example/user/person/getperoninfo", "id=" + me.uid
				+ "&uid=" + asker.user.uid)).getJSONObject("data").getInt("is_relation"));
	}

	@Test
	public void requestsTappedBeforeTheServerAnswersAreEachIgnoredOrAcceptedOnce() throws Exception {
		Store.User me = TestSupport.loggedIn("冯" + TestSupport.newMobile().substring(8));
		for (String name : new String[] { "陈", "褚", "卫", "蒋" }) {
			ChatPeer asker = peer(name);
			// These requests are posted directly with channel 0 instead of through ask().
			asker.post("https://mobile.example/user/person/addrelation", "uid=" + asker.user.uid + "&id=" + me.uid + "&channel=0");
		}
		final ContactFragment friends = tab(openPartnerTab(), 1);
		idleUntil(() -> friends.friendRequestAdapter.getCount() == 4);
		// Names are captured in adapter order before any tap, so the check below can tell which
		// rows each pair of taps removed.
		List<String> asked = requests(friends);

		// the first two ignored, the second tap before the first is answered
		tapRows(friends, R.id.btn_ignor);
		idleUntil(() -> friends.friendRequestAdapter.getCount() == 2);
		// Two rows gone and the remaining ones equal to the last two captured means each tap acted
		// once, on the row it was bound to.
		assertEquals(asked.subList(2, 4), requests(friends));
		// the other two accepted the same way
		tapRows(friends, R.id.btn_accept);
		idleUntil(() -> friends.friendRequestAdapter.getCount() == 0 && friends.contactAdapter.getCount() == 2);
		// The two accepted requests become the only two friends, both in the adapter and in the
		// store.
		assertEquals(2, me.friends.size());
	}

	private static List<String> requests(ContactFragment friends) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < friends.friendRequestAdapter.getCount(); i++) {
			names.add(text(friends.friendRequestAdapter.getView(i, null, null), R.id.tv_friend_name));
		}
		return names;
	}

	private static void tapRows(ContactFragment friends, int button) {
		// Both rows are bound from the adapter before any answer arrives, so the second tap lands
		// while the first is still pending.
		friends.friendRequestAdapter.getView(0, null, null).findViewById(button).performClick();
		friends.friendRequestAdapter.getView(1, null, null).findViewById(button).performClick();
	}

	private static String badge(PartnerFragment partner, int tab) {
		// Each indicator child is a group whose second child is the badge text.
		return text(((ViewGroup) partner.indicator.getChildAt(tab)).getChildAt(1));
	}

	/** The first conversation row's view's text. */
	private static String text(NewMessageFragment chats, int id) {
		// Yields null when there is no conversation yet, so comparisons with an expected string
		// fail instead of throwing.
		return chats.newMsgListviewAdapter.getCount() == 0 ? null
				: text(chats.newMsgListviewAdapter.getView(0, null, null), id);
	}

	private static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	/** A text view's text, "" while it is hidden. */
	private static String text(View view) {
		// Any visibility other than VISIBLE reads as "", so a hidden badge compares equal to "".
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}
}
