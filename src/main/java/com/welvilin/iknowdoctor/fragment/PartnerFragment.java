/*
 * Hosts the three partner tabs (messages, friends and secret posts) in a ViewPager and passes
 * incoming events on to them. initView builds the tab list once, and initData wires that list into
 * the indicator. Later calls reach the child fragments through the same TabInfo entries. New chat
 * messages are counted into the chatlist table and summed into the message tab's badge. Friend
 * events reach the friends tab only while it is attached and its adapter exists. onDetach clears
 * the child fragment manager so the fragment can be attached again.
 */
package com.welvilin.iknowdoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseFragment;
import com.welvilin.iknowdoctor.dbbean.entity.ChatListBean;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.entity.ChatMsg;
import com.welvilin.iknowdoctor.entity.NewMsgBean;
import com.welvilin.iknowdoctor.util.AppCommonUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.IDBUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.widget.IndicatorTabView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 同道fragment：消息、好友、密贴三个标签页
 */
public class PartnerFragment extends BaseFragment {

	@ViewInject(R.id.indicator)
	public IndicatorTabView indicator;

	@ViewInject(R.id.TongDaoViewPager)
	public ViewPager viewPager;

	// Kept for the fragment's whole life, so the pager and every caller of getItem see the same
	// child fragments.
	private List<IndicatorTabView.TabInfo> tabs;

	// Socket events arrive on the socket thread; views and lists are changed on the main thread.
	private Handler handler = new Handler(Looper.getMainLooper());
	DbUtils dbUtils = MyApplication.dbUtils;
	Logger logger = MyApplication.logger;

	@Override
	public View initView(LayoutInflater inflater) {
		// Tab order matters: index 0 is the message tab that setRedHotNum(0, ...) updates, index 1
		// is read by getContactFragment, and index 2 by onActivityResult.
		if (tabs == null) {
			tabs = new ArrayList<IndicatorTabView.TabInfo>();
			tabs.add(new IndicatorTabView.TabInfo(getString(R.string.str_message), NewMessageFragment.class));
			tabs.add(new IndicatorTabView.TabInfo(getString(R.string.str_friend), ContactFragment.class));
			tabs.add(new IndicatorTabView.TabInfo(getString(R.string.str_secret), SecretFragment.class));
		}
		return inflater.inflate(R.layout.gui_tongdao, null);
	}

	@Override
	public void initData() {
		// This needs the tabs built in initView, and the three icons must be given in the same
		// order as the tabs.
		indicator.setViewPager(viewPager);
		indicator.addTabs(tabs);
		indicator.addIcons(new int[] { R.drawable.indicator_tab_newsmsg_selector,
				R.drawable.indicator_tab_friend_selector, R.drawable.indicator_tab_secret_selector });
		indicator.init(this);
	}

	/**
	 * 标签上的红点数
	 */
	public void setRedHotNum(int tabIndex, int num) {
		if (indicator != null) {
			indicator.setMessageWarm(tabIndex, num);
		}
	}

