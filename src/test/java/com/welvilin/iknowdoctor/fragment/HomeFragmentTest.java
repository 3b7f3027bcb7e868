/*
 * Exercises the news tab that MainActivity opens on, against StubServer, on a 360 by 2000 dp
 * screen. Setup pins the load index and logs a user in, and start() builds the activity and keeps
 * the inner ListView of the pull-to-refresh view. Titles read from that list, skipping its header,
 * are compared with a tab's news read from the store through stored(). The tests cover switching
 * categories and opening an article, cached news followed by the automatic refresh and paging to
 * the last page, and the two entries of the top-right popup.
 */
package com.welvilin.iknowdoctor.fragment;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.widget.pulltofresh.PullToRefreshListView;
import com.welvilin.iknowdoctor.GlobalParams;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.entity.News.TabNewsItem;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.MedicineDictionaryActivity;
import com.welvilin.iknowdoctor.view.NewsContentActivity;
import com.welvilin.iknowdoctor.view.search.SearchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** The news tab, its categories, paging and cache, and the top-right popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class HomeFragmentTest {

	private MainActivity main;
	private ListView list;

	@Before
	public void startOnTheFirstTab() {
		// DEFAULT_LOAD_INDEX is static, so it is set again before each test rather than keeping
		// whatever another test left in it.
		GlobalParams.DEFAULT_LOAD_INDEX = "1";
		TestSupport.loggedIn("赵敏");
	}

	private void start() {
		// setup() runs create, start and resume, so the views exist on return; the ListView is the
		// refreshable view inside PullToRefreshListView, which holds both the header and the news
		// rows.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = ((PullToRefreshListView) main.findViewById(R.id.news_listview)).getRefreshableView();
	}

	/** The titles the list shows, without its banner header. */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// Starting after the header views makes index 0 of the result the first news item; each
		// remaining item is cast to TabNewsItem.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			titles.add(((TabNewsItem) list.getItemAtPosition(i)).title);
		}
		return titles;
	}

	/** A tab's news in the stand-in, newest first. */
	private static List<String> stored(String tab) {
		List<String> titles = new ArrayList<String>();
		synchronized (StubServer.STORE) {
			for (Store.News item : StubServer.STORE.news.values()) {
				if (item.tab.equals(tab)) {
					// Inserting each match at index 0 reverses the map's iteration order.
					titles.add(0, item.title);
				}
			}
		}
		return titles;
	}

	@Test
	public void newsTabShowsTheCategoriesAndTheirNewsAndOpensAnArticle() throws Exception {
		start();
		idleUntil(() -> list.getAdapter() != null && titles().size() > 0);
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tabContainer);
		// The container holds three tabs; the first page shows five items, so only the first five
		// stored titles are compared.
		assertEquals(3, tabs.getChildCount());
		assertEquals("医道播报", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals(stored("1").subList(0, 5), titles());

		tabs.getChildAt(1).performClick();
		// The list is read right after the click with no idle, so the second category's items must
		// already be in memory; Math.min covers a tab with fewer than five items.
		assertEquals(stored("2").subList(0, Math.min(5, stored("2").size())), titles());
		TabNewsItem item = (TabNewsItem) list.getItemAtPosition(list.getHeaderViewsCount());
		// Clicking the first row after the header must start NewsContentActivity with that item's
		// id and title and news_type "2" for the second category.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent article = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsContentActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(item.info_id, article.getStringExtra("info_id"));
		assertEquals(item.title, article.getStringExtra("news_title"));
		assertEquals("2", article.getStringExtra("news_type"));
	}

	@Test
	public void cachedNewsShowFirstAndScrollingToTheEndLoadsPagesUntilTheLast() throws Exception {
		// Seeds the news cache with a single item for tab "1" whose currpage equals lastpage, so
		// start() shows exactly this row before any network answer.
		ICommonUtil.setCacheData(RuntimeEnvironment.getApplication(), "cache_news", "{\"code\":1,\"data\":{\"1\":"
				+ "{\"title\":\"国际新知\",\"currpage\":1,\"lastpage\":1,\"list\":[{\"info_id\":\"1\",\"title\":\"昨天的资讯\"}]}}}");
		start();
		assertEquals("[昨天的资讯]", titles().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // then it pulls to refresh by itself
		// The refresh replaces the cached row with the server's first page of five titles.
		idleUntil(() -> titles().size() == 5);
		PullToRefreshListView refresh = (PullToRefreshListView) main.findViewById(R.id.news_listview);
		List<String> all = stored("1");
		while (titles().size() < all.size()) {
			final int shown = titles().size();
			// Each pass reports an idle scroll state to the refresh view and waits for the count
			// to grow; if nothing more loads, idleUntil fails at its deadline instead of looping
			// forever.
			refresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			idleUntil(() -> titles().size() > shown);
		}
		assertEquals(all, titles());
		// Once every page is shown, one more idle scroll loads nothing and must show the
		// no-more-data toast.
		refresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(main.getString(R.string.str_no_has_more_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topRightPopupOpensTheSearchAndTheDrugDictionary() throws Exception {
		start();
		// The popup button is clicked only after it has a listener.
		idleUntil(() -> main.findViewById(R.id.ib_show_tool_dialog).hasOnClickListeners());
		Class<?>[] opened = { SearchActivity.class, MedicineDictionaryActivity.class };
		for (int i = 0; i < 2; i++) {
			main.findViewById(R.id.ib_show_tool_dialog).performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			((LinearLayout) popup.getContentView()).getChildAt(2 * i).performClick();
			assertTrue(!popup.isShowing());
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(opened[i].getName(), next.getComponent().getClassName());
			assertEquals(1, next.getIntExtra("entrance", 0));
		}
	}
}
