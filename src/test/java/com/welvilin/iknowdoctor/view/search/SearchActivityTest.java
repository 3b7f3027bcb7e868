/*
 * Robolectric tests of SearchActivity, which searches news and drugs at once and shows each as a
 * group of an ExpandableListView. Each group's last row can show a "more" view that loads the
 * group's next page. The entrance extra passed to open decides which group comes first. Results
 * come from the stub server and are awaited with idleUntil. Taps are checked through the extras of
 * the next started activity.
 */
package com.welvilin.iknowdoctor.view.search;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.entity.SearchAllListBean;
import com.welvilin.iknowdoctor.view.MedicineDetialActivity;
import com.welvilin.iknowdoctor.view.NewsContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Search news and drugs together, each group paged by its "more" row. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private SearchActivity search;
	private ExpandableListView list;

	/**
	 * Logs in and builds a new screen; search and list are replaced on each call and used by every
	 * helper below.
	 */
	private void open(int entrance) {
		TestSupport.loggedIn("陈晨");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("entrance", entrance);
		search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		list = (ExpandableListView) search.findViewById(R.id.all_searchlist);
	}

	private void search(String keyword) {
		EditText input = (EditText) search.findViewById(R.id.et_searchcontent);
		input.setText(keyword);
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** The "more" row under a group's last item, or null when it is hidden. */
	private View more(int group) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The "more" view sits in the group's last child row, built fresh from the adapter.
		View row = adapter.getChildView(group, adapter.getChildrenCount(group) - 1, true, null, list);
		// Which id to look for is decided by the type of the group's first child: News means the
		// news group's id, anything else the drug group's.
		View more = row.findViewById(adapter.getChild(group, 0) instanceof SearchAllListBean.News ? R.id.search_news_more
				: R.id.search_drug_more);
		return more.getVisibility() == View.VISIBLE ? more : null;
	}

	private int count(int group) {
		return list.getExpandableListAdapter().getChildrenCount(group);
	}

	@Test
	public void newsAndDrugsAreFoundPagedByMoreAndOpened() throws Exception {
		open(SearchActivity.SEARCH_NEWS_1);
		search("高血压");
		idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("资讯", list.getExpandableListAdapter().getGroup(0));
		// Three rows in each group; only the news group shows "more", and one tap brings its
		// fourth and last item.
		assertEquals(3, count(0));
		assertEquals(3, count(1));
		assertEquals(null, more(1)); // all three drugs: no more
		more(0).performClick();
		idleUntil(() -> count(0) == 4);
		assertEquals(null, more(0));

		SearchAllListBean.News news = (SearchAllListBean.News) list.getExpandableListAdapter().getChild(0, 3);
		assertEquals("青年高血压的筛查与管理专家共识", news.name);
		// A child's flat list position is found from its packed position: here group 0, child 3,
		// the item just loaded.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 3)), 0);
		Intent article = shadowOf(search).getNextStartedActivity();
		assertEquals(NewsContentActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(news.id, article.getStringExtra("info_id"));
		assertEquals("1", article.getStringExtra("news_type"));
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Intent drug = shadowOf(search).getNextStartedActivity();
		assertEquals(MedicineDetialActivity.class.getName(), drug.getComponent().getClassName());
		SearchAllListBean.Med med = (SearchAllListBean.Med) list.getExpandableListAdapter().getChild(1, 0);
		assertEquals(med.id, drug.getStringExtra("detail_id"));
		assertEquals(med.name, drug.getStringExtra("drug_title"));

		// a new keyword pages from its own first page
		String keyword = "随访" + System.nanoTime();
		// The four items are added while holding the store's lock, so they don't interleave with
		// other code that synchronizes on it.
		synchronized (StubServer.STORE) {
			for (int i = 1; i <= 4; i++) {
				StubServer.STORE.addNews("3", keyword + "研究之" + i, 2, "研究", "");
			}
		}
		search(keyword);
		idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1 && count(0) == 3);
		more(0).performClick();
		idleUntil(() -> count(0) == 4);
		// The first page held three of the four new items, and "more" brought 研究之1. Had the page
		// number carried over from the 高血压 search, the tap would have asked for a later page.
		assertEquals(keyword + "研究之1", ((SearchAllListBean.News) list.getExpandableListAdapter().getChild(0, 3)).name);
	}

	@Test
	public void emptyKeywordAndNoResultAreToldAndDrugsFirstKeepTheirOwnFlag() throws Exception {
		open(SearchActivity.SEARCH_NEWS_1);
		search("  ");
		assertEquals("别逗了，啥都没有写！", ShadowToast.getTextOfLatestToast());
		search("无此关键字");
		idleUntil(() -> search.findViewById(R.id.search_nodata).getVisibility() == View.VISIBLE);
		assertEquals("没有找到“无此关键字”相关结果",
				((TextView) search.findViewById(R.id.search_nodata_txt)).getText().toString());

		open(SearchActivity.SEAARCH_DRUG_2); // from the drug pages: drugs first
		search("感染");
		idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		// One group with two drugs and no "more" row.
		assertEquals(2, count(0));
		assertEquals(null, more(0));
	}
}
