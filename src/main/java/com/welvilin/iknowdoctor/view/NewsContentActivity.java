/*
 * Shows one article in a WebView and handles its share, collect, comment and text size actions.
 * The page loaded is either the URL from the intent, when info_id is "0", or a detail page built
 * from the id. Each followed link is recorded in loadHistoryUrls so the back key can step back
 * inside the WebView. The collected state is asked for at start, and the answer comes back through
 * handler messages. Those messages set isHasCollect and the collect icon, and onCollectClick then
 * chooses add or remove from that flag. Swipes hide or show the bars or leave the page. Leaving by
 * back hands isHasCollect to the caller as the activity result.
 */
package com.welvilin.iknowdoctor.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.CollectBean;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.ShareUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.util.gesture.BuileGestureExt;
import com.welvilin.iknowdoctor.view.mycollect.MyNewsFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 首页二级界面,所有文章加载需要通过此Activity加载
 */
@ContentView(R.layout.gui_news_content)
public class NewsContentActivity extends Activity {

    @ViewInject(R.id.wv_web)
    WebView wv_web;// 文章WebView
    @ViewInject(R.id.ib_news_collect)
    ImageButton ib_news_collect;
    @ViewInject(R.id.ib_news_share)
    ImageButton ib_news_share;
    @ViewInject(R.id.ib_news_bar_menu)
    ImageButton ib_news_bar_menu;// 评论
    @ViewInject(R.id.news_title_back)
    ImageButton news_title_back;
    @ViewInject(R.id.news_title_text)
    TextView news_title_text;

    @ViewInject(R.id.ib_news_language)
    ImageButton ib_news_language;
    @ViewInject(R.id.web_progress)
    ProgressBar web_progress;
    @ViewInject(R.id.rtl_bar)
    RelativeLayout rtl_bar;
    @ViewInject(R.id.news_bottom_bar)
    View news_bottom_bar;
    @ViewInject(R.id.ib_news_textsize)
    ImageButton ib_news_textsize;

    /**
     * Filled from stored user info in onCreate. uid and token go into each collect request.
     */
    String uid, token, newsid;
    LayoutInflater layoutInflater;
    Context context;

    Logger logger = MyApplication.logger;
    /**
     * Whether the current user has collected this article. Only handler messages change it, and it
     * drives both the icon and whether the next collect tap adds or removes.
     */
    boolean isHasCollect = false;
    DbUtils dbUtils = MyApplication.dbUtils;
    String newsTitle = "推荐";
    /**
     * Article category as a string from "1" to "3". It is used as a 1-based index into NEWS_TYPE
     * and to choose analytics event names. It stays "1" unless the intent supplies a value in
     * range.
     */
    String news_type = "1";
    String detailUrl = "";
    WebSettings settings;
    /**
     * False means the normal 100% text zoom is active, and true means the enlarged 140% zoom.
     */
    boolean fontSize = false;

    /**
     * URLs loaded on this screen, in order. The back key navigates inside the WebView only while
     * this list holds more than one entry.
     */
    ArrayList<String> loadHistoryUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the annotated views and click handlers. It must run before any of those fields is
        // touched.
        ViewUtils.inject(this);
        context = this;

        ib_news_language.setVisibility(View.GONE);

        logger.debug("this is gui_news_content");
        uid = ICommonUtil.getUserInfo(context, "uid");
        token = ICommonUtil.getUserInfo(context, "token");

        // The launching intent is expected to carry info_id, url and news_title, with news_type
        // optional.
        Bundle bundle = getIntent().getExtras();
        newsid = bundle.getString("info_id");
        detailUrl = bundle.getString("url");
        newsTitle = bundle.getString("news_title");
        String type = bundle.getString("news_type");
        if (!StringUtil.isEmpty(type)) {
            // For example, "2" parses to 2 and is kept. "0" or "5" fails the range check and
            // leaves news_type at "1".
            int typeNo = Integer.parseInt(type);
            if (typeNo > 0 && typeNo <= 3) { // check if the value is valid
                news_type = type;
            }
        }

        initView();

        // Starts the collected-state lookup for this article. handler is passed so the result can
        // be posted back to it, which updates isHasCollect and the icon.
        AppCommonUtil.onIsHasCollect(this, newsid, 1, handler);

