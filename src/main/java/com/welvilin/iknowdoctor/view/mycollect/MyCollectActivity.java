/*
 * Hosts a three-page ViewPager of favorites fragments (documents, news, drugs) under a tab row
 * with a sliding cursor underline, plus an edit/cancel pair of title buttons. The static
 * isEditeFlg is shared with the fragments. While it is true, tab clicks, page-selection updates,
 * cursor moves and pager touches are all ignored, which keeps the user on the page being edited.
 * Edit starts only if the current page's fragment already holds items, and cancel tells that same
 * fragment to stop editing. onCreate must inject views before it wires the tabs, sizes the cursor
 * and builds the pager, because all three use the injected fields.
 */
package com.welvilin.iknowdoctor.view.mycollect;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：我的收藏页面
 */
@ContentView(R.layout.gui_mycollect)
public class MyCollectActivity extends FragmentActivity  {

	@ViewInject(R.id.collect_title_back)
	ImageButton collect_title_back;
	@ViewInject(R.id.collect_cursor)
	TextView collect_cursor;
	@ViewInject(R.id.collect_tab_mydocument)
	TextView collect_tab_mydocument;
	@ViewInject(R.id.collect_tab_news)
	TextView collect_tab_news;
	@ViewInject(R.id.collect_tab_drug)
	TextView collect_tab_drug;
	@ViewInject(R.id.myviewpage)
	ViewPager viewpage;
	@ViewInject(R.id.collect_title_edit)
	Button collect_title_edit;
	@ViewInject(R.id.collect_title_cancle)
	Button collect_title_cancle;

	/**
	 * Static so the fragments can read it: MyDocumentFragment checks it before opening a row. Only
	 * the edit and cancel buttons and leaving the screen change it.
	 */
	public static boolean isEditeFlg = false;

	public static int RESULT_NEWS_CODE_10 = 10;
	public static int RESULT_DRUG_CODE_20 = 20;
	Context context;

