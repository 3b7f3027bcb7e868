/*
 * Shows a drug's detail page in a WebView and lets the user share it, change its collected state
 * and toggle text size. The title callback reads detail_id, the title and uid, and onBuild loads
 * the page and asks whether the drug is already collected. Replies to that query and to collect
 * actions come back through the handler, which stores isHasCollect and refreshes the collect icon.
 * Back, by key or title button, returns isHasCollect as the activity result.
 */
package com.welvilin.iknowdoctor.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.entity.CollectBean;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.ShareUtil;
import com.welvilin.iknowdoctor.view.mycollect.MyDrugFragment;
import com.welvilin.iknowdoctor.view.search.SearchActivity;

/**
 * 药物详情页面
 * @name MedicineDetialActivity
 */
@ContentView(R.layout.gui_medicine_detail)
@SuppressLint("NewApi")
public class MedicineDetialActivity extends BaseActivity implements OnTitleButtonClickCallBack{

    @ViewInject(R.id.web_medicine_detail)
    private WebView mWebView;
    @ViewInject(R.id.ib_collect_medicine_detail)
    private ImageButton ib_collect;
    private WebSettings setting;

    /**
     * Which zoom the next tap applies: true means the next tap enlarges the text.
     */
    private boolean isTextZoom = true;
    /**
     * Collected state from the latest handler reply; false until the first reply arrives.
     */
    private boolean isHasCollect = false;
    private String detail_id;
    private String drugs_title;
    