        // Direction 3 leaves the page, 0 hides the title and bottom bars, and 1 or 4 shows them
        // again. Any other value is ignored.
        gestureDetector = new BuileGestureExt(context, new BuileGestureExt.OnGestureResult() {

            @Override
            public void onGestureResult(int direction) {
                if (direction == 3) {
                    onBackPressed();
                } else if (direction == 0) {
                    rtl_bar.setVisibility(View.GONE);
                    news_bottom_bar.setVisibility(View.GONE);
                } else if (direction == 1
                        || direction == 4) {
                    rtl_bar.setVisibility(View.VISIBLE);
                    news_bottom_bar.setVisibility(View.VISIBLE);
                }
            }
        }).Buile();
        // Each touch is first given to the gesture detector and then passed to the WebView
        // directly, so the page still scrolls. Returning true marks the event as consumed here.
        wv_web.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                wv_web.onTouchEvent(event);
                return true;
            }
        });
    }

    public void initView() {
        // Title text is NEWS_TYPE at the 1-based category. For example, news_type "2" shows
        // NEWS_TYPE[1].
        news_title_text.setText(Contants.NEWS_TYPE[Integer.parseInt(news_type) - 1]);

        // WebChromeClient reports progress from 0 to 100, so the bar uses the same scale.
        web_progress.setMax(100);

        settings = wv_web.getSettings();
        settings.setSupportZoom(true);// 设置内置缩放功能
        settings.setJavaScriptEnabled(true);// 支持JavaScript
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 设置不缓存
        loadHistoryUrls = new ArrayList<String>();
        wv_web.setWebViewClient(new MyWebViewClient());
        wv_web.setWebChromeClient(new MyWebChromeClient());
        // An id of "0" loads the intent's url unchanged. Any other id builds the detail page
        // address from the id. Either way, the first URL seeds the history list.
        if ("0".equals(newsid)) {
            wv_web.loadUrl(detailUrl);
            loadHistoryUrls.add(detailUrl);
            Log.d("TAG","id = 0 :"+detailUrl);
        } else {
            wv_web.loadUrl("http://news.example/info/newsdetail/showdetail?id=" + newsid);
            loadHistoryUrls.add("http://news.example/info/newsdetail/showdetail?id=" + newsid);
            Log.d("TAG","id != 0 :http://news.example/info/newsdetail/showdetail?id=" + newsid);
        }

        wv_web.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back is taken over only on key down, when the WebView has a previous page
                    // and the history holds at least two URLs. The last recorded URL is dropped so
                    // the list stays in step with goBack(). Returning false otherwise lets the
                    // activity handle back.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_web.canGoBack() && loadHistoryUrls.size() > 1) {
                        loadHistoryUrls.remove(loadHistoryUrls.get(loadHistoryUrls.size() - 1));
                        wv_web.goBack(); // goBack()表示返回WebView的上一页面
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads each followed link in this same WebView and appends it to the history, so the
            // back key can count it.
            view.loadUrl(url);
            loadHistoryUrls.add(url);
            return false;
        }
    }

    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress mirrors the page load. Once it reaches 100 the bar is set to GONE, and
            // nothing in this class shows it again.
            web_progress.setProgress(newProgress);
            if (newProgress == 100)
                web_progress.setVisibility(View.GONE);
            super.onProgressChanged(view, newProgress);
        }
    }

    @OnClick({R.id.news_title_back, R.id.news_title_text})
    public void titleImageButtonClick(View v) {
        switch (v.getId()) {
            // onBackPressed runs first so the collect result is set before finish(). A tap on the
            // title text goes to the default case and does nothing.
            case R.id.news_title_back:
                logger.debug("Button 返回 onClick");
                onBackPressed();
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Messages 10 and 20 both carry an isHasCollect boolean in their data bundle. Each one
     * refreshes the flag and then the icon, and other message codes are ignored. It is created
     * with the activity, so messages are handled on the UI thread.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: {
                    Bundle isBundle = msg.getData();
                    isHasCollect = isBundle.getBoolean("isHasCollect");
                    collectInit();
                    break;
                }
                case 20: {
                    Bundle b = msg.getData();
                    isHasCollect = b.getBoolean("isHasCollect");
                    collectInit();
                    break;
                }
            }
        }

    };

    /**
     * The pressed drawable marks a collected article and the normal drawable an uncollected one.
     */
    public void collectInit() {
        if (isHasCollect) {
            ib_news_collect.setImageDrawable(getResources().getDrawable(R.drawable.ib_news_collect_pressed));
        } else {
            ib_news_collect.setImageDrawable(getResources().getDrawable(R.drawable.ib_news_collect_normal));
        }
    }

    /**
     * Share, comment and collect taps each record an analytics event named by category before
     * acting. Categories outside 1 to 3 record nothing.
     */
    @OnClick({R.id.ib_news_share, R.id.ib_news_collect, R.id.ib_news_bar_menu, R.id.ib_news_textsize})
    public void bottomBarImageButtonClick(View v) {
        logger.debug("button bar");
        switch (v.getId()) {
            case R.id.ib_news_share:
                logger.debug("Button 分享 onClick");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("newsId", newsid);
                switch (Integer.parseInt(news_type)) {
                    case 1:
                        MobclickAgent.onEvent(this, "click_shareintl", map);
                        break;
                    case 2:
                        MobclickAgent.onEvent(this, "click_sharedailynews", map);
                        break;
                    case 3:
                        MobclickAgent.onEvent(this, "click_shareclasmat", map);
                    default:
                        break;
                }
                // Shares the URL currently shown by the WebView. This can be a link followed after
                // the article, not the starting page.
                ShareUtil.Share(this, newsid, newsTitle, "", 2, "", wv_web.getUrl());
                break;

            case R.id.ib_news_collect:
                logger.debug("Button 收藏 onClick");
                onCollectClick();
                break;

            case R.id.ib_news_bar_menu:
                logger.debug("Button menu onClick");
                HashMap<String, String> map1 = new HashMap<String, String>();
                map1.put("newsId", newsid);
                switch (Integer.parseInt(news_type)) {
                    case 1:
                        MobclickAgent.onEvent(this, "click_cmtintl", map1);
                        break;
                    case 2:
                        MobclickAgent.onEvent(this, "click_cmtdailynews", map1);
                        break;
                    case 3:
                        MobclickAgent.onEvent(this, "click_cmtclasmat", map1);
                    default:
                        break;
                }
                // Opens the comment screen for this article, passing the id under the key "id".
                Intent intent = new Intent(this, NewsDiscussionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", newsid);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.ib_news_textsize:
                logger.debug("Button 字体大小 onClick");
                switchTextSize();
                break;
            default:
                break;
        }
    }

    private GestureDetector gestureDetector;

    private void switchTextSize() {
        // 在正常字号与放大字号之间切换
        settings.setTextZoom(fontSize ? 100 : 140);
        fontSize = !fontSize;
    }

    private void onCollectClick() {
        CollectBean collectBean = new CollectBean();
        collectBean.setUid(uid);
        collectBean.setCollect_id(newsid);
        collectBean.setType(1);

        // An already collected article sends operation 2 with matching params to remove it.
        // Otherwise operation 1 adds it and logs an analytics event. isHasCollect itself changes
        // only when handler reports back.
        if (isHasCollect) {
            AppCommonUtil.onCollect(this, 2, getParams(2), collectBean, handler);
        } else {
            AppCommonUtil.onCollect(this, 1, getParams(1), collectBean, handler);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("newsId", newsid);
            // Keeps the parse below from failing on an empty category by falling back to "1".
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
                default:
                    break;
            }
        }
    }

    /**
     * Tags 1 and 2 build the same body and differ only in optype, which matches the operation
     * passed with it to onCollect. Tag 3, or any other value, returns empty params. The timestamp
     * is read at call time.
     */
    private RequestParams getParams(int tag) {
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
            case 3:
                break;
        }

        return params;
    }

    /**
     * Each exit through back returns isHasCollect with result code REQUEST_CODE_NEWS_201. This
     * lets the launching screen read whether the article is still collected.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("isHasCollect", isHasCollect);
        setResult(MyNewsFragment.REQUEST_CODE_NEWS_201, intent);
        super.onBackPressed();
    }
}
