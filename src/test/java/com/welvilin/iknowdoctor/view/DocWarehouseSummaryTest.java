/*
 * Tests DocWarehouseSummary, the paper page reached from a search row. The found helper runs a
 * search through SearchDocumentActivityTest and returns the intent the first row starts, which
 * carries the paper id. The local PDF path is derived from that id, and the button's text tracks
 * the download state: download, progress percentages, then read, which opens the file. Other tests
 * check that two overlapping downloads each report their own file, that a row with a path is saved
 * by id and opened as a file, and that a zero download count blocks fetching. Download counts are
 * changed under the store lock and restored.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.view.search.SearchDocumentActivity;
import com.welvilin.iknowdoctor.view.search.SearchDocumentActivityTest;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.LibraryApi;
import stubserver.StubServer;

/** A paper's abstract page; its full text downloaded with progress on the button, then opened. */
@RunWith(RobolectricTestRunner.class)
public class DocWarehouseSummaryTest {

	/** The paper the search for the keyword finds first, as its row opens it. */
	private static Intent found(String keyword) throws Exception {
		// Opens the search screen for the keyword, waits for its first row, taps it and returns
		// the intent the row started.
		SearchDocumentActivity search = SearchDocumentActivityTest.open(keyword);
		ListView list = (ListView) search.findViewById(R.id.search_document_listview);
		idleUntil(() -> SearchDocumentActivityTest.rows(list) > 0);
		SearchDocumentActivityTest.tap(list, 0);
		return shadowOf(search).getNextStartedActivity();
	}

	private static TextView button(DocWarehouseSummary paper) {
		return (TextView) paper.findViewById(R.id.btn_download);
	}

	private static int downloadsLeft() {
		synchronized (StubServer.STORE) {
			return LibraryApi.downloadsLeft;
		}
	}

