/*
 * Shows paged results of a document keyword search and opens the summary screen of a tapped
 * document. onBuild wires the pull-to-refresh list, its adapter and the input listeners, then runs
 * a first search if the launching intent carries a non-blank "keyword" extra. Pressing enter in
 * the search box, pulling to refresh and pulling to load more all go through searchData.
 * searchData sends a GET request built from keyWord and currPage. Its callback replaces or extends
 * documentList and posts message 0 to handler, which hands the list to the adapter or shows the
 * no-results text, and switches load-more on or off by isEnd.
 */
package com.welvilin.iknowdoctor.view.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.entity.DocumentJsonBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.view.DocWarehouseSummary;
import com.welvilin.iknowdoctor.xlistview.XListView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@ContentView(R.layout.gui_search_document)
public class SearchDocumentActivity extends BaseActivity implements XListView.IXListViewListener {
	Context context;
	@ViewInject(R.id.llt_document)
	LinearLayout llt_document;
	@ViewInject(R.id.et_searchcontent)
	EditText et_searchcontent;
	@ViewInject(R.id.search_clear)
	ImageView search_clear;
	@ViewInject(R.id.search_nodata)
	RelativeLayout search_nodata; //没有数据提示所在布局
	@ViewInject(R.id.search_nodata_txt)
	TextView search_nodata_txt; //关键词标识
	@ViewInject(R.id.search_document_listview)
	XListView search_document_listview;// 搜索结果List
	SearchDocumentListviewAdapter searchListAdapter;//文库listview适配器
	@ViewInject(R.id.btn_back)
	Button btn_back;
	/**
	 * The first page with data replaces this reference with the parsed list, and later pages
	 * append to it; the adapter sees a new reference only when handler passes it through setData.
	 */
	List<DocumentJsonBean.Document> documentList = new ArrayList<DocumentJsonBean.Document>();
	
	public static final int SEARCH_NEWS_1 = 1;//资讯
	public static final int SEAARCH_DRUG_2 = 2;//药品

	private String keyWord;
	private String uid;
	/**
	 * One-based page number sent to the server: a new search or a refresh resets it to 1, and
	 * load-more raises it before the request and lowers it again if no page arrives.
	 */
	private int currPage = 1;
	/**
	 * Set when a page comes back empty; handler then turns pull-to-load-more off.
	 */
	private boolean isEnd = false;
	Logger logger = MyApplication.logger;


	@Override
	protected void onBuild(Bundle savedInstanceState) {
		context = this;
		uid = ICommonUtil.getUserInfo(context, "uid");
		keyWord = getIntent().getStringExtra("keyword");
		// Load-more stays off until handler has processed a successful page and isEnd is false.
		search_document_listview.setPullLoadEnable(false);
		search_document_listview.setPullRefreshEnable(true);
		search_document_listview.setXListViewListener(this);
		searchListAdapter = new SearchDocumentListviewAdapter(this, documentList, keyWord);
		search_document_listview.setAdapter(searchListAdapter);
		initOnListeren();
		// The box shows the trimmed keyword with the cursor at its end, while this first search
		// uses keyWord as received from the intent.
		if (keyWord != null && !StringUtil.isEmpty(keyWord.trim())) {
			et_searchcontent.setText(keyWord.trim());
			et_searchcontent.setSelection(keyWord.trim().length());
			searchData(true);
		}
	}

