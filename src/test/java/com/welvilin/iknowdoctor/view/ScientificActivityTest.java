/*
 * Opens the research page with a user logged in and likes it. The like is sent once: the button is
 * disabled, says 已赞, and a new instance starts disabled. The suggestion button opens the chat with
 * the customer service account, tid 1111.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The research page: like it once, send a suggestion. */
@RunWith(RobolectricTestRunner.class)
public class ScientificActivityTest {

	@Test
	public void likeIsSentOnceAndKeptAndSuggestionOpensTheServiceChat() throws Exception {
		TestSupport.loggedIn("陈晨");
		Activity page = Robolectric.buildActivity(ScientificActivity.class).setup().get();
		TextView zan = (TextView) page.findViewById(R.id.zan);
		assertEquals("点赞", zan.getText().toString());
		zan.performClick();
		// The like is answered asynchronously; the button is disabled once the answer arrives.
		idleUntil(() -> !zan.isEnabled());
		assertEquals("谢谢您的参与", ShadowToast.getTextOfLatestToast());
		assertEquals("已赞", zan.getText().toString());

		// A new instance still has the like button disabled, so the like outlived the first page.
		page = Robolectric.buildActivity(ScientificActivity.class).setup().get();
		assertFalse(page.findViewById(R.id.zan).isEnabled());
		page.findViewById(R.id.suggest).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
		// Suggestions go to the chat with tid 1111, named 医道客服.
		assertEquals("1111", chat.getStringExtra("tid"));
		assertEquals("医道客服", chat.getStringExtra("nickname"));
	}
}
