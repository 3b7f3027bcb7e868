/*
 * Login screen that validates the phone number and password, posts them with the password passed
 * through CryptUtil, and routes by the response code to the main screen, the profile-completion
 * screen or an error toast. Other buttons toggle password visibility and open the find-password
 * and sign-up screens, while the agreement link opens a full-width dialog. Leaving by the back key
 * needs two presses within 1.5 seconds. onResume and onPause report to MobclickAgent.
 */
package com.welvilin.iknowdoctor.view.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.base.CommonDialog;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.util.CryptUtil;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.CompeleteInfoActivity;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import org.apache.log4j.Logger;

/**
 * 用户登录界面
 * 
 */
@ContentView(R.layout.gui_login)
public class LoginActivity extends BaseActivity 
{
	@ViewInject(R.id.input_login_mobilnum)
	EditText input_login_mobilnum;
	@ViewInject(R.id.input_login_pwd)
	EditText input_login_pwd;
	@ViewInject(R.id.login_pwd_eyes)
	ImageView login_pwd_eyes;
	@ViewInject(R.id.btn_login)
	Button btn_login;
	@ViewInject(R.id.btn_login_sign)
	Button btn_login_sign;
	@ViewInject(R.id.find_pwd)
	TextView find_pwd;

	@ViewInject(R.id.url_agreement)
	TextView url_agreement;

	Context context;
	/**
	 * Kept from the last login click so getParams_2 can build the body and the login callback can
	 * store the user under the same number.
	 */
	private String phoneNumString;
	private String pwdString;

	Logger logger = MyApplication.logger;
	CommonDialog agreementDialog;

	/**
	 * 初始化界面
	 */
	@Override
	protected void onBuild(Bundle savedInstanceState) {

		// Stored so the anonymous listeners and the login callback can use the activity as a
		// context.
		context = this;
		// 注册个推
		PushManager.getInstance().initialize(this);

		logger.debug("this is gui_login"); // 测试log4j
		initTextView();
	}

