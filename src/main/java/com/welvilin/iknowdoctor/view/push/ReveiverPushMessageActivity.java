/*
 * Shows the push message list screen: the ContentView annotation names the layout, and
 * ViewUtils.inject in onCreate applies it to this activity.
 */
package com.welvilin.iknowdoctor.view.push;

import android.app.Activity;
import android.os.Bundle;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.welvilin.iknowdoctor.R;

@ContentView(R.layout.gui_receiver_push_msg_list)
public class ReveiverPushMessageActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
	}

}
