/*
 * Lets the user enter the SMS code for the number chosen on the previous screen and completes
 * registration. onBuild reads the number, password and invite code from the intent extras, sets up
 * the invite area and starts a countdown that keeps the resend button disabled. A java.util.Timer
 * decrements leftTime on its own thread and posts to the handler, which updates the button text
 * or, at zero, calls cancleTask to stop the timer and re-enable resending. Finishing posts the
 * code to the baseinfo endpoint, stores the returned uid and token in shared preferences and moves
 * on to CompeleteInfoActivity.
 */
package com.welvilin.iknowdoctor.view.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.entity.HttpsResultBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.CompeleteInfoActivity;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 验证手机号有效性界面
 */
@ContentView(R.layout.gui_validate_phone)
public class ValidatePhoneActivity extends BaseActivity {

    @ViewInject(R.id.validate_phone_back)
    ImageView validate_phone_back; // 验证手机页返回按钮
    @ViewInject(R.id.et_validateNumber)
    EditText et_validateNumber; // 验证码输入框
    @ViewInject(R.id.btn_resend)
    Button btn_resend; // 重新发送按钮


    @ViewInject(R.id.btn_finished)
    Button btn_finished;

    private Context context; // 上下文
    Logger logger = MyApplication.logger;

    @ViewInject(R.id.temp_one)
    private ImageView mImgActive; // 下载活动的图片
    @ViewInject(R.id.temp_three)
    private TextView mInviteText; // 邀请码内容
    @ViewInject(R.id.et_invitecode)
    private EditText mInviteCode; // 邀请码输入框


    private String mobile; // 手机号
    private String pwd; // 密码
    /**
     * Seconds left; cancleTask resets it to 60, so each new countdown starts from the full minute.
     */
    private int leftTime = 60; // 剩余时间，倒计时器

    /**
     * Non-null only while a countdown runs; cancleTask relies on this to tell whether there is
     * anything to stop.
     */
    private Timer time = null;
    private MyTask task = null;
    /**
     * Invite code from the previous screen; it is sent with both requests and decides which invite
     * views are shown.
     */
    private String inviteCode = "";

    @Override
    protected void onBuild(Bundle savedInstanceState) {
        context = this;
        logger.debug("this is gui_validate_phone");

        // getExtras returns non-null only when the starter adds extras, so this screen must be
        // opened as SignActivity does, with all three keys.
        Bundle bundle = getIntent().getExtras(); // 获得跳转传递的参数
        mobile = bundle.getString("input_mobilnum");
        pwd = bundle.getString("input_pwd");
        inviteCode = bundle.getString("invitecode");
        initView();
        // Only the countdown starts here; no code request is sent from this screen until resend is
        // tapped.
        initTask();
    }

    private void initView() {
        // Without an invite code the promo image and text are hidden; with one, the manual entry
        // box is hidden and the code is shown in red.
        if (TextUtils.isEmpty(inviteCode)) {
            mImgActive.setVisibility(View.GONE);
            mInviteText.setVisibility(View.GONE);
        } else {
            mInviteCode.setVisibility(View.GONE);
            mInviteText.setText(Html.fromHtml("您已领取文件下载大礼包<br>" +
                    "邀请码是“<font color=#ff0000>" + inviteCode + "</font>”"));
        }
    }

    @Override
    public void onReBoot() {
        cancleTask();
    }

    // 监听按钮Button
    @OnClick({R.id.validate_phone_back, R.id.btn_resend, R.id.btn_finished})
    public void buttonClick(View v) {
        switch (v.getId()) {
            case R.id.validate_phone_back: {// 验证手机页返回按钮
                logger.debug("Button 返回 onClick");
                onBackPressed();

            }
            break;

            case R.id.btn_resend: {// 重新发送按钮
                logger.debug("Button 重新 onClick");
                // A new timer starts before the request, so the button is disabled at once while
                // the reply is pending.
                initTask();
                onVlidata();
            }
            break;

            case R.id.btn_finished: {// 完成按钮 onClick
                logger.debug("Button 完了 onClick");
                // Only the length is checked here, with six as the minimum; the server decides
                // whether the code is right.
                String validateString = et_validateNumber.getText().toString().trim();
                if (et_validateNumber == null || validateString.length() < 6) {
                    ToastUtil.showShort(context, "请输入6位验证码!");
                } else {
                    // The countdown is stopped first, so the resend button is enabled again
                    // whatever the registration reply turns out to be.
                    cancleTask();
                    onRegister();
                }
            }
        }
    }

