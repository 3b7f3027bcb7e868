/*
 * Shows a pull-to-refresh list of posts fetched from the secret list endpoint, with paging, a
 * local cache and entry points for writing and sharing posts. initData builds the adapter, shows
 * any cached response, then requests the first page. onLoadMore requests currPage + 1 and appends
 * the result. Every response goes through processData, which parses it with Gson, replaces or
 * extends secretList, updates the paging state and pushes the list to the adapter. uid and token
 * are read once in initView and sent with each request.
 */
package com.welvilin.iknowdoctor.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.ScretAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseFragment;
import com.welvilin.iknowdoctor.base.CommonDialog;
import com.welvilin.iknowdoctor.entity.ScretBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.ShareUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.view.PublishInvitationActivity;
import com.welvilin.iknowdoctor.view.SecretDiscuActivity;
import com.welvilin.iknowdoctor.xlistview.XListView;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class SecretFragment extends BaseFragment implements XListView.IXListViewListener,ScretAdapter.SecretDoCallBack{
    @ViewInject(R.id.scret_list)
    XListView scretListView;// 消息列表
    @ViewInject(R.id.write_screct)
    ImageView write_screct;// 发帖按钮
    
    Context context;
    ScretAdapter adapter;
    /**
     * Paging state copied from the last parsed response; getParams reads currPage to build the
     * next-page request.
     */
    int currPage;
    int lastPage;
    /**
     * Backing list shared with the adapter; it is null until the first successful processData
     * call.
     */
    List<ScretBean.Scret> secretList;
    ScretBean mScretBean;
    LayoutInflater inflater;
    /**
     * Request code for the publish screen; onActivityResult only reacts when both this and
     * ResultCode match, and both are 301.
     */
    public static int RequestCode = 301;// 发帖
    public static int ResultCode = 301;// 发帖
    private CommonDialog guidView;// 引导帖
    DbUtils dbUtils = null;
    Logger logger = null;
    
    String uid;
    String token;
    
    @Override
	public View initView(LayoutInflater inflater) {
    	this.inflater = inflater;
    	dbUtils = MyApplication.dbUtils;
    	logger = MyApplication.logger;
		View view = inflater.inflate(R.layout.gui_scret, null);
	    // Fills the @ViewInject fields from the inflated view; initData relies on scretListView
	    // and write_screct being set here.
	    ViewUtils.inject(this, view);
	    
	    // Credentials are read once per view creation and reused by every getParams call.
	    uid = ICommonUtil.getUserInfo(mContext, "uid");
        token = ICommonUtil.getUserInfo(mContext, "token");
        
	    return view;
	}

	@Override
	public void initData() {
		scretListView.setPullLoadEnable(true);// 设置加载更多为可用
		scretListView.setPullRefreshEnable(true);// 设置下拉刷新可用
		scretListView.setXListViewListener(this);
		// secretList is still null here, so the adapter starts empty and gets its data through
		// setData in processData.
		adapter = new ScretAdapter(mContext, secretList, this);
		scretListView.setAdapter(adapter);
		
		initView();
		initListener();
		
		String secretFirstIn = ICommonUtil.getConfigInfo(mContext, "secretFirstIn");
		StringUtil.isEmpty(secretFirstIn);
	}

	private void initGuide(){
		guidView = new CommonDialog(mContext, R.layout.guide_dialog, R.drawable.guide_secret,
                new CommonDialog.CommonDialogListener() {
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
	                    	case R.id.guide_image:
	                    		guidView.dismiss();
	                    		ICommonUtil.saveConfigInfo(mContext, "secretFirstIn", "");
	                    		break;
	                    	default:
	                    		break;
	                		}
					}
        });
		guidView.setCanceledOnTouchOutside(false);
		guidView.getWindow().setGravity(Gravity.TOP);// 设置位于顶部显示
		// Shows the guide dialog anchored to the top of the window, offset by 100dp converted to
		// pixels.
		guidView.showDialog(0, ICommonUtil.dip2px(mContext, 100.0F));
	}

	private void initView(){
		// The cache holds the body of the last successful response, whether it was the first page
		// or a later one, and it is always parsed as a replacement list.
		String cacheScert = ICommonUtil.getCacheData(mContext, "cache_secret");
        if (!StringUtil.isEmpty(cacheScert)){
        	processData(cacheScert,false);
        }
        onLoadData();
	}
	
	public ScretAdapter getAdapter(){
		return adapter;
	}

	private void onLoad() {
		scretListView.stopRefresh();
		scretListView.stopLoadMore();
		scretListView.setRefreshTime(ICommonUtil.getCurrDateStr());
	}

	@Override
	public void onRefresh() {
		onLoadData();
		// Stops the refresh indicator right away without waiting for the response; processData
		// calls onLoad again when data arrives.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		onLoadMoreData();
	}

	private void initListener(){
		write_screct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, PublishInvitationActivity.class);
				// The publish screen is started through the parent fragment, so its result is
				// delivered to that fragment's onActivityResult.
				getParentFragment().startActivityForResult(intent, RequestCode);
			}
		});
		scretListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> baseAdapter, View view, int position, long id) {
            	// The row id, not the position, indexes the adapter data; rows reporting a
            	// negative id are ignored.
            	if (id >= 0) {
            		int pos = (int) id;
                    ScretBean.Scret scretBean = adapter.getData().get(pos);
                    int secret_id = scretBean.id;
                    
                    HashMap<String, String> map = new HashMap<String, String>();		
            		map.put("expertNewId", secret_id + "");
            		MobclickAgent.onEvent(mContext, "click_onepost");
            		
                    Intent intent = new Intent(mContext, SecretDiscuActivity.class);
                    intent.putExtra("secret_id" ,secret_id);
                    mContext.startActivity(intent);
            	}
            }
        });
	}

	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
	    	case R.id.btn_nimingfayan:// 发言
	    		Intent intent = new Intent(mContext, PublishInvitationActivity.class);
				getParentFragment().startActivityForResult(intent, RequestCode);
	    		break;
	    	case R.id.btn_let_other_answer:
	    		// The view's tag must hold an Integer index into secretList; the post's content
	    		// becomes the share text.
	    		int position = (Integer) v.getTag();
				ShareUtil.Share(mContext, "0", "[医道密贴]你敢回答吗？",
						secretList.get(position).content,
						Contants.ShareType.SHARE_SECRET, "",
						"http://app.example/download.htm");
	    		break;
	    	default:
	    		break;
    	}
	}
	
	/**
	 * 描述：加载消息
	 */
	private void onLoadData() {
		HttpUtil.sendPost(mContext, "https://app.example/social/secret/secretlist", getParams(0),
			    new HttpUtil.onComplete() {
					@Override
					public void onResult(boolean isSuccess, Object json) {
						if (isSuccess) {
                        	int code = ICommonUtil.getJsonCode(mContext, json.toString());
        					if (code == 1) {
        						// Only responses whose code is 1 are cached and shown; other codes
        						// and failed requests leave the list untouched.
        						ICommonUtil.setCacheData(mContext, "cache_secret", json.toString());
        						processData(json.toString(), false);
        					}
    					}
					}
				});
	}

	/**
	 * 描述：加载更多
	 */
	private void onLoadMoreData(){
		HttpUtil.sendPost(mContext, "https://app.example/social/secret/secretlist", getParams(1),
				new HttpUtil.onComplete() {
					@Override
					public void onResult(boolean isSuccess, Object json) {
						if (isSuccess) {
							int code = ICommonUtil.getJsonCode(mContext, json.toString());
							if (code == 1) {
								// Load-more responses also overwrite the cache, so the cache then
								// holds only that later page.
								ICommonUtil.setCacheData(mContext, "cache_secret", json.toString());
								processData(json.toString(), true);
							}
						}
						// The load-more indicator is stopped on every callback, including failures
						// and non-1 codes.
						scretListView.stopLoadMore();
					}
				});
	}
	
	/**
	 * 数据处理
	 * @param str
	 */
	private void processData(String str,boolean isLoadMore){
		Gson g = new Gson();
		try {
			mScretBean = g.fromJson(str, ScretBean.class);
			if (mScretBean != null){
				// Load more appends the new page to secretList; otherwise the parsed list replaces
				// it.
				if(isLoadMore){
					secretList.addAll(mScretBean.data.list);// 追加数据
				}else{
					secretList = mScretBean.data.list;
				}
				currPage = mScretBean.data.currpage;
				lastPage = mScretBean.data.lastpage;
				// When lastpage is 1, load more is switched off; any other value switches it back
				// on.
				if (lastPage == 1) {
					scretListView.setPullLoadEnable(false);
				} else {
					scretListView.setPullLoadEnable(true);
				}
				adapter.setData(secretList);
				onLoad();// 停止刷新或更多
			}
		} catch (Exception e) {
			logger.debug(e.getMessage());
		}
	}
	
	private RequestParams getParams(int tag){
		 RequestParams params = new RequestParams();
		 // Tag 0 builds the first-page request with no currpage. Tag 1 adds currpage as currPage +
		 // 1, for example "3" after page 2 was loaded. Any other tag yields empty params.
		 switch (tag) {
		        case 0:
		            params.addBodyParameter("uid", uid);
		            params.addBodyParameter("token", token);
		            params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
		            params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
		            break;
		        case 1:
		        	params.addBodyParameter("uid", uid);
		            params.addBodyParameter("token", token);
		            params.addBodyParameter("currpage", (currPage + 1) + "");
		            params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
		            params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
		            break;
		        default:
		            break;
        	}
        	return params;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new post returned by the publish screen under "newScret" is added through
		// adapter.addData without reloading the list.
		if(data != null && requestCode == RequestCode && resultCode == ResultCode){
			ScretBean.Scret bean = (ScretBean.Scret) data.getSerializableExtra("newScret");
			adapter.addData(bean);
		}
	}
	
}
