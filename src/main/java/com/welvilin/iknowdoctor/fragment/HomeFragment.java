/*
 * Builds the news home page: a row of tabs created from the server's news payload, a
 * pull-to-refresh list for the selected tab with an auto-scrolling banner as its header, and a
 * popup of search entries. If a cached payload exists it is rendered at once and then refreshed;
 * otherwise the list is fetched from the network. The first successful parse adds the tabs and
 * then wires listeners, header, banner and refresh handling in a fixed order, and later parses
 * only swap the adapter's list. The full payload in news and the latest page response in mNewsTemp
 * are shared by tab switching and paging.
 */
package com.welvilin.iknowdoctor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.widget.pulltofresh.PullToRefreshBase;
import com.lidroid.xutils.widget.pulltofresh.PullToRefreshBase.OnRefreshListener;
import com.lidroid.xutils.widget.pulltofresh.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.GlobalParams;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.NewsAdapter;
import com.welvilin.iknowdoctor.base.BaseFragment;
import com.welvilin.iknowdoctor.entity.News;
import com.welvilin.iknowdoctor.entity.News.TabNews;
import com.welvilin.iknowdoctor.entity.News.TabNewsItem;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.HttpUtil.onComplete;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.MedicineDictionaryActivity;
import com.welvilin.iknowdoctor.view.NewsContentActivity;
import com.welvilin.iknowdoctor.view.search.SearchActivity;
import com.welvilin.iknowdoctor.widget.AutoScrollViewPager;
import com.welvilin.iknowdoctor.widget.AutoScrollViewPager.BannerItem;
import com.welvilin.iknowdoctor.widget.ButtonOnderLine;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能: 首页fragment
 */
@SuppressLint("NewApi")
public class HomeFragment extends BaseFragment implements OnClickListener {

	/**
	 * A tab switch shows at most this many items from the full payload.
	 */
	private final static int DEFAULT_LOAD_NUM = 10; // 默认加载单个tab条目最大数量

	/**
	 * Already starts with "?", so appending it to the list URL opens the query string.
	 */
	private static String TYPE = "?type"; // 网络请求Type

	private static String CURRENT_PAGE = "currpage"; // 网络请求Page

	/**
	 * A tab's lastpage equal to this value means another page can be requested.
	 */
	private static int MORE = 0; // 是否有更多数据

	@ViewInject(R.id.news_listview)
	private PullToRefreshListView mListView;

	@ViewInject(R.id.tabContainer)
	private LinearLayout mTabContainer;

	@ViewInject(R.id.ib_show_tool_dialog)
	private ImageButton ib_show_tool_pop;

	private NewsAdapter adapter;

	private AutoScrollViewPager mViewPager; // 轮询广告条

	private TextView mBannerTitle; // 广告标题

	private LinearLayout mDotLayout; // 小圆点容器

	private ButtonOnderLine preTabButton; // 上一个选中的tab

	private View mAdView; // listView的头部 用于添加广告条

	private PopupWindow pop;

	/**
	 * True until the first parse has built the tabs and views; onDestroyView sets it back so a
	 * recreated view builds them again.
	 */
	private boolean onFirst = true;

	/**
	 * Makes the automatic refresh after showing cached data happen only once per fragment
	 * instance, even if the view is recreated.
	 */
	private boolean isFirstAutoLoading = true;

	List<BannerItem> focusList = new ArrayList<BannerItem>();

	private News news = new News(); // 完整数据包
	/**
	 * Holds the most recent response, either the full payload or the last "more" page, so paging
	 * reads the right currpage.
	 */
	private News mNewsTemp = new News(); // 临时数据

	/**
	 * A 1-based string key into news.data, e.g. "1" for the first tab.
	 */
	private String currentTabIndex = GlobalParams.DEFAULT_LOAD_INDEX; // 当前tab索引

