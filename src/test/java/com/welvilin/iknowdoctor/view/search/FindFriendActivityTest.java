/*
 * Robolectric tests that drive two search screens by typing a keyword and pressing Enter, then
 * check list rows, section titles, toasts and the next started activity. Users come from the stub
 * server's store through TestSupport. Friends and chat lines are written straight into the local
 * database before a screen opens. Results that have to come from the server are awaited with
 * idleUntil; the other asserts follow the key press directly.
 */
package com.welvilin.iknowdoctor.view.search;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.dbbean.entity.ChatListBean;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.entity.ChatMsg;
import com.welvilin.iknowdoctor.fragment.NewMessageFragment;
import com.welvilin.iknowdoctor.fragment.PartnerFragment;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.view.UserZoneActivity;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;
import com.welvilin.iknowdoctor.widget.IndicatorTabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Find a user by name; search my friends and chat history. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendActivityTest {

	/** A friend of mine in the local friend list, as accepting or the login sync stores him. */
	private static FriendContactBean friend(String name) {
		Store.User user = TestSupport.newUser(name);
		FriendContactBean friend = new FriendContactBean();
		friend.user_id = user.uid;
		friend.user_name = user.user_name;
		friend.nick_name = user.nick_name;
		// Call this after TestSupport.loggedIn: the tests treat the row as a friend of the account
		// logged in at that moment.
		AppCommonUtil.addOneFriendToDb(MyApplication.context, friend);
		return friend;
	}

	/** Types the words and presses Enter, as the keyboard does. */
	private static void search(Activity screen, int box, String words) {
		EditText input = (EditText) screen.findViewById(box);
		input.setText(words);
		// Both halves of the Enter press are sent, as a real key would send them, so the screen's
		// key listener sees the press whichever action it reacts to.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void myFriendsAreFoundFirstThenAllUsers() throws Exception {
		// The characters from index 7 of a fresh mobile number end every name, e.g. 13900007351
		// gives 7351, so these searches don't match users made by other tests.
		String tag = TestSupport.newMobile().substring(7);
		TestSupport.loggedIn("冯" + tag); // an earlier account on this phone: its friends are not mine
		// 曹 is a friend of the 冯 account only, so once 何 is logged in he can be found only through
		// the server search below.
		FriendContactBean stranger = friend("曹" + tag);
		TestSupport.loggedIn("何" + tag);
		friend("韩" + tag);
		final Activity find = Robolectric.buildActivity(FindFriendActivity.class).setup().get();
		final ListView rows = (ListView) find.findViewById(R.id.find_friend_listview);

		search(find, R.id.et_findcontent, "  ");
		assertEquals("别逗了，啥都没有写！", ShadowToast.getTextOfLatestToast());
		search(find, R.id.et_findcontent, "韩" + tag);
		// There is no wait here: a match among my own friends is shown as soon as Enter is
		// handled.
		assertEquals(View.VISIBLE, find.findViewById(R.id.title_myfriend).getVisibility());
		assertEquals("韩" + tag, name(rows, 0));

		search(find, R.id.et_findcontent, "曹" + tag);
		// 曹 is not among 何's friends, so his row only arrives with the server's answer; hence the
		// wait for the add-friend title.
		idleUntil(() -> find.findViewById(R.id.title_add_friend).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, find.findViewById(R.id.title_myfriend).getVisibility());
		assertEquals("曹" + tag, name(rows, 0));
		rows.performItemClick(null, 0, 0);
		Intent profile = shadowOf(find).getNextStartedActivity();
		assertEquals(UserZoneActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(stranger.user_id, profile.getStringExtra("tid"));

		search(find, R.id.et_findcontent, "无名氏" + tag);
		assertEquals(0, rows.getCount()); // while the server is asked, the last search's row is not left to be tapped
		idleUntil(() -> find.findViewById(R.id.find_nodata).getVisibility() == View.VISIBLE);
		assertEquals("没有找到“无名氏" + tag + "”相关结果", ((TextView) find.findViewById(R.id.find_nodata_txt)).getText().toString());

		// an "&" in the name is part of the keyword
		Store.User wang = TestSupport.newUser("林" + tag + "&王");
		TestSupport.newUser("林" + tag + "&赵");
		search(find, R.id.et_findcontent, wang.user_name);
		idleUntil(() -> find.findViewById(R.id.title_add_friend).getVisibility() == View.VISIBLE);
		// Cut at the "&", the keyword would be 林 + tag, which matches both users made above and
		// would give two rows, so exactly one row shows the keyword was sent whole.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(wang.user_name, name(rows, 0));
	}

	@Test
	public void theConversationsSearchFindsFriendsAndChatLines() throws Exception {
		String tag = TestSupport.newMobile().substring(7);
		Store.User me = TestSupport.loggedIn("蒋" + tag);
		FriendContactBean friend = friend("沈" + tag);
		ChatListBean conversation = new ChatListBean();
		conversation.setMyid(me.uid);
		conversation.setUid(friend.user_id);
		conversation.setMsg("明天的手术改到下午");
		// The message text stored here is what the 手术 search below has to match.
		MyApplication.dbUtils.saveOrUpdate(conversation);
		MyApplication.dbUtils.saveBindingId(new Gson().fromJson("{\"uid\":\"" + me.uid + "\",\"tid\":\"" + friend.user_id
				+ "\",\"msg\":\"明天的手术改到下午\",\"time\":\"2015-06-01 10:00:00\",\"direction\":2}", ChatMsg.class));
		// the search box of my conversations opens the search
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rb_home_partner).performClick();
		// The test waits for the partner fragment to be resumed before reaching into its view
		// pager, whose page 0 is the conversation list.
		idleUntil(() -> MainActivity.fragmentList.get(1).isResumed());
		NewMessageFragment chats = (NewMessageFragment) ((IndicatorTabView.ViewPagerAdapter) ((PartnerFragment) MainActivity.fragmentList
				.get(1)).viewPager.getAdapter()).getItem(0);
		chats.getView().findViewById(R.id.newmsg_search).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchFriendActivity.class.getName(), open.getComponent().getClassName());
		Activity search = Robolectric.buildActivity(SearchFriendActivity.class, open).setup().get();

		search(search, R.id.et_searchcontent, "沈" + tag);
		assertEquals(View.VISIBLE, search.findViewById(R.id.llt_search_friend).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.llt_search_msg).getVisibility());
		assertEquals("沈" + tag, name((ListView) search.findViewById(R.id.search_friend_listview), 0));

		search(search, R.id.et_searchcontent, "手术");
		// 手术 matches no friend's name but is inside the stored message, so only the message
		// section shows, and its row opens the chat with the friend's uid in "tid".
		assertEquals(View.GONE, search.findViewById(R.id.llt_search_friend).getVisibility());
		ListView lines = (ListView) search.findViewById(R.id.search_msg_listview);
		assertEquals("明天的手术改到下午", ((TextView) lines.getAdapter().getView(0, null, lines)
				.findViewById(R.id.friend_messagecontent)).getText().toString());
		lines.performItemClick(null, 0, 0);
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(friend.user_id, chat.getStringExtra("tid"));

		search(search, R.id.et_searchcontent, "   ");
		assertEquals("别逗了，啥都没有写，怎么搜！", ShadowToast.getTextOfLatestToast());
		search(search, R.id.et_searchcontent, "会诊");
		assertEquals(View.VISIBLE, search.findViewById(R.id.msgsearch_nodata).getVisibility());
	}

	/**
	 * Builds the row straight from the adapter with no recycled view, so the name can be read
	 * whether or not the list has been laid out.
	 */
	private static String name(ListView rows, int position) {
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.friend_name)).getText().toString();
	}
}
