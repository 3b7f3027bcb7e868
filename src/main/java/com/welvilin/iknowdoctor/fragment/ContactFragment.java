/*
 * Shows the user's contacts: the friend list read from the local friendlist table, and pending
 * friend requests fetched from the server and shown in a header above it. initView inflates and
 * injects the layout and caches uid and token. initData then loads the stored friends, starts the
 * request fetch, builds the header and both adapters, and attaches listeners. Server callbacks
 * post to handler: what 0 shows fetched requests, 1 finishes an accepted request, and 2 drops an
 * ignored one. The two lists are shared with their adapters, and requestNum copies the pending
 * count to the tab badges of the fragment at MainActivity.fragmentList index 1.
 */
package com.welvilin.iknowdoctor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.FriendContactAdapter;
import com.welvilin.iknowdoctor.adapter.FriendRequestAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseFragment;
import com.welvilin.iknowdoctor.base.CommonDialog;
import com.welvilin.iknowdoctor.dbbean.entity.ChatListBean;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.entity.FriendContactJsonBean;
import com.welvilin.iknowdoctor.service.SocketIOService;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.IDBUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.view.AddTongDaoActivity;
import com.welvilin.iknowdoctor.view.SchoolmateAndColleagueActivity;
import com.welvilin.iknowdoctor.view.UserZoneActivity;
import com.welvilin.iknowdoctor.view.search.FindFriendActivity;
import com.welvilin.iknowdoctor.widget.ContactInitialSideBar;
import com.welvilin.iknowdoctor.widget.IndicatorTabView;
import com.welvilin.iknowdoctor.widget.MyListView;
import com.welvilin.iknowdoctor_lib.utils.CharacterParser;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Orders contacts by spell and receives the accept and ignore button clicks of the request rows
 * through onClick.
 */
