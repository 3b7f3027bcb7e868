/*
 * Shows one secret post with its comments, and lets the user like the post and add comments.
 * onBuild reads the user's uid and token and the secret id from the intent, builds the list
 * header, attaches listeners and starts the first load. Each network callback parses the JSON
 * reply with Gson into shared fields (info, godList, allList, currPage, lastpage) and then sends a
 * numbered message to handler, which updates the views: 0 after a full load, 1 after a page is
 * appended, 2 after a like, 3 after a comment is posted. getParams builds each request body from a
 * numeric tag. Likes are saved to the local database and read back by isHasAgree to pick the like
 * icon.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.SecretDiscussionAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.base.CommonDialog;
import com.welvilin.iknowdoctor.entity.HttpsResultBean;
import com.welvilin.iknowdoctor.entity.SecretDiscussionListBean;
import com.welvilin.iknowdoctor.entity.UpBean;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.ShareUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.widget.MyListView;
import com.welvilin.iknowdoctor.xlistview.XListView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 类名：SecretDiscuActivity
 * <p/>
 * 功能：秘密详情、评论内容界面
 */
@ContentView(R.layout.gui_secret_content)
public class SecretDiscuActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Shares the application-wide logger.
     */
    Logger logger = MyApplication.logger;
    @ViewInject(R.id.secret_title_back)
    ImageButton secret_title_back;
    @ViewInject(R.id.ib_secret_title_menu)
    ImageButton ib_secret_title_menu;
    @ViewInject(R.id.scretdis_list)
    XListView scretdis_list;
    @ViewInject(R.id.et_send_msg)
    EditText et_send_msg;
    @ViewInject(R.id.btn_send_msg)
    ImageButton btn_send_msg;
    @ViewInject(R.id.ll_facechoose)
    RelativeLayout ll_facechoose;
    @ViewInject(R.id.secret_title)
    RelativeLayout secret_title;
    @ViewInject(R.id.all_secret)
    RelativeLayout all_secret;
    @ViewInject(R.id.empty_image)
    TextView empty_image;

    /**
     * Plays on secret_one when a like succeeds (handler case 2). It is loaded once in onBuild.
     */
    private Animation animation;

    Context context;
    private TextView secret_content;
    private RelativeLayout secret_theme;
    private ImageView secret_up;
    private TextView secret_up_num;
    private TextView secret_one;
    private TextView secret_disnum;
    private LinearLayout llt_discuss;
    private MyListView secretdis_godlist;
    private TextView empty_view;
    private RelativeLayout rtl_secret_up;

    // 标志：当前用户对该秘密是否已点过赞
    private boolean hasAgree = false;

    /**
     * Kept as a field so the dialog's own click listener can dismiss it. A new dialog replaces it
     * on each menu tap.
     */
    private CommonDialog secretMenuDialog;

    DbUtils dbUtils = MyApplication.dbUtils;

    /**
     * Always a String, because onBuild concatenates the extra with "". It is sent as "id" in every
     * request and stored as comment_id in the like record.
     */
    String currScretId;

    String myUid;
    String token;

    // 评论
    List<SecretDiscussionListBean.SecretDiscussion> godList;
    /**
     * Backs the main XListView and stays null until the first successful load. loadAllData
     * replaces it, loadMoreData appends to it, and sendDiscuss inserts new comments at index 0.
     */
    List<SecretDiscussionListBean.SecretDiscussion> allList;

    // 评论当前页
    int currPage;
    // 评论总页数
    int lastpage;

    /**
     * Header data from the last full load. Handler cases 2 and 3 increase its uptimes and nc
     * counters in place.
     */
    SecretDiscussionListBean.SecretInfo info;

    // 评论适配器
    SecretDiscussionAdapter secretAllDisAdapter;
    /**
     * Drives secretdis_godlist, the hot-comment list shown inside the header.
     */
    SecretDiscussionAdapter secretGodDisAdapter;

    @Override
    protected void onBuild(Bundle savedInstanceState) {
        // Kept so that anonymous listeners and network callbacks can show toasts and read user
        // info.
        context = this;

        animation = AnimationUtils.loadAnimation(this, R.anim.oneplus);
        logger.debug("this is gui_secret_content");

        // 用户UID
        myUid = ICommonUtil.getUserInfo(context, "uid");
        // 用户TOKEN
        token = ICommonUtil.getUserInfo(context, "token");
        // The concatenation turns whatever object is stored under "secret_id" into text, so a
        // missing key gives the string "null".
        currScretId = "" + getIntent().getExtras().get("secret_id");

        // Order matters: initView creates rtl_secret_up and the adapters, initListener then uses
        // them, and loadAllData runs last so the handler has adapters to fill.
        initView();
        initListener();
        loadAllData();
    }

    /**
     * Inflates the header layout, keeps references to its child views and puts it above the
     * comment rows of scretdis_list.
     */
    private void initView() {
        // 初始化头部详情
        View headerView = LayoutInflater.from(this)
                .inflate(R.layout.gui_secret_content_header, null);
        secret_content = (TextView) headerView.findViewById(R.id.secret_content);
        secret_theme = (RelativeLayout) headerView.findViewById(R.id.secret_theme);
        rtl_secret_up = (RelativeLayout) headerView.findViewById(R.id.rtl_secret_up);
        secret_up = (ImageView) headerView.findViewById(R.id.secret_up);
        secret_up_num = (TextView) headerView.findViewById(R.id.secret_up_num);

        secret_one = (TextView) headerView.findViewById(R.id.secret_one);
        secret_disnum = (TextView) headerView.findViewById(R.id.secret_disnum);

        llt_discuss = (LinearLayout) headerView.findViewById(R.id.llt_discuss);
        secretdis_godlist = (MyListView) headerView.findViewById(R.id.secretdis_godlist);
        empty_view = (TextView) headerView.findViewById(R.id.empty_view);
        // The header is added before setAdapter below, which older ListView versions require.
        scretdis_list.addHeaderView(headerView);
        // 设置List
        scretdis_list.setPullLoadEnable(true);
        scretdis_list.setPullRefreshEnable(true);
        scretdis_list.setXListViewListener(this);
        // 初始化评论
        secretAllDisAdapter = new SecretDiscussionAdapter(this, allList);
        scretdis_list.setAdapter(secretAllDisAdapter);

        // 初始化神回复
        secretGodDisAdapter = new SecretDiscussionAdapter(this, godList);
        secretdis_godlist.setAdapter(secretGodDisAdapter);
    }

    private void initListener() {
        // 点赞事件
        rtl_secret_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onAgree();
            }
        });
        // 输入内容为空时禁用发送按钮
        btn_send_msg.setEnabled(false);
        // Enables the send button only when the trimmed text is non-empty, so whitespace alone
        // keeps it disabled.
        et_send_msg.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String conString = s.toString().trim();

                if (conString.length() > 0) {
                    btn_send_msg.setEnabled(true);
                } else if (conString.length() <= 0) {
                    btn_send_msg.setEnabled(false);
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
     * 停止刷新
     */
    private void onLoad() {
        // Stops whichever indicator is active, pull-to-refresh or load-more. It is called both in
        // every request callback and again in handler cases 0 and 1.
        scretdis_list.stopRefresh();
        scretdis_list.stopLoadMore();
        scretdis_list.setRefreshTime(ICommonUtil.getCurrDateStr()); //刷新完成显示日期
    }

    /**
     * A pull-down reloads everything from the first page, replacing info, godList and allList.
     */
    @Override
    public void onRefresh() {
        loadAllData();
    }

    /**
     * Pulling up requests page currPage + 1 and appends it.
     */
    @Override
    public void onLoadMore() {
        loadMoreData();
    }

    /**
     * 标题栏 按钮点击事件
     *
     * @param v
     */
    @OnClick({R.id.secret_title_back,
            R.id.ib_secret_title_menu,
            R.id.btn_send_msg})
    public void titleImageButtonClick(View v) {
        // One handler serves the back, menu and send buttons, chosen by view id.
        switch (v.getId()) {
            // 返回按钮
            case R.id.secret_title_back:
                logger.debug("Button 返回 onClick");
                onBackPressed();
                finish();
                break;
            // 菜单button
            case R.id.ib_secret_title_menu:
                // Builds a new popup each time from gui_secret_popup. Every branch dismisses the
                // popup before acting.
                secretMenuDialog = new CommonDialog(
                        context, R.layout.gui_secret_popup, "", "",
                        new CommonDialog.CommonDialogListener() {

                            @Override
                            public void onClick(View view) {
                                switch (view.getId()) {
                                    case R.id.secret_share:
                                        secretMenuDialog.dismiss();
                                        // 分享
                                        ShareUtil.Share(context, currScretId,
                                                "秘密发言", "", 8,
                                                "", "");
                                        break;
                                    case R.id.secret_report:
                                        secretMenuDialog.dismiss();
                                        ToastUtil.showShort(context, "感谢您的举报，我们会重新审核！");
                                        // The thank-you toast is shown before the report call, so
                                        // it appears whatever that call returns.
                                        AppCommonUtil.onReport(context, currScretId);
                                        break;
                                    case R.id.secret_cancle:
                                        secretMenuDialog.dismiss();
                                        break;
                                    default:
                                        break;
                                }

                            }
                        });
                secretMenuDialog.showDialog(0,
                        getWindowManager().getDefaultDisplay().getHeight());
                break;

            // 发送消息按钮
            case R.id.btn_send_msg:

                // 软键盘
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                // The button is already disabled for empty text, but the content is checked again
                // here before sending.
                String disContent = et_send_msg.getText().toString().trim();

                if (StringUtil.isEmpty(disContent)) {
                    ToastUtil.showShort(context, "别逗我，啥都没写！");
                    return;
                }

                // Length counts Java chars after trimming, so 140 passes and 141 shows the limit
                // toast.
                if (disContent.length() > 140) {
                    ToastUtil.showShort(context, "最多140个字哦！");
                    return;
                }

                // Hides the ll_facechoose panel if it is open before sending.
                if (ll_facechoose.getVisibility() == View.VISIBLE) {
                    ll_facechoose.setVisibility(View.GONE);
                }

                // The request body reads et_send_msg again through getParams(3), so the field must
                // still hold the text at this point. Only handler case 3 clears it. disContent is
                // used only for the local list item.
                sendDiscuss(disContent);

                // The keyboard is hidden after the request has started, using the clicked button's
                // window token.
                inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
                break;

            default:
                break;
        }
    }

    /**
     * 给UI赋值
     *
     * @param info
     */
    private void setSecretInfoData(SecretDiscussionListBean.SecretInfo info) {
        // A null info leaves every header view unchanged.
        if (info != null) {
            // 检测是否是已点赞的
            isHasAgree(info.id);

            if (hasAgree) {
                secret_up.setImageDrawable(getResources().getDrawable(
                        R.drawable.agree_icon_pressed));
            } else {
                secret_up.setImageDrawable(getResources().getDrawable(
                        R.drawable.agree_icon_normal));
            }

            // Only double line breaks are collapsed: "a\n\nb" shows as "a b", while single "\n"
            // breaks stay.
            secret_content.setText(info.content.replace("\n\n", " "));
            // The counts come from the server as strings and are shown as they are.
            secret_up_num.setText(info.uptimes);
            secret_disnum.setText(info.nc);

            // Defaults to 0. A parsed value outside 0..8 also falls back to 0: "5" uses entry 5,
            // "12" uses entry 0. A non-numeric string makes parseInt throw NumberFormatException.
            int theme_id = 0;
            if (!StringUtil.isEmpty(info.theme_id)) {
                int id = Integer.parseInt(info.theme_id);
                if (id >= 0 && id <= 8) {
                    theme_id = id;
                }
            }

            // The header and the title bar use the same theme colour entry.
            secret_theme.setBackgroundResource(Contants.THEME_COLOR[theme_id]);
            secret_title.setBackgroundResource(Contants.THEME_COLOR[theme_id]);
        }
    }

    /**
     * Created without a Looper, so it belongs to the thread that builds the activity, and UI
     * updates run there whatever thread the callbacks use.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Case 0 follows a full load and redraws the header, the hot comments and the
                    // first page of comments.
                    setSecretInfoData(info);
                    // 热门评论
                    if (godList != null && godList.size() > 0) {
                        empty_view.setVisibility(View.GONE);
                        secretGodDisAdapter.setData(godList);
                    } else {
                        empty_view.setVisibility(View.VISIBLE);
                    }
                    // 全部评论
                    if (allList != null && allList.size() > 0) {
                        // Load-more is turned off only when the server reports a single page
                        // (lastpage == 1).
                        if (lastpage == 1) {
                            scretdis_list.setPullLoadEnable(false);
                        } else {
                            scretdis_list.setPullLoadEnable(true);
                        }
                        secretAllDisAdapter.setData(allList);
                    } else {
                        // With no comments, both pull gestures are disabled, the comment block is
                        // hidden and empty_image is shown. Case 3 reverses this visibility once a
                        // comment is posted.
                        scretdis_list.setPullLoadEnable(false);
                        scretdis_list.setPullRefreshEnable(false);
                        llt_discuss.setVisibility(View.GONE);
                        empty_image.setVisibility(View.VISIBLE);
                    }
                    onLoad();
                    break;

                case 1:
                    // Case 1 follows loadMoreData, which has already appended the new page to
                    // allList.
                    if (lastpage == 1) {
                        scretdis_list.setPullLoadEnable(false);
                    } else {
                        scretdis_list.setPullLoadEnable(true);
                    }
                    secretAllDisAdapter.setData(allList);
                    onLoad();
                    break;
                // 点赞成功
                case 2:
                    // Case 2 follows a successful like and briefly shows secret_one with the
                    // animation.
                    secret_one.setVisibility(View.VISIBLE);

                    // 加载动画
                    secret_one.startAnimation(animation);

                    // 一秒后隐藏+1提示
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            secret_one.setVisibility(View.GONE);
                        }
                    }, 1000);

                    // Increases the like count by parsing the string, e.g. "7" becomes "8". The
                    // redraw below then uses the pressed icon because hasAgree is now true.
                    info.uptimes = (Integer.parseInt(info.uptimes) + 1) + "";

                    hasAgree = true;
                    setSecretInfoData(info);

                    break;
                // 发送评论
                case 3:
                    // Case 3 follows a posted comment and shows the comment section in case the
                    // post had none before.
                    llt_discuss.setVisibility(View.VISIBLE);
                    empty_image.setVisibility(View.GONE);
                    // Increases the comment count the same way, e.g. "3" becomes "4". The adapter
                    // then shows allList with the new item at index 0.
                    info.nc = (Integer.parseInt(info.nc) + 1) + "";
                    secret_disnum.setText(info.nc);

                    secretAllDisAdapter.setData(allList);

                    // Clearing the field makes the TextWatcher disable the send button again.
                    et_send_msg.setText("");
                    break;
            }
        }
    };

    /**
     * 全部评论请求
     */
    private void loadAllData() {
        // Uses getParams(0). onLoad runs first, so the indicators stop whether or not the request
        // succeeded.
        HttpUtil.sendPost(this, "http://api.example/social/secret/secretdetail", getParams(0),
                new HttpUtil.onComplete() {

                    @Override
                    public void onResult(boolean isSuccess, Object result) {
                        onLoad();
                        if (isSuccess) {
                            int code;
                            // Code -1 shows a network toast, 1 means success, and any other code
                            // is ignored.
                            code = ICommonUtil.getJsonCode(context, result.toString());
                            switch (code) {
                                // 网络异常
                                case -1:
                                    ToastUtil.showShort(context, "请检测一下网络.....");
                                    break;

                                case 1:
                                    Gson gson = new Gson();
                                    // The reply supplies the header (data.info), the hot comments
                                    // (data.topdiscuss), the first page of comments
                                    // (data.discuss.list) and the paging numbers.
                                    SecretDiscussionListBean resultBean = gson.fromJson(
                                            result.toString(), SecretDiscussionListBean.class);
                                    // 设置内容
                                    info = resultBean.data.info;
                                    // 获取神评论
                                    godList = resultBean.data.topdiscuss;
                                    // 获取评论列表
                                    allList = resultBean.data.discuss.list;

                                    currPage = resultBean.data.discuss.currpage;

                                    lastpage = resultBean.data.discuss.lastpage;

                                    handler.sendEmptyMessage(0);

                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * 评论加载
     */
    private void loadMoreData() {
        // Uses getParams(1), which asks for page currPage + 1. The reply handling mirrors
        // loadAllData but appends instead of replacing.
        HttpUtil.sendPost(this, "http://api.example/social/secret/secretdetail", getParams(1),
                new HttpUtil.onComplete() {

                    @Override
                    public void onResult(boolean isSuccess, Object result) {
                        onLoad();
                        if (isSuccess) {
                            int code;
                            code = ICommonUtil.getJsonCode(context, result.toString());
                            switch (code) {
                                // 网络异常
                                case -1:
                                    ToastUtil.showShort(context, "请检测一下网络.....");
                                    break;

                                case 1:
                                    Gson gson = new Gson();
                                    SecretDiscussionListBean resultBean = gson.fromJson(
                                            result.toString(), SecretDiscussionListBean.class);
                                    // 获取评论列表
                                    allList.addAll(resultBean.data.discuss.list);

                                    currPage = resultBean.data.discuss.currpage;

                                    lastpage = resultBean.data.discuss.lastpage;

                                    handler.sendEmptyMessage(1);

                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * 点赞
     */
    private void onAgree() {
        // 已经点过赞了
        if (hasAgree) {
            // When hasAgree is already true, only a toast is shown and no request is sent.
            ToastUtil.showShort(context, "你已经点过赞了");
        } else {
            // The like request uses getParams(2), which carries no token.
            HttpUtil.sendPost(this, "http://api.example/social/secret/secretuptimes",
                    getParams(2), new HttpUtil.onComplete() {

                        @Override
                        public void onResult(boolean isSuccess, Object result) {
                            if (isSuccess) {
                                int code;
                                code = ICommonUtil.getJsonCode(context, result.toString());
                                switch (code) {
                                    // 点赞失败
                                    case -1:
                                        ToastUtil.showShort(context, "点赞失败");
                                        break;

                                    case 1:
                                        // Saves a like record with uid, secret id, type and
                                        // isagree = 1, so that isHasAgree can find it on later
                                        // visits.
                                        UpBean upBean = new UpBean();
                                        upBean.setUid(myUid);
                                        upBean.setComment_id(currScretId);
                                        upBean.setType(Contants.UP.secretUp);
                                        upBean.setIsagree(1);
                                        try {
                                            // A database failure is only logged. The like still
                                            // shows in the UI through case 2.
                                            dbUtils.save(upBean);
                                        } catch (DbException e) {
                                            e.printStackTrace();
                                            logger.debug(e.getMessage());
                                        }
                                        handler.sendEmptyMessage(2);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * 发表评论
     */
    private void sendDiscuss(final String disContent) {
        // Uses getParams(3), which sends type "2" and the current field text.
        HttpUtil.sendPost(this, "http://api.example/info/newsdetail/postdiscuss", getParams(3),
                new HttpUtil.onComplete() {

                    @Override
                    public void onResult(boolean isSuccess, Object result) {
                        if (isSuccess) {
                            int code;
                            code = ICommonUtil.getJsonCode(context, result.toString());
                            switch (code) {
                                // 网络异常
                                case -1:
                                    ToastUtil.showShort(context, "请检测一下网络.....");
                                    break;

                                case 1:
                                    Gson gson = new Gson();
                                    // The reply's data.id becomes the comment id, and data.floor
                                    // becomes its label: floor 12 shows "12楼" as nick_name.
                                    HttpsResultBean resultBean = gson.fromJson(
                                            result.toString(), HttpsResultBean.class);

                                    ToastUtil.showShort(context, "发表评论成功！");
                                    SecretDiscussionListBean.SecretDiscussion secretDis = new SecretDiscussionListBean.SecretDiscussion();
                                    secretDis.agree = false;
                                    secretDis.comment_id = Integer
                                            .parseInt(resultBean.data.id);
                                    secretDis.content = disContent;
                                    secretDis.nick_name = resultBean.data.floor + "楼";
                                    secretDis.time = ICommonUtil.longToDateStr(System.currentTimeMillis());
                                    secretDis.uptimes = "0";
                                    // parseInt throws NumberFormatException if the stored uid is
                                    // not numeric.
                                    secretDis.user_id = Integer.parseInt(myUid);
                                    secretDis.user_icon = ICommonUtil.getUserInfo(context, "user_icon");
                                    // allList can still be null if the full load has not succeeded
                                    // yet, so a list is created here.
                                    if (allList == null) {
                                        allList = new ArrayList<SecretDiscussionListBean.SecretDiscussion>();
                                    }
                                    // Inserting at index 0 puts the new comment at the top without
                                    // reloading from the server.
                                    allList.add(0, secretDis);
                                    handler.sendEmptyMessage(3);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * 检测是否匿名心声已赞
     */
    private void isHasAgree(String currScretId) {
        // Looks for the first stored like with this uid and secret id whose type column equals 3.
        // A DbException is only logged and leaves hasAgree unchanged.
        UpBean upBean =  null;
        try {
            upBean = dbUtils.findFirst(Selector
                    .from(UpBean.class).where("uid", "=", myUid).and("comment_id", "=", currScretId)
                    .and("type", "=", 3));

        } catch (DbException e) {
            logger.debug(e.getMessage());
            e.printStackTrace();
        }

        if (upBean != null) {
            hasAgree = true;
        }
    }

    /**
     * 根据type生成不同参数
     *
     * @param tag
     * @return
     */
    private RequestParams getParams(int tag) {
        // Tags: 0 is the detail load, 1 is the next comment page, 2 is a like and 3 is a new
        // comment. Any other tag returns empty params. Every tag sends id, timestamp, uid and
        // device_token. Only tags 0 and 1 add token, tag 1 adds currpage, and tag 3 adds type and
        // content.
        RequestParams params = new RequestParams();
        // 详情
        if (tag == 0) {
            // 详情ID
            params.addBodyParameter("id", currScretId);
            // token
            params.addBodyParameter("token", token);
            // 时间戳
            params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
            // 用户UID
            params.addBodyParameter("uid", myUid);
            // 设备
            params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
        }
        // 评论
        else if (1 == tag) {
            // 详情ID
            params.addBodyParameter("id", currScretId);
            // 页
            params.addBodyParameter("currpage", (currPage + 1) + "");
            // token
            params.addBodyParameter("token", token);
            // 时间戳
            params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
            // 用户UID
            params.addBodyParameter("uid", myUid);
            // 设备
            params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
        }
        // 点赞
        else if (2 == tag) {
            // 详情ID
            params.addBodyParameter("id", currScretId);
            // 时间戳
            params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
            // 用户UID
            params.addBodyParameter("uid", myUid);
            // 设备
            params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
        }
        // 评论发送
        else if (3 == tag) {
            // 详情ID
            params.addBodyParameter("id", currScretId);
            // type
            params.addBodyParameter("type", "2");
            // content
            params.addBodyParameter("content", et_send_msg.getText().toString().trim());
            // 时间戳
            params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
            // 用户UID
            params.addBodyParameter("uid", myUid);
            // 设备
            params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());
        }

        // The timestamp is read when the params are built, so each request carries its own send
        // time.
        return params;
    }
}
