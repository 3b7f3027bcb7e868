/*
 * Base activity that injects annotated views with xUtils, joins MyApplication.activityList, then
 * calls onTitleLayoutChange and onBuild in that order, so subclasses build after injection. On
 * restart onTitleLayoutChange and onReBoot run again; on destroy it leaves the list and calls
 * onQuit.
 */
package com.welvilin.iknowdoctor.base;

import android.app.Activity;
import android.os.Bundle;

import com.lidroid.xutils.ViewUtils;
import com.welvilin.iknowdoctor.app.MyApplication;

public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		MyApplication.activityList.add(this);
		onTitleLayoutChange();
		onBuild(savedInstanceState);
	}
	
	/**
	 * 可写可不写，结构布局需改变时调用！
	 */
	public void onTitleLayoutChange(){
		
	};
	
	/**
	 * 可写可不写，需要在重启动时初始化相关数据
	 */
	public void onReBoot(){
		
	};
	
	/**
	 * 可写可不写，需要在退出程序时释放资源和保存相关数据
	 */
	public void onQuit(){
		
	};
	
	@Override
	protected void onRestart() {
		onTitleLayoutChange();
		onReBoot();
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		MyApplication.activityList.remove(this);
		onQuit();
		super.onDestroy();
	}
	
	protected abstract void onBuild(Bundle savedInstanceState);

}
