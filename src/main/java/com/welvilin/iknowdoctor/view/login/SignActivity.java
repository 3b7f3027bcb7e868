/*
 * Collects a phone number and password, checks them locally, asks the user to confirm the number
 * in a dialog, then posts the number to the checkmobile endpoint. On a success code it opens
 * ValidatePhoneActivity with the number, an encrypted password and the invite code from the
 * response. Clicks on the back, eye and register buttons are routed through buttonClick by the
 * xUtils @OnClick binding, while the agreement link gets its own listener in initTextView. The
 * trimmed phone and password read on the register click are kept in fields, because the dialog
 * callback and gotoValidata run later and read them from there.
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

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.base.CommonDialog;
import com.welvilin.iknowdoctor.util.CryptUtil;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码注册视图
 */

@ContentView(R.layout.gui_sign)
public class SignActivity extends BaseActivity {

    @ViewInject(R.id.btn_sign)
    Button      btn_sign;          // 免费注册按钮
    @ViewInject(R.id.btn_sign_back)
    ImageView btn_sign_back;    // 注册页返回按钮
    @ViewInject(R.id.input_mobilnum)
    EditText    input_mobilnum;    // 注册页手机号输入
    @ViewInject(R.id.input_pwd)
    EditText    input_pwd;         // 注册页密码输入
    /**
     * Eye icon whose tag, "0" for hidden or "1" for shown, records the current password
     * visibility; buttonClick calls equals on getTag(), so the icon must already carry a tag
     * before the first tap.
     */
    @ViewInject(R.id.sign_pwd_eyes)
    ImageView sign_pwd_eyes;

    @ViewInject(R.id.url_agreement)
    TextView url_agreement;// 注册_协议内容

    //服务协议
    CommonDialog agreementDialog;
    /**
     * Confirmation dialog built anew on each register click; the server callback in onVlidata
     * dismisses it, so it must be assigned before that request is sent.
     */
    CommonDialog twoBtnDialog;

    /**
     * Values captured when register is clicked; the confirm callback and gotoValidata use these
     * fields rather than re-reading the inputs.
     */
    String phoneNumString;
    String pwdString;

    Context   context;
    Logger    logger = MyApplication.logger;

    @Override
    protected void onBuild(Bundle savedInstanceState) {

        // Kept so the anonymous listeners and HTTP callbacks can reach the activity as a Context.
        context = this;

        logger.debug("this is gui_sign");


        initTextView();

    }

