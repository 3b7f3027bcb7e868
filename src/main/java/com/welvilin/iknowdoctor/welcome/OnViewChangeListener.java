/*
 * Callback interface with one method that receives an integer position.
 */
package com.welvilin.iknowdoctor.welcome;

public interface OnViewChangeListener {
	
	void OnViewChange(int position);
}
