/*
 * Shows an activity or news page in a WebView, chosen by the serialized BannerItem in the launch
 * intent's "bannerData" extra. onTitleLayoutChange reads that intent and sets up the title bar.
 * onBuild then configures the WebView, loads the URL and requests the collect state. Both depend
 * on fields that getIntentData fills, so the intent must be read before onBuild's steps run. For
 * ACTIVE_TYPE items the title and bottom bars are hidden and swipes are ignored. For other types,
 * the bottom bar offers comments, text size, collect and share. One Handler, also given to JSKit
 * and to the collect calls, receives collect-state codes and share codes.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.entity.CollectBean;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.JSKit;
import com.welvilin.iknowdoctor.util.ShareUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.util.gesture.BuileGestureExt;
import com.welvilin.iknowdoctor.widget.AutoScrollViewPager;

import java.util.HashMap;

import org.apache.log4j.Logger;

@ContentView(R.layout.gui_active_detail)
public class AdDetailActivity extends BaseActivity implements OnTitleButtonClickCallBack {
    Logger logger = MyApplication.logger;

    // Activity 来源 标签
    public static final int ACTIVE_TYPE = 0;
    public static final int NEWS_TYPE = 1;

    // 分享  标签
    public static final int WECHAT = 1;
    public static final int WECHATMOMENTS = 2;
    public static final int SHORTMESSAGE = 3;

    // 顶部标题最大容忍字数
    public static final int TITLE_TEXT_DEFAULT_LENGTH = 15;

    /**
     * uid, token and newsid are filled by getIntentData and sent with every collect request;
     * newsid is the banner id as a string.
     */
    private String uid;
    private String token;
    private String newsid;
    /**
     * Set only from handler codes 10 and 20; it picks which request onCollectClick sends and which
     * icon collectInit shows.
     */
    boolean isHasCollect = false;

    private JSKit mJsk;
    private AutoScrollViewPager.BannerItem bannerItem;

    private String newsTitle = "位置标题";
    /**
     * Selects the analytics event names. It must stay a numeric string because it is parsed with
     * Integer.parseInt.
     */
    private String news_type = "1";
    /**
     * getIntentData copies the banner URL here; for ACTIVE_TYPE items, initWebView appends the
     * mobile query before loading.
     */
    private String detailUrl = "";

    private WebSettings setting;
    /**
     * True while the 140 percent text zoom is active.
     */
    boolean fontSize = false;
    @ViewInject(R.id.webview)
    private WebView mWebView;

    @ViewInject(R.id.ib_ad_back)
    private ImageButton ib_back;
    @ViewInject(R.id.ib_news_collect)
    private ImageButton ib_news_collect;
    @ViewInject(R.id.ib_news_language)
    private ImageButton ib_news_language;

    @ViewInject(R.id.news_bottom_bar)
    private View bottomBar;
    @ViewInject(R.id.top_layout)
    private View titleBar;

    private GestureDetector gestureDetector;

    @Override
    protected void onBuild(Bundle savedInstanceState) {
        // setting is kept so switchTextSize can change the zoom later. It is configured before
        // initWebView loads the page, so JavaScript is already on for the first load.
        setWebViewSetting();
        initWebView();

        // newsid here comes from getIntentData. The collect state is handled in handler, which
        // updates the collect icon.
        AppCommonUtil.onIsHasCollect(this, newsid, 1, handler);

        setGestureDetectorListener();
    }

    // 设置监听器
    private void setGestureDetectorListener() {
        gestureDetector = new BuileGestureExt(this, new BuileGestureExt.OnGestureResult() {
            @Override
            public void onGestureResult(int direction) {
                // Swipes do nothing on ACTIVE_TYPE pages. The direction numbers are whatever
                // BuileGestureExt reports.
                if (bannerItem.type != ACTIVE_TYPE) {
                    // Direction 3 leaves through onBackPressed, 0 hides both bars, and 1 or 4
                    // shows them; any other value does nothing.
                    if (direction == 3) {
                        onBackPressed();
                    } else if (direction == 0) {
                        titleBar.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                    } else if (direction == 1 || direction == 4) {
                        titleBar.setVisibility(View.VISIBLE);
                        bottomBar.setVisibility(View.VISIBLE);

                    }
                }
            }
        }).Buile();
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // The event goes both to the gesture detector and directly to the WebView, so page
                // scrolling and links keep working. Returning true stops default dispatch from
                // delivering the event a second time.
                gestureDetector.onTouchEvent(event);
                mWebView.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    public void onTitleLayoutChange() {
        // getIntentData must run first because onTitleChange reads bannerItem and newsTitle.
        getIntentData();
        onTitleChange();
    }

    private void onTitleChange() {
        if (bannerItem.type == ACTIVE_TYPE) {
            titleBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        } else {
            // On news pages the in-layout back and language buttons are hidden and the shared
            // title bar is used instead; its left button leads to onLeftButtonClick.
            ib_back.setVisibility(View.GONE);
            ib_news_language.setVisibility(View.GONE);
            Bundle bundle = new Bundle();
            // The bundle carries the layout index under "key" and the truncated title under
            // "value".
            bundle.putInt("key", Contants.TitleLayoutStyle.AD_DETAIL_TITLE_LAYOUT_INDEX);
            bundle.putString("value", newsTitle);
            TitleManager.getInstance().init(this);
            TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
            ObserverManager.getInstance().updateUI(bundle);
        }
    }

    // 初始化WebView
    private void setWebViewSetting() {
        setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load fetch from the network.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting.setSupportZoom(true);
        setting.setUseWideViewPort(true);
    }

    // 初始化 初始化WebView中控件对象
    private void initWebView() {
        mJsk = new JSKit(handler);
        mWebView.setWebViewClient(new WebViewClient());
        // Page scripts see mJsk under the name "onWebShare". It was constructed with this
        // activity's handler.
        mWebView.addJavascriptInterface(mJsk, "onWebShare");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebChromeClient reports 0 to 100, while Activity.setProgress takes 0 to 10000,
                // so a progress of 45 becomes 4500.
                setProgress(newProgress * 100);
            }
        });
        // WebApiType 0 -> 活动 1-> 新闻
        if (bannerItem.type == ACTIVE_TYPE) {
            // Only activity pages get the user's mobile number as a query parameter; news URLs
            // load unchanged.
            detailUrl = detailUrl + "?mobile=" + ICommonUtil.getUserInfo(this, "mobile");
        }
        mWebView.loadUrl(detailUrl);
    }

    private void getIntentData() {
        // bannerData must be present, since every field set below is derived from it.
        bannerItem = (AutoScrollViewPager.BannerItem) getIntent().getSerializableExtra("bannerData");
        newsTitle = bannerItem.title;
        // Titles over 15 characters are cut: a 20-character title becomes its first 15 characters
        // plus str_ignore_symbol. Titles of 15 or fewer characters are kept whole.
        if (newsTitle.length() > TITLE_TEXT_DEFAULT_LENGTH) {
            newsTitle = newsTitle.substring(0, TITLE_TEXT_DEFAULT_LENGTH) + getString(R.string.str_ignore_symbol);
        }
        uid = ICommonUtil.getUserInfo(this, "uid");
        token = ICommonUtil.getUserInfo(this, "token");
        newsid = String.valueOf(bannerItem.id);
        detailUrl = bannerItem.url;
    }

    @OnClick(R.id.ib_ad_back)
    public void onClick(View v) {
        this.finish();

    }

    // 处理 bottombar 按钮的响应事件
    @OnClick({ R.id.ib_news_bar_menu, R.id.ib_news_textsize, R.id.ib_news_collect, R.id.ib_news_share })
    public void bottomBarImageButtonClick(View v) {
        logger.debug("button bar");
        switch (v.getId()) {
        case R.id.ib_news_bar_menu:
            logger.debug("Button menu onClick");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("newsId", newsid);
            // news_type values 1, 2 and 3 map to separate event names; any other number sends no
            // event.
            switch (Integer.parseInt(news_type)) {
            case 1:
                MobclickAgent.onEvent(this, "click_cmtintl", map);
                break;
            case 2:
                MobclickAgent.onEvent(this, "click_cmtdailynews", map);
                break;
            case 3:
                MobclickAgent.onEvent(this, "click_cmtclasmat", map);
                break;
            default:
                break;
            }

            // NewsDiscussionActivity receives newsid under "id".
            Intent intent = new Intent(AdDetailActivity.this, NewsDiscussionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("id", newsid);
            intent.putExtras(bundle);
            startActivity(intent);
            break;
        case R.id.ib_news_textsize:
            logger.debug("Button 字体大小 onClick");
            switchTextSize();
            break;
        case R.id.ib_news_collect:
            logger.debug("Button 收藏 onClick");
            onCollectClick();
            break;
        case R.id.ib_news_share:
            logger.debug("Button 分享 onClick");
            HashMap<String, String> map1 = new HashMap<String, String>();
            map1.put("newsId", newsid);
            switch (Integer.parseInt(news_type)) {
            case 1:
                MobclickAgent.onEvent(this, "click_shareintl", map1);
                break;
            case 2:
                MobclickAgent.onEvent(this, "click_sharedailynews", map1);
                break;
            case 3:
                MobclickAgent.onEvent(this, "click_shareclasmat", map1);
                break;
            default:
                break;
            }

            // The shared link is the WebView's current URL, so it follows any navigation inside
            // the page rather than the original banner URL.
            ShareUtil.Share(this, newsid, bannerItem.title, "", 2, "", mWebView.getUrl());

            break;
        default:
            break;
        }

    }

    // 控制字体大小
    @SuppressWarnings("deprecation")
    private void switchTextSize() {
        // Alternates the zoom: the first tap sets 140 and fontSize to true, the next sets 100 and
        // fontSize to false.
        setting.setTextZoom(fontSize ? 100 : 140);
        fontSize = !fontSize;
    }

    // 收藏控件初始化
    private void collectInit() {
        ib_news_collect.setImageResource(isHasCollect ? R.drawable.ib_news_collect_pressed : R.drawable.ib_news_collect_normal);
    }

    // 收藏事件处理
    private void onCollectClick() {
        CollectBean collectBean = new CollectBean();
        collectBean.setUid(uid);
        collectBean.setCollect_id(newsid);
        collectBean.setType(1);
        // When isHasCollect is true, tag 2 sends optype "2". Otherwise tag 1 sends optype "1" and
        // also logs an analytics event. isHasCollect is not flipped here; it changes only when
        // handler receives a new state.
        if (isHasCollect) {
            AppCommonUtil.onCollect(this, 2, getParams(2), collectBean, handler);
        } else {
            AppCommonUtil.onCollect(this, 1, getParams(1), collectBean, handler);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("newsId", newsid);
            // An empty news_type is reset to "1" so that parseInt cannot fail on it.
            if (StringUtil.isEmpty(news_type)) {
                news_type = "1";
            }
            switch (Integer.parseInt(news_type)) {
            case 1:
                MobclickAgent.onEvent(this, "click_clctintl", map);
                break;
            case 2:
                MobclickAgent.onEvent(this, "click_clctdailynews", map);
                break;
            case 3:
                MobclickAgent.onEvent(this, "click_clctclasmat", map);
                break;
            default:
                break;
            }
        }

    }

    // 请求参数
    private RequestParams getParams(int tag) {
        // Tags 1 and 2 differ only in optype; any other tag returns empty params.
        RequestParams params = new RequestParams();
        switch (tag) {
        case 1:
            params.addBodyParameter("id", newsid);
            params.addBodyParameter("type", "1");
            params.addBodyParameter("optype", "1");
            params.addBodyParameter("token", token);
            params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
            params.addBodyParameter("uid", uid);
            params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
            break;
        case 2:
            params.addBodyParameter("id", newsid);
            params.addBodyParameter("type", "1");
            params.addBodyParameter("optype", "2");
            params.addBodyParameter("token", token);
            params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
            params.addBodyParameter("uid", uid);
            params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
            break;
        default:
            break;
        }
        return params;
    }

    // 处理分享请求与收藏状态
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Reads msg.getData(), so senders must attach their bundle with setData rather than
            // obj.
            Bundle bundle = msg.getData();
            switch (msg.what) {
            // 收藏状态更新
            case 10:
            // Codes 10 and 20 both carry the new collect flag under "isHasCollect".
            case 20:
                isHasCollect = bundle.getBoolean("isHasCollect");
                collectInit();
                break;
            // WECHAT, WECHATMOMENTS and SHORTMESSAGE double as message codes. Each passes the
            // bundle's share fields to ShareUtil, and the short-message case sends no image URL.
            case WECHAT:
                ShareUtil.Share(AdDetailActivity.this, "Wechat", "0", bundle.getString("shareTitle"),
                        bundle.getString("shareText"), 0, bundle.getString("shareImgUrl"),
                        bundle.getString("shareUrl"));
                break;
            case WECHATMOMENTS:
                ShareUtil.Share(AdDetailActivity.this, "WechatMoments", "0", bundle.getString("shareTitle"),
                        bundle.getString("shareText"), 0, bundle.getString("shareImgUrl"),
                        bundle.getString("shareUrl"));
                break;
            case SHORTMESSAGE:
                ShareUtil.Share(AdDetailActivity.this, "ShortMessage", "0", bundle.getString("shareTitle"),
                        bundle.getString("shareText"), 0, "", bundle.getString("shareUrl"));
                break;
            default:
                break;
            }
        };
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks back through page history first; only when no history is left does
        // default handling apply.
        if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // This is also reached by the back swipe and the title-bar left button, so all three share
        // the history-first behavior.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLeftButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onRightButtonClick(View view) {
    }

}
