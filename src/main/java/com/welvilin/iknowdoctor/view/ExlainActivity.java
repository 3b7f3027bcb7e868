/*
 * Shows an explanation page. The title text and the page address come from the "title" and "url"
 * intent extras, and the page loads in a WebView with JavaScript on. Back, from the title button
 * or the system key, first steps back through the page history and only closes the screen when
 * there is none.
 */
package com.welvilin.iknowdoctor.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;

/**
 * 说明页（功能介绍、FAQ）：标题和网页由"title"、"url"传入
 */
@ContentView(R.layout.gui_explain)
public class ExlainActivity extends BaseActivity {
	@ViewInject(R.id.explain_title_text)
	private TextView explain_title_text;
	@ViewInject(R.id.explain_webview)
	private WebView explain_webview;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		explain_title_text.setText(getIntent().getStringExtra("title"));
		explain_webview.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开
		explain_webview.setWebViewClient(new WebViewClient());
		explain_webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@OnClick(R.id.ib_explain_back)
	public void onClick(View v) {
		onBackPressed();
	}

	/**
	 * 网页能后退时先后退
	 */
	@Override
	public void onBackPressed() {
		if (explain_webview.canGoBack()) {
			explain_webview.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
