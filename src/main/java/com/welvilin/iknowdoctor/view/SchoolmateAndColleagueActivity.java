/*
 * Shows the user's schoolmates and colleagues in an expandable list, grouped by names that come
 * from the server. onBuild registers the child-click handler and posts a request carrying uid,
 * token, timestamp and the build fingerprint. A successful response with code "1" is parsed into
 * RelativeBean and split into group names plus child lists keyed by group index, then shown
 * through an adapter that is created once. Tapping a friend opens UserZoneActivity for that user.
 * The left title button finishes the activity, and a title layout change re-registers this
 * activity with TitleManager.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.SchoolmateAndColleagueAdapter;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.entity.RelativeBean;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.personal.EduAndWorkInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.gui_add_friends)
public class SchoolmateAndColleagueActivity extends BaseActivity implements
		ExpandableListView.OnChildClickListener, OnTitleButtonClickCallBack {
	@ViewInject(R.id.schoolmate_and_colleague_listview)
	private ExpandableListView listview;
	/**
	 * groupData and childData run in parallel: group name i matches key i in childData, and
	 * onChildClick relies on this.
	 */
	private List<String> groupData = new ArrayList<String>();
	private Map<Integer, List<RelativeBean.Friend>> childData = new HashMap<Integer, List<RelativeBean.Friend>>();
	public static final int NO_ADD_STATUS = 0;
	public static final int WAITE_CHECK = 1;
	SchoolmateAndColleagueAdapter adapter;
	Context context;

	@Override
	public void onLeftButtonClick(View view) {
		finish();
	}

	@Override
	public void onRightButtonClick(View view) {

	}

	@Override
	public void onTitleLayoutChange() {
		changeTitleLayout();
	}

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		context = this;
		listview.setOnChildClickListener(this);
		onLoadData();
	}

	/**
	 * TitleManager is initialised with this activity and given it as callback before the bundle
	 * with the layout index and title text is broadcast through ObserverManager.
	 */
	private void changeTitleLayout() {
		Bundle bundle = new Bundle();
		bundle.putInt("key", Contants.TitleLayoutStyle.SCHOOLMATE_AND_COLLEAGUE_TITLE_LAYOUT_INDEX);
		bundle.putString("value", "校友和同事");
		TitleManager.getInstance().init(this);
		TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
		ObserverManager.getInstance().updateUI(bundle);
	}

	private void onLoadData() {
		HttpUtil.sendPost(context,
				"https://d.service.example/social/relation/mixmatelist", getParams_2(),
				new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object result) {
						// A failed request is ignored, so the list stays empty.
						if (isSuccess) {
							Log.d("CHAT", result.toString());
							processData(result.toString());
						}
					}
				});
	}

	private void processData(String result) {
		try {
			JSONObject object = new JSONObject(result);
			// The code is compared as the string "1"; a missing "code" makes getString throw a
			// JSONException, which is caught and printed below.
			if (object.getString("code").equals("1")) {
				Gson gson = new Gson();
				RelativeBean data = gson.fromJson(result,
						new TypeToken<RelativeBean>() {
						}.getType());
				if (data != null) {
					// divisionData must fill the collections before setAdapter builds the adapter
					// from them.
					divisionData(data);
					setAdapter(data);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拆分数据
	 * 
	 * @param data
	 */
	private void divisionData(RelativeBean data) {
		// Appends rather than replaces. For example, groups "A" with 3 friends and "B" with none
		// give groupData ["A","B"] and childData {0: 3 friends, 1: empty list}.
		for (int i = 0; i < data.data.size(); i++) {
			childData.put(i, data.data.get(i).list);
			groupData.add(data.data.get(i).name);
		}
	}

	private void setAdapter(RelativeBean data) {
		// The adapter is created only on the first load that reaches here; the trailing 1 is
		// passed on as it stands.
		if (adapter == null) {
			adapter = new SchoolmateAndColleagueAdapter(this, groupData,
					childData, 1);
			listview.setAdapter(adapter);
		}
	}

	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid",
				ICommonUtil.getUserInfo(this, "uid"));
		params.addBodyParameter("token",
				ICommonUtil.getUserInfo(this, "token"));
		params.addBodyParameter("timestamp",
				String.valueOf(System.currentTimeMillis()));
		// Build.FINGERPRINT is the string that identifies the OS build, sent here as device_token.
		params.addBodyParameter("device_token", Build.FINGERPRINT);
		return params;
	}

	@OnClick({ R.id.iv_title_add })
	public void onClick(View v) {
		startActivity(new Intent(this, EduAndWorkInfoActivity.class));
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Looks up the friend by group key and child index; returning false leaves the click
		// unconsumed.
		RelativeBean.Friend friend = childData.get(groupPosition).get(childPosition); // 好友信息
		Intent intent = new Intent(this, UserZoneActivity.class);
		intent.putExtra("tid", friend.user_id);
		startActivity(intent);
		return false;
	}
}