    /**
     * Requests a code again for the same number through the check endpoint with getParams(0).
     * Replies only produce toasts; other codes and failed requests are silent and the countdown
     * keeps running.
     */
    public void onVlidata() {

        HttpUtil.sendPost(this, "https://register-api.example/user/register/checkmobile", getParams(0), new HttpUtil.onComplete() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                if (isSuccess) {
                    int code = ICommonUtil.getJsonCode(context, result.toString());
                    switch (code) {
                        case -1:
                            ToastUtil.showShort(context, "该手机已注册,请直接登录！");
                            break;
                        case -2:
                            ToastUtil.showShort(context, "该手机号非法，请重新输入！");
                            break;
                        case -3:
                            ToastUtil.showShort(context, "您多次请求验证码，请稍后再试");
                            break;
                        case 1:
                            ToastUtil.showShort(context, "验证码已发送，请查收！");
                            break;
                    }
                }
            }
        });
    }

    /**
     * Submits the registration with getParams(1). On code 1 the reply is parsed into
     * HttpsResultBean, whose data supplies uid and token; any other code asks the user to check
     * the code.
     */
    public void onRegister() {

        HttpUtil.sendPost(this, "https://register-api.example/user/register/baseinfo", getParams(1), new HttpUtil.onComplete() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                if (isSuccess) {
                    int code = ICommonUtil.getJsonCode(context, result.toString());
                    switch (code) {
                        case 1:
                            // 获得Gson
                            Gson gson = new Gson();
                            HttpsResultBean resultBean = gson.fromJson(result.toString(), HttpsResultBean.class);

                            // 获得SharedPrefrences
                            SharedPreferences iknowdoctor_spf = getSharedPreferences("iknowdoctor_user", MODE_PRIVATE);
                            SharedPreferences.Editor editor = iknowdoctor_spf.edit();
                            editor.putString("mobile", mobile);
                            editor.putString("uid", resultBean.data.uid);
                            editor.putString("token",resultBean.data.token);
                            // commit writes synchronously, so the values are stored before the
                            // next screen starts.
                            editor.commit();
                            // 跳转到完善信息界面
                            Intent intent = new Intent(ValidatePhoneActivity.this,
                                    CompeleteInfoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mobile", mobile);
                            bundle.putString("token", resultBean.data.token);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack, so going back
                            // from the next screen does not return to code entry.
                            finish();
                            break;
                        //其它错误代码的处理
                        default:
                            ToastUtil.showShort(ValidatePhoneActivity.this, "请确认验证码！");
                            break;
                    }
                }
            }
        });
    }

    /**
     * 设置请求参数
     *
     * @param tag 0:验证手机号是否有效，1:注册
     */
    private RequestParams getParams(int tag) {
        // Example: tag 0 sends mobile, invitcode, timestamp and device_token; tag 1 adds password
        // and vcode, for six fields.
        RequestParams params = new RequestParams();
        if (tag == 1) {
            // pwd is the value passed from SignActivity, already run through CryptUtil.crypt.
            params.addBodyParameter("password", pwd);
            params.addBodyParameter("vcode", et_validateNumber
                    .getText().toString().trim());
        }
        params.addBodyParameter("mobile", mobile);
        params.addBodyParameter("invitcode",inviteCode);
        params.addBodyParameter("timestamp",
                String.valueOf(System.currentTimeMillis()));
        params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
        return params;
    }

    /**
     * Created on the main thread, so messages sent from the timer thread are handled where the
     * views can be updated.
     */
    private Handler handler = new Handler() {//利用handler动态现实倒计时
        public void handleMessage(Message msg) {
            // When the decremented count reaches 0 (or passed it before this message ran), the
            // timer is cancelled, and the button is reset to its "get again" state.
            if (leftTime <= 0) {
                cancleTask();
            } else {
                // For example, leftTime 42 shows "(42s)后重发" with the seconds part coloured.
                btn_resend.setText(Html.fromHtml("<font color= #00C2fa> (" + leftTime + "s)</font>后重发"));
            }
        }

    };

    /**
     * 获取验证码倒计时，定时器
     */
    private void initTask() {
        // The task fires immediately and then every 1000 ms.
        time = new Timer();
        task = new MyTask();
        time.schedule(task, 0, 1000);
        btn_resend.setEnabled(false);
    }

    class MyTask extends TimerTask {// 每秒递减剩余时间并通知界面刷新

        public void run() {
            // Post-decrement: the test uses the old value. From 60 the first tick leaves 59 and
            // shows 59s; the tick that takes 1 to 0 makes the handler cancel, so the button
            // re-enables about 59 seconds after the start.
            if (leftTime-- >= 0) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    public void onBackPressed() {
        // Stops the timer before leaving, so it no longer posts to this screen.
        cancleTask();
        super.onBackPressed();
    }

    private void cancleTask() {
        // Once the timer is gone, further calls do nothing, so onReBoot, back and finish can each
        // call this.
        if (time != null) {
            leftTime = 60;
            time.cancel();
            time = null;
            task = null;
            btn_resend.setEnabled(true);
            btn_resend.setText("重新获取");
        }
    }

}
