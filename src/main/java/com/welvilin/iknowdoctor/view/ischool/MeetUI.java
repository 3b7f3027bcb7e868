/*
 * Web-page panel in the ischool section. initUI turns on JavaScript and keeps links inside the
 * same WebView, and setData loads the page it is given through toString. Subclasses reuse all of
 * this and differ only in the address passed to setData.
 */
package com.welvilin.iknowdoctor.view.ischool;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseUI;

/**
 * 会议页：setData传入的网页，详情在同一个WebView内打开
 */
public class MeetUI extends BaseUI {
	@ViewInject(R.id.webview)
	private WebView mWebView;

	public MeetUI(Activity act) {
		super(act);
	}

	@Override
	public View setContentView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.gui_meet, null);
	}

	@Override
	public void initUI() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
	}

	@Override
	public void setData(Object obj) {
		mWebView.loadUrl(obj.toString());
	}

	@Override
	public WebView getWebView() {
		return mWebView;
	}
}
