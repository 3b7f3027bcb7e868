/*
 * Searches news and medicines together. Pressing Enter posts the keyword, uid, page 0 and a
 * timestamp to the server's merged search. A code-1 reply fills the news and med lists and their
 * last-page flags, then a Handler rebuilds the parallel group-title and child-list lists in an
 * order chosen by the "entrance" extra, pushes them to the adapter and expands every group. Group
 * clicks are swallowed, and child clicks open a news or medicine detail screen depending on the
 * item's type. The adapter is given the same list and map objects that the handler rebuilds.
 */
package com.welvilin.iknowdoctor.view.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.entity.SearchAllListBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.MedicineDetialActivity;
import com.welvilin.iknowdoctor.view.NewsContentActivity;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 搜索界面：此界面能够检索资讯和药品信息
 * 
 *
 */
@ContentView(R.layout.gui_searchall)
public class SearchActivity extends BaseActivity {

	/**
	 * The handler only tests for SEARCH_NEWS_1, so any other entrance value, including 2, puts the
	 * medicine group first.
	 */
	public static final int SEAARCH_DRUG_2 = 2;
	public static final int SEARCH_NEWS_1 = 1;
	Context context;
	int entrance;
	@ViewInject(R.id.btn_back)
	Button btn_back;
	@ViewInject(R.id.et_searchcontent)
	EditText et_searchcontent;
	@ViewInject(R.id.all_searchlist)
	ExpandableListView all_searchlist;
	@ViewInject(R.id.search_clear)
	ImageView search_clear;
	@ViewInject(R.id.search_nodata)
	RelativeLayout search_nodata;
	@ViewInject(R.id.search_nodata_txt)
	TextView search_nodata_txt;

	/**
	 * 组显示的内容，即父项的内容
	 */
	List<String> level1List = new ArrayList<String>();
	/**
	 * 子项的内容
	 */
	List<Object> level2List = new ArrayList<Object>();

	/**
	 * Replaced by the server's lists when a search returns results, and cleared in place when it
	 * returns none.
	 */
	List<SearchAllListBean.News> news = new ArrayList<SearchAllListBean.News>();;
	List<SearchAllListBean.Med> med = new ArrayList<SearchAllListBean.Med>();

	Handler handler;

	private String uid;
	private String keyWord;
	/**
	 * Last-page flags from each section's flag field; the handler copies them into lastPageMap for
	 * the adapter.
	 */
	private int isLastNewsPage = 0;
	private int isLastMedPage = 0;
	SearchExpandableAdapter searchListAdapter;

	Logger logger = MyApplication.logger;

	/**
	 * Keys "isLastNewsPage" and "isLastMedPage" are set only when their group is added.
	 */
	private Map<String, Integer> lastPageMap = new HashMap<String, Integer>();

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		context = this;
		logger.debug("this is gui_searchall");

		// A launch without the extra behaves like a news search, with news listed first.
		entrance = this.getIntent().getIntExtra("entrance", SEARCH_NEWS_1);

		uid = ICommonUtil.getUserInfo(context, "uid");

		// keyWord is still null here; adapterDataChange passes the real keyword after each search.
		searchListAdapter = new SearchExpandableAdapter(this, level1List, level2List, keyWord, lastPageMap);
		all_searchlist.setAdapter(searchListAdapter);

		initOnListeren();

		// Only the search callback posts to this Handler, so it exists before any search can be
		// sent.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:

					// Each result rebuilds both lists from scratch so that title i always pairs
					// with child list i, the pairing the child-click handler depends on.
					level1List.clear();
					level2List.clear();

					// With entrance 1 and both sections non-empty the groups are news then
					// medicine; entrance 2 gives medicine then news; if only medicines came back,
					// medicine is group 0 either way.
					if (entrance == SEARCH_NEWS_1) {

						if (news.size() > 0) {

							level1List.add("资讯");
							level2List.add(news);
							lastPageMap.put("isLastNewsPage", isLastNewsPage);

						}
						if (med.size() > 0) {

							level1List.add("药物（根据适应症、药物分类匹配）");
							lastPageMap.put("isLastMedPage", isLastMedPage);
							level2List.add(med);

						}
						adapterDataChange();
					} else {

						if (med.size() > 0) {

							level1List.add("药物（根据适应症、药物分类匹配）");
							level2List.add(med);
							lastPageMap.put("isLastMedPage", isLastMedPage);
						}
						if (news.size() > 0) {

							level1List.add("资讯");
							level2List.add(news);
							lastPageMap.put("isLastNewsPage", isLastNewsPage);
						}
						adapterDataChange();
					}

