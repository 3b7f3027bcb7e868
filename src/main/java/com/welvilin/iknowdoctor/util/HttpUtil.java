/*
 * Wraps one shared xUtils HttpUtils client for string GET/POST requests and file downloads, and
 * reports results through callback interfaces. init must run before any request or download,
 * because every call goes through the static http client it creates. All sendGet and sendPost
 * overloads lead into send. send shows an optional wait dialog at start, closes it on either
 * outcome, checks each successful body for an invalid-login code, and then passes the raw result
 * to the listener. Downloads keep their most recent handler in a static field so that cancle can
 * stop it.
 */
package com.welvilin.iknowdoctor.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.welvilin.iknowdoctor.HttpContants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.view.login.LoginActivity;
import com.welvilin.iknowdoctor_lib.utils.SystemUtil;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于xutils完成的HTTP请求封装类。
 */
public class HttpUtil {
	
	/**
	 *	异步HTTP请求完成后回调此接口
	 */
	public static interface onComplete{
		
		/**
		 *@param success 请求是否成功
		 *@param result 如果成功，表示请求返回的结果；如果失败，表示异常信息。 
		 */
		public void onResult(boolean success, Object result);
		
	}
	
	/**
	 * Used only by onDownload. onLoading is forwarded on every progress tick, always with
	 * isLoading set to true.
	 */
	public interface OnLoadComplete{
		/**
		 *@param complete 是否加载完成
		 *@param result 如果加载完成则返回File文件对象，否则返回null；
		 */
		public void onResult(boolean complete,Object result);
		
		/**
		 *@param isLoading 是否正在加载中
		 *@param total 文件总大小
		 *@param current 当前加载大小
		 *@param uploading 是否上传该文件
		 */
		public void onLoading(boolean isLoading,long total,long current,boolean uploading);
	}
	
	/**
	 * Created by init and shared by every request and download. It stays null until init has been
	 * called.
	 */
	private static HttpUtils http = null;
    /**
     * Holds the handler of the most recently started download and is overwritten by each
     * onDownload call. cancle acts only on this handler.
     */
    private static HttpHandler<File> handler = null;
	
	public static void init(){
		http = new HttpUtils();
	}
    /**
     * Get请求,默认显示等待对话框
     * @param context 上下文
     * @param url 请求地址
     * @param listener 请求结果监听器
     */
    public static void sendGet(Context context,String url,onComplete listener){
        // GET passes null params, so the URL alone carries any data.
        send(context,true,url,HttpRequest.HttpMethod.GET,null,listener);
    }
    
    /**
     * Get请求并参数是否显示等待对话框
     * @param context 上下文
     * @param isShowDialog 是否显示等待对话框
     * @param url 请求地址
     * @param listener 请求结果监听器
     */
    public static void sendGet(Context context,boolean isShowDialog,String url,onComplete listener){
        send(context,isShowDialog,url,HttpRequest.HttpMethod.GET,null,listener);
    }
    
    /**
     * Post请求,默认显示等待对话框
     * @param context 上下文
     * @param url 请求地址
     * @param params 请求参数
     * @param listener 请求结果监听器
     */
    public static void sendPost(Context context,String url,RequestParams params,onComplete listener){
        send(context,true,url,HttpRequest.HttpMethod.POST,params,listener);
    }
    
    /**
     * Post请求并参数是否显示等待对话框
     * @param context 上下文
     * @param isShowDialog 是否显示等待对话框
     * @param url 请求地址
     * @param params 请求参数
     * @param listener 请求结果监听器
     */
    public static void sendPost(Context context,boolean isShowDialog,String url,RequestParams params,onComplete listener){
        send(context,isShowDialog,url,HttpRequest.HttpMethod.POST,params,listener);
    }

    /**
     * 发送HTTP请求基础方法
     * @param context 上下文
     * @param isShow 是否显示等待对话框
     * @param url 请求地址
     * @param method 请求方式Get or Post
     * @param params 请求参数
     * @param listener 请求结果监听器
     */
    private static void send(Context context,boolean isShow,String url,HttpRequest.HttpMethod method,RequestParams params,onComplete listener){
    	SystemUtil.IsHaveInternet(context);
        http.send(method, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException exception, String result) {
                SystemUtil.closeProgressDialog();
                if (listener!=null) {
                    // The listener receives false and the failure message string from xUtils. A
                    // generic service-error toast follows only when a context exists.
                    listener.onResult(false, result);
                }
                if (context!=null) {
                    ToastUtil.show(context, context.getString(R.string.str_service_error));
                    Log.d("exception",exception.getMessage());
                }
            }

            @Override
            public void onLoading(long total, long current,
                    boolean isUploading) {
            }

            @Override
            public void onStart() {
                // The wait dialog appears only when the caller asked for it, at the moment xUtils
                // starts the request.
                if(isShow) SystemUtil.showProgressDialog(context);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
            	// This check runs before the listener. On an invalid-login code the app has
            	// already been sent to the login screen, yet the listener is still called with
            	// success true.
            	isAvailable(context, responseInfo.result);
                SystemUtil.closeProgressDialog();
                if (listener!=null) {
                    listener.onResult(true, responseInfo.result);
                }
            }
            
        }); 
    }
        
    /**
     * Parses the body as JSON. When its code field equals the invalid-login constant, it closes
     * all activities, opens LoginActivity and toasts the server's message. A body that is not JSON
     * or has no code only prints the JSONException and leaves the flow unchanged.
     */
    private static void isAvailable(Context ctx,String json){
    	try {
			JSONObject JSON = new JSONObject(json);
			if(JSON.getString("code").equals(HttpContants.INVALID_LOGIN_STATE)){
				MyApplication.finishAllActivity();
				ctx.startActivity(new Intent(ctx,LoginActivity.class));
				ToastUtil.showShort(ctx, JSON.getString("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	public static void onDownload(final Context context,String url,String target,final OnLoadComplete listener){
		// Starts the download with both resume and auto-rename turned on.
		HttpUtil.onDownload(context, url, target,listener, true,true);
	}
	
    private static void onDownload(final Context context,String url,String target,final OnLoadComplete listener,final boolean autoResume,final boolean autoRename){
    	final HttpHandler<?>[] own = new HttpHandler<?>[1]; // 本次下载的handle：handler可能已指向后来的下载
    	// own is a one-slot array so the anonymous callback, which is created before download
    	// returns, can still reach this call's handler. Each terminal callback cancels that
    	// handler, not the shared one that a later download may have replaced.
    	own[0] = handler=http.download(url, target, autoResume, autoRename, new RequestCallBack<File>() {
			
			@Override
			public void onSuccess(ResponseInfo<File> result) {
				ToastUtil.showShort(context, "下载成功");
				// listener is called here without a null check, so callers must pass a non-null
				// listener.
				listener.onResult(true, result.result);
				own[0].cancel();
			}
			
			@Override
			public void onStart() {
				ToastUtil.showShort(context, "正在下载");
			}
			
			@Override
			public void onFailure(HttpException exception, String msg) {
				ToastUtil.showShort(context, "下载失败:"+exception.getMessage());
				listener.onResult(false, null);
				own[0].cancel();
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				listener.onLoading(true, total, current, isUploading);
			}
		});
    }
    
	/**
	 * Cancels the latest download unless it is already cancelled. onDownload must have run at
	 * least once, because handler starts as null.
	 */
	public static void cancle(){
		if(!handler.isCancelled()){
			handler.cancel();
		}
	}
}
