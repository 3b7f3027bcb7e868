package com.welvilin.iknowdoctor;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Store;
import stubserver.StubServer;

/** What the tests share: a user of the backend stand-in, logged in on this device, and waiting for answers. */
public final class TestSupport {
	/**
	 * Seeding from the clock makes numbers differ between runs that reuse one stub store;
	 * incrementAndGet keeps them distinct within a run, across threads too.
	 */
	private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

	private TestSupport() {
	}

	/** A fresh mobile number, so that each test has its own users in the shared stand-in. */
	public static String newMobile() {
		// The modulo keeps the counter within the eight %08d digits, so a number is always 11
		// characters: 42 gives "13900000042".
		return String.format("139%08d", NEXT.incrementAndGet() % 100000000);
	}

	/** A registered user with a completed profile, not logged in anywhere. */
	public static Store.User newUser(String name) {
		StubServer.startOnce();
		// Every change to STORE is made under its lock, because the stub server's threads read it
		// at the same time.
		synchronized (StubServer.STORE) {
			Store.User user = StubServer.STORE.newUser(null, newMobile(), "pwd123");
			user.user_name = name;
			user.nick_name = name;
			user.complete = true;
			return user;
		}
	}

	/** A new user, logged in on this device as a login stores him (SharedPreferences iknowdoctor_user). */
	public static Store.User loggedIn(String name) {
		Store.User user = newUser(name);
		synchronized (StubServer.STORE) {
			// The token must exist before the preferences are written, since user.token is stored
			// below.
			StubServer.STORE.newToken(user);
		}
		// commit writes synchronously, so the login is in place before any activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("iknowdoctor_user", Context.MODE_PRIVATE).edit()
				.putString("uid", user.uid).putString("token", user.token).putString("mobile", user.mobile)
				.putString("nickname", user.nick_name).putString("username", user.user_name)
				.putString("user_icon", user.user_icon).commit();
		return user;
	}

	/** Runs the main looper until the condition holds, as the stand-in's answers arrive on other threads. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The 10 s deadline turns a missing answer into a failed assertion instead of a hung test.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("no answer from the stand-in", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			// Sleeping gives the server threads time to post their callbacks to the main looper.
			Thread.sleep(20);
		}
	}
}
