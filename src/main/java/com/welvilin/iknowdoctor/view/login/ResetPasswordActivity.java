/*
 * Resets a password using a verification code requested for the number passed in by the caller.
 * Requesting a code starts a one-second Timer whose task runs on a background thread and posts to
 * handler, which updates the resend button's countdown on the activity's thread and calls
 * cancleTask at zero. A new password that passes isPwd and matches its confirmation is sent
 * through CryptUtil, and a server code of "1" reopens the login screen. Leaving by back or
 * onReBoot stops the timer.
 */
package com.welvilin.iknowdoctor.view.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.util.CryptUtil;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重设密码界面
 * 
 */
@ContentView(R.layout.gui_reset_password)
public class ResetPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.et_verifyNumber)
	private EditText mVerifyNumber;
	@ViewInject(R.id.et_newPassword)
	private EditText mNewPassword;
	@ViewInject(R.id.et_confirmPassword)
	private EditText mConfirmPassword;
	@ViewInject(R.id.btn_resend_verify)
	private Button mBtnSendVerify;

	private String tel = "";// 登录账户
	private boolean isSendVerify = false;

	/**
	 * Seconds left in the countdown; only cancleTask resets it to 60.
	 */
	private int leftTime = 60;
	private Timer time = null;
	private MyTask task = null;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Reaching 0 ends the countdown. Example: the task fires at once and shows 59, and the
			// sixtieth tick brings leftTime to 0, so cancleTask stops the timer and re-enables the
			// button.
			if (leftTime == 0) {
				cancleTask();
			} else {
				mBtnSendVerify.setText(Html.fromHtml("<font color= #00C2fa> ("
						+ leftTime + "s)</font>后重发"));
			}
		}
	};

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		tel = getIntent().getStringExtra("tel");
		// FindPasswordActivity passes true, so the countdown and code request start as soon as the
		// screen opens.
		isSendVerify = getIntent().getBooleanExtra("isSendVerify", false);
		if (isSendVerify) {
			initTask();
			getVerifyCode();
		}
	}

	@Override
	public void onReBoot() {
		cancleTask();
	}

	/**
	 * 获取验证码请求服务器
	 */
	private void getVerifyCode() {
		HttpUtil.sendPost(this,false,
				"https://m.portal.example/login/login/getvcode", getParams_2(),
				new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object result) {
						// The reply is only logged; nothing on screen depends on it.
						Log.d("result", result.toString());
					}
				});
	}

	/**
	 * 初始化定时器
	 */
	private void initTask() {
		time = new Timer();
		task = new MyTask();
		time.schedule(task, 0, 1000);
		// The button stays disabled while counting, so a resend click can only arrive after
		// cancleTask has cleared the previous timer.
		mBtnSendVerify.setEnabled(false);
	}

	/**
	 * 发送请求返回相应参数
	 * 
	 * @return
	 */
	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile", tel);// 手机号
		params.addBodyParameter("timestamp",
				String.valueOf(System.currentTimeMillis()));
		params.addBodyParameter("device_token", Build.FINGERPRINT);
		return params;
	}

	@Override
	@OnClick({ R.id.btn_resetPassword, R.id.ib_reset_password_back,
			R.id.btn_resend_verify })
	public void onClick(View v) {
		String verify = null;
		String newPasswd = null;
		String confirmPasswd = null;
		switch (v.getId()) {
		case R.id.ib_reset_password_back:
			onBackPressed();
			break;

		case R.id.btn_resend_verify:
			initTask();
			getVerifyCode();
			break;

		case R.id.btn_resetPassword:
			verify = mVerifyNumber.getText().toString();
			confirmPasswd = mConfirmPassword.getText().toString();
			newPasswd = mNewPassword.getText().toString();
			// The password must pass isPwd and match the confirmation before anything is sent, and
			// the countdown is cancelled once the request goes out.
			if(ICommonUtil.isPwd(newPasswd)){
				if (confirmPasswd.equals(newPasswd)) {
					reSetPassword(verify, CryptUtil.crypt(newPasswd));
					cancleTask();
				} else {
					ICommonUtil.showToast(this,
							getString(R.string.str_password_not_same));
				}
			}else {
					ICommonUtil.showToast(this, "密码必须是6～20位，且包含字母，数字，特殊符号2种以上组合!");
					break;
			
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 发送重置密码请求到服务器
	 * 
	 * @param verify
	 * @param newPasswd
	 */
	private void reSetPassword(String verify, String newPasswd) {
		HttpUtil.sendPost(this,
				"https://m.portal.example/login/login/resetpwd", getParams(verify,
						newPasswd), new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object result) {
						if (isSuccess) {
							processData(result.toString());
						}
					}
				});
	}

	/**
	 * 处理服务器返回的数据,如果重置密码成功则重新启动登录页面（重新登录）
	 * 
	 * @param response
	 */
	private void processData(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// The server's message is shown for every parsed reply, and code "1" also reopens
			// login and finishes this screen. A reply that is not JSON or lacks these fields only
			// prints the stack trace.
			if (json.getString("code").equals("1")) {
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			}
			ToastUtil.showShort(this, json.getString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送请求，返回参数(获取token)
	 * 
	 * @param verifyCode
	 * @param pwd
	 * @return
	 */
	private RequestParams getParams(String verifyCode, String pwd) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile", tel);// mobile
		params.addBodyParameter("pwd", pwd);// 再次输入的密码
		// The token is read from stored user info under "token".
		params.addBodyParameter("token",
				ICommonUtil.getUserInfo(this, "token"));
		params.addBodyParameter("vcode", verifyCode);
		params.addBodyParameter("timestamp",
				String.valueOf(System.currentTimeMillis()));
		params.addBodyParameter("device_token", Build.FINGERPRINT);
		return params;
	}

	// 处理返回事件
	@Override
	public void onBackPressed() {
		cancleTask();
		super.onBackPressed();
	}

	/**
	 * 取消定时器
	 */
	private void cancleTask() {
		// The null check makes repeat calls do nothing, since back, onReBoot, a reset and the
		// countdown can each call this.
		if (time != null) {
			leftTime = 60;
			time.cancel();
			time = null;
			task = null;
			mBtnSendVerify.setEnabled(true);
			mBtnSendVerify.setText("重新获取");
		}
	}

	/**
	 * 定时器实现重新获取验证码
	 * 
	 */
	class MyTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread; the post-decrement compares the old value, so the last
			// message is sent with leftTime already at 0.
			if (leftTime-- >= 0) {
				handler.sendEmptyMessage(0);
			}
		}
	}
}
