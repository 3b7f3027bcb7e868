/*
 * Exercises the add-colleagues flows against the stub server. The menu must open each finder
 * screen and share an invitation. ContactActivity reads the phone's numbers through the Contacts
 * provider registered under the contacts authority, then splits them into users who can be added
 * and the rest, who are either friends already or get an invitation.
 * SchoolmateAndColleagueActivity must group users by hospital and send friend requests that a
 * ChatPeer receives. A direct adapter test checks that a reused group header is redrawn for its
 * new group.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.ChatPeer;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.adapter.SchoolmateAndColleagueAdapter;
import com.welvilin.iknowdoctor.entity.RelativeBean;
import com.welvilin.iknowdoctor.view.search.FindFriendActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** The add-colleagues menu, friends from the phone's contacts, schoolmates and colleagues. */
@RunWith(RobolectricTestRunner.class)
public class AddTongDaoActivityTest {

	/** The phone's contacts, as the contacts provider gives them. */
	public static class Contacts extends ContentProvider {
		/**
		 * The test sets rows before registering the provider. Each row must hold as many values as
		 * the queried projection has columns, because MatrixCursor.addRow rejects rows of any
		 * other length.
		 */
		static String[][] rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Selection, arguments and sort are ignored, so every query returns all rows in the
			// order given.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining operations do nothing and report nothing done.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void theMenuOpensEachWayToFindColleagues() {
		TestSupport.loggedIn("钱" + TestSupport.newMobile().substring(8));
		Activity menu = Robolectric.buildActivity(AddTongDaoActivity.class).setup().get();
		// The opened screens and the clicked views are paired by index.
		Class<?>[] opened = { FindFriendActivity.class, ContactActivity.class, SchoolmateAndColleagueActivity.class };
		int[] ways = { R.id.ll_search, R.id.rl_contact, R.id.rl_add_school_and_colleague };
		for (int i = 0; i < ways.length; i++) {
			menu.findViewById(ways[i]).performClick();
			assertEquals(opened[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		// Inviting shares at once; after the looper idles, the test expects the share-completed
		// toast.
		menu.findViewById(R.id.rl_invite_tongdao).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(menu.getString(R.string.share_completed)));
	}

	@Test
	public void phoneContactsWhoAreUsersCanBeAddedAndTheOthersInvited() throws Exception {
		Store.User me = TestSupport.loggedIn("孙" + TestSupport.newMobile().substring(8));
		ChatPeer stranger = new ChatPeer("陈" + me.uid);
		// This user is made my friend in the store, and the outsider's number belongs to no user.
		Store.User friend = TestSupport.newUser("白" + me.uid);
		synchronized (StubServer.STORE) {
			StubServer.STORE.befriend(me, friend);
		}
		String outsider = TestSupport.newMobile();
		// no contacts can be read: the user is told that the permission is off
		Activity screen = Robolectric.buildActivity(ContactActivity.class).setup().get();
		// No provider is registered yet, so reading contacts fails and the disabled-permission
		// toast is expected.
		screen.findViewById(R.id.btn_start_use_contact).performClick();
		assertEquals("“知诊”获取通讯录的权限已被您禁用，您可以在权限管理中重新启用", ShadowToast.getTextOfLatestToast());

		// The friend's number carries a "+86 " prefix and must still be matched to the friend. My
		// own number is listed too and must appear in neither list.
		Contacts.rows = new String[][] { { "陈医生", stranger.user.mobile }, { "白主任", "+86 " + friend.mobile },
				{ "Bob", outsider }, { "我", me.mobile } };
		// Registering under ContactsContract.AUTHORITY lets the second screen's query reach the
		// Contacts rows.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		final ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		contacts.findViewById(R.id.btn_start_use_contact).performClick();
		final ListView addable = (ListView) contacts.findViewById(R.id.added_friend_list);
		idleUntil(() -> addable.getAdapter() != null);
		assertEquals(View.GONE, contacts.findViewById(R.id.contact_hint_view).getVisibility());
		// Only the stranger is addable: a registered user who is not yet my friend.
		assertEquals(1, addable.getAdapter().getCount());
		View row = addable.getAdapter().getView(0, null, addable);
		assertEquals("陈医生 添加", text(row, R.id.tv_friend_name) + " " + text(row, R.id.tv_friend_status));
		// the others, sorted by pinyin: already a friend, and an invitation for the one who is no user
		ListView all = (ListView) contacts.findViewById(R.id.contact_list);
		// The friend and the outsider fill the other list in pinyin order, which puts 白 before
		// Bob.
		assertEquals(2, all.getAdapter().getCount());
		assertEquals("白主任 已添加", text(all.getAdapter().getView(0, null, all), R.id.tv_contact_name) + " "
				+ text(all.getAdapter().getView(0, null, all), R.id.tv_contact_status));
		assertEquals("Bob 邀请", text(all.getAdapter().getView(1, null, all), R.id.tv_contact_name) + " "
				+ text(all.getAdapter().getView(1, null, all), R.id.tv_contact_status));

		// Clicking the row must send a friend request that carries my uid as user_id to the
		// stranger's connection, after which the row shows the waiting status.
		addable.performItemClick(row, 0, 0);
		idleUntil(() -> stranger.requests().contains("\"user_id\":\"" + me.uid + "\""));
		assertEquals("等待验证", text(addable.getAdapter().getView(0, null, addable), R.id.tv_friend_status));
		// Position 1 is Bob, who has no account, so clicking him shares an invitation.
		all.performItemClick(null, 1, 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(contacts.getString(R.string.share_completed)));
		stranger.close();
	}

	@Test
	public void colleaguesOfMyHospitalAreListedAndCanBeAsked() throws Exception {
		Store.User me = TestSupport.loggedIn("周" + TestSupport.newMobile().substring(8));
		ChatPeer colleague = new ChatPeer("冯" + me.uid);
		synchronized (StubServer.STORE) {
			// Both users get a hospital name that embeds my uid, so the group holds exactly this
			// run's colleague.
			me.hospital_name = colleague.user.hospital_name = "第" + me.uid + "医院";
		}
		final Activity screen = Robolectric.buildActivity(SchoolmateAndColleagueActivity.class).setup().get();
		final ExpandableListView groups = (ExpandableListView) screen.findViewById(R.id.schoolmate_and_colleague_listview);
		idleUntil(() -> groups.getExpandableListAdapter() != null);
		assertEquals("第" + me.uid + "医院  共有 1 个校友",
				text(groups.getExpandableListAdapter().getGroupView(0, false, null, groups)));
		final View mate = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups);
		assertEquals(colleague.user.user_name + " 未添加", text(mate, R.id.tv_friend_name) + " " + text(mate, R.id.tv_friend_status));

		// The request is sent by clicking the status text of the child row, not the row itself.
		mate.findViewById(R.id.tv_friend_status).performClick();
		idleUntil(() -> "申请已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(colleague.requests().contains("\"user_id\":\"" + me.uid + "\""));
		// A freshly built child view shows the waiting status, so the change must live in the data
		// the adapter builds its views from.
		assertEquals("等待验证", text(groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups), R.id.tv_friend_status));
		groups.expandGroup(0);
		// With group 0 expanded, flat position 1 is its first child, since position 0 is the
		// header. Clicking it must open a screen whose tid is the colleague's uid.
		groups.performItemClick(null, 1, 0);
		assertEquals(colleague.user.uid, shadowOf(screen).getNextStartedActivity().getStringExtra("tid"));
		colleague.close();
	}

	@Test
	public void aReusedGroupHeaderNamesItsOwnGroup() {
		// Mates are keyed by group index: two for the first group and one for the second.
		Map<Integer, List<RelativeBean.Friend>> mates = new HashMap<>();
		mates.put(0, Arrays.asList(new RelativeBean.Friend(), new RelativeBean.Friend()));
		mates.put(1, Arrays.asList(new RelativeBean.Friend()));
		SchoolmateAndColleagueAdapter groups = new SchoolmateAndColleagueAdapter(RuntimeEnvironment.getApplication(),
				Arrays.asList("北京医科大学", "北京协和医院"), mates, 1);
		// The header built for group 0 is passed as the convertView for group 1, and it must then
		// show group 1's name and count, with nothing kept from group 0.
		View header = groups.getGroupView(0, false, null, null);
		assertEquals("北京协和医院  共有 1 个校友", text(groups.getGroupView(1, false, header, null)));
	}

	/**
	 * Both helpers cast to TextView, so an id that names another kind of view fails with a
	 * ClassCastException.
	 */
	private static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
