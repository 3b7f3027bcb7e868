/*
 * Collects the user's name, hospital, department and job title, and posts them as supplementary
 * registration info. The hospital, department and title fields are not typed into: tapping one
 * opens SelectorInfoActivity with a table name, column flag, hierarchy depth and that field's own
 * id. The chosen TempBean comes back and is written into that field, with its id as the view tag
 * and its value as the text. onStart also applies any pending GlobalParams.TEMP_DATA to the
 * hospital field. On submit, if all four fields pass the input check, the request is built from
 * those tags and texts, and the server's code decides where the user goes next. When the activity
 * is started with isAddInfo, the back button is hidden and back presses are ignored.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.GlobalParams;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.entity.HttpsBean;
import com.welvilin.iknowdoctor.entity.TempBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.login.LoginActivity;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import org.apache.log4j.Logger;

/**
 * 功能：完善用户信息
 * 
 */
@ContentView(R.layout.gui_completed_personal_info)
public class CompeleteInfoActivity extends BaseActivity {

	@ViewInject(R.id.et_userName)
	private EditText mUserName;
	@ViewInject(R.id.et_hospital)
	private EditText mHospital;
	@ViewInject(R.id.et_departments)
	private EditText mDepartments;
	@ViewInject(R.id.et_jobTitle)
	private EditText mJob;
	@ViewInject(R.id.ib_completed_info_back)
	private ImageButton ib_completed_info_back;// 返回按钮

	/**
	 * The request code is 0, and onActivityResult only accepts a result whose resultCode equals
	 * the requestCode, so the selector's reply must carry result code 0 to be applied.
	 */
	public static final int REQUEST_CODE = 0;

	Logger logger = MyApplication.logger;

