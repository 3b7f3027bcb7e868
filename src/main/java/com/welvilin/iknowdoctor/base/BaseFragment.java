/*
 * Base for fragments. It keeps the attached activity as mContext, builds the view through
 * initView, injects the annotated views and click handlers into that view, and then calls
 * initData.
 */
package com.welvilin.iknowdoctor.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;

public abstract class BaseFragment extends Fragment {
	protected Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set in onAttach, which runs before onCreateView, so initView and initData can use it.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = initView(inflater);
		ViewUtils.inject(this, view);// 注入view和事件
		initData();
		return view;
	}

	/**
	 * 可写可不写，接收MainActivity转来的广播数据
	 */
	public void setData(Bundle bundle) {

	}

	public abstract View initView(LayoutInflater inflater);

	public abstract void initData();
}
