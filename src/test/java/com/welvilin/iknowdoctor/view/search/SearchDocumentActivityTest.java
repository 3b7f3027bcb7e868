package com.welvilin.iknowdoctor.view.search;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.entity.DocumentJsonBean;
import com.welvilin.iknowdoctor.view.DocWarehouseSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Search the literature database, page by page, and open a paper. */
@RunWith(RobolectricTestRunner.class)
public class SearchDocumentActivityTest {

	/** The search screen as a hot keyword (or, with null, the Growth tab's search field) opens it. */
	public static SearchDocumentActivity open(String keyword) {
		// The screen needs a logged-in user before it is built.
		TestSupport.loggedIn("钱进");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchDocumentActivity.class).putExtra("keyword", keyword);
		return Robolectric.buildActivity(SearchDocumentActivity.class, intent).setup().get();
	}

	/** The rows of a list with pull-to-refresh (its header and footer left out). */
	public static int rows(ListView list) {
		// The adapter counts the pull-to-refresh header and the footer, so both are taken off.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view the list shows at row (from 0). */
	public static View row(ListView list, int row) {
		// Adapter positions include the header, so row 0 sits after it.
		return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
	}

	/** Taps the row as a finger would. */
	public static void tap(ListView list, int row) {
		int position = row + list.getHeaderViewsCount();
		// The row's view and id are passed too, so a listener that reads either gets what a real
		// tap gives.
		list.performItemClick(row(list, row), position, list.getItemIdAtPosition(position));
	}

	/** The footer that loads more, or null when loading more is off. */
	public static View more(ListView list) {
		// The footer is the adapter's last position.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return footer.findViewById(R.id.xlistview_footer_content).getVisibility() == View.VISIBLE ? footer : null;
	}

	private static void search(SearchDocumentActivity search, String keyword) {
		EditText input = (EditText) search.findViewById(R.id.et_searchcontent);
		input.setText(keyword);
		// Only the release is sent, and this screen searches on it.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void papersAreFoundPageByPageAndOpened() throws Exception {
		SearchDocumentActivity search = open("高血压");
		ListView list = (ListView) search.findViewById(R.id.search_document_listview);
		// The first page holds five papers.
		idleUntil(() -> rows(list) == 5);
		assertEquals("高血压患者家庭血压监测依从性及影响因素分析", ((TextView) row(list, 0).findViewById(R.id.doc_name)).getText().toString());
		more(list).performClick();
		// The second page adds one.
		idleUntil(() -> rows(list) == 6);
		more(list).performClick(); // the next page is empty: the end
		idleUntil(() -> more(list) == null);
		assertEquals(6, rows(list));

		tap(list, 5);
		// Row 5 is adapter position 6, one header ahead of it.
		DocumentJsonBean.Document paper = (DocumentJsonBean.Document) list.getAdapter().getItem(6);
		Intent opened = shadowOf(search).getNextStartedActivity();
		assertEquals(DocWarehouseSummary.class.getName(), opened.getComponent().getClassName());
		assertEquals("青年高血压的临床特点与随访观察", opened.getStringExtra("title"));
		assertEquals(paper.id, opened.getStringExtra("id"));
		assertEquals("WF_QK", opened.getStringExtra("type"));
	}

	@Test
	public void emptyKeywordAndKeywordWithoutResultsAreToldApart() throws Exception {
		// Opened without a keyword, nothing is searched at start.
		SearchDocumentActivity search = open(null);
		search(search, "  ");
		assertEquals("别逗了，啥都没有写！", ShadowToast.getTextOfLatestToast());
		search(search, "量子力学");
		idleUntil(() -> search.findViewById(R.id.search_nodata).getVisibility() == View.VISIBLE);
		assertEquals("没有找到“量子力学”相关结果",
				((TextView) search.findViewById(R.id.search_nodata_txt)).getText().toString());
		assertEquals(View.GONE, search.findViewById(R.id.llt_document).getVisibility());
		search(search, "高血压&糖尿病"); // the whole keyword is searched, not the part before "&"
		// The no-data view is already visible from the last search, so the wait is on its text
		// naming the full keyword.
		idleUntil(() -> ((TextView) search.findViewById(R.id.search_nodata_txt)).getText().toString().contains("高血压&糖尿病"));
		assertEquals(View.GONE, search.findViewById(R.id.llt_document).getVisibility());
	}
}
