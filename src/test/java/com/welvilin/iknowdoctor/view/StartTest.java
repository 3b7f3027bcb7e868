/*
 * Drives the launch screens under Robolectric and checks which activity each one starts next. The
 * first test has no stored first-launch flag. It clicks the last guide button and expects the flag
 * saved as "1", the login started and the welcome screen finishing. The second test saves the flag
 * first and follows the welcome screen's intent into the splash. It then idles the main looper so
 * the splash's pending step runs, and expects the login because no user is stored.
 */
package com.welvilin.iknowdoctor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the guide on a first launch, the splash and then the login on later ones. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstLaunchShowsTheGuideWhoseStartButtonOpensTheLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		View start = welcome.findViewById(R.id.btn_welcome5);

		start.performClick();

		assertEquals("1", ICommonUtil.getConfigInfo(welcome, "appFirstIn"));
		assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void laterLaunchShowsTheSplashThenTheLoginWhenNoOneIsLoggedIn() {
		// The flag must be saved before setup builds the activity, because the welcome screen
		// picks guide or splash while it is being created.
		ICommonUtil.saveConfigInfo(RuntimeEnvironment.getApplication(), "appFirstIn", "1");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent splash = shadowOf(welcome).getNextStartedActivity();
		assertEquals(StartImageActivity.class.getName(), splash.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// The splash is built from the intent the welcome screen queued, so it gets whatever
		// extras that screen passed.
		StartImageActivity startImage = Robolectric.buildActivity(StartImageActivity.class, splash).setup().get();
		// Runs the tasks posted to the main looper, which is where the splash's next step waits;
		// without this, no next activity is queued yet.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(LoginActivity.class.getName(), shadowOf(startImage).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startImage.isFinishing());
	}
}