	@Test
	public void paperIsDownloadedWithProgressThenOpens() throws Exception {
		Intent intent = found("限盐");
		// The file is named by the paper id. Deleting it first makes the screen start in the
		// not-downloaded state.
		File pdf = new File(Contants.STORAGE_ROOT_DIR + "YZKJDownload/doc/" + intent.getStringExtra("id") + ".pdf");
		pdf.delete();
		DocWarehouseSummary paper = Robolectric.buildActivity(DocWarehouseSummary.class, intent).setup().get();
		String url = shadowOf((WebView) paper.findViewById(R.id.webview)).getLastLoadedUrl();
		// The abstract page URL is built from the id with the type WF_QK.
		assertEquals("http://service.example/wanfang/search/detailInfo?id=" + intent.getStringExtra("id") + "&type=WF_QK", url);
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("随机对照研究限盐干预12周"));
		}
		assertEquals("下载全文", button(paper).getText().toString());

		List<String> shown = new ArrayList<>();
		// The watcher records every text the button takes, so the whole progress sequence can be
		// checked after the fact.
		button(paper).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		// The count is read before the click because the toast after the download reports one
		// fewer.
		int left = downloadsLeft();
		button(paper).performClick();
		idleUntil(() -> ("您还有 " + (left - 1) + "下载机会!").equals(ShadowToast.getTextOfLatestToast()));
		// The button must pass through exactly these texts in this order, ending in the read
		// label.
		assertEquals(List.of("正在下载 0%", "正在下载 100%", "阅读全文"), shown);
		// ISO-8859-1 maps each byte to one character, so the file's leading bytes can be compared
		// as text.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		// Once the file exists, a click opens it with ACTION_VIEW and type application/pdf instead
		// of downloading again.
		button(paper).performClick();
		Intent read = shadowOf(paper).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, read.getAction());
		assertEquals("application/pdf", read.getType());
		assertEquals(pdf.getPath(), read.getData().getPath());
		// A new screen for the same paper finds the saved file and shows the read label from the
		// start.
		DocWarehouseSummary again = Robolectric.buildActivity(DocWarehouseSummary.class, intent).setup().get();
		assertEquals("阅读全文", button(again).getText().toString());
	}

	@Test
	public void aDownloadEndingWhileTheNextRunsLeavesItRunning() throws Exception {
		// No activity starts the stub server in this test, so it is started directly.
		StubServer.startOnce();
		File first = new File(Contants.STORAGE_ROOT_DIR + "YZKJDownload/doc/first.pdf");
		File second = new File(Contants.STORAGE_ROOT_DIR + "YZKJDownload/doc/second.pdf");
		first.delete();
		List<Object> ended = new ArrayList<>();
		// Each download must report its own target file as the result.
		HttpUtil.OnLoadComplete done = new HttpUtil.OnLoadComplete() {
			public void onResult(boolean complete, Object result) {
				ended.add(result);
			}

			public void onLoading(boolean isLoading, long total, long current, boolean uploading) {
			}
		};
		HttpUtil.onDownload(RuntimeEnvironment.getApplication(), "http://service.example/wanfang/paper.pdf", first.getPath(), done);
		// The loop sleeps without running the looper, so the first download's completion stays
		// queued while the second download is started.
		while (first.length() < new File("stubs/server/www/wanfang/paper.pdf").length()) { // fetched, told when the looper runs
			Thread.sleep(10);
		}
		// The pause gives the first download time to finish past its last byte before the second
		// begins.
		Thread.sleep(200);
		HttpUtil.onDownload(RuntimeEnvironment.getApplication(), "http://service.example/wanfang/paper.pdf", second.getPath(), done);
		// Idling now delivers both results, and they must name the first file and then the second,
		// so the first ending must not cut off the second.
		idleUntil(() -> ended.size() == 2);
		assertEquals(List.of(first, second), ended);
	}

	@Test
	public void aPaperWhoseRowGivesAPathIsDownloadedAndOpenedAsAFile() throws Exception {
		// The added path extra changes where the paper is fetched from, but the file is still
		// saved under the id.
		Intent intent = found("肺癌").putExtra("path", "/wanfang/files/paper.pdf");
		File pdf = new File(Contants.STORAGE_ROOT_DIR + "YZKJDownload/doc/" + intent.getStringExtra("id") + ".pdf");
		pdf.delete();
		DocWarehouseSummary paper = Robolectric.buildActivity(DocWarehouseSummary.class, intent).setup().get();
		button(paper).performClick();
		idleUntil(() -> "阅读全文".equals(button(paper).getText().toString()));
		// the count of downloads left comes after the file: its answer is not left for the next test
		idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("下载机会!"));
		button(paper).performClick();
		Intent read = shadowOf(paper).getNextStartedActivity();
		// A paper given by path must be opened through a file: URI pointing at the saved file.
		assertEquals("file", read.getData().getScheme());
		assertEquals(pdf.getPath(), read.getData().getPath());
	}

	@Test
	public void noDownloadsLeftIsToldAndNothingIsFetched() throws Exception {
		Intent intent = found("糖尿病足");
		DocWarehouseSummary paper = Robolectric.buildActivity(DocWarehouseSummary.class, intent).setup().get();
		// The real count is saved and set to 0 under the store lock, then restored in finally so
		// later tests can still download.
		int left = downloadsLeft();
		synchronized (StubServer.STORE) {
			LibraryApi.downloadsLeft = 0;
		}
		try {
			button(paper).performClick();
			idleUntil(() -> "下载次数已用完".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			synchronized (StubServer.STORE) {
				LibraryApi.downloadsLeft = left;
			}
		}
		// The refused click leaves the button at its download label and writes no file.
		assertEquals("下载全文", button(paper).getText().toString());
		assertTrue(!new File(Contants.STORAGE_ROOT_DIR + "YZKJDownload/doc/" + intent.getStringExtra("id") + ".pdf").exists());
	}
}
