/*
 * Follows a banner on the main screen into AdDetailActivity. The second banner, an activity page,
 * is expected to load its URL with the user's mobile added as a query parameter and to hide the
 * top bars. The page served by the stub server must call onWebShare.callService, and calling the
 * JSKit bound under that name is expected to record a share for this user on the server.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.util.JSKit;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.NewsApi;
import stubserver.Store;
import stubserver.StubServer;

/** A banner of the news tab opens its page, whose share button shares through the app. */
@RunWith(RobolectricTestRunner.class)
public class AdDetailActivityTest {

	@Test
	public void activityBannerOpensItsPageAndThePagesShareCallShares() throws Exception {
		Store.User me = TestSupport.loggedIn("冯雪");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both banner children must be in the pager before the second one can be clicked.
		idleUntil(() -> ((ViewPager) main.findViewById(R.id.ad_viewpager)).getChildCount() == 2);
		((ViewPager) main.findViewById(R.id.ad_viewpager)).getChildAt(1).performClick(); // the second: an activity
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AdDetailActivity.class.getName(), intent.getComponent().getClassName());

		AdDetailActivity ad = Robolectric.buildActivity(AdDetailActivity.class, intent).setup().get();
		WebView web = (WebView) ad.findViewById(R.id.webview);
		String url = "http://d.medsvc.example/activity.htm";
		// The mobile is appended as a "mobile" query parameter to the page URL.
		assertEquals(url + "?mobile=" + me.mobile, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, ad.findViewById(R.id.top_layout).getVisibility()); // an activity page has no bars
		// The page is fetched straight from the stub server without the parameter, only to confirm
		// that it calls the bridge under the name the screen binds.
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("onWebShare.callService(channel"));
		}

		// the page's "分享到朋友圈" button
		((JSKit) shadowOf(web).getJavascriptInterface("onWebShare")).callService(2, url, "邀请同道", "", "来医道");
		// Each poll reads the server's share list under the store lock. Only this user's first
		// recorded share decides the result, and it must be type 0, channel 2, target 0; otherwise
		// the poll returns false and waiting continues.
		idleUntil(() -> {
			synchronized (StubServer.STORE) {
				for (Map<String, String> share : NewsApi.SHARES) {
					if (share.get("uid").equals(me.uid)) {
						return share.get("type").equals("0") && share.get("channel").equals("2")
								&& share.get("target_id").equals("0");
					}
				}
				return false;
			}
		});
	}
}