	private ArrayList<Fragment> fragmentList;
	MyFragmentPagerAdapter mypageAdapter;
	/**
	 * Last page selected outside edit mode; onPageScrolled measures the cursor's position from it.
	 */
	private int currIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		isEditeFlg = false; // a screen left by the back key in edit mode does not block this one
		initTabListener();
		InitCoursorBar();
		InitViewPager();
	}

	private void initTabListener() {
		collect_tab_mydocument.setOnClickListener(new MyOnClickListener(0));
		collect_tab_news.setOnClickListener(new MyOnClickListener(1));
		collect_tab_drug.setOnClickListener(new MyOnClickListener(2));
		collect_tab_mydocument.setSelected(true);
	}

	private void InitViewPager() {
		fragmentList = new ArrayList<Fragment>();
		Fragment mydf = new MyDocumentFragment();
		Fragment mynf = new MyNewsFragment();
		Fragment mydrf = new MyDrugFragment();
		// The order is fixed because titleButtonClick casts fragmentList.get(0), get(1) and get(2)
		// to these exact types by pager index.
		fragmentList.add(0, mydf);
		fragmentList.add(1, mynf);
		fragmentList.add(2, mydrf);

		mypageAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),
				fragmentList);
		viewpage.setAdapter(mypageAdapter);
		viewpage.setCurrentItem(0);
		viewpage.setOnPageChangeListener(new MyOnPageChangeListener());
		viewpage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the pager cannot be swiped while editing;
				// otherwise the activity's onTouchEvent result decides.
				return isEditeFlg ? true : onTouchEvent(event);
			}
		});
	}

	private void InitCoursorBar() {
		Display currentDisplay = getWindow().getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		currentDisplay.getMetrics(dm);
		// Three tabs share the width equally, so the cursor is one third of the screen; for
		// example, 1080 px gives a 360 px cursor.
		int tabLineLength = dm.widthPixels / 3;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) collect_cursor
				.getLayoutParams();
		lp.width = tabLineLength;
		collect_cursor.setLayoutParams(lp);
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			if(!isEditeFlg){
				viewpage.setCurrentItem(index);
			}
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int currid) {
			if(!isEditeFlg){
				currIndex = currid;
				switch (currid) {
					case 0:
						collect_tab_mydocument.setSelected(true);
						collect_tab_news.setSelected(false);
						collect_tab_drug.setSelected(false);
						break;
					case 1:
						collect_tab_news.setSelected(true);
						collect_tab_mydocument.setSelected(false);
						collect_tab_drug.setSelected(false);
						break;
					case 2:
						collect_tab_drug.setSelected(true);
						collect_tab_news.setSelected(false);
						collect_tab_mydocument.setSelected(false);
						break;
				}
			}
		}

		@Override
		public void onPageScrolled(int currId, float offsetpct, int offsetpix) {
			if(!isEditeFlg){
				LinearLayout.LayoutParams curl = (LinearLayout.LayoutParams) collect_cursor
						.getLayoutParams();
				// Dragging forward reports currId equal to currIndex with offset rising: at
				// currIndex 1, cursor 360 and offset 0.5, the margin is 360 + 180 = 540.
				if (currIndex == currId) {
					curl.leftMargin = (int) (currIndex * collect_cursor.getWidth() + collect_cursor
							.getWidth() * offsetpct);
				} else if (currIndex > currId) {
					curl.leftMargin = (int) (currIndex * collect_cursor.getWidth() - (1 - offsetpct)
							* collect_cursor.getWidth());
				}
				collect_cursor.setLayoutParams(curl);
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * Serves the pre-built fragments from the list handed in, so the pager and titleButtonClick
	 * refer to the same instances.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public List<Fragment> fragmentList;

		public MyFragmentPagerAdapter(FragmentManager fm,
									  List<Fragment> fragmentList) {
			super(fm);
			this.fragmentList = fragmentList;
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return fragmentList.get(arg0);
		}

	}

	/**
	 * 返回按钮
	 *
	 * @param view
	 */
	@OnClick(R.id.collect_title_back)
	public void onClick(View view) {
		// Clears the shared edit flag before finishing, so the fragments do not see a stale edit
		// state.
		switch (view.getId()) {
			case R.id.collect_title_back:
				onBackPressed();
				isEditeFlg = false;
				finish();
				break;
		}
	}

	/**
	 * 编辑和取消按钮
	 *
	 * @param view
	 */
	@OnClick({R.id.collect_title_edit, R.id.collect_title_cancle })
	public void titleButtonClick(View view) {
		switch (view.getId()) {
			//编辑
			case R.id.collect_title_edit:
				// Edit mode is entered only when the current page's list is non-empty; otherwise a
				// toast says nothing has been collected and the buttons stay as they were.
				switch (viewpage.getCurrentItem()) {
					case 0:
						MyDocumentFragment myDocumentFragment = (MyDocumentFragment)fragmentList.get(0);
						if(myDocumentFragment.docList != null && myDocumentFragment.docList.size()>0){
							isEditeFlg = true;
							collect_title_edit.setVisibility(View.GONE);
							collect_title_cancle.setVisibility(View.VISIBLE);
							myDocumentFragment.onListStartEdit();
						}else{
							ToastUtil.showShort(context, "您还没有收藏任何文献");
						}
						break;
					case 1:
						MyNewsFragment myNewsFragment = (MyNewsFragment)fragmentList.get(1);
						if(myNewsFragment.newsList != null && myNewsFragment.newsList.size() > 0){
							isEditeFlg = true;
							collect_title_edit.setVisibility(View.GONE);
							collect_title_cancle.setVisibility(View.VISIBLE);
							myNewsFragment.onListStartEdit();
						}else{
							ToastUtil.showShort(context, "您还没有收藏任何资讯");
						}
						break;
					case 2:
						MyDrugFragment myDrugFragment = (MyDrugFragment)fragmentList.get(2);
						if(myDrugFragment.drugList != null && myDrugFragment.drugList.size() > 0){
							isEditeFlg = true;
							collect_title_edit.setVisibility(View.GONE);
							collect_title_cancle.setVisibility(View.VISIBLE);
							myDrugFragment.onListStartEdit();
						}else{
							ToastUtil.showShort(context, "您还没有收藏任何药物");
						}
						break;
				}
				break;
			case R.id.collect_title_cancle:
				// The flag is cleared before onListStopEdit runs. MyDocumentFragment also reaches
				// this branch by clicking this button after a successful delete.
				isEditeFlg = false;
				collect_title_edit.setVisibility(View.VISIBLE);
				collect_title_cancle.setVisibility(View.GONE);
				switch (viewpage.getCurrentItem()) {
					case 0:
						MyDocumentFragment myDocumentFragment = (MyDocumentFragment)fragmentList.get(0);
						myDocumentFragment.onListStopEdit();
						break;
					case 1:
						MyNewsFragment myNewsFragment = (MyNewsFragment)fragmentList.get(1);
						myNewsFragment.onListStopEdit();
						break;
					case 2:
						MyDrugFragment myDrugFragment = (MyDrugFragment)fragmentList.get(2);
						myDrugFragment.onListStopEdit();
						break;
				}
				break;
		}
	}
}