	/**
	 * 添加监听器
	 */
	private void initOnListeren() {
		//listview item 点击
		search_document_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				if (position >= 0) {
					// The row id is used as the index because
					// SearchDocumentListviewAdapter.getItemId returns the data position.
					int realPos = (int) id;
					DocumentJsonBean.Document document = documentList.get(realPos);
					Intent intent = new Intent(context, DocWarehouseSummary.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", document.id);
					bundle.putString("path", document.path);
					bundle.putString("title", document.title);
					bundle.putString("type", document.type);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		//搜索框键盘监听
		et_searchcontent.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false below lets the key event continue to the box's default handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					keyWord = et_searchcontent.getText().toString().trim();
					// A blank query only shows a toast, and no request is sent.
					if (keyWord.length() == 0) {
						ToastUtil.showShort(context, "别逗了，啥都没有写！");
					} else {
						//隐藏软键盘
						InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
						// A new keyword restarts paging at the first page.
						currPage = 1;
						searchData(true);
					}
				}
				return false;
			}
		});
		
		//监听搜索框输入内容
		et_searchcontent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable text) {
				// The clear icon is visible only while the box holds text.
				if(text.length() == 0){
					search_clear.setVisibility(View.GONE);
				}else{
					search_clear.setVisibility(View.VISIBLE);
				}
			}
		});
		
		//清除搜索框输入内容
		search_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				et_searchcontent.setText(""); //清除输入内容
			}
		});
	}


	@OnClick({R.id.btn_back})
	public void titleImageButtonClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				onBackPressed();
				finish();
				break;
		}
	}


	/**
	 * Ends both the refresh and the load-more animations and stamps the refresh time; it runs
	 * after every finished request, whether it succeeded or failed.
	 */
	private void onLoad() {
		search_document_listview.stopRefresh();
		search_document_listview.stopLoadMore();
		search_document_listview.setRefreshTime(ICommonUtil.getCurrDateStr());
	}

	@Override
	public void onRefresh() {
		currPage = 1;
		searchData(true);
	}

	@Override
	public void onLoadMore() {
		// Example: with currPage 2 this requests page 3; if that request brings no page, the
		// callback sets currPage back to 2.
		currPage++;
		searchData(false);
	}

	// 查询数据
	private void searchData(final boolean isFirstPage) {
		StringBuffer url = new StringBuffer("http://search.example/wanfang/search/search");
		// The keyword is URL-encoded, so spaces, "&" or "#" in it stay part of it. The timestamp
		// makes every URL different, so cached responses are not reused.
		url.append("?keyword=" + Uri.encode(keyWord)).append("&page=" + currPage).append("&timestamp=" + String.valueOf(System.currentTimeMillis()));
		HttpUtil.sendGet(context, url.toString(), new HttpUtil.onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				// Only a successful response whose JSON code is 1 is parsed; any other code or a
				// failed request falls through to the rollback below.
				if (isSuccess) {
					int code = ICommonUtil.getJsonCode(context, result.toString());
					Gson gson;
					switch (code) {
						case 1:
							gson = new Gson();
							DocumentJsonBean resultBean = gson.fromJson(result.toString(), DocumentJsonBean.class);
							// An empty page marks the end; on a first page it also empties the
							// list so handler shows the no-results text, while on a later page the
							// loaded rows stay.
							if (resultBean.data.size() <= 0) {
								isEnd = true;
								if (isFirstPage) {
									documentList.clear();
								}
							} else {
								// A first page with data clears the end mark and replaces the
								// list; a later page is appended.
								if (isFirstPage) {
									isEnd = false;
									documentList.clear();
									documentList = resultBean.data;
								} else {
									documentList.addAll(resultBean.data);
								}
							}
							// Returning here skips the rollback; handler calls onLoad once the
							// list is shown.
							handler.sendEmptyMessage(0);
							return;
					}
				}
				// No page came: the spinners stop, and a load-more asks for the same page again.
				if (!isFirstPage) {
					currPage--;
				}
				onLoad();
			}
		});
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (documentList.size() > 0) {
						search_nodata.setVisibility(View.GONE);
						llt_document.setVisibility(View.VISIBLE);
						searchListAdapter.setData(documentList, keyWord);
					} else {
						//没有找到相关结果提示
						search_nodata.setVisibility(View.VISIBLE);
						llt_document.setVisibility(View.GONE);
						// The keyword is inserted into HTML markup and drawn in the given colour
						// inside the no-results sentence.
						Spanned text = Html.fromHtml("没有找到“<font color=#00C2fa>" + keyWord + "</font>”相关结果");
						search_nodata_txt.setText(text);
					}
					// Load-more is offered again only while the last result page was not empty.
					if (isEnd) {
						search_document_listview.setPullLoadEnable(false);
					} else {
						search_document_listview.setPullLoadEnable(true);
					}
					onLoad();
					break;
			}

		}

	};
}
