/*
 * Lets the user pick a hospital by typing a keyword. Each change that leaves text in the field
 * runs a LIKE query on the local HospitalBean table, turns the rows into TempBean id/value pairs
 * and shows them; an empty result reveals the add-other row. Choosing a row, or the "其他" option,
 * returns that TempBean plus the caller's RESID extra (as "resid") with result code 0, then
 * finishes. The clear icon empties the field, and cancel goes back.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.HospitalAndDepartmentAndJobAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.entity.HospitalBean;
import com.welvilin.iknowdoctor.entity.TempBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@ContentView(R.layout.gui_search_hospital)
public class SearchHospitalActivity extends BaseActivity {
	@ViewInject(R.id.hospital_listview)
	private ListView mHospitalListview;
	@ViewInject(R.id.et_search)
	private EditText et_search;
	@ViewInject(R.id.search_hospital_clear)
	private ImageView search_hospital_clear;
	@ViewInject(R.id.other_hospital)
	private TextView other_hospital;
	@ViewInject(R.id.addOtherHospital)
	private LinearLayout mAddOtherHospital;
	private HospitalAndDepartmentAndJobAdapter adapter;
	/**
	 * Read from the "RESID" extra (default 0) and returned unchanged, so the caller can tell which
	 * request the answer belongs to.
	 */
	private int resid = 0;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		getIntentData();
		onTextChangeListener();
		onSelected();
		onSelectOtherOption();
	}

	private void getIntentData() {
		resid = getIntent().getIntExtra("RESID", 0);
	}

	/**
	 * 其他按钮监听
	 */
	private void onSelectOtherOption() {
		other_hospital.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TempBean other = new TempBean();
				// The caller receives id "-9999" with the value "其他" for this choice.
				other.setId(String.valueOf(-9999));
				other.setValue("其他");
				onSelectedBack(other);
				finish();
			}
		});
	}

	/**
	 * 监听列表项被选中
	 */
	private void onSelected() {
		mHospitalListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// adapter is non-null here, because list rows exist only after setData has created
				// it.
				TempBean bean = (TempBean) adapter.getItem(position);
				onSelectedBack(bean);
				finish();
			}
		});
	}

	/**
	 * 点击的数据回调Activity
	 * 
	 * @param data
	 */
	private void onSelectedBack(TempBean data) {
		Intent intent = new Intent();
		intent.putExtra("data", data);
		intent.putExtra("resid", resid);
		// Puts the chosen bean under "data" and the echoed resid under "resid".
		setResult(0, intent);
		finish();
	}

	/**
	 * 监听输入框文字变化
	 */
	private void onTextChangeListener() {
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Deleting down to empty runs no search, so the last results stay on screen; only
				// the clear icon hides, in afterTextChanged.
				if (s.length() > 0) {
					search(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					search_hospital_clear.setVisibility(View.VISIBLE);
				} else {
					search_hospital_clear.setVisibility(View.GONE);
				}
			}
		});
	}

	@OnClick({ R.id.search_hospital_clear, R.id.btn_hospital_cancle })
	public void titleImageButtonClick(View v) {
		switch (v.getId()) {
		case R.id.search_hospital_clear:
			// Clearing fires the watcher with empty text, which hides the clear icon without
			// searching.
			et_search.setText("");
			break;
		case R.id.btn_hospital_cancle:
			onBackPressed();
			finish();
			break;
		}
	}

	/**
	 * 按关键字搜索医院
	 * 
	 * @param key
	 */
	protected void search(String key) {
		List<TempBean> list = query(key, HospitalBean.class);
		setData(list);
	}

	/**
	 * For a non-null list, the list is shown and the add-other row is hidden first.
	 */
	private void setData(List<TempBean> list) {
		if (list != null) {
			if (adapter == null) {
				adapter = new HospitalAndDepartmentAndJobAdapter(this, list);
				mHospitalListview.setAdapter(adapter);
			} else {
				adapter.reSetData(list);
			}
			mAddOtherHospital.setVisibility(View.GONE);
		}
		// An empty result shows the add-other row. A non-empty one hides it in the branch above,
		// and a failed lookup (null) leaves the screen as it was.
		if (list != null && list.size() <= 0) {
			mAddOtherHospital.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 查询数据库并输出结果
	 * 
	 * @param key
	 * @param clazz
	 * @return
	 */
	private <T> List<TempBean> query(String key, Class<T> clazz) {
		// Uses the database helper shared across the application.
		DbUtils dbUtils = MyApplication.dbUtils;
		List<TempBean> data = new ArrayList<TempBean>();
		try {
			// 查找数据库
			List<HospitalBean> beans = dbUtils.findAll(Selector
					.from(clazz)
					.where("hospital_name", "LIKE",
							"%" + key + "%"));
			// No matching rows returns the empty list, which shows the add-other row; a
			// DbException returns null, which leaves the screen unchanged.
			if (beans != null && beans.size() > 0) {
				for (Iterator<HospitalBean> iterator = beans.iterator(); iterator
						.hasNext();) {
					HospitalBean hospitalBean = iterator.next();
					TempBean bean = new TempBean();
					bean.setId(String.valueOf(hospitalBean.getId()));
					bean.setValue(hospitalBean.getHospital_name());
					data.add(bean);
				}
				return data;
			}
		} catch (DbException e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

}
