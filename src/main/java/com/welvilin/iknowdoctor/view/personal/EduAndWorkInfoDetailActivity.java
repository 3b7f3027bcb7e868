/*
 * Adds, edits or deletes one education or work entry for the signed-in user. onTitleLayoutChange
 * reads the entry type, the operation, the list position and any existing bean from the intent and
 * sets the title; onBuild then relabels five rows and pre-fills them from that bean. Each row's
 * TextView shows text, and its tag holds the value sent to the server. The selector activity, the
 * date popup and the degree popup each write both the text and the tag. The finish button
 * validates and posts the entry, the right title button posts a delete, and a server code of 1
 * sets a result for the caller and closes the screen.
 */
package com.welvilin.iknowdoctor.view.personal;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnPopupClose;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.entity.EduAndWorkBean;
import com.welvilin.iknowdoctor.entity.TempBean;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.SelectorInfoActivity;
import com.welvilin.iknowdoctor.widget.DateSelectorPopup;
import com.welvilin.iknowdoctor.widget.SingleSelectorPopup;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc 教育经历 & 工作经历添加界面
 */
@ContentView(R.layout.gui_edu_and_work_detail_info)
public class EduAndWorkInfoDetailActivity extends BaseActivity implements
		OnTitleButtonClickCallBack {
	// 教育经历和工作经历标志
	private int objType = EDU_TYPE;
	// 操作类型(判断是新增,还是修改和删除)
	private int operateType = ADD_TYPE;
	// 条目位置
	private int itemTag = -1;
	// 教育经历和工作表id
	private int _id = -1;

	/**
	 * Intent-extra keys, and the table names handed to SelectorInfoActivity as its TABLE extra.
	 */
	public static final String DEPART_INFO = "depart_info";
	public static final String TITLE_INFO = "title_info";
	public static final String DETAIL_URL = "detail_url";
	public static final String HOSPITAL_INFO = "hospital_info";
	public static final String SUBJECT_INFO = "subject_info";
	public static final String SCHOOL_INFO = "school_info";
	/**
	 * OPERATE_TYPE and dataType are the extra keys read in getIntentData.
	 */
	public static final String OPERATE_TYPE = "operateType";
	public static final String dataType = "dataType";
	/**
	 * EDU_TYPE and WORK_TYPE are the values of objType; ADD_TYPE and ALTER_AND_DEL_TYPE are the
	 * values of operateType, which is also posted as operate_type.
	 */
	public static final int EDU_TYPE = 1;
	public static final int WORK_TYPE = 0;
	public static final int ADD_TYPE = 1;
	public static final int ID_INDEX = 6;
	public static final int ALTER_AND_DEL_TYPE = 0;
	public static final int ALTER_TYPE = 0;
	public static final int EDU_OR_WORK_ID_INDEX = 5;
	/**
	 * Request code for the selector activity; onActivityResult ignores results that carry any
	 * other code.
	 */
	public static final int REQUEST_CODE = 100;
	// 第一行显示校园或者医院
	@ViewInject(R.id.tv_add_name)
	private TextView tvOneValue;
	// 第一行显示校园或者医院的标签
	@ViewInject(R.id.tv_add_name_lable)
	private TextView tvOneLabel;
	// 第二行显示专业或者科室
	@ViewInject(R.id.tv_add_major)
	private TextView tvTwoValue;
	// 第二行显示专业或者科室的标签
	@ViewInject(R.id.tv_add_major_lable)
	private TextView tvTwoLabel;
	// 第三行显示入学时间或者职称
	@ViewInject(R.id.tv_add_time)
	private TextView tvThreeValue;
	// 第三行显示入学时间或者职称标签
	@ViewInject(R.id.tv_add_time_lable)
	private TextView tvThreeLabel;
	// 第四行显示起始时间(仅工作经历)
	@ViewInject(R.id.tv_add_end_time)
	private TextView tvFourValue;
	// 第四行显示起始时间的标签(仅工作经历)
	@ViewInject(R.id.tv_add_end_time_lable)
	private TextView tvFourLabel;
	// 第五行显示结束时间或者学历
	@ViewInject(R.id.tv_add_degree)
	private TextView tvFiveValue;
	// 第五行显示结束时间或者学历的标签
	@ViewInject(R.id.tv_add_degree_lable)
	private TextView tvFiveLabel;
	// 现在
	@ViewInject(R.id.cb_now_work)
	private CheckBox isWorking;
	/**
	 * Read from the stored user info and posted as uid in every request.
	 */
	private String mUid;
	/**
	 * The entry being edited, or null when adding, in which case every row starts empty; setData
	 * casts it by objType to the education or the work bean.
	 */
	EduAndWorkBean sourceData;

	/**
	 * initUI reads objType, operateType and sourceData, so getIntentData must already have run
	 * through onTitleLayoutChange; otherwise the field defaults (education, add) apply.
	 */
	@Override
	protected void onBuild(Bundle savedInstanceState) {
		initUI(objType);
		// The listener is attached after setData, so pre-filling the checkbox does not trigger it;
		// setData sets the row's enabled state itself.
		setOnListener();
	}

	@Override
	public void onTitleLayoutChange() {
		// The intent is read first because the title text depends on objType.
		getIntentData();
		changeTitleLayout();
	}

	private void setOnListener() {
		isWorking
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking "now" locks the end-date row and shows 至今 with an empty tag, so
						// end_year posts as empty. Unchecking clears the text, so checkData
						// demands a new end date.
						findViewById(R.id.layout_add_degree).setEnabled(
								!isChecked);
						tvFiveValue.setText(isChecked ? "至今" : "");
						tvFiveValue.setTag("");
					}
				});
	}

	private void getIntentData() {
		mUid = ICommonUtil.getUserInfo(this, "uid");
		// A missing extra falls back to WORK_TYPE, unlike the field's EDU_TYPE default.
		objType = this.getIntent().getIntExtra(dataType, WORK_TYPE);
		sourceData = (EduAndWorkBean) this.getIntent().getSerializableExtra(
				"sourceData");
		operateType = this.getIntent().getIntExtra(OPERATE_TYPE, ADD_TYPE);
		// The entry's position in the caller's list, returned as tag after a delete.
		itemTag = this.getIntent().getIntExtra("position", -1);
	}

	private void changeTitleLayout() {
		Bundle targetBundle = new Bundle();
		// The style index and the title text go to ObserverManager; the text reads 教育信息 for
		// education and 工作信息 for work.
		targetBundle.putInt("key", Contants.TitleLayoutStyle.EDIT_WORK_EDU_TITLE_LAYOUT_INDEX);
		targetBundle.putString("value", objType == EDU_TYPE ? "教育信息" : "工作信息");
		TitleManager.getInstance().init(this);
		TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
		ObserverManager.getInstance().updateUI(targetBundle);
	}

	private void initUI(int type) {
		// 学生结束时间不显示
		findViewById(R.id.layout_add_end_time).setVisibility(
				type == EDU_TYPE ? View.GONE : View.VISIBLE);
		// Education hides the start-date row and the "now" box, so row four is only used for work.
		isWorking.setVisibility(type == EDU_TYPE ? View.GONE : View.VISIBLE);
		// 新增界面不显示 右侧按钮
		TitleManager.getInstance().getRightView()
				.setVisibility(
						operateType == ADD_TYPE ? View.GONE : View.VISIBLE);
		tvOneLabel.setText(type == EDU_TYPE ? "学校" : "医院");
		tvTwoLabel.setText(type == EDU_TYPE ? "专业" : "科室");
		tvThreeLabel.setText(type == EDU_TYPE ? "入学时间" : "职称");
		tvFourLabel.setText(type == EDU_TYPE ? "" : "起始时间");
		tvFiveLabel.setText(type == EDU_TYPE ? "学历" : "结束时间");
		setData();
	}

	EduAndWorkBean.EduInfoBean eduInfoBean = null;
	EduAndWorkBean.WorkInfoBean workInfoBean = null;

	private void setData() {
		// When adding there is no bean, so nothing is filled and every tag stays unset.
		if (sourceData != null) {
			if (objType == EDU_TYPE) {
				eduInfoBean = (EduAndWorkBean.EduInfoBean) sourceData;
				_id = eduInfoBean.id;
				tvOneValue.setText(eduInfoBean.school_name);
				tvOneValue.setTag(eduInfoBean.school_id);
				tvTwoValue.setText(eduInfoBean.subject);
				tvTwoValue.setTag(eduInfoBean.subject_id);
				// Shows the first four characters plus 级 and keeps the full string in the tag; for
				// example "2012-09-01" shows "2012级" and posts "2012-09-01". bgn_year needs at
				// least four characters.
				tvThreeValue.setText(eduInfoBean.bgn_year.substring(0, 4)
						+ "级");
				tvThreeValue.setTag(eduInfoBean.bgn_year);
				tvFourValue.setText("");
				tvFiveValue.setText(eduInfoBean.degree_name);
				tvFiveValue.setTag(eduInfoBean.degree_id);
			} else {
				workInfoBean = (EduAndWorkBean.WorkInfoBean) sourceData;
				_id = workInfoBean.id;
				tvOneValue.setText(workInfoBean.hospital_name);
				tvOneValue.setTag(workInfoBean.cmp_id);
				tvTwoValue.setText(workInfoBean.category);
				tvTwoValue.setTag(workInfoBean.category_id);
				tvThreeValue.setText(workInfoBean.title_name);
				tvThreeValue.setTag(workInfoBean.title_id);
				// The value "0-0-01" is shown as no start date, and its empty tag makes
				// getWorkParams post an empty bgn_year.
				if (workInfoBean.bgn_year.equals("0-0-01")) {
					tvFourValue.setText("");
					tvFourValue.setTag("");
				} else {
					tvFourValue.setText(workInfoBean.bgn_year);
					tvFourValue.setTag(workInfoBean.bgn_year);
				}
				// A current job shows 至今 with an empty tag, the same state the checkbox listener
				// produces.
				if (workInfoBean.is_working == 1) {
					tvFiveValue.setText("至今");
					tvFiveValue.setTag("");
				} else {
					tvFiveValue.setText(workInfoBean.end_year);
					tvFiveValue.setTag(workInfoBean.end_year);
				}
				isWorking.setChecked(workInfoBean.is_working == 1);
				// Set by hand because the checkbox listener is not attached yet.
				findViewById(R.id.layout_add_degree).setEnabled(
						isWorking.isChecked() ? false : true);
			}
		}
	}

	@OnClick({ R.id.layout_add_name, R.id.layout_add_major,
			R.id.layout_add_time, R.id.layout_add_end_time,
			R.id.layout_add_degree, R.id.btn_add_finish })
	public void onClick(View v) {
		// Routes each row click to a picker; every picker writes back to the TextView whose id it
		// was given.
		switch (v.getId()) {
		case R.id.layout_add_name:// 点击选择医院或者学校
			// The column flag (3 for education, 0 for work) and the hierarchy are passed through
			// unchanged to SelectorInfoActivity.
			jumpSelectedUI(objType == EDU_TYPE ? "选择学校" : "选择医院",
					objType == EDU_TYPE ? SCHOOL_INFO : HOSPITAL_INFO,
					objType == EDU_TYPE ? 3 : 0, 3, R.id.tv_add_name);
			break;
		case R.id.layout_add_major:// 点击选择科室或者专业
			jumpSelectedUI(objType == EDU_TYPE ? "选择专业" : "选择科室",
					objType == EDU_TYPE ? SUBJECT_INFO : DEPART_INFO,
					objType == EDU_TYPE ? 4 : 1, 2, R.id.tv_add_major);
			break;
		case R.id.layout_add_time:// 选择入学时间或者职称
			judgeSelectTimeOrJob(R.id.tv_add_time);
			break;
		case R.id.layout_add_end_time:
			// Row four is only visible for work, so this always picks the start date.
			showTimeSelectDialog(R.id.tv_add_end_time);
			break;
		case R.id.layout_add_degree:// 学历或者结束
			judgeSelectDegreeOrEndTime(R.id.tv_add_degree);
			break;
		case R.id.btn_add_finish:
			// The same endpoint serves add and edit; the posted operate_type, plus id when
			// editing, tells them apart.
			addAndAlterFinish(objType == EDU_TYPE ? "https://m.medapp.example/user/experience/addeduinfo"
					: "https://m.medapp.example/user/experience/addworkinfo");
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the delete with the current _id. When the server answers code 1 it returns result code
	 * 1001 and the list position passed in as tag.
	 */
	private void delEduOrWorkInfo(String url, final int tag) {
		// The body carries only id, uid, device token and timestamp; _id is -1 when no bean was
		// loaded.
		HttpUtil.sendPost(EduAndWorkInfoDetailActivity.this, url,
				getDetailOrDelParams(), new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object result) {
						// The screen closes only when the server answers code 1; otherwise it
						// stays open with the server's message shown by processData.
						if (isSuccess && processData(result.toString())) {
							setFinishResult(objType, EduAndWorkInfoActivity.DEL_INFO_RESULT_CODE, tag);
						}
					}
				});

	}

	private RequestParams getDetailOrDelParams() {
		RequestParams parmas = new RequestParams();
		parmas.addBodyParameter("id", _id + "");
		parmas.addBodyParameter("uid", mUid);
		parmas.addBodyParameter("device_token", Build.FINGERPRINT);
		parmas.addBodyParameter("timestamp",
				System.currentTimeMillis() + "");
		return parmas;
	}

	/**
	 * Returns tag and the current objType to the caller, then closes the screen.
	 */
	private void setFinishResult(int operateType, int resultCode, int tag) {
		Intent data = new Intent();
		data.putExtra("tag", tag);
		data.putExtra("objType", objType);
		setResult(resultCode, data);
		finish();
	}

	/**
	 * Only posts after checkData passes. When the server answers code 1 it returns 1003 with tag 1
	 * for education or 2 for work; otherwise the screen stays open.
	 */
	private void addAndAlterFinish(String url) {
		// Nothing is posted while a required row is empty; checkData has already shown the toast.
		if (checkData()) {
			HttpUtil.sendPost(
					this,
					url,
					objType == EDU_TYPE ? getEduParams() : getWorkParams(),
					new HttpUtil.onComplete() {

						@Override
						public void onResult(boolean isSuccess, Object result) {
							if (isSuccess && processData(result.toString())) {
								setFinishResult(
										objType,
										EduAndWorkInfoActivity.ALTER_INFO_RESULT_CODE,
										objType == EDU_TYPE ? 1 : 2);
							}
						}
					});
		}
	}

	/**
	 * Shows the server "message" as a toast and tells whether the "code" is 1. If the body is not
	 * JSON with "message" and "code", it shows a parse-failure toast instead and gives false.
	 */
	private boolean processData(String result) {
		try {
			// A missing "message" or "code" also throws JSONException, so it lands in the
			// parse-failure branch.
			JSONObject JSON = new JSONObject(result);
			ToastUtil.showShort(this, JSON.getString("message"));
			// getString coerces values, so a numeric 1 and the string "1" both count as success.
			return JSON.getString("code").equals("1");
		} catch (JSONException e) {
			ToastUtil.showShort(this, "数据解析失败");
			return false;
		}
	}

	// 获取学历参数
	private RequestParams getEduParams() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", mUid);
		params.addBodyParameter("operate_type",
				String.valueOf(operateType));
		// The row id is sent only when editing; an add leaves it out.
		if (operateType == ALTER_AND_DEL_TYPE) {
			params.addBodyParameter("id", String.valueOf(_id));
		}
		params.addBodyParameter("school", tvOneValue.getTag().toString());
		params.addBodyParameter("school_name", tvOneValue.getText().toString());
		params.addBodyParameter("subject", tvTwoValue.getTag().toString());
		params.addBodyParameter("subject_name", tvTwoValue.getText()
				.toString());
		params.addBodyParameter("bgn_year", tvThreeValue.getTag().toString());
		// The degree id, from the degree popup or from the bean.
		params.addBodyParameter("degree", tvFiveValue.getTag().toString());
		params.addBodyParameter("timestamp",
				System.currentTimeMillis() + "");
		params.addBodyParameter("device_token", Build.FINGERPRINT);
		Log.d("params", new Gson().toJson(params));
		return params;
	}

	// 获取工作参数
	private RequestParams getWorkParams() {
		// Rows one, two, three and five need their tags here as well; row four alone is
		// null-guarded.
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", mUid);
		params.addBodyParameter("operate_type",
				String.valueOf(operateType));
		if (operateType == ALTER_AND_DEL_TYPE) {
			params.addBodyParameter("id", String.valueOf(_id));
		}
		params.addBodyParameter("hospital", tvOneValue.getTag().toString());
		params.addBodyParameter("hospital_name", tvOneValue.getText()
				.toString());
		params.addBodyParameter("user_depart", tvTwoValue.getTag().toString());
		params.addBodyParameter("user_title", tvThreeValue.getTag().toString());
		// The start-date tag is never set when a new entry is left with "now" checked, so null is
		// posted as an empty string.
		params.addBodyParameter("bgn_year", tvFourValue.getTag() == null ? "" : tvFourValue.getTag().toString());
		// Empty when "now" is checked, because both the listener and setData store an empty tag.
		params.addBodyParameter("end_year", tvFiveValue.getTag().toString());
		params.addBodyParameter("timestamp",
				System.currentTimeMillis() + "");
		params.addBodyParameter("is_working",
				isWorking.isChecked() ? "1" : "0");
		params.addBodyParameter("device_token", Build.FINGERPRINT);
		Log.d("params", new Gson().toJson(params));
		return params;
	}

	/**
	 * Rows one, two, three and five must show text. Row four is required only for work without
	 * "now": a work entry with "now" checked and no start date passes, but the same entry
	 * unchecked fails.
	 */
	private boolean checkData() {
		boolean flag = true;
		if (TextUtils.isEmpty(tvOneValue.getText().toString())
				|| TextUtils.isEmpty(tvTwoValue.getText().toString())
				|| TextUtils.isEmpty(tvThreeValue.getText().toString())
				|| TextUtils.isEmpty(tvFiveValue.getText().toString())) {
			flag = false;
			ToastUtil.showShort(this, "请填入所有信息");
			return flag;
		}
		if (TextUtils.isEmpty(tvFourValue.getText().toString())
				&& objType == WORK_TYPE && !isWorking.isChecked()) {
			flag = false;
			ToastUtil.showShort(this, "请填入所有信息");
			return flag;
		}
		return flag;
	}

	// select degree or end time
	private void judgeSelectDegreeOrEndTime(final int resid) {
		// Education picks a degree from a fixed list; work picks an end date.
		if (objType == EDU_TYPE) {
			showDegreeSelectDialog(resid);
		} else {
			showTimeSelectDialog(resid);
		}

	}

	/**
	 * The popup returns a label and an id; the id becomes the tag that getEduParams posts as
	 * degree.
	 */
	private void showDegreeSelectDialog(final int resid) {
		SingleSelectorPopup pop = new SingleSelectorPopup(this);
		pop.showView(findViewById(R.id.ll_parent), Contants.DEGREE,
				new OnPopupClose() {

					@Override
					public void onClose(String content, int id) {
						((TextView) findViewById(resid)).setText(content);
						((TextView) findViewById(resid)).setTag(id);
					}
				});
	}

	// select time or job
	private void judgeSelectTimeOrJob(final int resid) {
		// Education picks an entry date here; work opens the job-title selector for row three.
		if (objType == EDU_TYPE) {
			showTimeSelectDialog(resid);
		} else {
			jumpSelectedUI("选择职称", TITLE_INFO, 2, 1, resid);
		}
	}

	private void showTimeSelectDialog(final int resid) {
		// The current tag seeds the date popup, with an empty string when no date was chosen yet.
		Object initDate = ((TextView) findViewById(resid)).getTag();
		DateSelectorPopup pop = new DateSelectorPopup(this, initDate == null ? ""
				: initDate.toString());
		pop.showView(findViewById(R.id.ll_parent), new OnPopupClose() {

			@Override
			public void onClose(String content, int id) {
				((TextView) findViewById(resid)).setText(
						objType == EDU_TYPE ? content.subSequence(0, 4) + "级"
								: content);
				((TextView) findViewById(resid)).setTag(content);
				// For work, the date order is checked again after every pick.
				if (objType == WORK_TYPE) {
					compareTime();
				}

			}
		});
	}

	/**
	 * Runs only when "now" is unchecked and both dates are set. When ICommonUtil.compare returns
	 * true for the start and end dates, the end date is cleared and the end-after-start toast is
	 * shown.
	 */
	private void compareTime() {
		String timeOfstart = tvFourValue.getTag() == null ? "" : tvFourValue
				.getTag().toString();
		String timeOfend = tvFiveValue.getTag() == null ? "" : tvFiveValue
				.getTag().toString();
		if (!isWorking.isChecked() && !TextUtils.isEmpty(timeOfstart)
				&& !TextUtils.isEmpty(timeOfend)) {
			if (ICommonUtil.compare(ICommonUtil.strToShortDate(timeOfstart),
					ICommonUtil.strToShortDate(timeOfend))) {
				tvFiveValue.setText("");
				tvFiveValue.setTag("");
				ToastUtil.showShort(this, "结束时间必须大于起始时间");
			}
		}
	}

	// jump select activity
	private void jumpSelectedUI(String title, String table, int columnflag,
			int hierarchy, int resid) {
		// The chosen item comes back in onActivityResult, which reads the target view id from the
		// result's "resid" extra.
		Intent intent = new Intent(this, SelectorInfoActivity.class);
		intent.putExtra("TITLE", title);
		intent.putExtra("TABLE", table);
		intent.putExtra("COLUMNFLAG", columnflag);
		intent.putExtra("HIERARCHY", hierarchy);
		intent.putExtra("RESID", resid);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("TAG", "=onActivityResult=");
		// The result code is not checked, so any returned data with a TempBean fills a row.
		if (requestCode == REQUEST_CODE && data != null) {

			TempBean tb = (TempBean) data.getSerializableExtra("data");
			if (tb != null) {
				int resid = data.getIntExtra("resid", 0);
				setSelectorData(resid, tb);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setSelectorData(int resid, TempBean data) {
		switch (resid) {
		// A missing resid reads as 0 and is ignored; otherwise the item's id becomes the tag and
		// its value the text.
		case 0:
			break;
		default:
			((TextView) findViewById(resid)).setTag(data.getId());
			((TextView) findViewById(resid)).setText(data.getValue());
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onLeftButtonClick(View view) {
		// The left title button behaves like the back key and closes the screen without setting a
		// result.
		this.onBackPressed();
	}

	@Override
	public void onRightButtonClick(View view) {
		// 不能删除当前工作
		if (isWorking.isChecked()) {
			ToastUtil.showShort(this, "不能删除的当前工作");
		} else {
			// itemTag is passed along so the caller can remove the entry at that position.
			delEduOrWorkInfo(
					objType == EDU_TYPE ? "https://m.medapp.example/user/experience/deleduinfo"
							: "https://m.medapp.example/user/experience/delworkinfo",
					itemTag);
		}

	}
}
