/*
 * Starts SocketIOService whenever this service is created; onDestroy calls onCreate first, so
 * destroying the protector starts SocketIOService again before the normal teardown runs.
 */
package com.welvilin.iknowdoctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SocketIOProtector extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("CHAT_SERVICE", "程序退出，开启SocketIOService");
		Intent socket = new Intent(this, SocketIOService.class);
		startService(socket);
		super.onCreate();
	}

	/**
	 * 销毁时重新启动SocketIOService
	 */
	@Override
	public void onDestroy() {
		onCreate();
		super.onDestroy();
	}

}