public class ContactFragment extends BaseFragment implements
		Comparator<FriendContactBean>, FriendRequestAdapter.DoCallBack {
	/**
	 * Hidden by refreshView when there are neither friends nor requests.
	 */
	@ViewInject(R.id.friend_side_bar)
	ContactInitialSideBar friend_side_bar;
	@ViewInject(R.id.friend_contact_list)
	ListView friend_contact_list;// 好友通讯录列表
	private TextView school_colleague;// 我的校友和同事
	private TextView add_friend;// 添加好友
	private TextView find_friend;// 查找好友
	private TextView tv_friend;
	private MyListView friend_request_list;// 好友请求列表
	/**
	 * Filled by injection, then replaced in initMyView by the header's view with the same id, so
	 * refreshView toggles the header copy.
	 */
	@ViewInject(R.id.nodate_rtl)
	RelativeLayout nodate_rtl;

	/**
	 * Replaced by a new list on each successful fetch and handed to the adapter in handler case 0;
	 * accept and ignore look requests up here by position.
	 */
	private List<FriendContactBean> friendRequestList = new ArrayList<FriendContactBean>();
	/**
	 * The same instance is given to contactAdapter; initDbData clears and refills it in place.
	 */
	private List<FriendContactBean> friendContactList = new ArrayList<FriendContactBean>();

	public FriendRequestAdapter friendRequestAdapter;
	public FriendContactAdapter contactAdapter;
	/**
	 * Read once in initView and sent by getParams; the socket message in handler case 1 reads the
	 * token again.
	 */
	String uid, token;
	LayoutInflater inflater;
	Context context;
	DbUtils dbUtils = null;
	Logger logger = null;
	CommonDialog userInfoDialog;

	@Override
	public View initView(LayoutInflater inflater) {
		context = mContext;
		this.inflater = inflater;
		dbUtils = MyApplication.dbUtils;
		logger = MyApplication.logger;
		uid = ICommonUtil.getUserInfo(mContext, "uid");
		token = ICommonUtil.getUserInfo(mContext, "token");
		View view = inflater.inflate(R.layout.gui_tongdao_contactlist, null);
		ViewUtils.inject(this, view);
		return view;
	}

	/**
	 * initMyView needs the list from initDbData to choose the empty view, and initListener needs
	 * the header views it creates.
	 */
	@Override
	public void initData() {
		initDbData();
		initFriendRequestData();
		initMyView();
		initListener();
	}

	/**
	 * Sets the badge of tab 1 to the number of pending requests, e.g. 3 requests shows 3; with
	 * none, tab 0's red dot shows the sum of the count column of chatlist.
	 */
	private void requestNum() {
		PartnerFragment partnerFragment = (PartnerFragment) MainActivity.fragmentList
				.get(1);
		IndicatorTabView indicator = partnerFragment.indicator;
		if (indicator != null) {
			indicator.setMessageWarm(1, friendRequestList.size());
		}
		if (friendRequestList.size() <= 0)
			partnerFragment.setRedHotNum(0, IDBUtil.sum("chatlist", "count"));
	}

	/**
	 * Reads the database on the calling thread, then updates the adapter and badges on the UI
	 * thread; the fragment must be attached so getActivity is not null.
	 */
	public void onDataChanged() {
		initDbData();
		Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contactAdapter.setData(friendContactList);
				requestNum();
			}
		});
	}

	// 在主线程重新拉取好友请求列表
	public void onRequestDataChanged() {
		Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initFriendRequestData();
			}
		});
	}

	/**
	 * The header is added before setAdapter, which older ListView versions require; it then takes
	 * row 0 of the contact list.
	 */
	private void initMyView() {
		View heardView = inflater.inflate(R.layout.gui_tongdao_contactlist_heard, null);
		friend_contact_list.addHeaderView(heardView);
		school_colleague = (TextView) heardView .findViewById(R.id.school_colleague);
		add_friend = (TextView) heardView.findViewById(R.id.add_friend);
		find_friend = (TextView) heardView.findViewById(R.id.find_friend);
		tv_friend = (TextView) heardView.findViewById(R.id.tv_friend);
		nodate_rtl = (RelativeLayout) heardView.findViewById(R.id.nodate_rtl);
		friend_request_list = (MyListView) heardView .findViewById(R.id.friend_request_list);

		friendRequestAdapter = new FriendRequestAdapter(context,
				friendRequestList, this);
		friend_request_list.setAdapter(friendRequestAdapter);

		contactAdapter = new FriendContactAdapter(context, friendContactList);
		friend_contact_list.setAdapter(contactAdapter);
		refreshView();
	}

	/**
	 * tv_friend is only hidden here; the handler shows it when requests exist.
	 */
	private void refreshView() {
		// 如果好友和朋友情求都为空，才显示空图片
		if (friendContactList.size() <= 0 && friendRequestList.size() <= 0) {
			tv_friend.setVisibility(View.GONE);
			nodate_rtl.setVisibility(View.VISIBLE);
			friend_side_bar.setVisibility(View.GONE);
		} else {
			nodate_rtl.setVisibility(View.GONE);
			friend_side_bar.setVisibility(View.VISIBLE);
		}
		requestNum();
	}

	/**
	 * The three header entries go to this fragment's onClick.
	 */
	private void initListener() {
		school_colleague.setOnClickListener(this);
		add_friend.setOnClickListener(this);
		find_friend.setOnClickListener(this);
		friend_side_bar
				.setOnTouchingLetterChangedListener(new ContactInitialSideBar.OnTouchingLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(String s) {
						// Initials are looked up in lower case because spell is stored
						// lower-cased; touching "B" finds the first contact whose spell starts
						// with 'b', and -1 means none.
						int position = contactAdapter
								.getPositionForSection(s.toLowerCase()
										.charAt(0));
						if (position != -1) {
							// 列表带有头部视图，位置需加一
							friend_contact_list.setSelectionFromTop(
									position + 1, 0);
						}
					}
				});

		// 点击好友申请，弹出对话框
		friend_request_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long realposition) {
						// The row id is used as the index into friendRequestList; negative ids are
						// skipped.
						if (realposition >= 0) {
							final int realpos = (int) realposition;
							userInfoDialog = new CommonDialog(mContext,
									R.layout.gui_user_info_dialog,
									friendRequestList.get(realpos),
									new CommonDialog.CommonDialogListener() {
										@Override
										public void onClick(View v) {
											switch (v.getId()) {
											// Accept leaves the dialog open; handler case 1 closes
											// it after the server and database steps succeed.
											case R.id.dialog_accept:
												onAcceptRuquest(realpos);
												break;
											case R.id.dialog_ignor:
												onIgnorRuquest(realpos);
												userInfoDialog.dismiss();
												break;
											}
										}
									});
							userInfoDialog.show();
						}
					}
				});
	// The header row reports id -1 and is skipped; other ids index friendContactList, and the
	// contact's user_id is passed as "tid".
	friend_contact_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	@Override public void onItemClick(AdapterView<?> arg0, View arg1,
		  int position, long realposition) { if (realposition >= 0) { final int
		  realpos = (int) realposition;Intent intent=new Intent(mContext,UserZoneActivity.class);
		  intent.putExtra("tid", friendContactList.get(realpos).user_id);
		  startActivity(intent);
		    } } });
	}

	// 从数据库中取出好友列表
	private void initDbData() {
		// Selects the current user's rows sorted by spell; the list is cleared only after the
		// query returns, so on DbException it keeps its previous contents.
		try {
			SqlInfo sql = new SqlInfo("SELECT * FROM friendlist WHERE uid = ?"
					+ " ORDER BY spell ASC;", uid);
			List<DbModel> dbFriendContact = dbUtils.findDbModelAll(sql);
			friendContactList.clear();
			if (dbFriendContact.size() > 0) {
				for (DbModel model : dbFriendContact) {
					FriendContactBean friendBean = new FriendContactBean();
					// The table's tid column holds the friend's user id.
					friendBean.user_id = model.getString("tid");
					friendBean.user_name = model.getString("user_name");
					friendBean.user_icon = model.getString("user_icon");
					friendBean.nick_name = model.getString("nick_name");
					friendBean.spell = model.getString("spell");
					friendContactList.add(friendBean);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
			logger.info(e.getMessage());
		}
	}

	/**
	 * Unlike onDataChanged, this updates the adapter on the calling thread and leaves the badges
	 * alone.
	 */
	public void refreshData() {
		initDbData();
		contactAdapter.setData(friendContactList);
	}

	public void refreshAddFriendData() {
		initFriendRequestData();
	}

	// 请求好友请求列表
	private void initFriendRequestData() {
		// Tag 0 omits tid. Only a successful reply with code 1 replaces the list and posts what 0;
		// failures and other codes change nothing and show nothing.
		HttpUtil.sendPost(context, "https://d.app-server.example/Social/List/friendRequest", getParams(
				0, ""), new HttpUtil.onComplete() {
			@Override
			public void onResult(boolean isSuccess, Object json) {
				if (isSuccess) {
					if (ICommonUtil.getJsonCode(context, json.toString()) == 1) {
						Gson gson = new Gson();
						FriendContactJsonBean jsonBean = gson.fromJson(
								json.toString(), FriendContactJsonBean.class);
						friendRequestList = jsonBean.data;
						handler.sendEmptyMessage(0);
					}
				}
			}
		});
	}

	/**
	 * Callbacks post here so list and view updates run in order on the handler's thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (friendRequestList.size() > 0)
					tv_friend.setVisibility(View.VISIBLE);
				else
					tv_friend.setVisibility(View.GONE);
				friendRequestAdapter.setData(friendRequestList);
				refreshView();
				break;
			// msg.obj holds the accepted user's id; contacts are reloaded from the database, where
			// onAcceptRuquest has just saved the new friend.
			case 1:
				if (userInfoDialog != null)
					userInfoDialog.dismiss();
				refreshData();
				refreshView();
				if (friendRequestList.size() > 0)
					tv_friend.setVisibility(View.VISIBLE);
				else
					tv_friend.setVisibility(View.GONE);

				NewMessageFragment.newMessageNotify();
				// 通知服务端保存服务器上的好友关系
				String tid = msg.obj.toString();
				SocketIOService service = new SocketIOService();
				// The payload is one string, e.g. uid 7 and tid 9 give "uid:7,tid:9,token:'abc'"
				// with the token in quotes.
				service.sendAcceptRelation("uid:" + uid + ",tid:" + tid
						+ ",token:'"
						+ ICommonUtil.getUserInfo(context, "token") + "'");
				break;
			case 2:
				if (userInfoDialog != null)
					userInfoDialog.dismiss();
				// The request that was ignored, removed once the server confirms with code 1; its
				// row may have moved since the tap.
				friendRequestList.remove(msg.obj);
				friendRequestAdapter.setData(friendRequestList);
				if (friendRequestList.size() > 0)
					tv_friend.setVisibility(View.VISIBLE);
				else
					tv_friend.setVisibility(View.GONE);
				refreshView();
				break;
			}
		};
	};

	/**
	 * Accept and ignore buttons carry their row position as an Integer tag.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ignor:
			int position1 = (Integer) v.getTag();
			onIgnorRuquest(position1);
			break;
		case R.id.btn_accept:
			int position = (Integer) v.getTag();
			onAcceptRuquest(position);
			break;
		case R.id.school_colleague:
			startActivity(new Intent(mContext, SchoolmateAndColleagueActivity.class));
			break;
		case R.id.add_friend:// 通信录添加好友
			startActivity(new Intent(mContext, AddTongDaoActivity.class));
			break;
		case R.id.find_friend:// 查找好友
			startActivity(new Intent(mContext, FindFriendActivity.class));
			break;

		}

	}

	/**
	 * The bean is taken before the post so the later removal matches it by object, not position.
	 * On code 1 it is saved as a friend and a chat entry is added, then handler case 1 runs; a
	 * DbException skips the handler, leaving the dialog open. Code -1 shows a toast and other
	 * codes are ignored.
	 */
	public void onAcceptRuquest(final int position) {
		final FriendContactBean friendRequest = friendRequestList.get(position);
		HttpUtil.sendPost(context, "https://m.app-server.example/Social/List/acceptRequest",
				getParams(1, friendRequest.user_id), new HttpUtil.onComplete() {
					@Override
					public void onResult(boolean isSuccess, Object result) {
						if (isSuccess) {
							int code = ICommonUtil.getJsonCode(context,
									result.toString());
							switch (code) {
							case 1:// 成功
								// The accepted request is removed once the server replies; its row
								// may have moved since the tap.
								friendRequestList.remove(friendRequest);
								friendRequestAdapter.setData(friendRequestList);

								try {
									CharacterParser characterParser = CharacterParser
											.getInstance();
									// spell is the lower-cased first letter of the name's pinyin
									// from CharacterParser, e.g. a name read "Zhang" gives "z", or
									// "#" for an empty name.
									friendRequest.modify_time = ICommonUtil
											.getCurrDateStr();
									if (!StringUtil
											.isEmpty(friendRequest.user_name))
										friendRequest.spell = characterParser
												.getSelling(
														friendRequest.user_name)
												.substring(0, 1).toLowerCase();
									else
										friendRequest.spell = "#";
									// Tags the saved friend with the owner's uid, the column
									// initDbData filters on.
									friendRequest.uid = uid;
									dbUtils.save(friendRequest);// 将好友保存到好友列表
									// The chat entry keyed by the friend's id gets type 1, count 1
									// and the greeting string, so it adds to the unread sum
									// requestNum reads.
									ChatListBean mMsg = new ChatListBean();
									mMsg.setUid(friendRequest.user_id);
									mMsg.setMyid(uid);
									mMsg.setTime(ICommonUtil.getCurrDateStr());
									mMsg.setType(1);
									mMsg.setMsg(getString(R.string.str_woarefriend));
									mMsg.setCount(1);
									dbUtils.saveOrUpdate(mMsg);// 将朋友插入聊天列表

									Message msg = handler.obtainMessage();
									msg.what = 1;
									msg.obj = friendRequest.user_id;
									handler.sendMessage(msg);

									ToastUtil.showShort(context, "添加好友成功");
								} catch (DbException e) {
									e.printStackTrace();
								}
								break;
							case -1:
								ToastUtil.showShort(context, "添加失败，请稍后再试。。。");
								break;
							}
						}
					}
				});
	}

	// 忽略请求
	public void onIgnorRuquest(final int position) {
		// As in accept, the bean is captured now and passed to handler case 2, which removes it by
		// object.
		final FriendContactBean friendRequest = friendRequestList.get(position);
		HttpUtil.sendPost(context, "https://m.app-server.example/Social/List/ignoreRequest",
				getParams(1, friendRequest.user_id), new HttpUtil.onComplete() {
					@Override
					public void onResult(boolean isSuccess, Object result) {
						if (isSuccess) {
							int code = ICommonUtil.getJsonCode(context,
									result.toString());
							switch (code) {
							case 1:// 成功
								Message msg = handler.obtainMessage();
								msg.what = 2;
								msg.obj = friendRequest;
								handler.sendMessage(msg);
								break;
							case -1:
								ToastUtil.showShort(context, "忽略失败，请稍后再试。。。");
								break;
							}
						}
					}
				});
	}

	/**
	 * Tag 1 adds tid for accept and ignore; any other tag sends only uid, token, the current time
	 * in milliseconds and the device token.
	 */
	private RequestParams getParams(int tag, String tid) {
		RequestParams params = new RequestParams();
		if (tag == 1)
			params.addBodyParameter("tid", tid);
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("token", token);
		params.addBodyParameter("timestamp",
				String.valueOf(System.currentTimeMillis()));
		params.addBodyParameter("device_token", ICommonUtil.getDeviceInfo());

		return params;
	}

	/**
	 * Compares spell ignoring case, so both beans need a non-null spell; "a" and "B" give a
	 * negative result.
	 */
	@Override
	public int compare(FriendContactBean bean1, FriendContactBean bean2) {
		return bean1.spell.compareToIgnoreCase(bean2.spell);
	}
}