    private String uid;
    
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
			// Both message codes carry isHasCollect in their data and are handled alike, so the
			// icon always follows the latest reply.
			switch (msg.what) {
			case 10:
				Bundle isBundle = msg.getData();
				isHasCollect = isBundle.getBoolean("isHasCollect");
				collectInit();
				break;
			case 20:
				Bundle bundle = msg.getData();
				isHasCollect = bundle.getBoolean("isHasCollect");
				collectInit();
				break;
			}
        };
	};
    
    /**
     * titile 布局发生改变  回调的方法
     */
    @Override
    public void onTitleLayoutChange() {
    	// Intent data is read only here, and onBuild uses detail_id, so this callback must run
    	// before onBuild for the URL and the query to get the id.
    	getIntentData();
        changeTitleLayout();
    }

    /**
     * Build 方法
     */
	@Override
	protected void onBuild(Bundle savedInstanceState) {
		initWebView();
		// The collected state arrives later through handler, so the icon is set by collectInit and
		// not here.
		AppCommonUtil.onIsHasCollect(this, detail_id, 2, this.handler);
	}
	
	/**
	 * 获得intent 传递过来的信息
	 */
	private void getIntentData() {
		detail_id = getIntent().getStringExtra("detail_id");
		drugs_title = getIntent().getStringExtra("drug_title");
		uid = ICommonUtil.getUserInfo(this, "uid");
	}
	
	public void collectInit(){
		// Pressed icon when collected, normal icon otherwise.
		ib_collect.setImageResource(isHasCollect ? R.drawable.ib_news_collect_pressed : R.drawable.ib_news_collect_normal);
	}
    
    /**
     * changeTitleLayout(更改主页面上Title的状态)
     */
    private void changeTitleLayout() {
    	Bundle bundle = new Bundle();
    	bundle.putInt("key", Contants.TitleLayoutStyle.MEDICINE_DETAIL_TITLE_LAYOUT_INDEX);
    	// The drug name read by getIntentData, which onTitleLayoutChange runs just before this.
    	bundle.putString("value", drugs_title);
    	
    	TitleManager.getInstance().init(this);
    	TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
    	ObserverManager.getInstance().updateUI(bundle);
    }

    /**
     * 初始化webView
     */
    private void initWebView() {
        setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true); 
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting.setSupportZoom(true); 
        setting.setUseWideViewPort(true);

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl("http://service.example/meditool/tools/drugsdetail?id=" + detail_id);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100 and is scaled to the Activity progress range of 0
                // to 10000.
                setProgress(newProgress * 100);
            }
        });
    }

    /**
     * 点击事件
     * @param v
     */
    @OnClick({R.id.ib_share_medicine_detail, R.id.ib_collect_medicine_detail, R.id.ib_textsize_medicine_detail, R.id.ib_menu_medicine_detail})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_share_medicine_detail:
                // Shares the WebView's current URL, which can differ from the first one after
                // links were followed inside it.
                ShareUtil.Share(this, detail_id, drugs_title, "", 4, "", mWebView.getUrl());
                MobclickAgent.onEvent(this, "click-sharedrug");
                break;
            case R.id.ib_collect_medicine_detail:
                onCollectClick();
                break;
            case R.id.ib_textsize_medicine_detail:
                SwitchTextSize();
                break;
            case R.id.ib_menu_medicine_detail:
            	// The menu button only records an analytics event.
            	MobclickAgent.onEvent(MedicineDetialActivity.this, "click_drugdetlparabtn");
                break;
        }
    }

    private void onCollectClick() {
    	// Both actions fill the bean the same way; they differ only in the operation code 1 or 2
    	// and the matching optype, and only the second branch logs an event.
    	CollectBean collectBean = new CollectBean();
    	collectBean.setUid(uid);
    	collectBean.setCollect_id(detail_id);
    	collectBean.setType(2);// 02药品
    	collectBean.setIscollect(1);
    	
        // Operation 2 is sent when the item is collected and operation 1 when it is not; the reply
        // through handler sets the new state.
        if(isHasCollect) {
        	AppCommonUtil.onCollect(this, 2, getParams(2), collectBean, handler);
        } else {
        	MobclickAgent.onEvent(MedicineDetialActivity.this, "click_clctdrug");
        	AppCommonUtil.onCollect(this, 1, getParams(1), collectBean, handler);
        }
    }
    
    private RequestParams getParams(int tag) {
    	RequestParams params = new RequestParams();
    	// A tag other than 1 or 2 leaves optype out. Each call adds a fresh timestamp and the
    	// stored token.
    	if(1 == tag) {
    		params.addBodyParameter("optype", "1");
    	} else if(2 == tag) {
    		params.addBodyParameter("optype", "2");
    	}

    	params.addBodyParameter("id",detail_id);
    	params.addBodyParameter("type","2");
    	params.addBodyParameter("token",ICommonUtil.getUserInfo(this, "token"));
    	params.addBodyParameter("timestamp",String.valueOf(System.currentTimeMillis()));
    	params.addBodyParameter("uid",uid);
    	params.addBodyParameter("device_token",ICommonUtil.getDeviceInfo());

    	return params;
    }
    
    /**
     * SwitchTextSize(切换字体的大小)
     */
    private void SwitchTextSize() {
        // Alternates between 140 and 100: first tap 140, second 100, third 140.
        setting.setTextZoom(isTextZoom ? 140 : 100);
        isTextZoom = !isTextZoom;
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView; returning true keeps the system from handing
            // it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("url", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling refuses pages whose certificate check fails, so such a load stops without
            // content.
            handler.cancel();
        }
    }

	/** 按返回键，带回收藏状态后关闭此Activity*/
	public void onBackPressed() {
		Intent intent = new Intent();
		// The result code is the constant from MyDrugFragment, and the extra holds the current
		// collected state, so an activity that started this one for a result receives it.
		intent.putExtra("isHasCollect", isHasCollect);
		setResult(MyDrugFragment.REQUEST_CODE_DRUG_301, intent);
		super.onBackPressed();
	}
    
    /**
	 * 右边按钮点击回调的方法 
	 */
	@Override
	public void onRightButtonClick(View view) {
		MobclickAgent.onEvent(MedicineDetialActivity.this, "click_drugdetlsearch");
		Intent searintent = new Intent(this,SearchActivity.class);
		// Opens search with entrance 2, the same value the drug dictionary passes.
		searintent.putExtra("entrance", 2);
		startActivity(searintent);
	}

	@Override
	public void onLeftButtonClick(View view) {
		// Title back takes the same path as the back key, so the collected state is returned
		// either way.
		onBackPressed();
	}
}