	/**
	 * tb holds the bean most recently returned by the selector; setSelectorData reads it, so it
	 * must be assigned before that call.
	 */
	TempBean tb = null;
	boolean isAddInfo = false;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		// The extra defaults to false when it is absent, leaving normal back navigation in place.
		isAddInfo = getIntent().getBooleanExtra("isAddInfo", false);
		if (isAddInfo) {
			ib_completed_info_back.setEnabled(false);
			ib_completed_info_back.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReBoot() {
		// The cursor is hidden only when the name field already holds text.
		if (!TextUtils.isEmpty(mUserName.getText().toString()))
			mUserName.setCursorVisible(false);
	}

	@OnClick({ R.id.ib_completed_info_back, R.id.et_hospital,
			R.id.et_departments, R.id.et_jobTitle, R.id.btn_join_yidao })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_completed_info_back:
			onBackPressed();
			break;
		case R.id.et_hospital:
			jumpSelectedUI("选择医院", "hospital_info", SelectorInfoActivity.HOSPITAL_TABLE_INDEX,
					SelectorInfoActivity.THREE_HIERARCHY, R.id.et_hospital);
			break;
		case R.id.et_departments:
			jumpSelectedUI("选择科室", "depart_info", SelectorInfoActivity.DEPART_TABLE_INDEX,
					SelectorInfoActivity.TWO_HIERARCHY, R.id.et_departments);
			break;
		case R.id.et_jobTitle:
			jumpSelectedUI("选择职位", "title_info", SelectorInfoActivity.JOB_TABLE_INDEX,
					SelectorInfoActivity.ONE_HIERARCHY, R.id.et_jobTitle);
			break;
		case R.id.btn_join_yidao:
			// Submission goes ahead only when this check returns true for all four fields.
			boolean b = ICommonUtil.checkInputDataisNull(this, mUserName,
					mHospital, mDepartments, mJob);
			if (b) {
				onRegisterExtinfo();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		// TEMP_DATA is cleared after it is applied, so a later onStart does not overwrite the
		// hospital field with the same value again.
		if (GlobalParams.TEMP_DATA != null) {
			// 有医院，科室,职位的值
			mHospital.setTag(GlobalParams.TEMP_DATA.getId());
			mHospital.setText(GlobalParams.TEMP_DATA.getValue());
			GlobalParams.TEMP_DATA = null;
		}
		super.onStart();
	}

	/**
	 * 参数说明 : <br>
	 * TITLE:activity的title<br>
	 * TABLE: 数据表名字<br>
	 * COLUMNFLAG: 列标志<br>
	 * HIERARCHY: 层级<br>
	 * RESID: 回填数据的控件id
	 */
	private void jumpSelectedUI(String title, String tableName, int flag,
			int hierarchy, int resid) {
		// The RESID extra carries the id of the field to fill; onActivityResult reads it back
		// under the key "resid" to pick the target view.
		Intent intent = new Intent(this, SelectorInfoActivity.class);
		intent.putExtra("TITLE", title);
		intent.putExtra("TABLE", tableName);
		intent.putExtra("COLUMNFLAG", flag);
		intent.putExtra("HIERARCHY", hierarchy);
		intent.putExtra("RESID", resid);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null && requestCode == resultCode) {
			tb = (TempBean) data.getSerializableExtra("data");
			if (tb != null) {
				// If no resid comes back, the result is written into the hospital field.
				int resid = data.getIntExtra("resid", R.id.et_hospital);
				setSelectorData(resid);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 补充信息模式下取消返回键
	 */
	@Override
	public void onBackPressed() {
		if (!isAddInfo)
			super.onBackPressed();
	}

	/**
	 * 方法名：onRegisterExtinfo</br>
	 * 简述：提交用户补充信息</br>
	 */
	public void onRegisterExtinfo() {
		// On success the JSON reply becomes an HttpsBean. Code 1 opens the main screen, -1 sends
		// the user back to login, and -2 reports a bad name format. Any other code, and any
		// request with isSuccess false, does nothing.
		HttpUtil.sendPost(this, "https://api.service.example/user/register/extinfo", getParams_2(),
				new HttpUtil.onComplete() {
					@Override
					public void onResult(boolean isSuccess, Object result) {
						if (isSuccess) {
							Gson gson = new Gson();
							HttpsBean resultBean = gson.fromJson(
									result.toString(), HttpsBean.class);
							switch (resultBean.code) {
							case 1:
								Intent intent_main = new Intent(
										CompeleteInfoActivity.this,
										MainActivity.class);
								// Other activities are finished before the main screen starts, and
								// finish() then closes this one too.
								MyApplication.finishAllActivity();
								startActivity(intent_main);
								finish();
								break;
							case -1:
								// 重新登录
								Intent intent_login = new Intent(
										CompeleteInfoActivity.this,
										LoginActivity.class);
								MyApplication.finishAllActivity();
								startActivity(intent_login);
								break;
							case -2:
								ToastUtil.showShort(CompeleteInfoActivity.this,
										"用户姓名格式错误,请重新填写！");
								break;

							}
						}
					}
				});
	}

	/**
	 * 
	 * 方法名：setSelectorData</br> 简述：设置选择后的数据 需要注意Tag为id ，text为value</br>
	 * 结果：无</br>
	 */
	private void setSelectorData(int resid) {
		((EditText) this.findViewById(resid)).setTag(tb.getId());
		((EditText) this.findViewById(resid)).setText(tb.getValue());
	}

	/**
	 * 
	 * 方法名：getParams_2</br> 简述:用户信息 </br>
	 * 结果： RequestParams：post传参
	 */
	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		// Each picker field carries its selected id in its tag. The hospital is sent as both its
		// id and its shown name, while title and department send only the id.
		params.addBodyParameter("token", ICommonUtil.getUserInfo(this, "token"));
		params.addBodyParameter("name", mUserName.getText().toString());
		params.addBodyParameter("hospital", mHospital.getTag().toString());
		params.addBodyParameter("hospital_name", mHospital.getText().toString());
		params.addBodyParameter("title", mJob.getTag().toString());
		params.addBodyParameter("depart",
				mDepartments.getTag().toString());
		// The timestamp is the current epoch time in milliseconds, sent as a decimal string.
		params.addBodyParameter("timestamp", "" + System.currentTimeMillis());
		params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
		return params;

	}
}
