/*
 * Screen with close, like and feedback buttons. On start it reads a locally stored "liked" flag
 * and sets the like button to match. A successful like request stores the flag and disables the
 * button. The feedback button opens a chat with the service account id.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

@ContentView(R.layout.gui_scientific)
public class ScientificActivity extends BaseActivity {

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		// Restores the stored state, so a user who already liked sees a disabled "已赞" button.
		setZanStatus(ICommonUtil.isZan(this));
	}

	@OnClick({ R.id.btn_close, R.id.zan, R.id.suggest })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;

		case R.id.zan:
			onZan();
			break;

		case R.id.suggest:
			Intent intent = new Intent(this, ChatViewActivity.class);
			intent.putExtra("tid", Contants.SERVICE_ID);
			intent.putExtra("nickname", "医道客服");
			startActivity(intent);
			break;
		}
	}

	/**
	 * 点赞
	 */
	private void onZan() {
		// On success it thanks the user, saves the flag and updates the button; on failure the
		// button stays enabled so the user can try again.
		HttpUtil.sendPost(this, false, "https://d.service.example/info/newsdetail/discussup", getParams_2(), new HttpUtil.onComplete() {
			
			@Override
			public void onResult(boolean isSuccess, Object result) {
				if (isSuccess) {
					ToastUtil.showShort(ScientificActivity.this, "谢谢您的参与");
					ICommonUtil.setZan(ScientificActivity.this, true); // 赞过
					setZanStatus(true);
				}
			}
		});
	}
	
	/**
	 * 设置点赞状态
	 * param "isZan" true为点过赞
	 */
	private void setZanStatus(boolean isZan) {
		// A liked state disables the button and shows gray "已赞"; otherwise it shows "点赞" in the
		// hex colour.
		findViewById(R.id.zan).setEnabled(!isZan);
		((TextView) findViewById(R.id.zan)).setText(isZan?"已赞":"点赞");
		((TextView) findViewById(R.id.zan)).setTextColor(isZan?Color.GRAY:Color.parseColor("#30c6ec"));
	}
	
	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		// Sends fixed id and type values along with the token and timestamp; no uid is included.
		params.addBodyParameter("id", 0 + "");
		params.addBodyParameter("type", 6 + "");
		params.addBodyParameter("token", ICommonUtil.getUserInfo(this, "token"));
		params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
		return params;
	}
}
