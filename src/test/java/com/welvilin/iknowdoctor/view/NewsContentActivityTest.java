/*
 * Tests the news article page against the stub server: each test adds an article to the store,
 * logs a user in and opens the page with the article's id, title and tab. The first test covers
 * the loaded URL and its content, collecting and un-collecting across fresh instances, the text
 * zoom, and opening the comments. The second checks that the back key walks the WebView back from
 * a followed link. The third checks the share report the server receives. The store reads hold the
 * STORE monitor; newsItem is package-visible because the comment page tests build their articles
 * with it too.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.NewsApi;
import stubserver.Store;
import stubserver.StubServer;

/** Read an article, collect it, change the text size, open its comments, share it. */
@RunWith(RobolectricTestRunner.class)
public class NewsContentActivityTest {

	/**
	 * The article's content is its title plus a fixed suffix, so the test can look for it in the
	 * served HTML.
	 */
	static Store.News newsItem(String title) {
		synchronized (StubServer.STORE) {
			return StubServer.STORE.addNews("2", title, 4, "动态", title + "，详见正文。");
		}
	}

	private static NewsContentActivity open(Store.News item) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsContentActivity.class)
				.putExtra("info_id", item.id).putExtra("news_title", item.title).putExtra("news_type", item.tab);
		return Robolectric.buildActivity(NewsContentActivity.class, intent).setup().get();
	}

	/** Whether the collect button shows the collected state, once the app knows it. */
	private static boolean collected(NewsContentActivity article) throws Exception {
		// Waits until the collect button has a drawable, which appears once the page knows the
		// collect state.
		idleUntil(() -> ((ImageButton) article.findViewById(R.id.ib_news_collect)).getDrawable() != null);
		int res = shadowOf(((ImageButton) article.findViewById(R.id.ib_news_collect)).getDrawable()).getCreatedFromResId();
		return res == R.drawable.ib_news_collect_pressed;
	}

	/**
	 * A news favourite is a store entry of type 1 for this user whose target is the article's id.
	 */
	private static boolean isFavorite(Store.User user, Store.News item) {
		synchronized (StubServer.STORE) {
			for (Store.Favorite favorite : StubServer.STORE.favorites) {
				if (favorite.uid.equals(user.uid) && favorite.type == 1 && favorite.target.equals(item.id)) {
					return true;
				}
			}
			return false;
		}
	}

	@Test
	public void articleIsShownCollectedUntilUncollectedWithTextSizeAndComments() throws Exception {
		Store.User me = TestSupport.loggedIn("周洁");
		Store.News item = newsItem("胸痛中心建设经验交流会举行");
		NewsContentActivity article = open(item);
		// The detail URL is built from the article id, and the WebView must have loaded exactly
		// this URL.
		String url = "http://news.example/info/newsdetail/showdetail?id=" + item.id;
		assertEquals(url, shadowOf((WebView) article.findViewById(R.id.wv_web)).getLastLoadedUrl());
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(item.content));
		}
		// The title bar text comes from the page, not from the title extra, which is the article's
		// own title.
		assertEquals("心血管资讯", ((TextView) article.findViewById(R.id.news_title_text)).getText().toString());
		assertTrue(!collected(article));

		article.findViewById(R.id.ib_news_collect).performClick();
		idleUntil(() -> collected(article));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(isFavorite(me, item));
		// A freshly opened page shows the article as collected, so the state came from the server.
		assertTrue(collected(open(item)));

		// A second instance un-collects; afterwards both the store and another fresh instance show
		// it un-collected.
		NewsContentActivity reopened = open(item);
		reopened.findViewById(R.id.ib_news_collect).performClick();
		idleUntil(() -> !collected(reopened));
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(!isFavorite(me, item) && !collected(open(item)));

		// Zooming uses the first instance, which is still alive: 100 becomes 140 and then 100
		// again.
		WebView web = (WebView) article.findViewById(R.id.wv_web);
		article.findViewById(R.id.ib_news_textsize).performClick();
		assertEquals(140, web.getSettings().getTextZoom());
		article.findViewById(R.id.ib_news_textsize).performClick();
		assertEquals(100, web.getSettings().getTextZoom());

		article.findViewById(R.id.ib_news_bar_menu).performClick();
		Intent comments = shadowOf(article).getNextStartedActivity();
		assertEquals(NewsDiscussionActivity.class.getName(), comments.getComponent().getClassName());
		// The comments page receives the article id under the key "id".
		assertEquals(item.id, comments.getStringExtra("id"));
	}

	@Test
	public void backFromAFollowedLinkReturnsToTheArticle() throws Exception {
		TestSupport.loggedIn("周洁");
		NewsContentActivity article = open(newsItem("心电图危急值报告流程"));
		WebView web = (WebView) article.findViewById(R.id.wv_web);
		String url = web.getUrl();
		// Loading a URL doesn't put it in the shadow WebView's history, so each page is pushed by
		// hand so that the page can go back.
		shadowOf(web).pushEntryToHistory(url); // the page loaded, as the WebView records it
		String link = "http://news.example/info/newsdetail/showdetail?id=" + newsItem("相关阅读").id;
		// The link goes through the page's own WebViewClient, as a tap on a link in the article
		// would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		shadowOf(web).pushEntryToHistory(link);
		assertEquals(link, web.getUrl());
		// the back key, as the WebView hands it to its key listener
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		// The listener returns true when it handles the back key, and the WebView has then gone
		// back to the article's URL.
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(url, web.getUrl());
	}

	@Test
	public void sharedArticleIsReportedWithItsTypeAndChannel() throws Exception {
		Store.User me = TestSupport.loggedIn("周洁");
		Store.News item = newsItem("基层医院开展远程心电诊断");
		NewsContentActivity article = open(item);
		article.findViewById(R.id.ib_news_share).performClick();
		idleUntil(() -> report(item) != null);
		Map<String, String> report = report(item);
		// An article share is reported with type "2" and channel "1", under the logged-in user's
		// uid.
		assertEquals("2", report.get("type"));
		assertEquals("1", report.get("channel"));
		assertEquals(me.uid, report.get("uid"));
		assertEquals(article.getString(R.string.share_completed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Finds the share whose target_id is this article's id, or null while none has arrived; each
	 * article from newsItem gets its own id.
	 */
	private static Map<String, String> report(Store.News item) {
		synchronized (StubServer.STORE) {
			for (Map<String, String> share : NewsApi.SHARES) {
				if (share.get("target_id").equals(item.id)) {
					return share;
				}
			}
			return null;
		}
	}
}
