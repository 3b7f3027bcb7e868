/*
 * Lets a WebView page trigger native sharing: JavaScript calls callService, which packs the share
 * fields into a Bundle and posts it to the given Handler with the channel as the message code.
 */
package com.welvilin.iknowdoctor.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

public class JSKit {

	private Handler mHandler;

	public JSKit(Handler mHandler) {
		this.mHandler = mHandler;
	}
	
	/**
	 * This annotation makes the method callable from JavaScript. Calls arrive off the UI thread,
	 * so the work is handed to mHandler.
	 */
	@JavascriptInterface
	public void callService(int channel,String url,String title, String imgUrl,String text)
	{
		Message mMessage = mHandler.obtainMessage();
		mMessage.what = channel;
		Bundle mBundle = new Bundle();
		mBundle.putString("shareUrl", url);
		mBundle.putString("shareImgUrl", imgUrl);
		mBundle.putString("shareTitle", title);
		mBundle.putString("shareText", text);
		mMessage.setData(mBundle);
		mHandler.sendMessage(mMessage);
	}
}
