/*
 * Loads a drug list grouped into categories and shows it in one ListView, whose adapter switches
 * between category rows and drug rows. The adapter's arrow flag marks category mode. Tapping a
 * category swaps in its children, tapping a drug opens MedicineDetialActivity, and back from drug
 * rows restores the categories from the kept drugsBean before back closes the screen.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.HospitalAdapter;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.entity.DrugsBean;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.view.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 药品词典
 * @name MedicineDictionaryActivity
 */
@ContentView(R.layout.gui_medicine_dictionary)
public class MedicineDictionaryActivity extends BaseActivity implements AdapterView.OnItemClickListener, OnTitleButtonClickCallBack {

	@ViewInject(R.id.medicine_listview)
	private ListView mListview;

	/**
	 * Backing list handed to the adapter; processData clears and refills it.
	 */
	private List<DrugsBean.Drugs> medicineList = new ArrayList<DrugsBean.Drugs>();

	private HospitalAdapter adapter;
	
	/**
	 * Last parsed response, kept so that back can restore the category level.
	 */
	DrugsBean drugsBean = null;

	/**
	 * titile 布局发生改变  回调的方法
	 */
	@Override
	public void onTitleLayoutChange() {
		changeTitleLayout();
	}

	/**
	 * Build 方法
	 */
	@Override
	protected void onBuild(Bundle savedInstanceState) {
		mListview.setOnItemClickListener(this);

		onLoad();
	}

	/**
	 * changeTitleLayout(tilte 布局要更改成该页面的)
	 */
	private void changeTitleLayout() {
		Bundle bundle = new Bundle();
		bundle.putInt("key", Contants.TitleLayoutStyle.MEDICINE_TOOL_TITLE_LAYOUT_INDEX);
		bundle.putString("value", "药物宝典");

		TitleManager.getInstance().init(this);
		TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
		ObserverManager.getInstance().updateUI(bundle);
	}
	
	private void onLoad() {
		// getParams_2 returns an empty string, so the list URL has no query; a failed request
		// leaves the list empty.
		HttpUtil.sendGet(this, "http://service.example/meditool/tools/drugslist" + getParams_2(), new HttpUtil.onComplete() {
			
			@Override
			public void onResult(boolean isSuccess, Object result) {
				if(isSuccess) {
					processData(result.toString());
				}
			}
		});
	}
	private String getParams_2() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

	protected void processData(String result) {
		medicineList.clear();
		Gson gson = new Gson();
		drugsBean = gson.fromJson(result, DrugsBean.class);
		if (drugsBean != null) {
			medicineList.addAll(drugsBean.data);
			
			// The adapter is created only on the first non-null parse, over medicineList.
			if (null == adapter) {
				adapter = new HospitalAdapter<DrugsBean.Drugs>(MedicineDictionaryActivity.this, medicineList, true);
				mListview.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * onItemClick
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// In category mode, a tap on a category without children is ignored; only a non-empty list
		// switches the adapter to drug rows.
		if (adapter.isArrow()) {
			MobclickAgent.onEvent(MedicineDictionaryActivity.this, "click_drugcat");
			DrugsBean.Drugs item = (DrugsBean.Drugs) adapter.getItem(position);
			if (null != item.list && item.list.size() > 0) {
				adapter.setArrow(false);
				adapter.reSetData(item.list);
			}
		} else {
			DrugsBean.Drugs.DrugsChild child = (DrugsBean.Drugs.DrugsChild) adapter.getItem(position);
			Intent intent = new Intent(MedicineDictionaryActivity.this, MedicineDetialActivity.class);
			// The extra names drug_title and detail_id match the ones MedicineDetialActivity
			// reads.
			intent.putExtra("drug_title", child.common_name);
			intent.putExtra("detail_id", child.id);
			startActivity(intent);
		}
	}
	
	@Override
	public void onBackPressed() {
		// 列表未加载时直接返回
		if (adapter == null || adapter.isArrow()) {
			super.onBackPressed();
		} else {
			// From drug rows, back restores the category level instead of closing.
			adapter.setArrow(true);
			adapter.reSetData(drugsBean.data);
		}
	}

	/**
	 * 右边按钮点击回调的方法 
	 */
	@Override
	public void onRightButtonClick(View view) {
		MobclickAgent.onEvent(MedicineDictionaryActivity.this, "click_drugcatsearch");
		Intent searintent = new Intent(this,SearchActivity.class);
		searintent.putExtra("entrance", 2);
		startActivity(searintent);
	}

	@Override
	public void onLeftButtonClick(View view) {
		// Title back follows the same two-level rule as the back key.
		onBackPressed();
	}

}
