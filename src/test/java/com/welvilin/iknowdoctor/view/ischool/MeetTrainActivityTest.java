/*
 * Checks the tab strip and web pages of a three-page pager screen. Tabs are clicked from last to
 * first so each click really changes the page. Each page is found by the URL path its WebView last
 * loaded. A back press then steps back in the first page's WebView instead of closing the screen.
 */
package com.welvilin.iknowdoctor.view.ischool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvilin.iknowdoctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** iSchool's conferences, study and training pages. */
@RunWith(RobolectricTestRunner.class)
public class MeetTrainActivityTest {

	@Test
	public void eachTabShowsItsPageAndBackWalksThePageHistory() {
		MeetTrainActivity school = Robolectric.buildActivity(MeetTrainActivity.class).setup().get();
		ViewPager pager = (ViewPager) school.findViewById(R.id.mViewPager);
		ViewGroup tabs = (ViewGroup) school.findViewById(R.id.indicator_layout);
		String[] pages = { "/info/cooperate/meetingshow", "/info/cooperate/studyshow", "/info/cooperate/trainingshow" };
		// Going from the last tab down means every click moves away from the current page,
		// including the page shown at start.
		for (int i = pages.length - 1; i >= 0; i--) {
			tabs.getChildAt(i).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, pager.getCurrentItem());
			assertFalse(tabs.getChildAt(i).isEnabled());
			// (i + 1) % 3 picks another tab, wrapping past the end: i = 2 checks tab 0. The
			// clicked tab is disabled while the others stay enabled.
			assertTrue(tabs.getChildAt((i + 1) % 3).isEnabled());
			assertTrue(page(pager, pages[i]) != null);
		}

		ShadowWebView meet = shadowOf(page(pager, pages[0]));
		// With the page marked able to go back, the back press goes to the WebView once and the
		// screen stays open.
		meet.setCanGoBack(true);
		school.onBackPressed();
		assertEquals(1, meet.getGoBackInvocations());
		assertFalse(school.isFinishing());
	}

	/**
	 * Returns the pager child whose last loaded URL ends with the path, or null. Every child is
	 * cast to WebView, so the pager must hold only web pages.
	 */
	private static WebView page(ViewPager pager, String path) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			WebView web = (WebView) pager.getChildAt(i);
			if (shadowOf(web).getLastLoadedUrl().endsWith(path)) {
				return web;
			}
		}
		return null;
	}
}
