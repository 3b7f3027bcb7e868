/*
 * Collects a phone number and, when ICommonUtil.isTel accepts it, opens ResetPasswordActivity with
 * that number and isSendVerify set, so a verification code is requested on arrival; otherwise a
 * format-error toast is shown. The header text comes from the launching intent.
 */
package com.welvilin.iknowdoctor.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.util.ICommonUtil;

/**
 * 找回密码界面
 * 
 */
@ContentView(R.layout.gui_find_password)
public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.et_userTel)
	private EditText mUserTel;
	@ViewInject(R.id.tv_title)
	private TextView mTvTitle;

	private String title = "找回密码";

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		// The caller's "title" extra replaces the default; LoginActivity passes the same text.
		title = getIntent().getStringExtra("title");
		mTvTitle.setText(title);
	}

	@Override
	@OnClick({ R.id.btn_find_passwd_enter, R.id.ib_find_password_back })
	public void onClick(View v) {
		switch (v.getId()) {
		// 后退
		case R.id.ib_find_password_back:
			onBackPressed();
			break;

		// 下一步
		case R.id.btn_find_passwd_enter:
			String tel = mUserTel.getText().toString().trim();
			if (ICommonUtil.isTel(tel)) {
				Intent intent = new Intent(this, ResetPasswordActivity.class);
				intent.putExtra("tel", tel);
				// True makes ResetPasswordActivity start its countdown and request a code in
				// onBuild.
				intent.putExtra("isSendVerify", true);
				startActivity(intent);
			} else {
				ICommonUtil.showToast(this,
						getString(R.string.str_telphone_format_wrong));
			}
			break;

		default:
			break;
		}
	}
}
