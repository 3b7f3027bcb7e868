/*
 * Callback with one method, receiving a text value and its int index on close.
 */
package com.welvilin.iknowdoctor.callback;

public interface OnPopupClose {
	public void onClose(String text, int index);
}