					break;
				}
			};
		};

	}

	/**
	 * Pushes the rebuilt lists to the adapter and expands every group, since group clicks are
	 * blocked and users cannot expand groups themselves. With no groups, it shows the no-result
	 * text with the keyword highlighted.
	 */
	private void adapterDataChange() {
		searchListAdapter.setData(level1List, level2List, keyWord, lastPageMap);

		for (int i = 0; i < level1List.size(); i++) {
			all_searchlist.expandGroup(i);
		}

		if (level1List.size() > 0) {
			search_nodata.setVisibility(View.GONE);
		} else {
			Spanned text = Html.fromHtml("没有找到“<font color=#00C2fa>" + keyWord + "</font>”相关结果");
			search_nodata_txt.setText(text);
			search_nodata.setVisibility(View.VISIBLE);
		}
	}

	private void initOnListeren() {
		// 组的点击事件屏蔽
		all_searchlist.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView arg0, View arg1, int arg2, long arg3) {
				// Because groups can't be collapsed, every result stays visible once
				// adapterDataChange has expanded it.
				return true; // true 为屏蔽组的点击事件
			}
		});

		all_searchlist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// Each group's child list holds only News or only Med items, so the item's runtime
				// type picks the detail screen.
				if (((List<?>) level2List.get(groupPosition)).get(childPosition) instanceof SearchAllListBean.News) {
					SearchAllListBean.News news = (SearchAllListBean.News) ((List<?>) level2List.get(groupPosition)).get(
							childPosition);
					Intent intent = new Intent(context, NewsContentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("info_id", news.id);
					// news.type is 1-based into Contants.NEWS_TYPE: type 2 reads NEWS_TYPE[1]. A
					// type of 0 or below sends no title, only the type.
					if (news.type >= 1) {
						bundle.putString("news_title", Contants.NEWS_TYPE[news.type - 1]);
					}
					bundle.putString("news_type", String.valueOf(news.type));
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (((List<?>) level2List.get(groupPosition)).get(childPosition) instanceof SearchAllListBean.Med) {
					SearchAllListBean.Med med = (SearchAllListBean.Med) ((List<?>) level2List.get(groupPosition)).get(childPosition);

					Intent intent = new Intent(context, MedicineDetialActivity.class);
					intent.putExtra("drug_title", med.name);
					intent.putExtra("detail_id", med.id);
					startActivity(intent);
				}
				// Returning false reports the click as not handled by this listener.
				return false;
			}
		});

		et_searchcontent.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 回车键抬起时触发搜索
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					keyWord = et_searchcontent.getText().toString().trim();
					// Blank input only shows a toast; no request is sent. The key event is never
					// consumed here.
					if (keyWord.length() == 0) {

						ToastUtil.showShort(context, "别逗了，啥都没有写！");
					} else {
						loadAllData();
					}
				}
				return false;
			}
		});

		et_searchcontent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				if (text.length() == 0) {
					search_clear.setVisibility(View.GONE);
				} else {
					search_clear.setVisibility(View.VISIBLE);
				}
			}
		});

		search_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				et_searchcontent.setText("");
			}
		});
	}

	@OnClick({ R.id.btn_back })
	public void titleImageButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			finish();
			break;
		}
	}

	/**
	 * 搜索
	 */
	private void loadAllData() {
		// getParams_2 reads keyWord when the request is built, so the request uses the text from
		// this Enter press.
		HttpUtil.sendPost(this, "http://server.example/Info/Search/mergingSearch", getParams_2(),
				new HttpUtil.onComplete() {
			@Override
			public void onResult(boolean isSuccess, Object result) {
				if (isSuccess) {
					int code = ICommonUtil.getJsonCode(context, result.toString());
					// A failure or any code other than 1 leaves the lists and views unchanged.
					switch (code) {
					case 1:
						Gson gson = new Gson();
						SearchAllListBean resultBean = gson.fromJson(result.toString(), SearchAllListBean.class);
						// If either section has items, both lists and flags are taken from the
						// reply, so one list may be empty. Otherwise both are cleared, and the
						// handler then shows the no-result text.
						if (resultBean.data.news.info.size() > 0 || resultBean.data.med.info.size() > 0) {

							news = resultBean.data.news.info;
							isLastNewsPage = resultBean.data.news.flag;

							med = resultBean.data.med.info;
							isLastMedPage = resultBean.data.med.flag;

						} else {
							news.clear();
							med.clear();
						}
						handler.sendEmptyMessage(0);
						break;
					}
				}

			}
		});
	}

	/**
	 * Body fields: the stored uid, the raw keyword, page fixed at "0", and the current time in
	 * milliseconds as the timestamp.
	 */
	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("keyword", keyWord);
		params.addBodyParameter("page", "0");
		params.addBodyParameter("timestamp", System.currentTimeMillis() + "");
		return params;
	}

}
