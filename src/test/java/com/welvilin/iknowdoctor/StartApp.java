/*
 * Runs the app interactively on a JVM. The stack of ActivityControllers mirrors the back stack,
 * and requestCodes is kept in step so a finished activity's result reaches the one below it. After
 * each command, settle() runs the main looper and its clock, follows each activity and service
 * start the application queued, and pops finished activities. show() then prints the top window.
 * Commands find a view by resource id name first, then by shown text, looking in the popup, then
 * the dialog, then the activity window.
 */
package com.welvilin.iknowdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvilin.iknowdoctor.view.WelcomeActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The README's start command: Robolectric as the app's host. It starts the backend stand-in,
 * launches the launcher activity, follows each activity and service the app starts, lets the main
 * looper run and prints the title and visible texts of each screen it reaches. Each line read from
 * standard input is the user's hand: "tap <id name or text>", "type <id name> <text>", "enter <id name>" (the
 * keyboard's Enter key in that field), "back",
 * "sms <mobile>" (the code the stand-in texted to that phone), "launch" (start the app again), "quit".
 * Kept out of the plain test run (pom: surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * The top is the visible activity; each entry has a matching request code, pushed and popped
	 * together.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * -1 marks a start without a result, so finishTop delivers none for it.
	 */
	private final Deque<Integer> requestCodes = new ArrayDeque<>();
	/**
	 * Keyed by class name, so a second start of the same service reuses its controller.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The toast last printed, so the same toast is not printed again on each later screen.
	 */
	private String lastToast;

	@Test
	public void start() throws Exception {
		StubServer.startOnce();
		launch();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Ends at end of input as well as at quit; blank lines are skipped without a redraw.
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			if (!line.trim().isEmpty()) {
				act(line.trim());
				show();
			}
		}
	}

	private void launch() {
		// Tears down every activity still running, top first, so launch starts from an empty
		// stack.
		while (!stack.isEmpty()) {
			stack.pop().pause().stop().destroy();
		}
		requestCodes.clear();
		follow(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class), -1);
		show();
	}

	private void act(String line) {
		// Split into at most three parts, so "type name hello world" keeps "hello world" whole as
		// the text.
		String[] w = line.split(" ", 3);
		View root = window();
		switch (w[0]) {
		case "launch":
			launch();
			return;
		case "sms":
			System.out.println("SMS to " + w[1] + ": " + StubServer.smsCode(w[1]));
			return;
		case "back":
			// Back goes to the topmost of popup, dialog and activity, as it would reach the window
			// on top.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (popup() != null) {
				popup().dismiss();
			} else if (dialog != null && dialog.isShowing()) {
				dialog.onBackPressed();
			} else {
				stack.peek().get().onBackPressed();
			}
			break;
		case "type":
		case "enter":
		case "tap":
			// tap takes the rest of the line, so "tap Log in" looks for "Log in"; type and enter
			// take only the second word.
			String key = w[0].equals("tap") ? line.substring(4).trim() : w[1];
			View v = find(root, key);
			if (v == null) {
				System.out.println("no such view: " + key);
				return;
			}
			if (w[0].equals("type")) {
				((EditText) v).setText(w.length > 2 ? w[2] : "");
			} else if (w[0].equals("enter")) {
				v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			} else {
				tap(v);
			}
			break;
		default:
			System.out.println("commands: tap <id|text>, type <id> <text>, enter <id>, back, sms <mobile>, launch, quit");
			return;
		}
		// Commands that return early skip this; show() settles again before printing.
		settle();
	}

	private void tap(View v) {
		// Walks up from the found view to the first clickable one, because text is often found in
		// a plain child of a clickable row; a view whose parent is a list becomes an item click at
		// its position.
		for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.isClickable()) {
				child.performClick();
				return;
			}
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		// Reached when nothing on the way up to the root is clickable or in a list.
		v.performClick();
	}

	/** Lets the main looper and the clock run, and follows what the app starts, until it is quiet. */
	private void settle() {
		// Each round advances the looper clock 100 ms and sleeps 100 ms of real time; following a
		// new activity restarts the count, so the loop ends about 30 quiet rounds after the last
		// start.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// the application's queue: an activity that finished at once (a splash) may have left the stack empty
			ShadowActivity.IntentForResult next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
			if (next != null) {
				follow(next.intent, next.requestCode);
				i = 0;
			}
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null) {
				startService(service);
			}
			// Finished activities are popped top first, which may reveal several in a row.
			while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
				finishTop();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void follow(Intent intent, int requestCode) {
		if (!stack.isEmpty()) {
			// The old top is paused and stopped but not destroyed, so back can return to it.
			stack.peek().pause().stop();
		}
		Class<? extends Activity> cls;
		try {
			// Only intents naming a component class are followed; any other intent is printed and
			// dropped.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (Exception e) {
			System.out.println("(not followed: " + intent + ")");
			return;
		}
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		requestCodes.push(requestCode);
	}

	/** As on Android, a service runs once: starting it again only delivers the new start to it. */
	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			if (services.containsKey(intent.getComponent().getClassName())) {
				services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
				return;
			}
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			services.put(cls.getName(), Robolectric.buildService(cls, intent).create().startCommand(0, 1));
		} catch (Exception e) {
			System.out.println("(service not started: " + intent + ")");
		}
	}

	private void finishTop() {
		ActivityController<? extends Activity> top = stack.pop();
		int requestCode = requestCodes.pop();
		ShadowActivity finished = shadowOf(top.get());
		top.pause().stop().destroy();
		if (stack.isEmpty()) {
			return;
		}
		// Only a start made for a result receives the result code and intent the finished activity
		// set.
		if (requestCode >= 0) {
			shadowOf(stack.peek().get()).callOnActivityResult(requestCode, finished.getResultCode(),
					finished.getResultIntent());
		}
		// The revealed activity is restarted and resumed, as when returning to it.
		stack.peek().restart().resume();
	}

	/** The popup window on top (e.g. a menu), or null. */
	private PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A dismissed popup counts as none.
		return popup != null && popup.isShowing() ? popup : null;
	}

	private View window() {
		if (popup() != null) {
			return popup().getContentView();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		// null once the app has closed; find and print then match and print nothing.
		return stack.isEmpty() ? null : stack.peek().get().getWindow().getDecorView();
	}

	private View find(View root, String key) {
		// getIdentifier gives 0 for an unknown name, and the lookup then falls back to text.
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(key, "id", "com.welvilin.iknowdoctor");
		View byId = id == 0 || root == null ? null : root.findViewById(id);
		return byId != null ? byId : findText(root, key);
	}

	private View findText(View v, String text) {
		// Hidden views and their children are skipped, so text that is not on screen is never
		// matched.
		if (v == null || !v.isShown()) {
			return null;
		}
		// Matches a substring, depth first in child order, so the first shown match wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return v;
		}
		if (v.getContentDescription() != null && v.getContentDescription().toString().contains(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void show() {
		settle();
		if (stack.isEmpty()) {
			System.out.println("== the app has closed (\"launch\" starts it again)");
			return;
		}
		System.out.println("== " + stack.peek().get().getClass().getSimpleName());
		print(window(), "  ");
		String toast = ShadowToast.getTextOfLatestToast();
		// A toast equal to the one printed last is not repeated.
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("  toast: " + toast);
		}
		lastToast = toast;
	}

	private void print(View v, String indent) {
		if (v == null || !v.isShown()) {
			return;
		}
		// Only ids whose top byte is 0x7f get their entry name printed in brackets.
		String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
				? "[" + v.getResources().getResourceEntryName(v.getId()) + "] " : "";
		if (v instanceof EditText) {
			System.out.println(indent + name + "«" + ((EditText) v).getText() + "» " + ((EditText) v).getHint());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + name + ((TextView) v).getText());
		} else if (v.getContentDescription() != null) {
			System.out.println(indent + name + "(" + v.getContentDescription() + ")");
		} else if (v.isClickable() && !name.isEmpty()) {
			System.out.println(indent + name);
		}
		// Children print at the same indent, so the output is a flat list in tree order.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
