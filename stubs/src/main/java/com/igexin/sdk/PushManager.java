// Stand-in for the Getui push SDK's PushManager: no push service; it keeps the on/off state it is given in the
// app's SharedPreferences, so the state survives restarts (on until turned off).
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final String PREFS = "push_manager";
	private static final String KEY_ON = "push_on";
	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}

	public boolean isPushTurnedOn(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, true);
	}

	public void turnOnPush(Context context) {
		setPushOn(context, true);
	}

	public void turnOffPush(Context context) {
		setPushOn(context, false);
	}

	private void setPushOn(Context context, boolean on) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).commit();
	}
}