	private void initTextView() {
		url_agreement.setText(Html.fromHtml("登录即表示同意医道"
				+ "<font color= #00C2fa>《服务协议》</font>"));

		url_agreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(context, "click_policy");
				agreementDialog = new CommonDialog(context,
						R.layout.gui_dialog_agreement, "", "",
						new CommonDialog.CommonDialogListener() {

							@Override
							public void onClick(View v) {
								switch (v.getId()) {
								case R.id.ib_title_back:
									agreementDialog.dismiss();
									break;

								default:
									break;
								}

							}
						});
				agreementDialog.show();
				WindowManager windowManager = getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				WindowManager.LayoutParams lp = agreementDialog.getWindow()
						.getAttributes();
				// The width is set after show(), from the display's width, so the dialog spans the
				// screen.
				lp.width = display.getWidth(); // 设置宽度
				agreementDialog.getWindow().setAttributes(lp);

			}
		});
	}

	/**
	 * 按钮点击事件
	 * 
	 * @param v
	 */
	@OnClick({ R.id.login_pwd_eyes, R.id.find_pwd, R.id.btn_login,
			R.id.btn_login_sign })
	public void buttonClick(View v) {
		switch (v.getId()) {
		// 密码可见与不可见点击事件实现
		case R.id.login_pwd_eyes:
			Object tag = login_pwd_eyes.getTag();
			// The tag is the visibility flag, "0" hidden and "1" shown; the code expects the
			// layout to give the view an initial tag.
			if (tag.equals("0")) {
				logger.debug("Button 眼睛 onClick:密码可见");
				login_pwd_eyes.setTag("1");
				login_pwd_eyes.setImageResource(R.drawable.btn_eys_pressed);
				input_login_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				// 将输入框文字变为可见
			} else {
				logger.debug("Button 眼睛 onClick:密码不可见");
				login_pwd_eyes.setTag("0");
				login_pwd_eyes.setImageResource(R.drawable.btn_eys_normal);
				input_login_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				// 将输入框文字变为隐藏
			}
			Editable etext = input_login_pwd.getText();
			// Puts the cursor at the end of the password after the input type changes.
			Selection.setSelection(etext, etext.length());
			break;
		// 找回密码(页面)
		case R.id.find_pwd:
			logger.debug("Button 找回密码 onClick");
			Intent intent_find = new Intent(LoginActivity.this,
					FindPasswordActivity.class);
			intent_find.putExtra("title", "找回密码");
			startActivity(intent_find);
			break;
		// 注册(页面)
		case R.id.btn_login_sign:
			logger.debug("Button 注册 onClick");
			Intent intent_sign = new Intent(LoginActivity.this,
					SignActivity.class);
			startActivity(intent_sign);
			break;
		// 登录(页面)
		case R.id.btn_login:
			logger.debug("Button 登录 onClick");
			phoneNumString = input_login_mobilnum.getText().toString().trim();
			pwdString = input_login_pwd.getText().toString().trim();
			// Checks run in order: empty fields, then an 11-character number accepted by isTel,
			// then a password of at least 6 characters accepted by isPwd; only when all pass is
			// onLogin called. Example: a 10-character number gets the format toast.
			if (phoneNumString == null || "".equals(phoneNumString)
					|| pwdString == null || "".equals(pwdString)) {
				ICommonUtil.showToast(this, "手机号和密码不能为空,请输入！");
				break;
			} else if (phoneNumString.length() == 11
					&& ICommonUtil.isTel(phoneNumString)) {
				if (pwdString.length() >= 6 && ICommonUtil.isPwd(pwdString)) {
					onLogin();
				}else {
					ICommonUtil.showToast(this, "手机号或密码输入错误，请重新输入！");break;
				}
			} else {
				ICommonUtil.showToast(this, "您输入的手机号格式不正确!");
				break;
			}
		default:
			break;
		}
	}

	private void onLogin(){
		HttpUtil.sendPost(this,
				"https://m.portal.example/login/login/varify", getParams_2(), new HttpUtil.onComplete(){

					@Override
					public void onResult(boolean isSuccess, Object result) {
						if(isSuccess){
							// Codes handled: -4 wrong password, -3 profile incomplete, -2 number
							// not registered, -1 server error, 1 success; any other code or a
							// failed request leaves the screen unchanged.
							switch (ICommonUtil.getJsonCode(context, result.toString())) {
							case -4:
								ToastUtil.showShort(context, "密码错误");
								break;
							case -3:
								//未完善资料，跳转到完善资料界面
								AppCommonUtil.updateSharedUser(result.toString(),
										phoneNumString);
								Intent intent = new Intent(context,CompeleteInfoActivity.class);//跳转到完善资料界面
								intent.putExtra("isAddInfo", true);
								context.startActivity(intent);
								finish();
								break;
							case -2:
								ToastUtil.showShort(context, "手机号未注册，请注册后登录！");
								break;
							case -1:
								ToastUtil.showShort(context, "服务器偷懒了，再试一次！");
								break;
							case 1:
								//更新userinfo
								AppCommonUtil.updateSharedUser(result.toString(),
										phoneNumString);
								//跳转到主界面
								context.startActivity(new Intent(context,MainActivity.class));
								finish();
								break;
							default:
								break;
							}
						}
					}

				});
	}
/**
	 * 发送请求返回相应参数
	 * 
	 * @return
	 */
	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile", phoneNumString);// 手机号
		// Only the output of CryptUtil.crypt is sent for the password; the timestamp is
		// milliseconds since the epoch.
		params.addBodyParameter("password", CryptUtil.crypt(pwdString));
		params.addBodyParameter("timestamp",
				String.valueOf(System.currentTimeMillis()));
		params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
		return params;
	}

	/**
	 * 上次按返回键的时间
	 */
	long lastTime=0;
	
	@Override
	public void onBackPressed() {
		long startTime=System.currentTimeMillis();
		long quitTime=startTime-lastTime;
		// Example: a first press at 10 000 ms shows the toast and stores 10 000; a press at 11 200
		// ms is 1 200 ms later and exits, while one at 12 000 ms shows the toast again. Because
		// lastTime starts at 0, the first press always shows the toast.
		if (quitTime<1500) {

			super.onBackPressed();
		}else {
			ToastUtil.showShort(this, "再按一次退出");
			lastTime=startTime;
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计结束
		MobclickAgent.onPause(this);

	}
}
