/*
 * Drives the collections screen in Robolectric: each test seeds favorites for a logged-in user
 * straight into StubServer.STORE, opens MyCollectActivity, switches tabs with tab() and waits
 * until a list's header shows a load time before reading rows. Every read or write of the store
 * here holds the store's own monitor, so the helpers never touch it while another holder of that
 * lock is inside. Row, rows, tap and more come from SearchDocumentActivityTest, and idleUntil
 * polls a condition while the app's work runs. The static edit flag is reset before each test so
 * that no test starts in edit mode.
 */
package com.welvilin.iknowdoctor.view.mycollect;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static com.welvilin.iknowdoctor.view.search.SearchDocumentActivityTest.more;
import static com.welvilin.iknowdoctor.view.search.SearchDocumentActivityTest.row;
import static com.welvilin.iknowdoctor.view.search.SearchDocumentActivityTest.rows;
import static com.welvilin.iknowdoctor.view.search.SearchDocumentActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.view.DocWarehouseSummary;
import com.welvilin.iknowdoctor.view.MedicineDetialActivity;
import com.welvilin.iknowdoctor.view.MedicineDetialActivityTest;
import com.welvilin.iknowdoctor.view.NewsContentActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** My collections of papers, news and drugs: paged, opened, deleted in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class MyCollectActivityTest {

	/**
	 * The screen under test; open() replaces it, and tab() and listShown() always act on the
	 * instance opened last.
	 */
	private MyCollectActivity collect;

	@Before
	public void notEditing() {
		MyCollectActivity.isEditeFlg = false; // static: a screen left in edit mode would keep it
	}

	/**
	 * Adds a favorite directly to the store, bypassing the app; in these tests type 1 is news, 2
	 * is a drug and 3 is a paper, and the returned record is what isFavorite(Favorite) later looks
	 * for.
	 */
	private static Store.Favorite favor(Store.User user, int type, String target) {
		synchronized (StubServer.STORE) {
			return StubServer.STORE.addFavorite(user.uid, type, target);
		}
	}

	/**
	 * Membership of the exact record favor() returned, decided by the list's contains and so by
	 * Favorite's equals.
	 */
	private static boolean isFavorite(Store.Favorite favorite) {
		synchronized (StubServer.STORE) {
			return StubServer.STORE.favorites.contains(favorite);
		}
	}

	/**
	 * Matches by user id, type and target instead, for favorites the app created itself and the
	 * test holds no reference to.
	 */
	private static boolean isFavorite(Store.User user, int type, String target) {
		synchronized (StubServer.STORE) {
			return StubServer.STORE.favorites.stream().anyMatch(f -> f.uid.equals(user.uid) && f.type == type && f.target.equals(target));
		}
	}

	/** The list of a tab (0 papers, 1 news, 2 drugs) once it has loaded, the tab shown. */
	private ListView tab(int tab, int listId) throws Exception {
		// The inline array maps index 0, 1, 2 to the tab buttons; any other index throws
		// ArrayIndexOutOfBoundsException.
		collect.findViewById(new int[] { R.id.collect_tab_mydocument, R.id.collect_tab_news, R.id.collect_tab_drug }[tab]).performClick();
		// The list view may not exist until its page is created, so null is checked before
		// loaded() reads it.
		idleUntil(() -> collect.findViewById(listId) != null && loaded((ListView) collect.findViewById(listId)));
		return (ListView) collect.findViewById(listId);
	}

	/** Whether the list has had its answer (the time of its last load is shown in its header). */
	private static boolean loaded(ListView list) {
		// Position 0 of the adapter is the list's refresh header, built fresh with no view to
		// reuse; an empty time label means no answer has arrived yet.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.xlistview_header_time)).length() > 0;
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) row(list, row).findViewById(id)).getText().toString();
	}

	/**
	 * Both arrays are indexed by tab number in the same order as the buttons in tab(): papers,
	 * news, drugs, and must stay aligned.
	 */
	private static final int[] LISTS = { R.id.collect_doclist, R.id.collect_newslist, R.id.collect_druglist };
	private static final int[] EMPTIES = { R.id.collect_docempty, R.id.collect_newsempty, R.id.collect_drugempty };

	/** Whether the tab shows its list rather than its empty view. */
	private boolean listShown(int tab) throws Exception {
		// Loads the tab first, then needs both conditions, so a list that is visible while its
		// empty view is also visible counts as not shown.
		return tab(tab, LISTS[tab]).getVisibility() == View.VISIBLE && collect.findViewById(EMPTIES[tab]).getVisibility() == View.GONE;
	}

	private void open() {
		// setup() takes the screen through create, start and resume, so each page's first load
		// begins here.
		collect = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
	}

	@Test
	public void collectedItemsAreListedOpenedAndDeleted() throws Exception {
		Store.User me = TestSupport.loggedIn("郑宇");
		open(); // nothing collected yet: each tab shows, and caches, its empty answer
		// With no favorites every tab must fall back to its empty view.
		for (int tab = 0; tab < 3; tab++) {
			assertTrue(!listShown(tab));
		}
		// Drug 109 is collected through the detail screen's own button, so the app's collect
		// request is exercised rather than the store alone.
		MedicineDetialActivity drug = MedicineDetialActivityTest.open("109");
		MedicineDetialActivityTest.collected(drug);
		drug.findViewById(R.id.ib_collect_medicine_detail).performClick();
		idleUntil(() -> MedicineDetialActivityTest.collected(drug));
		Store.News item;
		synchronized (StubServer.STORE) {
			// The news item is created in the store so that its id and tab can be passed to the
			// news screen as info_id and news_type.
			item = StubServer.STORE.addNews("2", "县域医共体建设推进会召开", 4, "动态", "会议交流了经验。");
		}
		Intent news = new Intent(drug, NewsContentActivity.class).putExtra("info_id", item.id).putExtra("news_type", item.tab);
		NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class, news).setup().get();
		// Waits for the collect button to get its drawable before tapping it.
		idleUntil(() -> ((android.widget.ImageButton) article.findViewById(R.id.ib_news_collect)).getDrawable() != null);
		article.findViewById(R.id.ib_news_collect).performClick();
		// A type 1 favorite for the item in the store shows the tap reached the server.
		idleUntil(() -> isFavorite(me, 1, item.id));
		favor(me, 3, "wf1011"); // the app has no way to collect a paper: the stand-in holds it

		open(); // the cached empty answers come first, then the server's rows
		for (int tab = 0; tab < 3; tab++) {
			assertTrue(listShown(tab));
		}
		ListView papers = tab(0, R.id.collect_doclist);
		// One paper row, its title coming from the server's data for wf1011.
		assertEquals(1, rows(papers));
		assertEquals("抑郁症患者认知功能损害的评估", text(papers, 0, R.id.doc_name));
		tap(papers, 0);
		// The tap starts DocWarehouseSummary with the favorite's target as the id extra.
		Intent paper = shadowOf(collect).getNextStartedActivity();
		assertEquals(DocWarehouseSummary.class.getName(), paper.getComponent().getClassName());
		assertEquals("wf1011", paper.getStringExtra("id"));

		ListView newsList = tab(1, R.id.collect_newslist);
		assertEquals("县域医共体建设推进会召开", text(newsList, 0, R.id.news_title));
		tap(newsList, 0);
		Intent opened = shadowOf(collect).getNextStartedActivity();
		assertEquals(item.id, opened.getStringExtra("info_id"));
		// Building the news screen from the intent the list started checks that the intent carries
		// enough to render it; its title bar text is not the article's title.
		NewsContentActivity reopened = Robolectric.buildActivity(NewsContentActivity.class, opened).setup().get();
		assertEquals("心血管资讯", ((TextView) reopened.findViewById(R.id.news_title_text)).getText().toString());

		ListView drugs = tab(2, R.id.collect_druglist);
		assertEquals("蒙脱石散", text(drugs, 0, R.id.collect_drugname));
		// Edit mode is entered first so the row checkboxes are shown.
		collect.findViewById(R.id.collect_title_edit).performClick();
		row(drugs, 0).findViewById(R.id.drug_checkbox).performClick();
		// The delete button sits outside the list, so it is found from the root view.
		drugs.getRootView().findViewById(R.id.btn_delete_drug).performClick();
		idleUntil(() -> rows(drugs) == 0);
		// Only the drug favorite goes; the news favorite in another tab survives the delete.
		assertTrue(!isFavorite(me, 2, "109") && isFavorite(me, 1, item.id));
		assertEquals(View.VISIBLE, collect.findViewById(R.id.collect_title_edit).getVisibility());
	}

	@Test
	public void eachListIsPaged() throws Exception {
		Store.User me = TestSupport.loggedIn("郑宇");
		// Six items per list, one more than the first page of five asserted below.
		favorInEachList(me, 6);
		open();
		for (int tab = 0; tab < 3; tab++) {
			ListView list = tab(tab, LISTS[tab]);
			// The first page holds 5 rows, the footer loads the sixth, and with all 6 loaded the
			// footer is gone, so more() returns null.
			assertEquals(5, rows(list));
			more(list).performClick();
			idleUntil(() -> rows(list) == 6);
			assertEquals(null, more(list));
		}
	}

	@Test
	public void aPageThatDoesNotComeStopsLoadingAndIsAskedForAgain() throws Exception {
		Store.User me = TestSupport.loggedIn("郑宇");
		favorInEachList(me, 6);
		open();
		for (int tab = 0; tab < 3; tab++) {
			ListView list = tab(tab, LISTS[tab]);
			// Waits for every list created so far to finish loading, so that no earlier load is
			// still running when the user is removed.
			idleUntil(() -> Arrays.stream(LISTS).mapToObj(id -> (ListView) collect.findViewById(id)).allMatch(l -> l == null || loaded(l)));
			View footer = more(list);
			synchronized (StubServer.STORE) {
				StubServer.STORE.users.remove(me.uid); // the server refuses the page
			}
			// The refused page must still hide the footer's progress bar.
			footer.performClick();
			idleUntil(() -> footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility() != View.VISIBLE);
			synchronized (StubServer.STORE) {
				// Putting the user back lets the retried page succeed; ending at 6 rows shows the
				// failed page added nothing.
				StubServer.STORE.users.put(me.uid, me);
			}
			more(list).performClick();
			idleUntil(() -> rows(list) == 6);
		}
	}

	@Test
	public void leavingInEditModeBeforeTheDeleteIsAnsweredBlocksNothing() throws Exception {
		Store.User me = TestSupport.loggedIn("郑宇");
		favor(me, 2, "109");
		// The controller is kept so the screen can be paused, stopped and destroyed by hand.
		ActivityController<MyCollectActivity> screen = Robolectric.buildActivity(MyCollectActivity.class).setup();
		collect = screen.get();
		ListView drugs = tab(2, R.id.collect_druglist);
		// The drug page is reached through the pager adapter so its data can still be watched
		// after the screen is gone.
		MyDrugFragment fragment = (MyDrugFragment) ((MyCollectActivity.MyFragmentPagerAdapter) collect.viewpage.getAdapter()).fragmentList.get(2);
		collect.findViewById(R.id.collect_title_edit).performClick();
		row(drugs, 0).findViewById(R.id.drug_checkbox).performClick();
		drugs.getRootView().findViewById(R.id.btn_delete_drug).performClick();
		collect.onBackPressed(); // the back key, before the server has answered
		// Tears the screen down while the delete request is still unanswered.
		screen.pause().stop().destroy();
		// The late answer still empties the page's list and removes the favorite.
		idleUntil(() -> fragment.drugList.isEmpty());
		assertTrue(!isFavorite(me, 2, "109"));

		open(); // the next visit is not in edit mode
		// The tab click moving the pager to item 1 shows the new screen reacts normally.
		collect.findViewById(R.id.collect_tab_news).performClick();
		assertEquals(1, collect.viewpage.getCurrentItem());
	}

	@Test
	public void aCheckedRowStaysCheckedWhenItsViewIsReused() throws Exception {
		Store.User me = TestSupport.loggedIn("郑宇");
		// Two rows per list, so the second row can take over the first row's view.
		favorInEachList(me, 2);
		open();
		int[] boxes = { R.id.doc_checkbox, R.id.news_checkbox, R.id.drug_checkbox };
		for (int tab = 0; tab < 3; tab++) {
			ListView list = tab(tab, LISTS[tab]);
			collect.findViewById(R.id.collect_title_edit).performClick();
			View view = row(list, 0);
			view.findViewById(boxes[tab]).performClick();
			// Adapter positions count header views, so row 0 sits at getHeaderViewsCount().
			int first = list.getHeaderViewsCount();
			// scrolled away and back, the list binds the same view to the second row and then to the first again
			assertTrue(!((CheckBox) list.getAdapter().getView(first + 1, view, list).findViewById(boxes[tab])).isChecked());
			assertTrue(((CheckBox) list.getAdapter().getView(first, view, list).findViewById(boxes[tab])).isChecked());
			// Leaving edit mode before the next tab so each pass enters it from the same state.
			collect.findViewById(R.id.collect_title_cancle).performClick();
		}
	}

	/** Collects as many papers, news and drugs as given, one list each. */
	private static void favorInEachList(Store.User me, int count) {
		// Paper targets run wf1001, wf1002 and so on, news ids 1 upward and drug ids 101 upward;
		// with count 6 the drugs are 101 to 106.
		for (int i = 0; i < count; i++) {
			favor(me, 3, "wf100" + (i + 1));
			favor(me, 1, String.valueOf(i + 1));
			favor(me, 2, String.valueOf(101 + i));
		}
	}

	@Test
	public void uncollectedInItsPageLeavesTheList() throws Exception {
		Store.User me = TestSupport.loggedIn("郑宇");
		favor(me, 1, "3");
		// Two drugs, so the row left afterwards shows which one the tap removed.
		Store.Favorite kept = favor(me, 2, "104");
		favor(me, 2, "105");
		open();
		for (int tab = 1; tab < 3; tab++) {
			// Only news and drugs are visited; tab 0 is skipped.
			ListView list = tab(tab, tab == 1 ? R.id.collect_newslist : R.id.collect_druglist);
			int before = rows(list);
			tap(list, 0);
			// The list starts the detail screen for a result, and that result is what removes the
			// row.
			ShadowActivity.IntentForResult item = shadowOf(collect).getNextStartedActivityForResult();
			Class<? extends Activity> screen = tab == 1 ? NewsContentActivity.class : MedicineDetialActivity.class;
			Activity page = Robolectric.buildActivity(screen, item.intent).setup().get();
			int collectId = tab == 1 ? R.id.ib_news_collect : R.id.ib_collect_medicine_detail;
			idleUntil(() -> ((android.widget.ImageButton) page.findViewById(collectId)).getDrawable() != null);
			page.findViewById(collectId).performClick();
			idleUntil(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
			// Clears the toast so the drug pass cannot match the one left by the news pass.
			ShadowToast.reset();
			page.onBackPressed();
			// The page's result code and intent are handed back to the list by hand.
			shadowOf(collect).receiveResult(item.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
			// The row count drops by one without a reload.
			assertEquals(before - 1, rows(list));
		}
		// Drug 104 is still collected, so the first row tapped was 105, the later one, and 104 is
		// what remains at row 0.
		assertTrue(isFavorite(kept));
		assertEquals("氢氯噻嗪片", text((ListView) collect.findViewById(R.id.collect_druglist), 0, R.id.collect_drugname));
	}

	@Test
	public void editingNeedsCollectionsAndDeletingNeedsASelection() throws Exception {
		Store.User me = TestSupport.loggedIn("郑宇");
		// One news favorite and no papers, so the paper tab is empty while news is not.
		Store.Favorite favorite = favor(me, 1, "5");
		open();
		tab(0, R.id.collect_doclist);
		collect.findViewById(R.id.collect_title_edit).performClick();
		// Edit on an empty tab only shows a toast and leaves the flag off.
		assertEquals("您还没有收藏任何文献", ShadowToast.getTextOfLatestToast());
		assertTrue(!MyCollectActivity.isEditeFlg);

		ListView news = tab(1, R.id.collect_newslist);
		collect.findViewById(R.id.collect_title_edit).performClick();
		assertEquals(View.VISIBLE, row(news, 0).findViewById(R.id.news_checkbox).getVisibility());
		news.getRootView().findViewById(R.id.btn_delete_news).performClick();
		// Delete with nothing checked is refused with a toast.
		assertEquals("请选择要删除的收藏", ShadowToast.getTextOfLatestToast());
		collect.findViewById(R.id.collect_title_cancle).performClick();
		// Cancel hides the checkboxes again, and the row and its favorite are untouched.
		assertEquals(View.GONE, row(news, 0).findViewById(R.id.news_checkbox).getVisibility());
		assertEquals(1, rows(news));
		assertTrue(isFavorite(favorite));
	}
}