    private void initTextView() {
        // The HTML only colours the agreement title; the listener is on the whole TextView, so a
        // tap anywhere on it opens the dialog.
        url_agreement.setText(Html
                .fromHtml("注册即表示同意医道<font color= #00C2fa>《服务协议》</font>"));
        url_agreement.setOnClickListener(new View.OnClickListener() {
            // 显示服务协议的Dialog布局
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "click_policy");
                // A new dialog is built on every tap and stored in the field so its own listener
                // can dismiss it; only the back control in its layout is handled.
                agreementDialog = new CommonDialog(context,
                        R.layout.gui_dialog_agreement, "", "", new CommonDialog.CommonDialogListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()){
                            case R.id.ib_title_back:
                                agreementDialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                agreementDialog.show();

                // The width is set on the dialog window's attributes after show(), stretching it
                // to the full display width while leaving the other attributes unchanged.
                WindowManager windowManager = getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                WindowManager.LayoutParams lp = agreementDialog.getWindow()
                        .getAttributes();
                lp.width = display.getWidth(); // 设置宽度
                agreementDialog.getWindow().setAttributes(lp);

            }
        });
    }

    @OnClick({R.id.sign_pwd_eyes, R.id.btn_sign_back, R.id.btn_sign})
    public void buttonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_back: {// 注册页面返回按钮
                logger.debug("Button 返回 onClick");
                onBackPressed();
            }
            break;

            // 密码可显示 眼睛按钮监听
            // 图片的tag，0为不显示，1为显示
            case R.id.sign_pwd_eyes: {

                // 如果是不可见的，则变成可见text
                if (sign_pwd_eyes.getTag().equals("0")) {
                    logger.debug("Button 眼睛 onClick:密码可见");
                    // Shown state: the visible-password variation lets the typed characters be
                    // read.
                    sign_pwd_eyes.setTag("1");
                    sign_pwd_eyes.setImageResource(R.drawable.btn_eys_pressed);
                    // 密码输入框设置普通文本
                    input_pwd
                            .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                } else {
                    // 密码输入框设置 数字,字母密码格式
                    logger.debug("Button 眼睛 onClick:密码不可见");
                    sign_pwd_eyes.setTag("0");
                    sign_pwd_eyes.setImageResource(R.drawable.btn_eys_normal);
                    input_pwd
                            .setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                }

                // 重新设置光标位置
                Editable etext = input_pwd.getText();
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text, e.g. at index 8 after 8 typed characters.
                Selection.setSelection(etext, etext.length());
            }
            break;

            case R.id.btn_sign: {// 免费注册按钮
                logger.debug("Button 注册 onClick");

                // Both values are trimmed, so a password with surrounding spaces is checked and
                // sent without them.
                phoneNumString = input_mobilnum.getText().toString().trim ( );
                pwdString = input_pwd.getText().toString().trim ();

                // Checks run in order and stop at the first failure: empty fields, then the phone
                // format (a 10-digit entry fails the length test before isTel runs), then the
                // password with a 6-character minimum and isPwd.
                if (StringUtil.isEmpty(phoneNumString) || StringUtil.isEmpty(pwdString)) {
                    ToastUtil.showShort(this, "手机号和密码不能为空,请输入！");
                    return;
                } else if (phoneNumString.length() != 11 || !ICommonUtil.isTel(phoneNumString)) {
                    ToastUtil.showShort(this, "您输入的手机号格式不正确!");
                    return;
                } else if (pwdString.length()<6 || !ICommonUtil.isPwd(pwdString) ) {
                    ToastUtil.showShort(this, "密码必须是6～20位，且包含字母，数字，特殊符号2种以上组合!");
                    return;
                }

                // The confirm text ends with the entered number, so the user sees which phone is
                // about to be checked.
                String tittle = getString(R.string.str_telphone_confirm_tittle);
                String text = getString(R.string.str_telphone_confirm_text)+phoneNumString;

                twoBtnDialog = new CommonDialog(this, R.layout.gui_dialog, tittle, text, new CommonDialog.CommonDialogListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()){
                            case R.id.dialog_button1:
                                logger.debug("button 确定 onclick");
                                // Confirming only starts the server check; the dialog stays open
                                // until onVlidata's callback dismisses it for a handled code.
                                onVlidata(phoneNumString,pwdString);
                                break;
                            case R.id.dialog_button2:
                                logger.debug("button 取消 onclick");
                                twoBtnDialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Touches outside do not close the dialog, so it ends only through its buttons or
                // the server reply.
                twoBtnDialog.setCanceledOnTouchOutside(false);
                twoBtnDialog.show();

            }
            break;
        }
    }

    /**
     * Hands off to the code-entry screen; the bundle keys must match what ValidatePhoneActivity
     * reads: invitecode, input_mobilnum and input_pwd.
     */
    private void gotoValidata(String inviteCode) {
        Intent intent_validate = new Intent(this, ValidatePhoneActivity.class);

        // 传递给验证手机号界面的参数
        // 1:要传递的内容
        Bundle bundle = new Bundle();
        bundle.putString("invitecode",inviteCode);
        bundle.putString("input_mobilnum", phoneNumString);
        // The password is passed through CryptUtil.crypt here, and that result is what the next
        // screen later sends as the password.
        String pwdEncrypt = CryptUtil.crypt(pwdString);
        bundle.putString("input_pwd", pwdEncrypt);
        // 2:打包
        intent_validate.putExtras(bundle);
        // 3.启动新的Activity
        startActivity(intent_validate);
    }



    /**
     * Posts the phone check and maps the reply code from ICommonUtil.getJsonCode to an outcome.
     * Codes -1, -2 and -3 close the dialog and show a toast, while 1 closes it and navigates. Any
     * other code, or a failed request, does nothing and leaves the dialog open.
     */
    public void onVlidata(final String tel, final String passwd) {

        RequestParams params = getParams(tel,passwd);

        HttpUtil.sendPost(this, "https://register-api.example/user/register/checkmobile", params, new HttpUtil.onComplete() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                if (isSuccess) {
                    int code = ICommonUtil.getJsonCode(context, result.toString());
                    switch (code) {
                        case -1:
                            twoBtnDialog.dismiss();
                            ToastUtil.showShort(context, "该手机已注册,请直接登录！");
                            break;
                        case -2:
                            twoBtnDialog.dismiss();
                            ToastUtil.showShort(context, "该手机号非法，请重新输入！");
                            break;
                        case -3:
                            twoBtnDialog.dismiss();
                            ToastUtil.showShort(context, "您多次请求验证码，请稍后再试");
                            break;
                        case 1:
                            twoBtnDialog.dismiss();
                            // 跳转到验证手机号界面
                            JSONObject  JSON;
                            try {
                                // The response key is invitcode, while gotoValidata stores it
                                // under invitecode. If the key is missing, getString throws, the
                                // trace is printed and no navigation happens, although the dialog
                                // has already been dismissed.
                                JSON      = new JSONObject(result.toString());
                                gotoValidata(JSON.getString("invitcode"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * 设置手机号校验所需参数
     */
    private RequestParams getParams(String tel, String passwd) {

        // The request carries the mobile number, the current time in milliseconds and the device
        // info.
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile", tel);
        params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
        params.addBodyParameter("device_token",ICommonUtil.getDeviceInfo());
        return params;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so Umeng analytics records this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
