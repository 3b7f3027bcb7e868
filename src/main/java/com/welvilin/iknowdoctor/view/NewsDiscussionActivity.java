/*
 * Lists and posts comments for one article whose id arrives as the extra "id". Comments are
 * fetched page by page through XListView. Pull-to-refresh asks for page 1, and load-more asks for
 * currpage + 1. gsonToData parses each reply, replaces or appends to list, stores the page numbers
 * and updates the adapter. Sending checks the trimmed text for length 1 to 140 and posts it. On
 * success, a locally built comment is inserted at the top. A swipe with direction 3 goes back.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.NewsDiscussionAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.entity.HttpsResultBean;
import com.welvilin.iknowdoctor.entity.NewsDiscussionListBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.util.gesture.BuileGestureExt;
import com.welvilin.iknowdoctor.xlistview.XListView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 评论界面 该界面是从新闻详情页面跳转过来的
 */
@ContentView(R.layout.gui_news_discussion)
public class NewsDiscussionActivity extends BaseActivity implements XListView.IXListViewListener {
    @ViewInject(R.id.dis_title_back)
    ImageButton dis_title_back;
    @ViewInject(R.id.dis_send)
    ImageButton dis_send;
    @ViewInject(R.id.et_dis_content)
    EditText et_dis_content;
    @ViewInject(R.id.dis_listview)
    XListView dis_listview;

    Context context;
    Logger logger = MyApplication.logger;
    String token, uid, newsId;
    NewsDiscussionAdapter adapter;
    /**
     * Page numbers from the last successful list reply. onLoadMore requests currpage + 1, and
     * lastpage decides whether load-more stays enabled.
     */
    int currpage, lastpage;
    /**
     * Shared with the adapter. A reply for page 1 replaces it with the server's list object, so
     * the adapter is handed list again after each change.
     */
    List<NewsDiscussionListBean.Discussion> list = new ArrayList<NewsDiscussionListBean.Discussion>();

    @Override
    protected void onBuild(Bundle savedInstanceState) {
        context = this;
        ViewUtils.inject(this);

        logger.debug("this is gui_news_discussion");

        newsId = getIntent().getExtras().getString("id");

        uid = ICommonUtil.getUserInfo(context, "uid");
        token = ICommonUtil.getUserInfo(context, "token");
        adapter = new NewsDiscussionAdapter(this, list);
        dis_listview.setAdapter(adapter);
        // The first load passes isFirst as true, so its reply builds a fresh adapter instead of
        // updating the current one.
        onDiscussion(1, true);

        dis_listview.setPullLoadEnable(true);
        dis_listview.setPullRefreshEnable(true);
        dis_listview.setXListViewListener(this);
        initListener();
    }

