/*
 * Callback with separate left and right button handlers, each given the clicked View.
 */
package com.welvilin.iknowdoctor.callback;

import android.view.View;

public interface OnTitleButtonClickCallBack {
	public void onLeftButtonClick(View v);
	public void onRightButtonClick(View v);

}
