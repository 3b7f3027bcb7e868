/*
 * Runs a one-to-one chat screen between the signed-in user (uid) and a partner (tid), backed by a
 * local xUtils database and a socket service. History is read from the ChatMsg table newest-first,
 * five rows per page, and shown in a pull-to-refresh list. Outgoing text becomes a ChatMsg
 * serialized with Gson plus a token and is handed to SocketIOService. Incoming messages arrive as
 * a permission-protected broadcast, are filtered to this uid/tid pair, then appended and saved.
 * Socket connect and disconnect events toggle a no-network banner, and leaving the screen writes a
 * summary row for the conversation list.
 */
package com.welvilin.iknowdoctor.view.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.widget.pulltofresh.LoadingLayout;
import com.lidroid.xutils.widget.pulltofresh.PullToRefreshBase;
import com.lidroid.xutils.widget.pulltofresh.PullToRefreshListView;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.ChatAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.dbbean.entity.ChatListBean;
import com.welvilin.iknowdoctor.entity.ChatMsg;
import com.welvilin.iknowdoctor.fragment.NewMessageFragment;
import com.welvilin.iknowdoctor.fragment.PartnerFragment;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.service.SocketIOService;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.UserZoneActivity;
import com.welvilin.iknowdoctor.widget.EditTextPlus;
import com.welvilin.iknowdoctor.widget.IndicatorTabView;
import com.welvilin.iknowdoctor_lib.utils.SystemUtil;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @TODO <医患聊天界面>
 * <提供患者与医生之间相互交流功能>
 */
