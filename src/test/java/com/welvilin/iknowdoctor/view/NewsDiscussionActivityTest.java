/*
 * Tests an article's comment page, an XListView paged from the stub server. The tests seed
 * comments into the store while holding its monitor, then open the page with the article id and
 * wait for rows. They cover paging through the footer and posting a new comment, a reused row that
 * must fall back to the default picture, and the refusal of blank or overlong text. A comment can
 * be liked only once.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.entity.NewsDiscussionListBean.Discussion;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** A news item's comments, paged; posting one; liking one once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class NewsDiscussionActivityTest {

	private NewsDiscussionActivity open(Store.News item) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDiscussionActivity.class).putExtra("id", item.id);
		return Robolectric.buildActivity(NewsDiscussionActivity.class, intent).setup().get();
	}

	/**
	 * Skips the list's header and footer rows and collects the content of each Discussion in
	 * between.
	 */
	private static List<String> shown(NewsDiscussionActivity page) {
		ListView list = (ListView) page.findViewById(R.id.dis_listview);
		List<String> contents = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			contents.add(((Discussion) list.getItemAtPosition(i)).content);
		}
		return contents;
	}

	/**
	 * Sets the text and presses send, as a user would.
	 */
	private static void send(NewsDiscussionActivity page, String text) {
		((EditText) page.findViewById(R.id.et_dis_content)).setText(text);
		page.findViewById(R.id.dis_send).performClick();
	}

	@Test
	public void commentsArePagedAndOnePostedIsListedBack() throws Exception {
		TestSupport.loggedIn("吴刚");
		Store.News item = NewsContentActivityTest.newsItem("心衰患者运动康复的新证据");
		synchronized (StubServer.STORE) {
			Store.User other = TestSupport.newUser("郑华");
			for (int i = 1; i <= 12; i++) {
				StubServer.STORE.comment("1", item.id, other, "第" + i + "条评论");
			}
		}
		NewsDiscussionActivity page = open(item);
		// Twelve comments come back ten to a page, newest first, so 第12条评论 heads the first page.
		idleUntil(() -> shown(page).size() == 10);
		assertEquals("第12条评论", shown(page).get(0));
		View footer = (View) page.findViewById(R.id.xlistview_footer_content).getParent();
		// Clicking the footer loads the next page, which holds the last two comments; 第1条评论 ends
		// up at index 11.
		footer.performClick(); // load more
		idleUntil(() -> shown(page).size() == 12);
		assertEquals("第1条评论", shown(page).get(11));
		assertEquals(View.GONE, page.findViewById(R.id.xlistview_footer_content).getVisibility()); // the last page

		send(page, "康复训练要循序渐进");
		// The posted comment is added at the top of the list, making 13 rows.
		idleUntil(() -> shown(page).size() == 13);
		assertEquals("发表评论成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("康复训练要循序渐进", shown(page).get(0));
		NewsDiscussionActivity reopened = open(item);
		// A new page instance shows the posted comment first among its ten rows, so the server
		// stored it as the newest.
		idleUntil(() -> shown(reopened).size() == 10);
		assertEquals("康复训练要循序渐进", shown(reopened).get(0));
	}

	@Test
	public void aReusedRowShowsTheDefaultPictureForAnAuthorWithoutOne() throws Exception {
		TestSupport.loggedIn("吴刚");
		Store.News item = NewsContentActivityTest.newsItem("基层医院胸痛中心建设经验");
		synchronized (StubServer.STORE) {
			// Newest first puts 有头像 at the first item and 没有头像, whose author has no picture, right
			// after it.
			StubServer.STORE.comment("1", item.id, TestSupport.newUser("郑华"), "没有头像");
			Store.User pictured = TestSupport.newUser("王芳");
			pictured.user_icon = "/res/img/banner1.png";
			StubServer.STORE.comment("1", item.id, pictured, "有头像");
		}
		NewsDiscussionActivity page = open(item);
		idleUntil(() -> shown(page).size() == 2);
		ListView list = (ListView) page.findViewById(R.id.dis_listview);
		int first = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(first, null, list);
		ImageView picture = (ImageView) row.findViewById(R.id.dis_img);
		// An 8 by 8 bitmap takes the place of the loaded author picture on the first row.
		picture.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)); // its author's picture, as loaded
		// Passing the same row as convertView for the next item rebinds it, as scrolling would.
		list.getAdapter().getView(first + 1, row, list); // scrolled: the view now shows the comment without a picture
		// Idles the main looper for a second so any picture work posted by the adapter runs before
		// the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.icon_user_default, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void emptyAndTooLongCommentsAreRefusedAndACommentIsLikedOnce() throws Exception {
		TestSupport.loggedIn("吴刚");
		Store.News item = NewsContentActivityTest.newsItem("门诊电子病历书写规范解读");
		synchronized (StubServer.STORE) {
			StubServer.STORE.comment("1", item.id, TestSupport.newUser("郑华"), "很实用");
		}
		NewsDiscussionActivity page = open(item);
		idleUntil(() -> shown(page).size() == 1);
		// Text of only spaces counts as empty and is refused with a toast.
		send(page, "   ");
		assertEquals("别逗我，啥都没写！", ShadowToast.getTextOfLatestToast());
		// The string is 141 copies of 好, one over the 140 limit, so it is refused as well.
		send(page, new String(new char[141]).replace('\0', '好'));
		assertEquals("最多140个字哦", ShadowToast.getTextOfLatestToast());
		synchronized (StubServer.STORE) {
			// Neither refused text reached the server: the article still has only the seeded
			// comment.
			assertEquals(1, StubServer.STORE.commentsOf("1", item.id).size());
		}

		ListView list = (ListView) page.findViewById(R.id.dis_listview);
		// Subtracting the first visible position turns the first item's adapter position into a
		// child index; with one header and nothing scrolled that is child 1.
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		row.findViewById(R.id.dis_agree).performClick();
		idleUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// The row is fetched again after the like, because the list may have rebound its children.
		View liked = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertEquals("1", ((TextView) liked.findViewById(R.id.dis_upnum)).getText().toString());
		// A second like is refused at once, without another wait for the server.
		liked.findViewById(R.id.dis_agree).performClick();
		assertEquals("你已经点过赞了", ShadowToast.getTextOfLatestToast());
	}
}
