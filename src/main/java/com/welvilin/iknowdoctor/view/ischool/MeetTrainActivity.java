/*
 * Shows three web-backed pages in a swipeable pager under a row of tab views, where each page is a
 * BaseUI handed its own address when the adapter instantiates it. onBuild wires the adapter and
 * page listener, fills the page list, then makes each tab child a click target whose id is its
 * page index. Swipes update the tab states through onPageSelected, and tab clicks move the pager.
 * Back presses step back in the current page's WebView history first and leave the activity only
 * when that history is empty.
 */
package com.welvilin.iknowdoctor.view.ischool;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.base.BaseUI;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.widget.ViewPagerPlus;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议培训
 * 
 */
@ContentView(R.layout.gui_iknowdoctor_school)
public class MeetTrainActivity extends BaseActivity implements
		OnTitleButtonClickCallBack, ViewPagerPlus.OnPageChangeListener, View.OnClickListener {

	/**
	 * Must equal the three entries in url and the three pages added by initPager, because the
	 * adapter indexes both by position.
	 */
	public static final int PAGER_ITEM_COUNT = 3;
	/**
	 * Lets changeTabStyle re-enable the previously selected tab.
	 */
	private int prePosition = 0;

	@ViewInject(R.id.mViewPager)
	private ViewPagerPlus viewPager;
	@ViewInject(R.id.indicator_layout)
	private LinearLayout mIndicatorLayout;
	private MyViewPagerAdapter adapter;

	private static final String[] url = {
			"http://d.portal.example/info/cooperate/meetingshow",
			"http://d.portal.example/info/cooperate/studyshow",
			"http://d.portal.example/info/cooperate/trainingshow"};

	private List<BaseUI> pagers = new ArrayList<BaseUI>();

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		initViewPager();
		setOnTabClickListener();
	}
	
	/**
	 * 填充viewpager
	 */
	private void initViewPager() {
		adapter = new MyViewPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		// The list is filled after setAdapter but must hold all three pages before the pager
		// instantiates any item, since instantiateItem reads pagers.get(position).
		initPager();

	}

	/**
	 *初始化viewpager
	 */
	private void initPager() {
		pagers.add(new MeetUI(this));
		pagers.add(new StudyUI(this));
		pagers.add(new TrainUI(this));
	}

	/**
	 * 设置点击事件
	 */
	private void setOnTabClickListener() {
		for (int i = 0; i < mIndicatorLayout.getChildCount(); i++) {
			mIndicatorLayout.getChildAt(i).setOnClickListener(this);
			// Each id is overwritten with the child index so onClick can pass v.getId() straight
			// to setCurrentItem; for example the second tab gets id 1 and shows page 1.
			mIndicatorLayout.getChildAt(i).setId(i);
		}
	}

	@Override
	public void onTitleLayoutChange() {
		changeTitleLayout();
	}

	@SuppressWarnings("static-access")
	private void changeTitleLayout() {

		Bundle bundle = new Bundle();
		bundle.putInt("key", Contants.TitleLayoutStyle.IKNOWODOCTOR_SCHOOL_TITLE_LAYOUT_INDEX);
		bundle.putString("value", this
				.getString(R.string.str_iknowdoctor_school));
		// This activity is registered as the title callback before the bundle is broadcast, so the
		// left title button reaches onLeftButtonClick.
		TitleManager.getInstance().init(MeetTrainActivity.this);
		TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
		ObserverManager.getInstance().updateUI(bundle);
	}

	@Override
	public void onLeftButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onRightButtonClick(View v) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		changeTabStyle(position);
	}

	/**
	 *改变界面样式
	 * 
	 * @param position
	 */
	private void changeTabStyle(int position) {
		// Disables the newly selected tab and re-enables the previous one; prePosition is updated
		// even when the guard fails. Example: moving from page 0 to page 2 disables tab 2, enables
		// tab 0, then sets prePosition to 2.
		if (position >= 0 && position != -2) {
			TextView curTab = (TextView) mIndicatorLayout.getChildAt(position);
			TextView preTab = (TextView) mIndicatorLayout
					.getChildAt(prePosition);
			curTab.setEnabled(false);
			preTab.setEnabled(true);
		}
		prePosition = position;
	}

	/**
	 * 获取ViewPager当前页对应的WebView
	 * 
	 * @return
	 */
	private WebView getCurrentWebView() {
		return pagers.get(viewPager.getCurrentItem()).getWebView();
	}

	@Override
	public void onClick(View v) {
		viewPager.setCurrentItem(v.getId());

	}

	/**
	 * 按键监听(此方法用于重写系统回退键，点击回退键时，webview可以返回上一次网页，而不是直接关闭整个页面)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView mWebView = getCurrentWebView();

		boolean ret = false;

		// The back key is consumed only when the current WebView has history; any other key, or
		// back with no history, goes to the default handling.
		if (mWebView != null && (keyCode == KeyEvent.KEYCODE_BACK)
				&& mWebView.canGoBack()) {
			mWebView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;

	}

	/**
	 * 处理回退按钮
	 */
	@Override
	public void onBackPressed() {

		WebView mWebView = getCurrentWebView();
		// Same history check as onKeyDown, also reached from the title's left button through
		// onLeftButtonClick.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}

	}


	/**
	 * 适配器
	 * 
	 */
	class MyViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGER_ITEM_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's root view itself, so identity comparison matches
			// a view to its item.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BaseUI child = pagers.get(position);
			View rootView =null;
			if (child!=null) {
				// setData gets the address at the same index each time the page is instantiated,
				// including after the pager has destroyed it.
				child.setData(url[position]);				
				container.addView(child.getRootView());
				rootView=child.getRootView();
			}
			return rootView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

	}

	@Override
	public void onQuit() {
		if (viewPager != null) {
			// The null check makes a second call do nothing once viewPager and pagers are cleared.
			viewPager.removeAllViews();
			pagers.clear();
			viewPager = null;
			pagers = null;
		}
	}

}