@ContentView(R.layout.gui_chatview)
public class ChatViewActivity extends BaseActivity implements
        OnTitleButtonClickCallBack, android.view.View.OnClickListener {

    /**
     * Kept in a field so onQuit can unregister the same instance that initBroadcastRecevier
     * registered.
     */
    ReceiveMsgBroadcastReceiver mReceiver;
    /**
     * Created in initUI and cleared in onQuit; the unread request, every send and the read marking
     * all go through it.
     */
    SocketIOService chatService;
    SharedPreferences sharedPreferences;
    View header;
    public static final String UID = "uid";

    @ViewInject(R.id.msgListView)
    private PullToRefreshListView msgListView;

    @ViewInject(R.id.tv_no_net_warming)
    private TextView mNoNetWarm;

    private ImageButton mBtnSendMsg;
    RelativeLayout ll_facechoose;
    private EditTextPlus mEtsendMsg;

    private View mEmojiView;

    /**
     * Holds only the first history page; with newest-first ordering, index 0 is the latest stored
     * message, which onBackPressed relies on.
     */
    private List<ChatMsg> msgs = new ArrayList<ChatMsg>();
    /**
     * Mirrors whether the send button is enabled, so setEnabled is called only when the text
     * switches between empty and non-empty.
     */
    private boolean isInput = false;

    DbUtils dbUtils = null;
    private ChatAdapter adapter;
    private String uid = "";
    private String tid = "";
    /**
     * Shown as the title when the launching intent carries no nickname extra.
     */
    private String partnerName = "未设置昵称";
    private String tidPicUrl = "";

    /**
     * Paging uses offset = pageIndex * PAGE_SIZE: after the first load pageIndex is 1, so the
     * first pull-down reads rows 5 to 9.
     */
    private final static int PAGE_SIZE = 5;
    private int pageIndex = 0;

    private Socket mSocket;

    {
        try {
            mSocket = IO.socket("http://chat-server.example");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onTitleLayoutChange() {
        // Intent data must be read first, because the title shows partnerName and the right-button
        // check compares tid.
        getIntentData();
        changeTitleLayout();
    }

    @Override
    protected void onBuild(Bundle savedInstanceState) {
        dbUtils = MyApplication.dbUtils;
        initBroadcastRecevier();// 先注册，initUI发出的getmsg的回复才收得到
        initUI();
        // Creates the adapter; loadMore and setChatData call it afterwards and assume it is not
        // null.
        initMessageListData();
        setListener();
    }

    /**
     * @TODO <获取用于唯一确定某一医患关系的uid与tid>
     */
    private void getIntentData() {
        // Extras replace the defaults only when they are non-empty, so a missing tid leaves it as
        // an empty string.
        uid = ICommonUtil.getUserInfo(this, "uid");
        if (!TextUtils.isEmpty(getIntent().getStringExtra("tid"))) {
            tid = getIntent().getStringExtra("tid");
        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("nickname"))) {
            partnerName = getIntent().getStringExtra("nickname");
        }

        // Needs tid already resolved, because the partner icon is looked up by it.
        tidPicUrl = AppCommonUtil.getDBFriendIcon(tid);
    }

    private void initUI() {

        // These listeners are removed again with off in onBackPressed.
        mSocket.on("connect", event_connect);
        mSocket.on("disconnect", event_disconnect);
        mEmojiView = findViewById(R.id.emoji_view);
        mEtsendMsg = (EditTextPlus) mEmojiView.findViewById(R.id.et_send_msg);
        mBtnSendMsg = (ImageButton) mEmojiView.findViewById(R.id.btn_send_msg);
        ll_facechoose = (RelativeLayout) mEmojiView
                .findViewById(R.id.ll_facechoose);
        mBtnSendMsg.setOnClickListener(ChatViewActivity.this);
        // Only pull-down is enabled; pulling down loads older history through loadMore.
        msgListView.setPullLoadEnabled(false);
        View head = View.inflate(this, R.layout.gui_get_msg_header, null);
        LoadingLayout headerLoadingLayout = msgListView
                .getHeaderLoadingLayout();
        // Clears the default loading header and puts the custom layout in its place.
        headerLoadingLayout.removeAllViews();
        headerLoadingLayout.addView(head);
        chatService = new SocketIOService();
        // The payload is built by concatenation with raw values, e.g. uid 12 and tid 34 give
        // {uid:12 , tid:34}.
        chatService.getUnReadMessage("{uid:"
                + ICommonUtil.getUserInfo(this, "uid") + " , tid:" + tid + "}");
    }

    private void setListener() {
        // Starts disabled because the input is empty when the screen opens.
        mBtnSendMsg.setEnabled(false);
        mEtsendMsg
                .setOnTextChangedListener(new EditTextPlus.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        if (s.length() > 0 && !isInput) {
                            mBtnSendMsg.setEnabled(true);
                            isInput = !isInput ? true : false;
                        } else if (s.length() <= 0 && isInput) {
                            mBtnSendMsg.setEnabled(false);
                            isInput = !isInput ? true : false;
                        }

                    }
                });

        msgListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                    }

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        loadMore();
                    }
                });
    }

    /**
     * Reads the next page with the same filter and order as the initial load. pageIndex advances
     * only when rows come back, so at the end of history each pull repeats the same offset and
     * shows the no-more toast. Either way the refresh completes so the header retracts.
     */
    protected void loadMore() {
        try {
            List<ChatMsg> mList = dbUtils.findAll(Selector
                    .from(ChatMsg.class).where("tid", "=", tid)
                    .and(WhereBuilder.b("uid", "=", uid)).limit(PAGE_SIZE).offset(pageIndex * PAGE_SIZE)
                    .orderBy("time", true));
            if (null != mList && mList.size() > 0) {
                msgListView.onPullDownRefreshComplete();
                adapter.addData(mList);
                pageIndex++;
            } else {
                ToastUtil.showShort(this, getString(R.string.str_no_has_more_msg));
                msgListView.onPullDownRefreshComplete();
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * @TODO <初始化历史聊天信息记录>
     */
    private void initMessageListData() {

        try {
            // Checks for the table before querying it; if it is missing, msgs stays the empty list
            // and the adapter is still created with it.
            if (dbUtils.tableIsExist(ChatMsg.class)) {

                // The post-increment queries offset 0 and leaves pageIndex at 1 for the next page.
                msgs = dbUtils.findAll(Selector
                        .from(ChatMsg.class).where("tid", "=", tid)
                        .and(WhereBuilder.b("uid", "=", uid))
                        .limit(PAGE_SIZE).offset(pageIndex++ * PAGE_SIZE).orderBy("time", true));
            }
            setAdapter();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * @TODO <设置listview适配器>
     */
    private void setAdapter() {

        // Built once; later messages reach it only through addData.
        if (adapter == null) {
            adapter = new ChatAdapter(ChatViewActivity.this, msgs);
            adapter.setReceiverPicUrl(tidPicUrl);
            msgListView.getRefreshableView().setAdapter(adapter);
            // Jumps to the last row so the newest message is visible.
            msgListView.getRefreshableView().setSelection(adapter.getCount() - 1);
        }

    }

    /**
     * @TODO <修改子页面标题栏: 返回/昵称/好友>
     */
    private void changeTitleLayout() {
        // 通知标题栏修改样式
        Bundle bundle = new Bundle();
        // ObserverManager consumers read the layout style under "key" and the title text under
        // "value".
        bundle.putInt("key", Contants.TitleLayoutStyle.CHAT_TITLE_LAYOUT_INDEX);
        bundle.putString("value", partnerName);
        TitleManager.getInstance().init(this);
        TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
        ObserverManager.getInstance().updateUI(bundle);
        // For the service account the right button, which opens the partner's profile, is hidden.
        if (Contants.SERVICE_ID.equals(tid)) {
            findViewById(R.id.ib_home_title_right).setVisibility(View.GONE);
        }
    }

    /**
     * Receives both the send button registered in initUI and the annotated title button; only the
     * send button has a branch here.
     */
    @Override
    @OnClick({R.id.ib_home_title_right})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_msg:
                // The text is trimmed first, so input that is only whitespace is not sent.
                if (!TextUtils.isEmpty(mEtsendMsg.getText().toString().trim())) {
                    if (ll_facechoose.getVisibility() == View.VISIBLE) {
                        ll_facechoose.setVisibility(View.GONE);
                    }
                    InputMethodManager inputmanger = (InputMethodManager) ChatViewActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    sendMsg(mEtsendMsg.getText().toString().trim());
                }
                break;

            default:
                break;
        }

    }

    /**
     * @param msg 发送聊天
     * @TODO <接收输入框内容，转化为相应实体并传递给服务器>
     */
    private void sendMsg(String msg) {
        // 判断网络是否正常
        SystemUtil.IsHaveInternet(ChatViewActivity.this);

        // The message is not added to the list here; the screen is updated and the input cleared
        // when the service's reply broadcast arrives.
        JSONObject json;
        try {
            ChatMsg chatMsg = new ChatMsg();
            chatMsg.setUid(uid);
            chatMsg.setTid(tid);
            chatMsg.setMsg(msg);
            // 消息方向参数设置
            chatMsg.setDirection(1);
            // build json with the Gson Library
            json = new JSONObject(new Gson().toJson(chatMsg));
            json.put("token", ICommonUtil.getUserInfo(ChatViewActivity.this, "token"));
            chatService.sendMsg(json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param message 传递过来的聊天信息实体
     * @TODO <刷新listview／将数据存入底层数据库>
     */
    private synchronized void setChatData(ChatMsg message) {
        // Appends, saves and then scrolls, so the newest message ends up on screen and in the
        // database in the same step.
        adapter.addData(message);
        saveChatMsg(message);
        msgListView.getRefreshableView().setSelection(adapter.getCount() - 1);
    }

    /**
     * @param chatMsg 聊天记录
     * @TODO <保存聊天信息记录>
     */
    private void saveChatMsg(ChatMsg chatMsg) {
        try {
            // Creates the table if needed, since initMessageListData may have found none;
            // saveBindingId writes the row and binds its generated id to the entity.
            dbUtils.createTableIfNotExist(ChatMsg.class);
            dbUtils.saveBindingId(chatMsg);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * @TODO <接收消息广播生成>
     */
    private void initBroadcastRecevier() {
        mReceiver = new ReceiveMsgBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.welvilin.iknowdoctor.NEW_MESSAGE");
        // Only senders holding Contants.MESSAGE_PERMISSION can deliver to this receiver.
        registerReceiver(mReceiver, filter, Contants.MESSAGE_PERMISSION, null);
    }

    public class ReceiveMsgBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent data) {
            if (null != data) {
                Bundle bundle = data.getExtras();
                // 接受并处理聊天数据
                processReceiverMessageData(bundle);
            }

        }

    }

    private void setNetStatus(final int visible) {
        // Socket callbacks do not run on the UI thread, so the view change is posted to it.
        ChatViewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNoNetWarm.setVisibility(visible);
            }
        });

    }

    /**
     * 处理广播传来的聊天数据，同步更新界面
     *
     * @param bundle 广播携带的数据
     */
    private void processReceiverMessageData(Bundle bundle) {
        // Every broadcast message is handled with direction 1.
        int direction = 1;
        // A missing returnType reads as 0, which is treated as the reply to this user's own send
        // and clears the input box.
        int type = bundle.getInt("returnType", 0);
        String receiveMsg = bundle.getString("sendReturn");
        if (type == 0) {
            mEtsendMsg.setText("");
        }

        processChatData(receiveMsg, direction);

    }

    /**
     * 处理聊天消息
     *
     * @param chatData
     */
    public void processChatData(String chatData, int who) {
        try {
            // Expects a JSON array of ChatMsg; any parse failure is caught below and logged, so
            // nothing is shown for that broadcast.
            List<ChatMsg> chatList = new Gson().fromJson(chatData,
                    new TypeToken<List<ChatMsg>>() {
                    }.getType());

            if (chatList != null && chatList.size() > 0) {
                for (ChatMsg chatMsg : chatList) {
                    // Only messages whose uid and tid both match this conversation are shown and
                    // stored; others are dropped.
                    if (uid.equals(chatMsg.getUid())&& tid.equals(chatMsg.getTid())) {
                        setChatData(chatMsg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onQuit() {
        // Uses the same concatenated payload format as the unread request, then unregisters the
        // receiver.
        chatService.setHasRead("{uid:"
                + ICommonUtil.getUserInfo(ChatViewActivity.this, "uid") +
                " , tid:" + tid + "}");
        unregisterReceiver(mReceiver);
        chatService = null;
    }

    private Emitter.Listener event_connect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            setNetStatus(View.GONE);
        }
    };

    private Emitter.Listener event_disconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            setNetStatus(View.VISIBLE);
        }
    };


    @Override
    public void onBackPressed() {
        // Reads msgs, the list loaded when the screen opened, and treats its first entry as the
        // latest message.
        if (msgs.size() > 0 && msgs.get(0) != null) {
            ChatMsg lastMsg = msgs.get(0);
            ChatListBean mMsg;
            try {
                mMsg = dbUtils.findFirst(Selector.from(ChatListBean.class)
                        .where("myid", "=", uid).and("uid", "=", lastMsg.getTid()));
                // The summary row is keyed by myid = uid and uid = partner tid. A new row is
                // inserted with unread count 0 and type 1; an existing row gets its count reset to
                // 0 and its text and time updated.
                if (mMsg == null) {
                    mMsg = new ChatListBean();
                    mMsg.setMyid(uid);
                    mMsg.setUid(lastMsg.getTid());
                    mMsg.setMsg(lastMsg.getMsg().trim());
                    mMsg.setTime(lastMsg.getTime());
                    mMsg.setCount(0);
                    mMsg.setType(1);
                    dbUtils.save(mMsg);
                } else {
                    mMsg.setCount(0);
                    mMsg.setMsg(lastMsg.getMsg());
                    mMsg.setTime(lastMsg.getTime());
                    dbUtils.update(mMsg);
                }


            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        // Index 1 of MainActivity.fragmentList is cast to PartnerFragment; the first page of its
        // pager is refreshed as a NewMessageFragment so the list shows the updated summary.
        PartnerFragment partnerFragment = (PartnerFragment) MainActivity.fragmentList.get(1);
        if (partnerFragment.viewPager != null) {
            IndicatorTabView.ViewPagerAdapter viewPageAdpter = (IndicatorTabView.ViewPagerAdapter) partnerFragment.viewPager.getAdapter();
            if (viewPageAdpter.getCount() > 0) {
                NewMessageFragment newMsgFragment = (NewMessageFragment) viewPageAdpter.getItem(0);
                if (newMsgFragment != null && newMsgFragment.newMsgListviewAdapter != null) {
                    newMsgFragment.onDataChanged();
                }
            }
        }
        // Removes the connect and disconnect listeners registered in initUI before the activity
        // finishes.
        mSocket.off("connect");
        mSocket.off("disconnect");
        super.onBackPressed();
    }

    @Override
    public void onRightButtonClick(View view) {
        // Opens the partner's profile, passing tid as the extra.
        Intent intent = new Intent(this, UserZoneActivity.class);
        intent.putExtra("tid", tid);
        startActivity(intent);
    }

    @Override
    public void onLeftButtonClick(View view) {
        // The left title button follows the same path as the system back key, including the
        // summary update.
        onBackPressed();
    }
}
