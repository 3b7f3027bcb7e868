/*
 * Passes each received broadcast's extras to setData on the fragment at index 1 of
 * MainActivity.fragmentList.
 */
package com.welvilin.iknowdoctor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvilin.iknowdoctor.MainActivity;

public class NotifyMessageNumReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MainActivity.fragmentList.get(1).setData(intent.getExtras());
	}

}
