/*
 * Training panel that reuses MeetUI as is, with no behavior of its own.
 */
package com.welvilin.iknowdoctor.view.ischool;

import android.app.Activity;

/**
 * 培训页：与会议页相同，只是网页不同
 */
public class TrainUI extends MeetUI {

	public TrainUI(Activity act) {
		super(act);
	}
}
