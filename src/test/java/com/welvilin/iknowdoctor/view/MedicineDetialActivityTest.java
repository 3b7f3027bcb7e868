/*
 * Drives the drug detail page through Robolectric against the in-process stub server, with a user
 * logged in through TestSupport. The test opens drug 108, checks its title and the loaded URL and
 * fetches that URL's HTML. It then collects the drug, reopens the page to see the collected state
 * come back from the server, toggles the text zoom, shares the drug, un-collects it and leaves.
 * The helpers read StubServer.STORE and NewsApi.SHARES while holding the STORE monitor. open and
 * collected are public and static, so they can be called from outside this class.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.view.mycollect.MyDrugFragment;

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

import stubserver.NewsApi;
import stubserver.Store;
import stubserver.StubServer;

/** A drug's page; collect and un-collect it, change the text size, share it. */
@RunWith(RobolectricTestRunner.class)
public class MedicineDetialActivityTest {

	/** The drug's page as the dictionary, the search or the collections open it. */
	public static MedicineDetialActivity open(String id) {
		// The title extra is the drug's name as the store holds it, so the page title can be
		// compared with the store's value.
		Store.Drug drug;
		synchronized (StubServer.STORE) {
			drug = StubServer.STORE.drugs.get(id);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MedicineDetialActivity.class)
				.putExtra("detail_id", id).putExtra("drug_title", drug.name);
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// page's startup requests have already been issued.
		return Robolectric.buildActivity(MedicineDetialActivity.class, intent).setup().get();
	}

	/** Whether the collect button shows the collected state, once the app knows it. */
	public static boolean collected(MedicineDetialActivity page) throws Exception {
		ImageButton collect = (ImageButton) page.findViewById(R.id.ib_collect_medicine_detail);
		// The button's drawable is set once the page learns the collect state, so the helper waits
		// for it before reading it.
		idleUntil(() -> collect.getDrawable() != null);
		// Collected means the drawable was created from the pressed collect image; any other
		// resource counts as not collected.
		return shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.ib_news_collect_pressed;
	}

	/**
	 * A drug favourite is a store entry with type 2 for this user and this drug id; the article
	 * test matches type 1 instead.
	 */
	private static boolean isFavorite(Store.User user, String id) {
		synchronized (StubServer.STORE) {
			return StubServer.STORE.favorites.stream().anyMatch(f -> f.uid.equals(user.uid) && f.type == 2 && f.target.equals(id));
		}
	}

	@Test
	public void drugIsCollectedUncollectedZoomedAndShared() throws Exception {
		Store.User me = TestSupport.loggedIn("孙悦");
		// The title bar depends on TitleManager being registered with ObserverManager, which no
		// other part of this test does.
		ObserverManager.getInstance().addObserver(TitleManager.getInstance()); // as the launcher does
		MedicineDetialActivity page = open("108");
		assertEquals("奥美拉唑肠溶胶囊", ((TextView) page.findViewById(R.id.ib_home_title_text)).getText().toString());
		String url = shadowOf((WebView) page.findViewById(R.id.web_medicine_detail)).getLastLoadedUrl();
		assertEquals("http://service.example/meditool/tools/drugsdetail?id=108", url);
		// Opening the URL fetches the page the WebView was pointed at, to check that it really
		// carries the drug's text.
		try (InputStream html = new URL(url).openStream()) {
			assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("反流性食管炎"));
		}
		assertTrue(!collected(page));

		page.findViewById(R.id.ib_collect_medicine_detail).performClick();
		idleUntil(() -> collected(page));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(isFavorite(me, "108"));

		// A fresh instance has to ask the server for the state, so its collected button proves the
		// favourite was stored.
		MedicineDetialActivity again = open("108");
		assertTrue(collected(again));
		WebView web = (WebView) again.findViewById(R.id.web_medicine_detail);
		// The text size button toggles the zoom: 100 goes to 140, and a second click goes back to
		// 100.
		again.findViewById(R.id.ib_textsize_medicine_detail).performClick();
		assertEquals(140, web.getSettings().getTextZoom());
		again.findViewById(R.id.ib_textsize_medicine_detail).performClick();
		assertEquals(100, web.getSettings().getTextZoom());

		again.findViewById(R.id.ib_share_medicine_detail).performClick();
		// The share is reported to the server asynchronously, so the test waits until a report for
		// this user appears.
		idleUntil(() -> report(me) != null);
		// Type "4" marks a drug share, where an article share is reported with "2".
		assertEquals("4", report(me).get("type"));
		assertEquals("108", report(me).get("target_id"));
		assertEquals(again.getString(R.string.share_completed), ShadowToast.getTextOfLatestToast());

		again.findViewById(R.id.ib_collect_medicine_detail).performClick();
		idleUntil(() -> !collected(again));
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(!isFavorite(me, "108"));
		// Leaving through the title bar's left button sets result code REQUEST_CODE_DRUG_301 and
		// finishes the page. The isHasCollect extra is false because the drug was just
		// un-collected; its default here is true, so a missing extra would fail the check.
		again.findViewById(R.id.ib_home_title_left).performClick();
		assertEquals(MyDrugFragment.REQUEST_CODE_DRUG_301, shadowOf(again).getResultCode());
		assertTrue(!shadowOf(again).getResultIntent().getBooleanExtra("isHasCollect", true));
		assertTrue(again.isFinishing());
	}

	private static Map<String, String> report(Store.User user) {
		synchronized (StubServer.STORE) {
			// Returns the first share recorded for this user, or null while none has arrived.
			return NewsApi.SHARES.stream().filter(s -> s.get("uid").equals(user.uid)).findFirst().orElse(null);
		}
	}
}