	/**
	 * 新消息：记入聊天列表（未读数加一），刷新消息页和红点。
	 * 只计服务的NotifyMessageNumReceiver转来的(带messageType，应用界面关闭时也收得到)；
	 * MainActivity转来的同一消息的NEWS广播不再计。
	 */
	@Override
	public void setData(Bundle bundle) {
		String messageList = bundle.getString("messageList");
		// If the payload is empty or the bundle has no messageType, the table and the badge are
		// left untouched.
		if (StringUtil.isEmpty(messageList) || !bundle.containsKey("messageType")) {
			return;
		}
		NewMsgBean newMsg = new Gson().fromJson(messageList, NewMsgBean.class);
		if (newMsg.data == null || newMsg.data.body == null) {
			return;
		}
		String uid = ICommonUtil.getUserInfo(MyApplication.context, "uid");
		try {
			// Each message adds one to the row for (uid, tid). Two messages from the same partner
			// in one body raise its count by 2, and the row keeps the text and time of the last
			// one.
			for (ChatMsg chatMsg : newMsg.data.body) {
				// The partner is tid; uid is the receiving user.
				ChatListBean mMsg = dbUtils.findFirst(Selector.from(ChatListBean.class)
						.where("myid", "=", uid).and("uid", "=", chatMsg.getTid()));
				// When there is no row for this partner yet, a new one is keyed by the receiving
				// uid and the partner's tid.
				if (mMsg == null) {
					mMsg = new ChatListBean();
					mMsg.setMyid(uid);
					mMsg.setUid(chatMsg.getTid());
					mMsg.setType(1);
				}
				mMsg.setCount(mMsg.count + 1);
				mMsg.setMsg(chatMsg.getMsg());
				mMsg.setTime(chatMsg.getTime());
				dbUtils.saveOrUpdate(mMsg);
			}
		} catch (DbException e) {
			// A database error stops the loop at that message. Rows saved before it stay, and the
			// refresh and badge below still run.
			logger.info(e.getMessage());
		}
		NewMessageFragment.newMessageNotify();
		// The badge shows the total of the count column over the whole chatlist table, not just
		// this batch.
		setRedHotNum(0, IDBUtil.sum("chatlist", "count"));
	}

	/**
	 * 对方同意了好友请求：json为对方的名片，存入好友列表和聊天列表
	 */
	public void getAcceptFriendData(final String json) {
		// Everything below, database writes included, runs later on the main thread in posting
		// order, so the caller returns at once.
		handler.post(new Runnable() {
			@Override
			public void run() {
				FriendContactBean friend = new Gson().fromJson(json, FriendContactBean.class);
				AppCommonUtil.addOneFriendToDb(MyApplication.context, friend);
				// A new chat row with count 1 and the fixed "we are friends" text makes the new
				// friend show in the message tab as one unread item.
				ChatListBean mMsg = new ChatListBean();
				mMsg.setUid(friend.user_id);
				mMsg.setMyid(ICommonUtil.getUserInfo(MyApplication.context, "uid"));
				mMsg.setTime(ICommonUtil.getCurrDateStr());
				mMsg.setType(1);
				mMsg.setMsg(MyApplication.context.getString(R.string.str_woarefriend));
				mMsg.setCount(1);
				try {
					dbUtils.saveOrUpdate(mMsg);
				} catch (DbException e) {
					logger.info(e.getMessage());
				}
				ContactFragment contactFragment = getContactFragment();
				if (contactFragment != null) {
					contactFragment.onDataChanged();
				}
				NewMessageFragment.newMessageNotify();
			}
		});
	}

	/**
	 * 收到好友请求：重新拉取好友请求列表
	 */
	public void getAddFriendRequestData(String json) {
		ContactFragment contactFragment = getContactFragment();
		if (contactFragment != null) {
			contactFragment.onRequestDataChanged();
		}
	}

	// The friend tab, only while it is shown.
	private ContactFragment getContactFragment() {
		if (tabs == null) {
			return null;
		}
		// Tab 1 holds ContactFragment, so this cast holds as long as the tab order set in initView
		// stays the same.
		ContactFragment contactFragment = (ContactFragment) tabs.get(1).createFragment();
		// Returns null unless the fragment is attached and its adapter exists, so callers can
		// refresh it without touching views that are not built yet.
		return contactFragment.isAdded() && contactFragment.contactAdapter != null ? contactFragment : null;
	}

	/**
	 * 密贴页通过本fragment发帖（SecretFragment.RequestCode），结果转给密贴页
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the secret tab's request code is forwarded, to the tab 2 fragment. Other results
		// stop at the super call.
		if (requestCode == SecretFragment.RequestCode) {
			tabs.get(2).createFragment().onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * MainActivity replaces this fragment when another bottom tab is chosen. The support library
	 * keeps the destroyed child fragment manager of a detached fragment and fails with "No activity"
	 * when the tab is shown again, so it is dropped here and a new one is made on the next attach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// The field is looked up by name on the support Fragment class. If it is absent, the
			// exception is rethrown as a RuntimeException and detaching fails.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