	@Override
	public View initView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.gui_news, null);
		return view;
	}

	@Override
	public void initData() {
		// With a cached payload the list is filled from it right away, and a pull-down refresh is
		// then started to replace it with current data.
		String cacheNews = ICommonUtil.getCacheData(mContext, "cache_news");
		if (TextUtils.isEmpty(cacheNews)) {
			loadData("http://server.example/info/news/newslist", true);
		} else {
			processData(cacheNews);
			if (isFirstAutoLoading) {
				mListView.doPullRefreshing(true, 500);
				isFirstAutoLoading = false;
			}
		}
	}

	private void initView() {
		// 添加headerview
		mAdView = View.inflate(mContext, R.layout.gui_listview_header, null);

		// 禁止上拉加载更多功能
		mListView.setPullLoadEnabled(false);
		// 启动滚动底部自动加载更多功能
		mListView.setScrollLoadEnabled(true);
		// The header must be added before setAdapter, since the ListView otherwise may not accept
		// a header view.
		mListView.getRefreshableView().addHeaderView(mAdView);

		// Requires news.data to already hold the default tab key, so this only runs after a
		// successful parse.
		adapter = new NewsAdapter(mContext,
				news.data.get(GlobalParams.DEFAULT_LOAD_INDEX).list);
		mListView.getRefreshableView().setAdapter(adapter);
	}

	private void onOperation() {

		// Runs after AddTab, because it walks the tab buttons that AddTab just created;
		// initViewPager below needs mAdView from initView.
		setTabListener(); // 设置监听

		initView(); // 初始化页面元素

		getFoucsList(); // 加载轮播数据

		initViewPager(); // 初始化viewpager轮询广告条

		setLastUpdateTime(); // 设置上次刷新时间

		onItemClickListener(); // 对listitem设置监听

		onPullToRefresh(); // 下拉刷新 上拉加载
	}

	private void getFoucsList() {
		HttpUtil.sendGet(mContext, false, "http://server.example/info/news/focuslist"
				+ getParams(), new onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				if (isSuccess) {
					processFocusData(result.toString());
				}
			}
		});
	}

	/**
	 * 设置轮询广告条数据
	 */
	private void setAdData(List<BannerItem> list) {
		// Guarded because the banner request can finish after onDestroyView has cleared
		// mViewPager.
		if (mViewPager != null) {
			mViewPager.setData(mContext, focusList);
		}
	}

	/**
	 * 处理轮播数据
	 * 
	 * @param string
	 */
	private void processFocusData(String string) {
		try {
			JSONObject JSON = new JSONObject(string);
			if ("1".equals(JSON.getString("code"))) {
				Gson gson = new Gson();
				focusList = gson.fromJson(JSON.getString("data"),
						new TypeToken<List<BannerItem>>() {
						}.getType());
				// A null or empty list leaves the banner as it was.
				if (focusList != null && focusList.size() > 0) {
					setAdData(focusList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String getParams() {
		StringBuffer sb = new StringBuffer();
		// Builds "?uid=<uid>&device_token=<token>&timestamp=<millis>" from stored user info.
		sb.append("?").append("uid").append("=")
				.append(ICommonUtil.getUserInfo(mContext, "uid")).append("&")
				.append("device_token").append("=")
				.append(ICommonUtil.getUserInfo(mContext, "token")).append("&")
				.append("timestamp").append("=")
				.append(String.valueOf(System.currentTimeMillis()));
		return sb.toString();
	}

	/**
	 * isFirst marks a full reload, which is cached and rebuilds everything; false marks a page
	 * append. A failed request only ends the refresh spinner.
	 */
	private void loadData(String url, final boolean isFirst) {
		HttpUtil.sendGet(mContext, false, url, new onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object json) {
				if (isSuccess) {
					if (isFirst) {
						ICommonUtil.setCacheData(mContext, "cache_news",
								json.toString());
						processData(json.toString());
					} else {
						processMoreData(json.toString());
					}
				} else {
					onRefreshComplete();
				}
			}
		});
	}

	/**
	 * 处理数据
	 */
	protected void processData(String json) {
		try {
			Gson gson = new Gson();
			news = gson.fromJson(json, News.class);
			// A full reload also resets the paging source, so the next "more" request starts from
			// this payload's currpage.
			mNewsTemp = news;
			updateData();
		} catch (Exception e) {
			// Any parse failure, including a null payload field used in updateData, shows a
			// service error toast and stops the refresh indicators.
			ToastUtil.showShort(mContext, getActivity().getString(R.string.str_service_error));
			onRefreshComplete();
			return;
		}
		onRefreshComplete();
	}

	/**
	 * 更新数据
	 */
	private void updateData() {
		if (onFirst) {
			AddTab(news.data); // 添加tab
			onOperation(); // 页面元素初始化
		} else {
			// Later reloads keep the tabs and only swap in the current tab's full list.
			adapter.setData(news.data.get(currentTabIndex).list);
		}
	}

	/**
	 * 加载完毕
	 */
	private void onRefreshComplete() {
		// Clears the "has more" flag and ends both refresh indicators each time a load finishes,
		// whatever its outcome.
		mListView.setHasMoreData(false);
		mListView.onPullDownRefreshComplete();
		mListView.onPullUpRefreshComplete();
	}

	/**
	 * 动态添加列表tab
	 */
	private void AddTab(Map<String, TabNews> tabs) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ButtonOnderLine btn = null;

		// Tab keys are taken as "1" to tabs.size(), so a map with three entries must hold "1", "2"
		// and "3".
		for (int i = 0; i < tabs.size(); i++) {
			btn = new ButtonOnderLine(mContext);
			btn.setBackgroundDrawable(null);
			btn.setTextPlus(tabs.get(String.valueOf(i + 1)).title);
			btn.setPadding(ICommonUtil.dip2px(mContext, 20), 0, ICommonUtil.dip2px(mContext, 15), 0);
			btn.setTextSize(16f);
			btn.setGravity(Gravity.CENTER);
			btn.setTextColor(Color.parseColor("#cecfcd"));
			btn.setLayoutParams(params);
			mTabContainer.addView(btn);
		}
		// The tab key is 1-based and child indexes are 0-based, so key "2" selects child 1.
		preTabButton = (ButtonOnderLine) mTabContainer.getChildAt(Integer
				.parseInt(currentTabIndex) - 1);
		preTabButton.setSelected(true);
	}

	private void processMoreData(String json) {
		Gson gson = new Gson();
		try {
			News more = gson.fromJson(json, News.class);
			// Only the current tab's entry of the page is appended; mNewsTemp takes the new page
			// so the following request asks for the page after it.
			TabNews tabNews = more.data.get(currentTabIndex);
			mNewsTemp = more;
			if (tabNews != null) {
				adapter.addData(tabNews.list);
			}
		} catch (Exception e) {
			ToastUtil.showShort(mContext, mContext.getString(R.string.str_service_error));
		}
		onRefreshComplete();
	}

	private void initViewPager() {
		mViewPager = (AutoScrollViewPager) mAdView.findViewById(R.id.ad_viewpager);
		mDotLayout = (LinearLayout) mAdView.findViewById(R.id.banner);
		mBannerTitle = (TextView) mAdView.findViewById(R.id.banner_title);
		mViewPager.setDotLayout(mDotLayout);
		mViewPager.setBannerTitleLayout(mBannerTitle);
		// Starts auto-scrolling with 5000 as the interval, in a cycle, before any banner data
		// arrives.
		mViewPager.startAutoScroll(5000);
		mViewPager.setCycle(true);
		mViewPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_CYCLE);
		mViewPager.setData(mContext, focusList);
	}

	/**
	 * 下拉刷新 上拉加载
	 */
	private void onPullToRefresh() {
		mListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

			/**
			 * 刷新加载最新数据
			 */
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Clearing onFirst makes the reload skip tab creation and only replace the
				// adapter's data.
				onFirst = false;
				loadData("http://server.example/info/news/newslist", true);
			}

			/**
			 * 上拉加载更多数据
			 */
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				TabNews newsTabTemp = mNewsTemp.data.get(currentTabIndex);
				// Example: with currentTabIndex "3" and currpage 2, the request is
				// ".../newslist?type=3&currpage=3".
				if (newsTabTemp != null && newsTabTemp.lastpage == MORE) {
					String more_news_url = "http://server.example/info/news/newslist"
							+ TYPE + "="
							+ currentTabIndex + "&" + CURRENT_PAGE + "="
							+ (newsTabTemp.currpage + 1);
					loadData(more_news_url, false);
				} else {
					ToastUtil.showShort(mContext, getString(R.string.str_no_has_more_data));
					onRefreshComplete();
				}
			}
		});
	}

	/**
	 * 添加listitem条目监听
	 */
	private void onItemClickListener() {
		mListView.getRefreshableView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TabNewsItem newItem = (TabNewsItem) parent
						.getItemAtPosition(position);
				if (newItem != null) {
					Intent intent = new Intent(mContext, NewsContentActivity.class);
					intent.putExtra("info_id", newItem.info_id);
					intent.putExtra("news_title", newItem.title);
					intent.putExtra("news_type", newItem.type);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 为每个tab添加点击事件
	 */
	private void setTabListener() {
		for (int i = 0; i < mTabContainer.getChildCount(); i++) {
			View tab = mTabContainer.getChildAt(i);
			tab.setOnClickListener(this);
			// Ids 0 to n-1 identify tabs; onTabClickListener adds 1 to get the data key.
			tab.setId(i);
		}
		ib_show_tool_pop.setOnClickListener(this);
	}

	// 右上角工具按钮弹出列表, 其余为tab点击
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.ib_show_tool_dialog:
			showToolPopupWindow();
			break;
		default:
			onTabClickListener(view);
			break;
		}
	}

	private void onTabClickListener(View view) {
		// The analytics event array is indexed by the tab key (id plus 1), so it needs at least
		// one more entry than there are tabs.
		MobclickAgent.onEvent(mContext, Contants.MobclickAgentEvent.HOME_TAB_CLICK_EVENT[view.getId() + 1]);
		currentTabIndex = String.valueOf(view.getId() + 1);
		// Stored globally so a later fragment starts on this tab.
		GlobalParams.DEFAULT_LOAD_INDEX = currentTabIndex;
		ButtonOnderLine curSelectedTabBtn = (ButtonOnderLine) view;
		// Tapping the tab that is already selected changes neither the list nor the highlight.
		if (preTabButton != curSelectedTabBtn) {
			onSwitchTabData(currentTabIndex);
			changeTabButtonStatus(curSelectedTabBtn);
		}
	}

	/**
	 * 改变按钮状态
	 * 
	 * @param tabButton 当前点击的按钮
	 */
	private void changeTabButtonStatus(ButtonOnderLine tabButton) {
		tabButton.setSelected(true);
		preTabButton.setSelected(false);
		preTabButton = tabButton;
	}

	private void onSwitchTabData(String tabIndex) {
		// Switching resets paging to the full payload and trims the list, e.g. 25 items are cut to
		// the first 10.
		mNewsTemp = news;
		List<TabNewsItem> list = news.data.get(tabIndex).list;
		if (list.size() > DEFAULT_LOAD_NUM) {
			list = list.subList(0, DEFAULT_LOAD_NUM);
		}
		adapter.setData(list);
	}

	/**
	 * 设置上次刷新时间
	 */
	private void setLastUpdateTime() {
		String text = ICommonUtil.getStringDate();
		mListView.setLastUpdatedLabel(text);
	}

	/**
	 * 显示右上角弹出列表
	 */
	private void showToolPopupWindow() {
		LinearLayout contentView = (LinearLayout) View.inflate(mContext, R.layout.gui_home_right_popup, null);
		pop = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new ColorDrawable(0));
		pop.setOutsideTouchable(false);
		pop.setFocusable(true);
		// Only children 0 and 2 of the popup layout get handlers; both open their screen with
		// entrance 1 and then close the popup.
		contentView.getChildAt(0).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchOnType(SearchActivity.class, 1);
				pop.dismiss();
			}
		});
		contentView.getChildAt(2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchOnType(MedicineDictionaryActivity.class, 1);
				pop.dismiss();
			}
		});
		pop.showAtLocation(ib_show_tool_pop, Gravity.TOP | Gravity.RIGHT, 0, ICommonUtil.dip2px(mContext, 60));
	}

	/**
	 * 打开检索页面
	 * 
	 * @param clazz 医学检索 药典
	 * @param entrance 入口标识
	 */
	private void searchOnType(Class clazz, int entrance) {
		Intent intent = new Intent(mContext, clazz);
		intent.putExtra("entrance", entrance);
		mContext.startActivity(intent);
	}

	@Override
	public void onDestroyView() {
		// Stops the banner and clears onFirst so that the next view rebuilds tabs and views from
		// the next parse.
		onFirst = true;
		if (mViewPager != null) {
			mViewPager.stopAutoScroll();
			mViewPager = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("资讯-HomeFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("资讯-HomeFragment");
	}
}
