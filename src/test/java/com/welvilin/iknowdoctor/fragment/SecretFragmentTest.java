/*
 * Tests the anonymous post list on the Partner tab's third sub-tab, its post page and the publish
 * screen, all against StubServer. publish() posts directly over HTTP, as another client would.
 * openSecrets() starts MainActivity and selects the sub-tab, and openPost() waits for a given post
 * at the top of the list and opens its page from the comment count. The row helpers bind views
 * through the adapters so that text can be read without a layout pass. The three tests cover list
 * loading and likes, publishing with a theme under length limits, and a reader's actions that the
 * author then sees.
 */
package com.welvilin.iknowdoctor.fragment;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static com.welvilin.iknowdoctor.TestSupport.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.lidroid.xutils.db.sqlite.Selector;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.ScretBean;
import com.welvilin.iknowdoctor.entity.UpBean;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.PublishInvitationActivity;
import com.welvilin.iknowdoctor.view.SecretDiscuActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Anonymous posts on the third sub-tab of the Partner tab. */
@RunWith(RobolectricTestRunner.class)
public class SecretFragmentTest {

	/** Someone publishes a post (no uid is sent: posts are anonymous); returns its id. */
	static String publish(String content) throws Exception {
		// setDoOutput(true) turns the request into a POST whose form body is written below.
		HttpURLConnection http = (HttpURLConnection) new URL("http://app.example/social/secret/postsecret").openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			// The body carries only id=2 and the URL-encoded text; the same "2" is passed to
			// STORE.comment and commentsOf in the last test.
			out.write(("id=2&content=" + URLEncoder.encode(content, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// (?s) lets .* cross line breaks, and the greedy leading .* makes this keep the digits of
		// the last quoted "id" field; without such a field the whole reply is returned unchanged.
		return answer.replaceFirst("(?s).*\"id\":\"(\\d+)\".*", "$1");
	}

	/** MainActivity of a fresh start, with the Partner tab and its third sub-tab shown. */
	static SecretFragment openSecrets() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rb_home_partner).performClick();
		// Idling finishes the tab switch so that fragmentList index 1 holds the attached
		// PartnerFragment.
		shadowOf(main.getMainLooper()).idle();
		PartnerFragment partner = (PartnerFragment) MainActivity.fragmentList.get(1);
		// findViewById(2) finds the indicator child whose view id is 2, the third sub-tab; the
		// fragment is then taken from the pager adapter at position 2.
		partner.indicator.findViewById(2).performClick();
		return (SecretFragment) ((FragmentPagerAdapter) partner.viewPager.getAdapter()).getItem(2);
	}

	/** The post page opened from the post's comment count in the list, once it shows the post. */
	static SecretDiscuActivity openPost(String content) throws Exception {
		SecretFragment secrets = openSecrets();
		// rows() is null until the adapter gets data, hence the null check before reading row 0.
		idleUntil(() -> rows(secrets) != null && rows(secrets).get(0).content.equals(content));
		row(secrets, 0).findViewById(R.id.tv_commnet).performClick();
		Intent intent = shadowOf(secrets.getActivity()).getNextStartedActivity();
		SecretDiscuActivity page = Robolectric.buildActivity(SecretDiscuActivity.class, intent).setup().get();
		ListView comments = (ListView) page.findViewById(R.id.scretdis_list);
		// The adapter's view at position 1 carries the post's content, so the wait ends once the
		// page has loaded this post.
		idleUntil(() -> content.equals(text(comments.getAdapter().getView(1, null, comments), R.id.secret_content)));
		return page;
	}

	static List<ScretBean.Scret> rows(SecretFragment secrets) {
		return secrets.getAdapter().getData();
	}

	static View row(SecretFragment secrets, int i) {
		return row((ListView) secrets.getView().findViewById(R.id.scret_list), i);
	}

	/** Row i of the list's adapter, as the list binds it. */
	static View row(ListView list, int i) {
		// Adds the header count so that i is a data index: with one header, row 0 is adapter
		// position 1.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void pullDown(View list) {
		// Synthesizes a drag at x 100 from y 10 down to 500 in two moves, then a release, with
		// events 10 ms apart.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 500, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 500, 0));
	}

	@Test
	public void postsAreListedNewestFirstFromTheCacheThenTheServerWithRefreshMoreAndOneLike() throws Exception {
		Store.User me = loggedIn("甲");
		String mark = "帖" + System.nanoTime();
		// Eleven posts are one more than a page of ten, so the first one reaches the list only
		// through load more.
		for (int i = 1; i <= 11; i++) {
			publish(mark + " " + i);
		}
		// The cached list has a single row, so the first check can tell cached data from the
		// server's.
		ICommonUtil.setCacheData(RuntimeEnvironment.getApplication(), "cache_secret",
				"{\"code\":1,\"data\":{\"currpage\":1,\"lastpage\":1,\"list\":[{\"id\":1,\"type\":0,\"theme_id\":\"0\",\"content\":\"缓存的帖\",\"uptimes\":0,\"nc\":0}]}}");

		SecretFragment secrets = openSecrets();
		// the cached list first, then the newest ten from the server
		assertEquals("缓存的帖", rows(secrets).get(0).content);
		// The server page replaces the cached row with the ten newest: mark 11 at index 0 down to
		// mark 2 at index 9.
		idleUntil(() -> rows(secrets).size() == 10);
		assertEquals(mark + " 11", rows(secrets).get(0).content);
		assertEquals(mark + " 2", rows(secrets).get(9).content);

		// load more appends the older posts
		ListView list = (ListView) secrets.getView().findViewById(R.id.scret_list);
		// The last adapter view is the load-more row; clicking it appends older posts, putting
		// mark 1 at index 10.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		idleUntil(() -> rows(secrets).size() > 10);
		assertEquals(mark + " 1", rows(secrets).get(10).content);

		// pull to refresh shows what was published meanwhile at the top
		publish(mark + " 12");
		pullDown(list);
		idleUntil(() -> rows(secrets).get(0).content.equals(mark + " 12"));

		// a like counts once
		TextView zan = (TextView) row(secrets, 0).findViewById(R.id.tv_zan);
		zan.performClick();
		// The row's uptimes turns 1 once the like is answered; the second tap is then refused with
		// a toast.
		idleUntil(() -> rows(secrets).get(0).uptimes == 1);
		assertEquals("1", ((TextView) row(secrets, 0).findViewById(R.id.tv_zan)).getText().toString());
		row(secrets, 0).findViewById(R.id.tv_zan).performClick();
		assertEquals("你已经点过赞了", ShadowToast.getTextOfLatestToast());
		// The like is also stored in the local database as an UpBean keyed by this uid, the post
		// id and the secret-up type, with isagree 1.
		UpBean like = MyApplication.dbUtils.findFirst(Selector.from(UpBean.class).where("uid", "=", me.uid)
				.and("comment_id", "=", rows(secrets).get(0).id).and("type", "=", Contants.UP.secretUp));
		assertEquals(1, like.isagree);
	}

	@Test
	public void aPostWithAThemeIsPublishedOnTopAndListedForOthersButEmptyAndLongTextsAreRefused() throws Exception {
		loggedIn("乙");
		SecretFragment secrets = openSecrets();
		idleUntil(() -> rows(secrets) != null && !rows(secrets).isEmpty());
		secrets.getView().findViewById(R.id.write_screct).performClick();
		ShadowActivity main = shadowOf(secrets.getActivity());
		// The write button starts the publish screen for a result; the intent is kept to return
		// that result later.
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		PublishInvitationActivity publish = Robolectric.buildActivity(PublishInvitationActivity.class, started.intent).setup().get();
		EditText text = (EditText) publish.findViewById(R.id.et_scret_content);
		View send = publish.findViewById(R.id.btn_send_scret);
		// Whitespace alone counts as empty; then 151 characters exceed the 150 limit, each refused
		// with its own toast.
		text.setText("  ");
		send.performClick();
		assertEquals("别逗我，啥秘密都没写！", ShadowToast.getTextOfLatestToast());
		text.setText(new String(new char[151]).replace('\0', '长'));
		send.performClick();
		assertEquals("不好意思，最多150个字哦！", ShadowToast.getTextOfLatestToast());

		GridView themes = (GridView) publish.findViewById(R.id.scret_bg_gridview);
		// Theme 7 of the grid is picked, and the post is later expected with theme_id "7".
		themes.performItemClick(themes.getChildAt(7), 7, 7);
		String content = "匿名" + System.nanoTime();
		text.setText(content);
		send.performClick();
		idleUntil(publish::isFinishing);
		// The publish activity was built separately, so its result code and intent are passed to
		// the main activity with receiveResult; the new post must then lead the list without a
		// reload.
		main.receiveResult(started.intent, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		assertEquals(content, rows(secrets).get(0).content);
		assertEquals("7", rows(secrets).get(0).theme_id);

		// A second user on a fresh MainActivity must see the same post at the top with its theme.
		loggedIn("丙");
		SecretFragment others = openSecrets();
		idleUntil(() -> rows(others) != null && rows(others).get(0).content.equals(content));
		assertEquals("7", rows(others).get(0).theme_id);
	}

	@Test
	public void aReaderCommentsLikesReportsAndSharesAPostAndTheAuthorSeesTheCommentAndTheLike() throws Exception {
		Store.User author = loggedIn("丁");
		String content = "作者的帖" + System.nanoTime();
		String id = publish(content);
		synchronized (StubServer.STORE) {
			for (int i = 1; i <= 11; i++) {
				// Eleven comments by the author; index 10 of commentsOf is the first one added,
				// and the like on it makes it the only hot comment.
				StubServer.STORE.comment("2", id, author, "旧评论" + i);
			}
			StubServer.STORE.commentsOf("2", id).get(10).ups.add(author.uid);
		}
		loggedIn("戊");
		SecretDiscuActivity page = openPost(content);
		ListView comments = (ListView) page.findViewById(R.id.scretdis_list);
		// Adapter position 1 is the post header, holding the hot-comment list and the counters.
		View header = comments.getAdapter().getView(1, null, comments);
		// the hot comment, the newest ten and the eleventh on load more
		ListView hot = (ListView) header.findViewById(R.id.secretdis_godlist);
		assertEquals("旧评论1", text(row(hot, 0), R.id.secret_dis_content));
		assertEquals(1, hot.getAdapter().getCount());
		assertEquals("旧评论11", text(row(comments, 0), R.id.secret_dis_content));
		// Comments show newest first and are labelled by floor, so the eleventh comment is floor
		// 11.
		assertEquals("11楼", text(row(comments, 0), R.id.secret_dis_nick_name));
		comments.getAdapter().getView(comments.getCount() - 1, null, comments).performClick();
		// Load more adds the first comment at index 10; 14 is the list's whole count, the eleven
		// comments plus its other rows.
		idleUntil(() -> comments.getCount() == 14);
		assertEquals("旧评论1", text(row(comments, 10), R.id.secret_dis_content));

		// a comment: empty and long ones are refused, a posted one shows under its floor
		EditText input = (EditText) page.findViewById(R.id.et_send_msg);
		input.setText(" ");
		page.findViewById(R.id.btn_send_msg).performClick();
		assertEquals("别逗我，啥都没写！", ShadowToast.getTextOfLatestToast());
		// 141 characters exceed the 140 limit for comments, ten fewer than the limit for posts.
		input.setText(new String(new char[141]).replace('\0', '长'));
		page.findViewById(R.id.btn_send_msg).performClick();
		assertEquals("最多140个字哦！", ShadowToast.getTextOfLatestToast());
		input.setText("说得好");
		page.findViewById(R.id.btn_send_msg).performClick();
		idleUntil(() -> "说得好".equals(text(row(comments, 0), R.id.secret_dis_content)));
		// The new comment takes floor 12 at the top, and the header's comment count becomes 12.
		assertEquals("12楼", text(row(comments, 0), R.id.secret_dis_nick_name));
		assertEquals("12", text(header, R.id.secret_disnum));

		// the post and a comment are liked once each
		header.findViewById(R.id.rtl_secret_up).performClick();
		idleUntil(() -> "1".equals(text(header, R.id.secret_up_num)));
		header.findViewById(R.id.rtl_secret_up).performClick();
		assertEquals("你已经点过赞了", ShadowToast.getTextOfLatestToast());
		row(comments, 0).findViewById(R.id.secret_dis_agree).performClick();
		idleUntil(() -> "1".equals(text(row(comments, 0), R.id.secret_dis_upnum)));
		row(comments, 0).findViewById(R.id.secret_dis_agree).performClick();
		assertEquals("你已经点过赞了", ShadowToast.getTextOfLatestToast());

		// report it, share it
		page.findViewById(R.id.ib_secret_title_menu).performClick();
		// Each menu press opens a new dialog, and getLatestDialog returns that one.
		ShadowDialog.getLatestDialog().findViewById(R.id.secret_report).performClick();
		assertEquals("感谢您的举报，我们会重新审核！", ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.ib_secret_title_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.secret_share).performClick();
		// Sharing completes later, so the test waits for the share-completed toast.
		idleUntil(() -> ShadowToast.showedToast(page.getString(R.string.share_completed)));

		// the author sees the comment and the like
		RuntimeEnvironment.getApplication().getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE).edit()
				.putString("uid", author.uid).putString("token", author.token).commit();
		ListView mine = (ListView) openPost(content).findViewById(R.id.scretdis_list);
		// The author's page shows the reader's like on the post and the reader's comment on floor
		// 12.
		assertEquals("1", text(mine.getAdapter().getView(1, null, mine), R.id.secret_up_num));
		assertEquals("说得好", text(row(mine, 0), R.id.secret_dis_content));
		assertEquals("12楼", text(row(mine, 0), R.id.secret_dis_nick_name));
	}
}
