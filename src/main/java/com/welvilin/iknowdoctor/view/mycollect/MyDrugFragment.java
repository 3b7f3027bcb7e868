/*
 * Shows the user's collected drugs in a pull-to-refresh list, draws the cached first page at once
 * and then reloads it from the server, and lets the user delete a selection. Each network callback
 * only stores the response text and posts a message number to handler, which parses it through
 * processAllDrugsData, refreshes the adapter and stops the list's indicators through onLoad.
 * Deleting takes two steps: the delete button turns the adapter's selection map into
 * deleteIdBuffer and sends it, and message 2 later reads that same selectStatus map to drop the
 * rows from drugList and the database. Row taps open the detail screen only while
 * MyCollectActivity.isEditeFlg is false.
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
import com.welvilin.iknowdoctor.adapter.CollectDrugAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.CollectBean;
import com.welvilin.iknowdoctor.entity.CollectDrugBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.view.MedicineDetialActivity;
import com.welvilin.iknowdoctor.view.MedicineDictionaryActivity;
import com.welvilin.iknowdoctor.xlistview.XListView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MyDrugFragment extends Fragment implements XListView.IXListViewListener{
	/**
	 * onActivityResult compares resultCode, not requestCode, with this value, so the detail screen
	 * must answer with 301 for a row to be dropped.
	 */
	public static int REQUEST_CODE_DRUG_301 = 301;

	@ViewInject(R.id.collect_drugempty) RelativeLayout collect_drugempty;
	@ViewInject(R.id.collect_druglist) XListView collect_druglist;
	@ViewInject(R.id.delete_rlt) RelativeLayout delete_rlt;
	@ViewInject(R.id.btn_delete_drug) Button btn_delete_drug;
	@ViewInject(R.id.empty_button) Button empty_button;
	
	CollectDrugAdapter collectDrugAdapter;
	/**
	 * On the first parse this field is replaced by the list Gson built, so each change is handed
	 * to the adapter again through setData.
	 */
	public List<CollectDrugBean. CollectDrug> drugList = new Vector<>();
	Context context;
	String uid;
	String token;
	/**
	 * The page the server last reported; loading more asks for currPage+1, so after page 2 the
	 * next request sends "3".
	 */
	int currPage = 1;
	/**
	 * A flag from the server: 1 turns pull-to-load off, 0 turns it on, and any other value leaves
	 * it as it was.
	 */
	int lastPage;
	
	String drugCollectJson;
	DbUtils dbUtils;
	
	/**
	 * Ids of the selected rows, each followed by "||", so ids 5 and 9 give "5||9||".
	 */
	private StringBuffer deleteIdBuffer;
	/**
	 * Only the keys are read, as positions in drugList; the Boolean values are never checked.
	 */
	HashMap<Integer, Boolean> selectStatus;
	
	String moreDrugJson;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = getActivity();
		uid=ICommonUtil.getUserInfo(context,"uid");
		token=ICommonUtil.getUserInfo(context,"token");
		dbUtils = MyApplication.dbUtils;
		View view = inflater.inflate(R.layout.gui_collect_druglist, container,false);
		// The annotated views stay null until injection, so initView and initData must come after
		// it.
		ViewUtils.inject(this, view);
		initView();
		// initData needs the adapter that initView creates.
		initData();
		return view;
	}
	 
	private void initView() {
		collect_druglist.setPullLoadEnable(false);
		collect_druglist.setPullRefreshEnable(true);
		collect_druglist.setXListViewListener(this);
		collectDrugAdapter = new CollectDrugAdapter(context, drugList);
		collect_druglist.setAdapter(collectDrugAdapter);
		onClickListener();
	}
	
	private void onClickListener() {
		collect_druglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				// The item id, not the position, indexes drugList, and negative ids are skipped;
				// realPosition keeps the row so onActivityResult can remove it later.
				if (!MyCollectActivity.isEditeFlg && id >= 0) {
					realPosition = (int) id;
					Intent mediIntent = new Intent(context, MedicineDetialActivity.class);
					mediIntent.putExtra("detail_id", drugList.get(realPosition).target_id);
					mediIntent.putExtra("drug_title", drugList.get(realPosition).common_name);
					startActivityForResult(mediIntent, REQUEST_CODE_DRUG_301);
				}
			}
		});
	}
	
	@OnClick({ R.id.empty_button, R.id.btn_delete_drug })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.empty_button:
			startActivity(new Intent(context,MedicineDictionaryActivity.class));
			getActivity().finish();
			break;
		case R.id.btn_delete_drug:
			// Every key in the adapter's map becomes a selected row, whatever its value.
			selectStatus = collectDrugAdapter.getSelectStatus();
			Iterator<Map.Entry<Integer, Boolean>> iterator = selectStatus.entrySet().iterator();
			deleteIdBuffer = new StringBuffer("");
			while (iterator.hasNext()) {
				Map.Entry<Integer, Boolean> entity = iterator.next();
				CollectDrugBean.CollectDrug drug = drugList.get(entity.getKey());
				deleteIdBuffer.append(drug.id+"||");
			}
			// An empty buffer means no row was picked: only a toast shows and no request is sent.
			if (!StringUtil.isEmpty(deleteIdBuffer.toString())) {
				deleteCollectDrug();
			}else {
				ToastUtil.showShort(context, "请选择要删除的收藏");
			}
			break;
		default:
			break;
		}
	}
	
	private void initData(){
		// The last good refresh is drawn at once, and a fresh load always follows whether or not a
		// cache exists.
		drugCollectJson=ICommonUtil.getCacheData(context, "cache_collectdrug");
		if(!StringUtil.isEmpty(drugCollectJson)){
			processAllDrugsData(drugCollectJson,true);
			collectDrugAdapter.setData(drugList,false);
		}
		loadDrugData();
	}
	
	public void onListStartEdit(){
		// Edit mode adds a 70dp bottom margin for the delete bar and turns off both pulls, so the
		// rows cannot change while they are being selected.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, ICommonUtil.dip2px(context, 70));
		collect_druglist.setLayoutParams(lp);
		delete_rlt.setVisibility(View.VISIBLE);
		collect_druglist.setPullLoadEnable(false);
		collect_druglist.setPullRefreshEnable(false);
		collectDrugAdapter.setData(drugList,true);
	}
	
	public void onListStopEdit(){
		// Leaves edit mode: the margin goes back to 0, the delete bar is hidden, refresh is turned
		// on and load-more stays off.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		collect_druglist.setLayoutParams(lp);
		delete_rlt.setVisibility(View.GONE);
		collect_druglist.setPullLoadEnable(false);
		collect_druglist.setPullRefreshEnable(true);
		collectDrugAdapter.setData(drugList,false);
	}
	
	/**
	 * With isFirst the parsed page replaces drugList, otherwise it is appended; a null response or
	 * a null data part changes nothing at all.
	 */
	protected void processAllDrugsData(String json,boolean isFirst) {
		Gson gson=new Gson();
		CollectDrugBean allData = gson.fromJson(json, CollectDrugBean.class);
		if(allData!=null && allData.data!=null){
			if(isFirst){
				drugList = allData.data.list;
			}else {
				drugList.addAll(allData.data.list);
			}
			currPage=allData.data.currpage;
			lastPage=allData.data.lastpage;
			if(drugList==null || drugList.size()<=0){
				collect_drugempty.setVisibility(View.VISIBLE);
				collect_druglist.setVisibility(View.GONE);
			}else {
				collect_drugempty.setVisibility(View.GONE);
				collect_druglist.setVisibility(View.VISIBLE);
			}
			// With lastPage 0 pull-to-load is turned on, which onListStopEdit turns off again.
			if(lastPage==1){
				collect_druglist.setPullLoadEnable(false);
			}else if(lastPage==0){
				collect_druglist.setPullLoadEnable(true);
			}
		}
	}
	
	private void loadDrugData() {
		// A refresh always asks for page 1; only code 1 is cached and parsed.
		HttpUtil.sendPost(context, "http://collect.example/user/person/getdrugsfavolist", getParams(0), new HttpUtil.onComplete() {
			@Override
			public void onResult(boolean isSuccess, Object json) {
					if(isSuccess){
						int code=ICommonUtil.getJsonCode(context, json.toString());
						if(code==1){
							ICommonUtil.setCacheData(context, "cache_collectdrug", json.toString());
							drugCollectJson = json.toString();
							handler.sendEmptyMessage(0);
							// The return skips onLoad here because message 0 calls it after
							// parsing.
							return;
						}else if(code==-1){
							// Code -1 shows the empty view, then falls through so the refresh
							// indicator still stops.
							handler.sendEmptyMessage(-1);
						}
					}
					onLoad(); // no list came: the refresh stops all the same
				}
		});
	}
	
	private void loadMoreDrugData() {
		HttpUtil.sendPost(context, "http://collect.example/user/person/getdrugsfavolist", getParams(1), new HttpUtil.onComplete() {
			@Override
			public void onResult(boolean isSuccess, Object json) {
					if(isSuccess){
						int code=ICommonUtil.getJsonCode(context, json.toString());
						if(code==1){
							moreDrugJson = json.toString();
							// Message 1 appends this page to drugList instead of replacing it.
							handler.sendEmptyMessage(1);
							return;
						}
					}
					onLoad(); // no page came: loading more stops all the same
				}
		});
	}
	
	private void deleteCollectDrug() {
		// Only code 1 triggers the local removal; on any other answer the rows and the selection
		// stay as they are.
		HttpUtil.sendPost(context, "http://collect.example/user/person/delfav", getParams(2), new HttpUtil.onComplete() {
			@Override
			public void onResult(boolean isSuccess, Object json) {
					if(isSuccess){
						int code=ICommonUtil.getJsonCode(context, json.toString());
						if(code==1){
							handler.sendEmptyMessage(2);
						}
					}
				}
		});
	}
	
	int realPosition;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is read without a null check once the result code matches.
		if (resultCode == REQUEST_CODE_DRUG_301) {
			// The default of true means a missing extra keeps the row.
			boolean isHasCollect = data.getBooleanExtra("isHasCollect", true);
			if (isHasCollect==false) {
				// Removes the row tapped last, so the list must not have changed since that tap.
				drugList.remove(realPosition);
				collectDrugAdapter.setData(drugList,false);
			}
		}
	}
	
	/**
	 * The tag picks the request: 0 for page 1, 1 for the next page, 2 for deleting deleteIdBuffer.
	 */
	private RequestParams getParams(int tag) {
		RequestParams params = new RequestParams();
		switch (tag) {
		case 0:
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("currpage","1");
			params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
			params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
			break;
		case 1:
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("currpage",(currPage+1)+"");
			params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
			params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
			break;
		case 2:
			params.addBodyParameter("uid", uid);
			params.addBodyParameter("json", deleteIdBuffer.toString());
			params.addBodyParameter("type", "3");
			params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
			break;
		default:
			break;
		}
		return params;
	}
	
	/**
	 * Runs on the thread that created the fragment, so the view changes in every case happen there
	 * and not in the HTTP callbacks.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Parses the text that loadDrugData stored just before posting this message.
				processAllDrugsData(drugCollectJson,true);
				collectDrugAdapter.setData(drugList,false);
				if(drugList.size()<=0){
					collect_drugempty.setVisibility(View.VISIBLE);
				}else {
					collect_drugempty.setVisibility(View.GONE);
				}
				onLoad();
				break;
			case -1:
				collect_druglist.setVisibility(View.GONE);
				collect_drugempty.setVisibility(View.VISIBLE);
				break;
			case 1://加载更多
				processAllDrugsData(moreDrugJson,false);
				collectDrugAdapter.setData(drugList,false);
				onLoad();
				break;
			case 2://删除
				// Every row is looked up by its position before any removal, so the removal cannot
				// shift the later positions.
				Iterator<Map.Entry<Integer, Boolean>> iterator = selectStatus.entrySet().iterator();
				List<CollectBean> delCollectBeans = new ArrayList<>();
				List<CollectDrugBean.CollectDrug> delDrugList = new Vector<>();
				while (iterator.hasNext()) {
					Map.Entry<Integer, Boolean> entity = iterator.next();
					CollectDrugBean.CollectDrug drug = drugList.get(entity.getKey());
					delDrugList.add(drug);
					CollectBean bean = new CollectBean();
					bean.setUid(uid);
					bean.setCollect_id(drug.target_id);
					// Each CollectBean carries the uid and the drug's target_id; the whole list is
					// handed to dbUtils.deleteAll.
					bean.setIscollect(1);
					delCollectBeans.add(bean);
				}
				try {
					if(!delCollectBeans.isEmpty()){
						// Rows are removed by object after the loop, so the positions used above
						// stay valid.
						drugList.removeAll(delDrugList);
						// A DbException is only printed; drugList has already lost the rows by
						// then.
						dbUtils.deleteAll(delCollectBeans);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				if (getActivity() != null) { // the screen may have been left before the answer came
					Button collect_title_cancle = (Button) getActivity().findViewById(R.id.collect_title_cancle);
					// Simulates a tap on the activity's cancel button so the activity's own
					// handler runs.
					collect_title_cancle.performClick();
				}
				if(drugList.isEmpty()){
					collect_drugempty.setVisibility(View.VISIBLE);
				}else {
					collect_drugempty.setVisibility(View.GONE);
				}
				// Cleared so the next delete starts with no rows selected.
				selectStatus.clear();
				break;
			default:
				break;
			}
		}
	};
	
	private void onLoad() {
		// Both indicators are stopped, whichever pull started the load.
		collect_druglist.stopRefresh();
		collect_druglist.stopLoadMore();
		collect_druglist.setRefreshTime(ICommonUtil.getCurrDateStr());
	}
	
	@Override
	public void onRefresh() {
		// XListView calls this on pull-down; the fresh page 1 replaces the whole list.
		loadDrugData();
	}

	@Override
	public void onLoadMore() {
		// XListView calls this on pull-up, which is only possible while pull-to-load is on.
		loadMoreDrugData();
	}
}
