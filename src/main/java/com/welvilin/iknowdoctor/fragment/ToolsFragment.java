/*
 * Tools tab whose dictionary button and search box both open the medicine dictionary screen,
 * logging click events and page start and end for analytics.
 */
package com.welvilin.iknowdoctor.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseFragment;
import com.welvilin.iknowdoctor.view.MedicineDictionaryActivity;

public class ToolsFragment extends BaseFragment{
	@Override
	public View initView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.gui_tools, null);
		return view;
	}
	
	@Override
	public void initData() {
	}

	@OnClick({R.id.ib_tools_medicine_dictionary,R.id.tv_tools_search})
	public void onClick(View v) {
		switch (v.getId()) {
			// There is no break here: a dictionary-button click falls through, so it logs both
			// events and then opens the screen.
			case R.id.ib_tools_medicine_dictionary:
				MobclickAgent.onEvent(mContext, "click_toolinto");
			case R.id.tv_tools_search:
				MobclickAgent.onEvent(mContext, "click_toolsearchbox");
				startActivity(new Intent(mContext,MedicineDictionaryActivity.class));
				break;
			default:
				break;
	    }
    }
	
    @Override
    public void onResume() {
    	super.onResume();
		// Paired with onPageEnd in onPause so the tab's visible time is recorded.
		MobclickAgent.onPageStart("工具-ToolsFragment");
    }

    @Override
    public void onPause() {
    	super.onPause();
		MobclickAgent.onPageEnd("工具-ToolsFragment");
    }

}