    private void initListener() {
        gestureDetector = new BuileGestureExt(context, new BuileGestureExt.OnGestureResult() {

            @Override
            public void onGestureResult(int direction) {
                if (direction == 3) {
                    onBackPressed();
                }
            }
        }).Buile();

        // Returns false so the list still scrolls and handles its pull gestures after the detector
        // has seen the event.
        dis_listview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Send starts disabled and is enabled only while the box holds text. Text made only of
        // spaces still enables it, but the click handler rejects it after trimming.
        dis_send.setEnabled(false);

        et_dis_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0) {
                    dis_send.setEnabled(true);
                } else if (s.length() <= 0) {
                    dis_send.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 拖动手势监听
     */
    private GestureDetector gestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity rather than the list also go through the swipe detector.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Stops both pull indicators and stamps the refresh time. It runs after every list request,
     * whether the request succeeded or failed.
     */
    private void onLoad() {
        dis_listview.stopRefresh();
        dis_listview.stopLoadMore();
        dis_listview.setRefreshTime(ICommonUtil.getCurrDateStr());
    }

    @Override
    public void onRefresh() {
        // Refresh asks for page 1 with isFirst false, so the reply replaces the data through
        // adapter.reSetData.
        onDiscussion(1, false);

    }

    @Override
    public void onLoadMore() {
        // For example, after page 2 has loaded, pulling up requests page 3.
        onDiscussion(currpage + 1, false);
    }

    @OnClick({R.id.dis_title_back, R.id.dis_send})
    public void titleImageButtonClick(View v) {
        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (v.getId()) {
            case R.id.dis_title_back:
                logger.debug("Button 返回 onClick");
                onBackPressed();
                finish();

                break;
            case R.id.dis_send:
                // The length limit counts characters after trimming. For example, 141 characters
                // shows the limit toast and keeps the text in the box.
                String disContent = et_dis_content.getText().toString().trim();
                if (StringUtil.isEmpty(disContent)) {
                    ToastUtil.showShort(context, "别逗我，啥都没写！");
                } else if (disContent.length() > 140) {
                    ToastUtil.showShort(context, "最多140个字哦");
                } else {
                    // Must come before the box is cleared. The request params are built inside
                    // onSendDiscussion and read the comment text from the box.
                    onSendDiscussion(disContent);
                    et_dis_content.setText("");
                    et_dis_content.clearFocus();
                    inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;

        }
    }

    /**
     * 获取评论列表
     *
     * @param page
     */
    private void onDiscussion(final int page, final boolean isFirst) {
        HttpUtil.sendPost(this, "http://news.example/info/newsdetail/discusslist", getParams(0, page),
                new HttpUtil.onComplete() {

                    @Override
                    public void onResult(boolean isSuccess, Object result) {
                        // Only a successful reply is parsed. onLoad runs in both cases so the
                        // indicators never stay spinning.
                        if (isSuccess) {
                            gsonToData(result.toString(), isFirst);
                        }
                        onLoad();
                    }
                });
    }

    private void gsonToData(String json, boolean isFirst) {
        // Code 1 parses the list, code -1 only stops the indicators, and any other code does
        // nothing here.
        int code = ICommonUtil.getJsonCode(context, json);
        switch (code) {
            case 1: {
                Gson gson = new Gson();
                NewsDiscussionListBean resultBean = gson.fromJson(json, NewsDiscussionListBean.class);

                if (resultBean.data.list != null) {
                    // A first load or page 1 replaces the list, and later pages are appended. For
                    // example, a page 2 reply adds its items after those from page 1.
                    if (isFirst || resultBean.data.currpage == 1) list = resultBean.data.list; else list.addAll(resultBean.data.list);
                    currpage = resultBean.data.currpage;
                    lastpage = resultBean.data.lastpage;

                    // Load-more is turned off only when lastpage is 1. Any other value turns it
                    // back on.
                    if (lastpage == 1) {
                        dis_listview.setPullLoadEnable(false);
                    } else {
                        dis_listview.setPullLoadEnable(true);
                    }
                    if (isFirst) {
                        adapter = new NewsDiscussionAdapter(this, list);
                        dis_listview.setAdapter(adapter);

                    } else {
                        // Page 1 resets the adapter's data, and later pages set the grown list.
                        if (currpage == 1) {
                            adapter.reSetData(list);
                        } else {
                            adapter.setData(list);
                        }
                        onLoad();
                    }

                }

            }
            break;
            case -1:
                onLoad();
                break;
        }
    }

    /**
     * 发表评论
     * @param disContent
     */
    private void onSendDiscussion(final String disContent) {
        // Params are built now, while the box still holds the text, and the result is handled
        // later in the callback.
        HttpUtil.sendPost(this, "https://news.example/info/newsdetail/postdiscuss", getParams(1, 0),
                new HttpUtil.onComplete() {

                    @Override
                    public void onResult(boolean isSuccess, Object result) {
                        if (isSuccess) {
                            Gson gson = new Gson();
                            HttpsResultBean resultBean = gson.fromJson(result.toString(), HttpsResultBean.class);
                            switch (resultBean.code) {
                                case 1: {
                                    ToastUtil.showShort(NewsDiscussionActivity.this, "发表评论成功！");
                                    NewsDiscussionListBean.Discussion newDis = new NewsDiscussionListBean.Discussion();
                                    newDis.agree = false;
                                    // The new comment's id comes from the reply data. Both it and
                                    // the stored uid must parse as ints.
                                    newDis.comment_id = Integer.parseInt(resultBean.data.id);
                                    newDis.content = disContent;
                                    newDis.nick_name = ICommonUtil.getUserInfo(NewsDiscussionActivity.this.context, "nickname");
                                    newDis.time = ICommonUtil.longToDateStr(System.currentTimeMillis());
                                    newDis.uptimes = "0";
                                    newDis.user_id = Integer.parseInt(uid);
                                    newDis.user_icon = ICommonUtil.getUserInfo(NewsDiscussionActivity.this.context, "user_icon");
                                    // Inserted at index 0 so the new comment shows first without a
                                    // reload. Its nickname and icon come from stored user info,
                                    // and its time from the device clock.
                                    list.add(0, newDis);
                                    adapter.setData(list);
                                    et_dis_content.setText("");
                                }
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Tag 0 builds the list request for the given page. Tag 1 builds the post request with token
     * and the trimmed box text and ignores page. Any other tag returns empty params.
     */
    private RequestParams getParams(int tag, int page) {
        RequestParams params = new RequestParams();
        switch (tag) {
            case 0:
                params.addBodyParameter("id", newsId);
                params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
                params.addBodyParameter("currpage", String.valueOf(page));
                params.addBodyParameter("uid", uid);
                params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
                break;
            case 1:
                params.addBodyParameter("id", newsId);
                params.addBodyParameter("token", token);
                params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
                params.addBodyParameter("content", et_dis_content.getText().toString().trim());
                params.addBodyParameter("uid", uid);
                params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());

                break;

        }
        return params;
    }
}
