/*
 * Base for non-activity view components: the constructor asks the subclass for its root view
 * through setContentView, injects annotated fields into it, then calls initUI. The remaining hooks
 * are empty, and getWebView returns null unless overridden.
 */
package com.welvilin.iknowdoctor.base;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.lidroid.xutils.ViewUtils;

public abstract class BaseUI {
	protected Activity mAct;
	private View rootView;
	private LayoutInflater mInflater;

	public BaseUI(Activity act) {
		mAct = act;
		mInflater = (LayoutInflater) mAct
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = setContentView(mInflater);
		ViewUtils.inject(this, rootView);
		initUI();
		
	}

	public View getRootView(){
		return rootView;
	}
	
	public void setData(Object obj){
	}
	
	public WebView getWebView(){
		return null;
	}
	
	public void onPause(){
		
	};
	
	public void onDestory(){
		
	};
	
	public void onRestart(){
		
	};
	public abstract void initUI();

	public abstract View setContentView(LayoutInflater inflater);
}
