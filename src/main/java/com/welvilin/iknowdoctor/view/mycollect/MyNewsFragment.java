/*
 * Shows the user's collected news in a pull-to-refresh list and lets them page through it, open an
 * article, or delete several items at once. onCreateView reads the uid and injects the views;
 * initView then wires the list and adapter, and initData shows cached JSON before asking the
 * server for a fresh first page. Network callbacks only store the response JSON in a field and
 * post a message code; the handler then parses it on the main thread into newsList and rebinds the
 * adapter. Deletion turns the adapter's selection map into an id string, posts it, and on success
 * removes the rows from newsList and the local database.
 */
package com.welvilin.iknowdoctor.view.mycollect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.CollectNewsAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.CollectBean;
import com.welvilin.iknowdoctor.entity.CollectNewsBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.view.NewsContentActivity;
import com.welvilin.iknowdoctor.xlistview.XListView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * <p>
 * Title: MyNewsFragment
 * </p>
 * 我的收藏，新闻显示的Fragment
 */
public class MyNewsFragment extends Fragment implements XListView.IXListViewListener {

	/** 新闻请求标识 */
	public static int REQUEST_CODE_NEWS_201 = 201;
	/** 新闻收藏列表 */
	@ViewInject(R.id.collect_newslist)
	XListView collect_newslist;
	/** 用户新闻收藏界面列表为空的时候需要显示的界面 */
	@ViewInject(R.id.collect_newsempty)
	RelativeLayout collect_newsempty;
	/**
	 * Delete button inside delete_rlt, the bar that is visible only while the list is in edit
	 * mode.
	 */
	@ViewInject(R.id.btn_delete_news)
	Button btn_delete_news;
	@ViewInject(R.id.delete_rlt)
	RelativeLayout delete_rlt;
	/** 没有收藏数据时显示内容 */
	@ViewInject(R.id.empty_button)
	Button empty_button;
	/** 上下文对象 */
	private Context context;
	/**
	 * Shared database from MyApplication, used here only to drop local collect rows after a
	 * successful server delete.
	 */
	DbUtils dbUtils;
	/** 当前页 */
	private int currNewsPage;
	/** 最后页 */
	private int lastNewspage;
	/**
	 * Body of the last first-page response; the load callback writes it and handler case 0 reads
	 * it.
	 */
	private String newsCollectJson;
	private String moreNewsJson;
	/**
	 * Read once in onCreateView; sent with every request and stored on the local rows built for
	 * deletion.
	 */
	private String uid;
	private CollectNewsAdapter collectNewsAdapter;
	/** 新闻收藏集合 */
	List<CollectNewsBean.CollectNews> newsList = new ArrayList<>();
	/**
	 * 选中状态HashMap(key存储新闻的位置，value标识该新闻是否被选中)
	 */
	private HashMap<Integer, Boolean> selectStatus;
	/** 需要删除的ID */
	private StringBuffer deleteIdBuffer;
	/** 点击条目的下标 */
	private int realPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		dbUtils = MyApplication.dbUtils;
		uid = ICommonUtil.getUserInfo(context, "uid");
		View view = inflater.inflate(R.layout.gui_collect_newslist, container,
				false);
		// Fills the @ViewInject fields and binds @OnClick; it must run before initView touches
		// collect_newslist.
		ViewUtils.inject(this, view);
		// initView must come first because initData calls setData on the adapter it creates.
		initView();
		initData();
		return view;
	}

	private void initView() {
		// 设置XListView只允许下拉刷新
		collect_newslist.setPullLoadEnable(false);
		// Load-more stays off until processAllNewsData sees a lastpage flag of 0.
		collect_newslist.setPullRefreshEnable(true);
		collect_newslist.setXListViewListener(this);
		// processAllNewsData may replace the newsList reference, so each refresh passes the
		// current list back through setData.
		collectNewsAdapter = new CollectNewsAdapter(context, newsList);
		collect_newslist.setAdapter(collectNewsAdapter);
		// 新闻列表的OnItemClickListener
		collect_newslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 如果当前列表没有被编辑
				if (!MyCollectActivity.isEditeFlg && id >= 0) {
					// Kept so onActivityResult can remove this same entry if the article comes
					// back un-collected.
					realPosition = (int) id;
					Intent newsIntent = new Intent(context,
							NewsContentActivity.class);
					newsIntent.putExtra("info_id", newsList.get(realPosition).target_id);
					newsIntent.putExtra("news_title", newsList.get(realPosition).title);
					newsIntent.putExtra("news_type", String.valueOf(newsList.get(realPosition).type));
					startActivityForResult(newsIntent, REQUEST_CODE_NEWS_201);
				}
			}
		});
	}

	@OnClick({ R.id.empty_button, R.id.btn_delete_news })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.empty_button:
			MyApplication.finishAllActivity();
			startActivity(new Intent(context, MainActivity.class));
			getActivity().finish();
			break;
		case R.id.btn_delete_news:// 删除选中的新闻
			// Each key in the selection map is taken as a position in newsList; for example, keys
			// 0 and 2 with ids 15 and 40 give "15||40||".
			selectStatus = collectNewsAdapter.getSelectStatus();
			Iterator<Map.Entry<Integer, Boolean>> iterator = selectStatus
					.entrySet().iterator();
			// A new buffer on each click keeps ids from an earlier selection out; an empty buffer
			// means nothing was chosen.
			deleteIdBuffer = new StringBuffer("");
			while (iterator.hasNext()) {
				Map.Entry<Integer, Boolean> entity = iterator.next();
				CollectNewsBean.CollectNews news = newsList.get(entity.getKey());
				deleteIdBuffer.append(news.id + "||");
			}
			if (!StringUtil.isEmpty(deleteIdBuffer.toString())) {
				deleteCollectNews();
			} else {
				ToastUtil.showShort(context, "请选择要删除的收藏");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The cached JSON makes the list appear at once; loadAllNewsData then replaces it with the
	 * server copy.
	 */
	private void initData() {
		newsCollectJson = ICommonUtil.getCacheData(context,
				"cache_collectnews");
		if (!StringUtil.isEmpty(newsCollectJson)) {
			processAllNewsData(newsCollectJson, true);
			collectNewsAdapter.setData(newsList, false);
		}
		loadAllNewsData();
	}

	public void onListStartEdit() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The 70dp bottom margin keeps the last rows clear of the delete bar that is shown next.
		lp.setMargins(0, 0, 0, ICommonUtil.dip2px(context, 70));
		collect_newslist.setLayoutParams(lp);
		delete_rlt.setVisibility(View.VISIBLE);
		collect_newslist.setPullLoadEnable(false);
		// Both pulls are off while editing, so a reload cannot replace newsList and shift the
		// positions the selection map holds.
		collect_newslist.setPullRefreshEnable(false);
		collectNewsAdapter.setData(newsList, true);
	}

	public void onListStopEdit() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		collect_newslist.setLayoutParams(lp);
		delete_rlt.setVisibility(View.GONE);
		collect_newslist.setPullLoadEnable(false);
		collect_newslist.setPullRefreshEnable(true);
		collectNewsAdapter.setData(newsList, false);
	}

	/**
	 * <p>
	 * Title: onLoad
	 * </p>
	 * 停止加载并更新刷新时间
	 */
	private void onLoad() {
		// Both are stopped because onLoad ends a pull-down refresh as well as a load-more.
		collect_newslist.stopRefresh();
		collect_newslist.stopLoadMore();
		collect_newslist.setRefreshTime(ICommonUtil.getCurrDateStr());
	}

	@Override
	public void onRefresh() {
		loadAllNewsData();
	}

	@Override
	public void onLoadMore() {
		loadMoreNewsData();
	}

	/**
	 * The handler is created with the fragment, so handleMessage runs on the main thread. Its
	 * codes are 0 for the first page, 1 for a further page, -1 for an empty collection and 2 for a
	 * finished delete.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 新闻数据
				processAllNewsData(newsCollectJson, true);
				collectNewsAdapter.setData(newsList, false);
				onLoad();
				break;
			case 1:// 新闻更多数据
				processAllNewsData(moreNewsJson, false);
				collectNewsAdapter.setData(newsList, false);
				onLoad();
				break;
			case -1:// 收藏数据为空
				collect_newslist.setVisibility(View.GONE);
				collect_newsempty.setVisibility(View.VISIBLE);
				break;
			case 2:// 删除收藏的新闻成功
				Iterator<Map.Entry<Integer, Boolean>> iterator = selectStatus
						.entrySet().iterator();
				List<CollectBean> delCollectBeans = new ArrayList<CollectBean>();
				List<CollectNewsBean.CollectNews> delNewsList = new Vector<CollectNewsBean.CollectNews>();
				while (iterator.hasNext()) {
					Map.Entry<Integer, Boolean> entity = iterator.next();
					// Every position is resolved before removeAll runs, because removal shifts the
					// indices of later items.
					CollectNewsBean.CollectNews news = newsList.get(entity.getKey());
					delNewsList.add(news);
					CollectBean bean = new CollectBean();
					bean.setUid(uid);
					bean.setCollect_id(news.target_id);
					bean.setIscollect(1);
					// Each row is built from uid and target_id and passed to DbUtils.deleteAll, so
					// the local collect record drops this item.
					delCollectBeans.add(bean);
				}
				try {
					if (!delCollectBeans.isEmpty()) {
						newsList.removeAll(delNewsList);
						dbUtils.deleteAll(delCollectBeans);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				if (getActivity() != null) { // the screen may have been left before the answer came
					Button collect_title_cancle = (Button) getActivity()
							.findViewById(R.id.collect_title_cancle);
					// Clicking the activity's cancel button lets the activity's own handler end
					// edit mode.
					collect_title_cancle.performClick();
				}
				if (newsList == null || newsList.size() <= 0) {
					collect_newsempty.setVisibility(View.VISIBLE);
					collect_newslist.setVisibility(View.GONE);
				}
				// Clearing the map means the next delete starts with no selection.
				selectStatus.clear();
				break;
			}
		};
	};
	
	/**
	 * <p>
	 * Title: processAllNewsData
	 * </p>
	 * 处理新闻的收藏
	 * 
	 * @param json
	 * @param isFirst
	 */
	protected void processAllNewsData(String json, boolean isFirst) {
		Gson gson = new Gson();
		CollectNewsBean allData = gson
				.fromJson(json, CollectNewsBean.class);
		// isFirst replaces the list with the parsed page, while otherwise the page is appended.
		// currpage is kept for the next request, which sends currpage + 1. A lastpage of 1 turns
		// load-more off and 0 turns it on; other values leave it as it was. Example: currpage 2
		// with lastpage 0 means the footer shows and the next request sends currpage 3.
		if (null != allData && null != allData.data) {
			CollectNewsBean.Data data = allData.data;
			if (isFirst) {
				newsList = data.list;
			} else {
				newsList.addAll(data.list);
			}
			currNewsPage = data.currpage;
			lastNewspage = data.lastpage;
			if (newsList == null || newsList.size() <= 0) {
				collect_newsempty.setVisibility(View.VISIBLE);
				collect_newslist.setVisibility(View.GONE);
			} else {
				collect_newsempty.setVisibility(View.GONE);
				collect_newslist.setVisibility(View.VISIBLE);
			}
			if (lastNewspage == 1) {
				collect_newslist.setPullLoadEnable(false);
			} else if (lastNewspage == 0) {
				collect_newslist.setPullLoadEnable(true);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The resultCode, not the requestCode, is compared with 201. An absent isHasCollect extra
		// defaults to true, which keeps the item.
		if (resultCode == REQUEST_CODE_NEWS_201) {
			boolean isHasCollect = data.getBooleanExtra("isHasCollect", true);
			if (!isHasCollect) {
				newsList.remove(realPosition);
				collectNewsAdapter.setData(newsList, false);
			}
		}
	}
	
	private void loadAllNewsData() {
		HttpUtil.sendPost(context, false, "http://api.example/user/person/getnewsfavolist",
				getParams(0), new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object json) {
						if (isSuccess) {

							int code = ICommonUtil.getJsonCode(context,
									json.toString());
							// Code 1 caches the body and hands it to the handler; the return skips
							// onLoad here because handler case 0 calls it. Code -1 empties the
							// cache and shows the empty view.
							if (code == 1) {
								ICommonUtil.setCacheData(context,
										"cache_collectnews",
										json.toString());
								newsCollectJson = json.toString();
								handler.sendEmptyMessage(0);
								return;
							} else if (code == -1) {
								ICommonUtil.setCacheData(context,
										"cache_collectnews", "");
								handler.sendEmptyMessage(-1);
							}
						}
						onLoad(); // no list came: the refresh stops all the same
					}
				});
	}

	private void loadMoreNewsData() {
		HttpUtil.sendPost(context, "http://api.example/user/person/getnewsfavolist",
				getParams(1), new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object json) {
						if (isSuccess) {
							int code = ICommonUtil.getJsonCode(context,
									json.toString());
							// Only code 1 posts the page; any other outcome just stops the footer
							// animation.
							if (code == 1) {
								moreNewsJson = json.toString();
								handler.sendEmptyMessage(1);
								return;
							}
						}
						onLoad(); // no page came: loading more stops all the same
					}
				});
	}
	
	private void deleteCollectNews() {
		HttpUtil.sendPost(context, "http://api.example/user/person/delfav",
				getParams(2), new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object json) {
						if (isSuccess) {
							int code = ICommonUtil.getJsonCode(context,
									json.toString());
							// When isSuccess is false no toast appears; a reply with a code other
							// than 1 shows the failure toast.
							if (code == 1) {
								handler.sendEmptyMessage(2);
							} else {
								ToastUtil.showShort(context, "删除失败，请稍后再试");
							}
						}
					}
				});
	}

	/**
	 * Tag 0 asks for the first page with no currpage, tag 1 for the next page, and tag 2 sends the
	 * delete ids with type "2".
	 */
	private RequestParams getParams(int tag) {
		RequestParams params = new RequestParams();
		switch (tag) {
		case 0:
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("timestamp",
					String.valueOf(System.currentTimeMillis()));
			params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
			break;
		case 1:
			params.addBodyParameter("uid", uid);
			// This evaluates left to right as int addition before string concatenation, so
			// currNewsPage 1 sends "2", not "11".
			params.addBodyParameter("currpage", currNewsPage + 1 + "");
			params.addBodyParameter("timestamp",
					String.valueOf(System.currentTimeMillis()));
			params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
			break;
		case 2:
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("json", deleteIdBuffer.toString());
			params.addBodyParameter("type", "2");
			params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
			break;
		}
		return params;
	}
}
