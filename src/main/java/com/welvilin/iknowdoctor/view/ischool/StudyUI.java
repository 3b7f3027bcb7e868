/*
 * Study panel that reuses MeetUI as is, with no behavior of its own.
 */
package com.welvilin.iknowdoctor.view.ischool;

import android.app.Activity;

/**
 * 学习页：与会议页相同，只是网页不同
 */
public class StudyUI extends MeetUI {

	public StudyUI(Activity act) {
		super(act);
	}
}
