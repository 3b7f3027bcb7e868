/*
 * Shows the user's favorited documents in a pull-to-refresh XListView. It displays any cached JSON
 * first, then fetches page 1 from the server. Network callbacks store the response string in a
 * field and post a message to the handler, which parses it with processAllDocumentsData and
 * rebinds the adapter. Edit mode is started and stopped by MyCollectActivity and shows a delete
 * bar. Delete joins the selected rows' ids into a "||"-separated string and posts it. On success,
 * the handler removes those rows from the list and the local database, then clicks the activity's
 * cancel button to leave edit mode. currPage is the shared paging cursor: refresh resets it to 1,
 * load-more increments it, and a failed load-more rolls it back.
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
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.CollectDocumentAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.CollectBean;
import com.welvilin.iknowdoctor.entity.CollectDocumentJsonBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.view.DocWarehouseSummary;
import com.welvilin.iknowdoctor.view.search.SearchDocumentActivity;
import com.welvilin.iknowdoctor.xlistview.XListView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MyDocumentFragment extends Fragment implements XListView.IXListViewListener{

	@ViewInject(R.id.collect_doclist)
	XListView collect_doclist;
	@ViewInject(R.id.collect_docempty)
	RelativeLayout collect_docempty;
	@ViewInject(R.id.empty_button)
	Button empty_button;
	@ViewInject(R.id.btn_delete_doc)
	Button btn_delete_doc;
	@ViewInject(R.id.delete_rlt)
	RelativeLayout delete_rlt;

	CollectDocumentAdapter collectDocAdapter;
	Context context;
	DbUtils dbUtils;
	/**
	 * Public so MyCollectActivity can decide whether edit mode may start. A first-page parse
	 * replaces this reference, so the adapter must be given it again through setData after each
	 * parse.
	 */
	public List<CollectDocumentJsonBean.CollectDocument> docList = new Vector<>();
	/**
	 * Paging flag from the server: 1 turns load-more off and 0 turns it on. Any other value leaves
	 * the current setting.
	 */
	int lastPage;
	int currPage = 1;
	String uid;
	String token;

	String docCollectJson;
	String moreDocJson;
	/**
	 * Built in onClick and read by getParams(1) when the delete request is sent.
	 */
	private StringBuffer deleteIdBuffer;
	/**
	 * Position-to-selection map taken from the adapter. It is kept until the delete succeeds, so
	 * handler case 2 can turn the positions back into documents.
	 */
	HashMap<Integer, Boolean> selectStatus;
	int realPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = this.getActivity();
		uid = ICommonUtil.getUserInfo(context, "uid");
		token = ICommonUtil.getUserInfo(context, "token");
		dbUtils = MyApplication.dbUtils;
		View view = inflater.inflate(R.layout.gui_collect_documentlist, container, false);
		ViewUtils.inject(this, view);
		initView();
		initData();
		return view;
	}

	private void initView() {
		collect_doclist.setPullLoadEnable(false);
		collect_doclist.setPullRefreshEnable(true);
		collect_doclist.setXListViewListener(this);
		collectDocAdapter = new CollectDocumentAdapter(context, docList, false);
		collect_doclist.setAdapter(collectDocAdapter);
		onClickListener();
	}

	private void onClickListener() {
		collect_doclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id, not the position, indexes docList, because a position would count
				// any header rows. Rows that report a negative id are ignored, as is any tap
				// during edit mode.
				if(!MyCollectActivity.isEditeFlg && id >= 0){
					realPosition = (int)id;
					CollectDocumentJsonBean.CollectDocument doc = docList.get(realPosition);
					Intent intent = new Intent(context,DocWarehouseSummary.class);
					Bundle bundle = new Bundle();
					bundle.putString("id",doc.target_id);
					bundle.putString("path",doc.path);
					bundle.putString("title",doc.title);
					bundle.putString("type",doc.type);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}

	@OnClick({R.id.empty_button,R.id.btn_delete_doc})
	public void onClick(View view){
		switch (view.getId()) {
			case R.id.btn_delete_doc: //删除收藏
				selectStatus = collectDocAdapter.getSelectStatus();
				// Every entry in the map is taken, whatever its Boolean value. For example, keys 0
				// and 2 give "idA||idC||". An empty map yields an empty string and the toast.
				Iterator<Map.Entry<Integer, Boolean>> iterator = selectStatus.entrySet().iterator();
				deleteIdBuffer = new StringBuffer("");
				while (iterator.hasNext()) {
					Map.Entry<Integer, Boolean> entity = iterator.next();
					CollectDocumentJsonBean.CollectDocument doc = docList.get(entity.getKey());
					deleteIdBuffer.append(doc.id+"||");
				}
				if(!StringUtil.isEmpty(deleteIdBuffer.toString())){
					deleteCollectDocument();
				}else{
					ToastUtil.showShort(context, "请选择要删除的收藏");
				}
				break;
			case R.id.empty_button:
				// Opens document search and closes the whole favorites screen.
				startActivity(new Intent(context,SearchDocumentActivity.class));
				getActivity().finish();
				break;
		}
	}

	private void initData() {
		// Cached JSON from the last page-1 load is shown at once, so the list is not blank while
		// the fresh request runs.
		docCollectJson = ICommonUtil.getCacheData(context, "cache_collectdocument");
		if(!StringUtil.isEmpty(docCollectJson)){
			processAllDocumentsData(docCollectJson,true);
			collectDocAdapter.setData(docList, false);
		}
		loadDocumentData(1);
	}

	public void onListStartEdit(){
		if(docList.size() > 0){
			RelativeLayout.LayoutParams lp_With = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The 70 dp bottom margin keeps the last rows above the delete bar. Pulling is
			// disabled so a refresh cannot replace the list while rows are selected.
			lp_With.setMargins(0, 0, 0, ICommonUtil.dip2px(context, 70));
			collect_doclist.setLayoutParams(lp_With);
			delete_rlt.setVisibility(View.VISIBLE);
			collect_doclist.setPullLoadEnable(false);
			collect_doclist.setPullRefreshEnable(false);
			collectDocAdapter.setData(docList, true);
		}
	}

	public void onListStopEdit(){
		RelativeLayout.LayoutParams lp_With = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_With.setMargins(0, 0, 0, 0);
		collect_doclist.setLayoutParams(lp_With);
		delete_rlt.setVisibility(View.GONE);
		collect_doclist.setPullLoadEnable(false);
		collect_doclist.setPullRefreshEnable(true);
		collectDocAdapter.setData(docList, false);
	}

	/**
	 * 解析收藏的文献数据
	 * @param json
	 */
	protected void processAllDocumentsData(String json,boolean isFirst) {
		// When isFirst is true, the parsed page replaces docList; otherwise it is appended. If the
		// JSON parses to null or has no data, nothing changes, including the empty-view state.
		Gson gson = new Gson();
		CollectDocumentJsonBean allData = gson.fromJson(json, CollectDocumentJsonBean.class);
		if(allData != null && allData.data != null){
			if(isFirst){
				docList = allData.data.list;
			}else{
				docList.addAll(allData.data.list);
			}
			lastPage = allData.data.lastpage;
			if(docList == null || docList.size() <= 0){
				collect_docempty.setVisibility(View.VISIBLE);
				collect_doclist.setVisibility(View.GONE);
			}else{
				collect_docempty.setVisibility(View.GONE);
				collect_doclist.setVisibility(View.VISIBLE);
			}
			if(lastPage == 1){
				collect_doclist.setPullLoadEnable(false);
			}else if(lastPage == 0){
				collect_doclist.setPullLoadEnable(true);
			}
		}
	}


	/**
	 * 获取数据，tag为1初始化或者刷新数据，为2加载更多
	 * @param tag
	 */
	private void loadDocumentData(final int tag){
		String url = "http://service.example/user/person/getpaperfavolist";
		// getParams(0) reads currPage at call time, which is why onRefresh and onLoadMore set it
		// before calling.
		HttpUtil.sendPost(context, false, url, getParams(0), new HttpUtil.onComplete() {
			@Override
			public void onResult(boolean isSuccess, Object json) {
				if(isSuccess){
					// Code 1 means success and -1 shows a network toast. Any other code, or a
					// failed request, falls through to the rollback below.
					int code = ICommonUtil.getJsonCode(context, json.toString());
					if(code == 1){
						if(tag == 1){
							ICommonUtil.setCacheData(context, "cache_collectdocument", json.toString());
							docCollectJson = json.toString();
							handler.sendEmptyMessage(0);
						}else if(tag == 2){
							moreDocJson = json.toString();
							handler.sendEmptyMessage(1);
						}
						// On success the handler calls onLoad itself after rebinding, so the
						// shared stop path is skipped here.
						return;
					}else if(code == -1){
						ToastUtil.showShort(context, "加载失败，请检查网络");
					}
				}
				// No page came: the spinners stop, and a load-more asks for the same page again.
				if(tag == 2){
					currPage--;
				}
				onLoad();
			}
		});
	}

	// 删除收藏
	private void deleteCollectDocument() {
		String url = "http://service.example/user/person/delfav";
		// Only code 1 posts a message. A failure leaves the list, the selection and edit mode
		// unchanged, with no message shown.
		HttpUtil.sendPost(context, url, getParams(1), new HttpUtil.onComplete() {
			@Override
			public void onResult(boolean isSuccess, Object json) {
				if (isSuccess) {
					int code = ICommonUtil.getJsonCode(context, json.toString());
					if (code == 1) {
						handler.sendEmptyMessage(2);
					}
				}
			}
		});
	}

	/**
	 * Message 0 means page-1 data is ready, 1 means a further page is ready, and 2 means the
	 * server accepted a delete.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					processAllDocumentsData(docCollectJson,true);
					collectDocAdapter.setData(docList, false);
					if(docList.size() <= 0){
						collect_docempty.setVisibility(View.VISIBLE);
					}else{
						collect_docempty.setVisibility(View.GONE);
					}
					onLoad();
					break;
				case 1:
					processAllDocumentsData(moreDocJson,false);
					collectDocAdapter.setData(docList, false);
					onLoad();
					break;
				case 2:
					//删除收藏的文献
					Iterator<Map.Entry<Integer, Boolean>> iterator = selectStatus.entrySet().iterator();
					List<CollectBean> delCollectBeans = new ArrayList<>();
					List<CollectDocumentJsonBean.CollectDocument> delDocList = new Vector<>();
					while (iterator.hasNext()) {
						Map.Entry<Integer, Boolean> entity = iterator.next();
						CollectDocumentJsonBean.CollectDocument doc = docList.get(entity.getKey());
						delDocList.add(doc);
						CollectBean collect = new CollectBean();
						collect.setUid(uid);
						collect.setCollect_id(doc.target_id);
						collect.setIscollect(1);
						delCollectBeans.add(collect);
					}
					try {
						if(!delCollectBeans.isEmpty()){
							docList.removeAll(delDocList);
							dbUtils.deleteAll(delCollectBeans);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
					if(getActivity() != null){ // the screen may have been left before the answer came
						Button collect_title_cancle = (Button)MyDocumentFragment.this.getActivity().findViewById(R.id.collect_title_cancle);
						// Clicking the activity's cancel button runs its cancel branch, which
						// clears isEditeFlg and calls onListStopEdit, and that rebinds the adapter
						// to the shortened list.
						collect_title_cancle.performClick();
					}
					if(docList.isEmpty()){
						collect_docempty.setVisibility(View.VISIBLE);
					}else{
						collect_docempty.setVisibility(View.GONE);
					}
					// Empties the map taken from the adapter so old positions are not reused for
					// the next selection.
					selectStatus.clear();
					break;
			}
		}
	};

	/**
	 * 获取请求参数
	 */
	private RequestParams getParams(int tag) {
		RequestParams params = new RequestParams();
		switch (tag) {
			case 0://获取文献数据
				params.addBodyParameter("uid", uid);
				// The page number is sent as text; it is 1 for a refresh and one more than the
				// last page for load-more.
				params.addBodyParameter("currpage", currPage + "");
				params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
				params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
				break;
			case 1://删除收藏
				params.addBodyParameter("uid", uid);
				// Sends the "||"-joined favorite ids built in onClick, with type "1".
				params.addBodyParameter("json", deleteIdBuffer.toString());
				params.addBodyParameter("type", "1");
				params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
				break;
		}

		return params;
	}

	/**
	 * 结束刷新和加载更多
	 */
	private void onLoad() {
		// Called on every load outcome, so neither the refresh spinner nor the load-more spinner
		// is left running.
		collect_doclist.stopRefresh();
		collect_doclist.stopLoadMore();
		collect_doclist.setRefreshTime(ICommonUtil.getCurrDateStr());
	}

	@Override
	public void onRefresh() {
		// A refresh always restarts from page 1, and the result replaces the list in handler case
		// 0.
		currPage = 1;
		loadDocumentData(1);
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request so getParams(0) asks for the next page; loadDocumentData
		// decrements it again if no page comes back.
		currPage ++ ;
		loadDocumentData(2);
	}
}
