/*
 * Shows the ShareSDK one-key share panel for an item and reports a successful share to the server.
 * Share stores the context, content type and id in static fields, requests a trace code
 * asynchronously, then builds and shows OnekeyShare. The platform listener turns share outcomes
 * into messages on the static handler. That handler toasts the text and, only on success, posts
 * the target id, type, channel, trace code and user credentials. All of this state is static, so a
 * second Share call before the first finishes overwrites what the first will report.
 */
package com.welvilin.iknowdoctor.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.lidroid.xutils.http.RequestParams;
import com.welvilin.iknowdoctor.HttpContants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享功能工具类。
 */
public class ShareUtil {

	public static final String Wechat = "Wechat";
	public static final String WechatMoments = "WechatMoments";
	public static final String SinaWeibo = "SinaWeibo";
	public static final String ShortMessage = "ShortMessage";
	public static final String Email = "Email";

	private static int mType;// 分享内容类型
	private static String mId;// 分享内容详情的ID值
	private static int channel;
	private static String traceCode;
	
	/**
	 * Maps ShareSDK platform names to the numeric channel sent to the server; for example,
	 * WechatMoments maps to 2.
	 */
	private static final Map<String,Integer>channelMap=new HashMap<String, Integer>(){{
		put(Wechat, 1);
		put(WechatMoments, 2);
		put(SinaWeibo, 3);
		put(ShortMessage, 4);
		put(Email, 5);
	}};
	
	public static void Share(Context cxt, String target_id, String title, String comment, int type, String imgUrl, String url) {
		// Passes a null platform, so no platform is preset on the panel.
		Share(cxt, null, target_id, title, comment, type, imgUrl, url);
	}

	public static void Share(Context cxt, String platform, String target_id, String title, String comment, int type, String imgUrl, String url) {
		// These fields must be set before any callback fires, because the toasts and
		// commitShareInfo read them later.
		context = cxt;
		mType = type;
		mId = target_id;
		// Runs without a wait dialog. Its result lands in traceCode whenever the response arrives,
		// so the later report sends whatever value is there at that moment.
		getShareTraceCode(context);
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// Title and comment are joined with two spaces; for example, "Flu" and "tips" become "Flu
		// tips".
		oks.setTitle(title + "  " + comment);
		if (!TextUtils.isEmpty(platform)) oks.setPlatform(platform);
		// Uses a fixed icon URL when no image URL is given.
		oks.setImageUrl(TextUtils.isEmpty(imgUrl) ? "http://share.example/icon_a.png" : imgUrl);
		oks.setUrl(url);
		oks.setCallback(new OneKeyShareCallback(handler));
		oks.setShareContentCustomizeCallback(new RedefineShareContentCustomizeCallback());
		// 启动分享GUI
		oks.show(context);
	}

	private static void getShareTraceCode(Context ctx) {
		HttpUtil.sendGet(ctx, false, "http://share.example/info/newsdetail/getTracecode", new HttpUtil.onComplete() {
			
			@Override
			public void onResult(boolean isSuccess, Object result) {
				if(isSuccess){
					try {
						JSONObject JSON=new JSONObject(result.toString());
						// traceCode changes only when the response code equals REQUEST_OK;
						// otherwise the previous value stays.
						if(JSON.getString("code").equals(HttpContants.REQUEST_OK))
						traceCode=JSON.getString("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	public final static int SHARE_SUCCESS=0;
	public final static int SHARE_ERROR=-1;
	public final static int SHARE_CANCEL=-2;
	public static class OneKeyShareCallback  implements PlatformActionListener{
		Handler handler;
		public OneKeyShareCallback(Handler handler) {
			this.handler = handler;
		}
		public void onCancel(Platform platform, int arg1) {
			sendHandlerMessage(context.getString(R.string.share_canceled),SHARE_CANCEL);
		}
		public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
			// Records the platform's channel before posting the success message, so the report
			// built in handleMessage carries it.
			channel = channelMap.get(platform.getName());
			sendHandlerMessage(context.getString(R.string.share_completed),SHARE_SUCCESS);
		}
		public void onError(Platform platform, int arg1, Throwable arg2) {
			sendHandlerMessage(context.getString(R.string.share_failed),SHARE_ERROR);
		}
	}

	public static class RedefineShareContentCustomizeCallback implements ShareContentCustomizeCallback {
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			// For SMS, drops the image and sends the title followed directly by the URL as the
			// text, with no separator.
			if (platform.getName().equals(ShortMessage)) {
				paramsToShare.setImageUrl("");
				paramsToShare.setText(paramsToShare.getTitle() + paramsToShare.getUrl());
			}
		}
	}
	
	private static void commitShareInfo() {
		HttpUtil.sendPost(context, "https://share.example/info/newsdetail/share", getParams(), null);
	}

	private static RequestParams getParams() {
		RequestParams params=new RequestParams();
		params.addBodyParameter("target_id", mId);
		params.addBodyParameter("type", String.valueOf(mType));
		params.addBodyParameter("channel", String.valueOf(channel));
		params.addBodyParameter("tracecode", traceCode);
		
		// Token and uid come from stored user info, and the device's build fingerprint is sent as
		// device_token.
		params.addBodyParameter("token", ICommonUtil.getUserInfo(context, "token"));
		params.addBodyParameter("timestamp", String.valueOf(System.currentTimeMillis()));
		params.addBodyParameter("uid", ICommonUtil.getUserInfo(context, "uid"));
		params.addBodyParameter("device_token", Build.FINGERPRINT);
		return params;
	}

	static Context context;
	
	/**
	 * Puts the toast text in obj and the outcome code in what.
	 */
	private static void sendHandlerMessage(String text,int what) {
		Message msg = handler.obtainMessage();
		msg.obj = text;
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	/**
	 * Created when the class is first initialised, so it runs on that thread's Looper. Every
	 * message shows its text as a toast, and only SHARE_SUCCESS also reports the share.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHARE_SUCCESS:
				commitShareInfo();
				break;
			}
			ToastUtil.show(context, msg.obj.toString());
		};
	};
}
