/*
 * Keeps one socket.io connection to the chat server, logs in as the stored user, and turns server
 * events into broadcasts limited to this package and guarded by Contants.MESSAGE_PERMISSION.
 * onCreate attaches the listeners and connects, then logs in, then registers
 * NotifyMessageNumReceiver, and onStartCommand sends the login again on every start. Incoming
 * feeds, news and friend tips become NEWS, NEW_MESSAGE_NUM or NEW_MESSAGE broadcasts, while the
 * public emit methods send user actions out on the same socket. A pong with code "-1" triggers a
 * fresh login, and onDestroy disconnects and removes all ten listeners that initSocket adds.
 */
package com.welvilin.iknowdoctor.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.MainActivity;
import com.welvilin.iknowdoctor.fragment.PartnerFragment;
import com.welvilin.iknowdoctor.receiver.NotifyMessageNumReceiver;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOService extends Service {

	private Socket mSocket;
	/**
	 * Stays null until onCreate reaches startNewMessageNumReceiver, which is why onDestroy checks
	 * it before unregistering.
	 */
	private NotifyMessageNumReceiver mReceiver;
	SocketIOProtector serviceProtector;
	/**
	 * These values go into the returnType extra of NEW_MESSAGE broadcasts or the messageType extra
	 * of NEW_MESSAGE_NUM broadcasts, so that receivers can tell the kinds apart.
	 */
	public static final int CHAT_BACK_TYPE = 0; //消息回调
	public static final int NEW_MESSAGE_LIST_TYPE = 21;
	public static final int NEW_MESSAGE_RETURN_TYPE = 1; //新的信息通知
	public static final int HAVE_NEW_MESSAGE_TYPE = 10;
	/**
	 * Sent as the newsTotal extra of the NEWS broadcast in place of a real message count.
	 */
	public static final int ADD_FRIEND_CODE = 99999;  //加为朋友，用于红色提示

	{
		// The socket is built in the instance initializer, so it exists before onCreate runs; a
		// malformed URI turns into a RuntimeException while the service is being constructed.
		try {
			mSocket = IO.socket("https://chat.example");
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Listeners are attached and the connection is started before the login is emitted, so the
		// server's login reply is handled by loginRequest.
		initSocket();
		login();
		startNewMessageNumReceiver();
	}

	/**
	 * MainActivity(每次登录后)和每3分钟的闹钟都会start本服务：以当前登录的用户重新登录
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start reads uid and token again through ICommonUtil, so a newly stored user is
		// logged in on the existing socket.
		login();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Listeners post their text here rather than showing a toast directly, so the toast runs on
	 * the thread that created this Handler; msg.obj must not be null.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			ToastUtil.showShort(SocketIOService.this, msg.obj.toString());
		}
	};

	private Emitter.Listener event_disconnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d("CHAT", "disconnect");
		}
	};

	/**
	 * Shows the server's message only when code is not "1"; a payload missing code or message
	 * throws JSONException, which is swallowed, so nothing is shown.
	 */
	private Emitter.Listener chat_error = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			try {
				JSONObject JSON = new JSONObject(args[0].toString());
				if (!JSON.getString("code").equals("1")) {
					Message msg = handler.obtainMessage();
					msg.obj = JSON.getString("message");
					handler.sendMessage(msg);
				}
			} catch (JSONException e1) {
			}
		}
	};

	private Emitter.Listener connTimeOutListtener = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			Log.d("SOCKET", "connect time out");
		}
	};

	/**
	 * Only code "1" produces a broadcast: the raw payload goes out as messageList and data.total
	 * as newsTotal, so {"code":"1","data":{"total":3}} gives newsTotal 3.
	 */
	private Emitter.Listener newsRequest = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			try {
				Log.d("CHAT", "newsRequest");
				JSONObject JSON = new JSONObject (args[0].toString());
				if (JSON.getString("code").equals("1")) {
					JSONObject JSONdata = (JSONObject) JSON.get("data");
					int total = JSONdata.getInt("total");
					Intent intent = new Intent("com.welvilin.iknowdoctor.NEWS");
					intent.setPackage(getPackageName());
					Bundle bundle = new Bundle();
					bundle.putString("messageList", args[0].toString());
					bundle.putInt("newsTotal", total);
					intent.putExtras(bundle);
					sendBroadcast(intent, Contants.MESSAGE_PERMISSION);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Forwards the server's acknowledgement of a sent chat as a NEW_MESSAGE broadcast with
	 * returnType CHAT_BACK_TYPE.
	 */
	private Emitter.Listener chatBackRequest = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d("CHAT", "CAHTBACK:" + args[0].toString());
			sendMsgSuccessReceiver(args[0].toString(), CHAT_BACK_TYPE);
		}
	};

	private Emitter.Listener acceptFriendRequest = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			// Casts the fragment at index 1 to PartnerFragment and hands it the raw payload text.
			PartnerFragment partnerFragment = (PartnerFragment) MainActivity.fragmentList.get(1);
			partnerFragment.getAcceptFriendData(args[0].toString());
		}
	};

	/**
	 * Gives the request to the partner fragment when that fragment exists, then always broadcasts
	 * NEWS with newsTotal set to ADD_FRIEND_CODE and no messageList.
	 */
	private Emitter.Listener addRelationRequest = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			Log.d("addrelation", args[0].toString());
			PartnerFragment partnerFragment = (PartnerFragment) MainActivity.fragmentList.get(1);
			if (partnerFragment != null) {
				partnerFragment.getAddFriendRequestData(args[0].toString());
			}
			Intent intent = new Intent("com.welvilin.iknowdoctor.NEWS");
			intent.setPackage(getPackageName());
			Bundle bundle = new Bundle();
			bundle.putInt("newsTotal", ADD_FRIEND_CODE);
			intent.putExtras(bundle);
			sendBroadcast(intent, Contants.MESSAGE_PERMISSION);
		}
	};

	/**
	 * Code "1" with a total other than zero sends NEWS, then NEW_MESSAGE_NUM with the whole
	 * payload, then NEW_MESSAGE with data.body when it is a non-empty array. Total 2 with two body
	 * items gives three broadcasts, and total 0 gives none; a missing body throws JSONException
	 * after the first two broadcasts have already gone out.
	 */
	private Emitter.Listener feedsRequest = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			try {
				Log.d("feeds:", args[0].toString());
				JSONObject JSON = new JSONObject (args[0].toString());
				if (JSON.getString("code").equals("1")) {
					JSONObject JS = (JSONObject) JSON.get("data");
					if (JS.getInt("total") != 0) {
						int total = JS.getInt("total");
						Intent intent = new Intent("com.welvilin.iknowdoctor.NEWS");
						intent.setPackage(getPackageName());
						Bundle bundle = new Bundle();
						bundle.putString("messageList", args[0].toString());
						bundle.putInt("newsTotal", total);
						intent.putExtras(bundle);
						sendBroadcast(intent, Contants.MESSAGE_PERMISSION);
						sendMessageListBroadcastReceiver(args[0].toString(), NEW_MESSAGE_LIST_TYPE);
						JSONArray JA = (JSONArray) JS.get("body");
						if (JA != null) {
							if (JA.length() > 0) {
								sendMsgSuccessReceiver(JA.toString(), NEW_MESSAGE_RETURN_TYPE);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Any login event counts as success and is answered with a ping, whose reply is handled by
	 * pongListener.
	 */
	private Emitter.Listener loginRequest = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			Log.d("CHAT", "login success");
			//login成功后，发一个ping
			mSocket.emit("ping", "");
		}
	};

	/**
	 * A "-1" reply resends the login, and that login's reply sends another ping, so the cycle
	 * repeats until the code is no longer "-1"; other codes are only logged.
	 */
	private Emitter.Listener pongListener = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			Log.d("CHAT", "PONG Socket 你还活着吗？");
			try {
				JSONObject JSON = new JSONObject (args[0].toString());
				if (JSON.getString("code").equals("-1")) {
					login();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 初始化并连接Socket
	 */
	private void initSocket() {
		Log.d("CHAT", "initSocket");
		mSocket.off();// IO.socket给同一地址的所有实例同一个socket，去掉之前的实例留下的监听
		// onDestroy removes these event names one by one, so any listener added here must also be
		// removed there.
		mSocket.on("pong", pongListener);
		mSocket.on("feeds", feedsRequest);
		mSocket.on("login", loginRequest);
		mSocket.on("news", newsRequest);
		mSocket.on("chatback", chatBackRequest);
		mSocket.on("tip_addrelation", addRelationRequest);
		mSocket.on("tip_acceptrelation", acceptFriendRequest);
		mSocket.on("chaterror", chat_error);
		mSocket.on("connect_timeout", connTimeOutListtener);
		mSocket.on("disconnect", event_disconnect);
		mSocket.connect();
	}

	/**
	 * 初始化广播接收器
	 */
	private void startNewMessageNumReceiver() {
		mReceiver = new NotifyMessageNumReceiver();
		IntentFilter filter = new IntentFilter("com.welvilin.iknowdoctor.NEW_MESSAGE_NUM");
		// Because the receiver is registered with MESSAGE_PERMISSION, only senders holding it
		// reach it, and this matches the permission used by sendMessageListBroadcastReceiver.
		registerReceiver(mReceiver, filter, Contants.MESSAGE_PERMISSION, null);
	}

	/**
	 * 发消息API
	 */
	public void sendMsg(Object data) {
		Log.d("CHAT", data.toString());
		mSocket.emit("chat", data);
	}

	/**
	 * 
	 *描述：查看未读信息
	 */
	public void getUnReadMessage(String sid) {
		mSocket.emit("getmsg", sid);
	}

	/**
	 * 
	 *描述：添加好友
	 */
	public void sendAddRelation(String data) {
		mSocket.emit("addrelation", data);
	}

	/**
	 * 
	 *描述：同意添加
	 */
	public void sendAcceptRelation(String data) {
		mSocket.emit("acceptrelation", data);
	}

	/**
	 * 设置为已读
	 */
	public void setHasRead(String uid) {
		mSocket.emit("setmsgreaded", uid);
	}

	/**
	 * 
	 *描述：新消息列表
	 */
	public void sendMessageListBroadcastReceiver(String objects, int type) {
		// NEW_MESSAGE_NUM is the action NotifyMessageNumReceiver is registered for, so these
		// extras end up in setData of the fragment at index 1.
		Intent reveiverIntent = new Intent();
		reveiverIntent.putExtra("messageList", objects);
		reveiverIntent.putExtra("messageType", type);
		reveiverIntent.setAction("com.welvilin.iknowdoctor.NEW_MESSAGE_NUM");
		reveiverIntent.setPackage(getPackageName());
		sendBroadcast(reveiverIntent, Contants.MESSAGE_PERMISSION);
	}

	/**
	 * 
	 *描述：提示消息发送成功广播
	 */
	private void sendMsgSuccessReceiver(Object object, int type) {
		Intent intent = new Intent("com.welvilin.iknowdoctor.NEW_MESSAGE");
		intent.setPackage(getPackageName());
		// toString means a JSONArray arrives as its JSON text.
		intent.putExtra("sendReturn", object.toString());
		intent.putExtra("returnType", type);
		sendBroadcast(intent, Contants.MESSAGE_PERMISSION);
	}

	protected void login() {
		try {
			// The JSON is built by concatenation with single quotes, which org.json accepts; uid
			// 42 and token abc give {'type':'1','uid':'42','token':'abc'}. A quote inside either
			// value can make parsing fail and lead to the catch.
			JSONObject JSON = new JSONObject("{" + "\'type\':" + "\'1\'," + "\'uid\':\'" + ICommonUtil.getUserInfo(SocketIOService.this, "uid") + "\'," + "\'token\':"
					+ "\'" + ICommonUtil.getUserInfo(SocketIOService.this, "token") + "\'" + "}");
			mSocket.emit("login", JSON);
		} catch (JSONException e) {
			Message msg = handler.obtainMessage();
			// A fixed text is shown through the handler whenever the login JSON cannot be parsed.
			msg.obj = "can not get sid";
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The socket is disconnected first, and then this instance's listeners are removed from
		// it.
		mSocket.disconnect();
		mSocket.off("pong", pongListener);
		mSocket.off("feeds", feedsRequest);
		mSocket.off("login", loginRequest);
		mSocket.off("news", newsRequest);
		mSocket.off("chatback", chatBackRequest);
		mSocket.off("tip_addrelation", addRelationRequest);
		mSocket.off("tip_acceptrelation", acceptFriendRequest);
		mSocket.off("chaterror", chat_error);
		mSocket.off("connect_timeout", connTimeOutListtener);
		mSocket.off("disconnect", event_disconnect);
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}
}
