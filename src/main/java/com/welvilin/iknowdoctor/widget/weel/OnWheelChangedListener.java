package com.welvilin.iknowdoctor.widget.weel;

/**
 * Listener notified when the wheel's current item index changes; receives both old and new
 * indices.
 */
public interface OnWheelChangedListener {
	/**
	 * Callback method to be invoked when current item changed
	 * @param wheel the wheel view whose state has changed
	 * @param oldValue the old value of current item
	 * @param newValue the new value of current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
