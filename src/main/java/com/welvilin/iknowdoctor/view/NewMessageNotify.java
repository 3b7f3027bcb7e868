/*
 * Shows the push notification settings screen. On build, the first checkbox is set from
 * PushManager's current push state. Each change of that checkbox then turns push on or off through
 * PushManager.
 */
package com.welvilin.iknowdoctor.view;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;

/**
 * 个人设置界面,接收推送消息时是否需要通知
 */
@ContentView(R.layout.gui_new_msg_notify)
public class NewMessageNotify extends BaseActivity {

	@ViewInject(R.id.msg_switch)
	private CheckBox isReceiverNotify;
	@SuppressWarnings("unused")
	@ViewInject(R.id.notify_switch)
	private CheckBox isShowMsgDetail;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		// Reads the live push state so the switch matches it when the screen opens, not the
		// layout's default checked value.
		boolean isOn = PushManager.getInstance().isPushTurnedOn(this);

		isReceiverNotify.setChecked(isOn);

	}

	@OnClick(R.id.ib_msg_title_left)
	public void onClick(View v) {
		onBackPressed();
	}

	/**
	 * Both switches share this one handler, and the id of the view that changed picks the branch.
	 */
	@OnCompoundButtonCheckedChange({ R.id.msg_switch, R.id.notify_switch })
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.msg_switch: {

			// The checked value maps straight to the push state: checked turns push on, and
			// unchecked turns it off.
			if (isChecked) {
				PushManager.getInstance().turnOnPush(this);
			} else {
				PushManager.getInstance().turnOffPush(this);
			}

			break;
		}
		case R.id.notify_switch:

			break;
		}
	}

}
