/*
 * Downloads a document to a file path and reports progress and completion to a caller's Handler.
 * onDownLoad creates the parent directory first. It then relays HttpUtil's progress and result
 * callbacks as messages, with the status in what and the total and current counts as strings in
 * the data bundle.
 */
package com.welvilin.iknowdoctor.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 *类说明:提供文档下载服务
 */

public class DownLoadUtil {

    public static final int STOP_DOWNLOAD = 0 ;
    /**
     * STOP_DOWNLOAD and DOWNLOAD_SUCCESS_STATUS share the value 0, so a handler cannot tell them
     * apart by what alone.
     */
    public static final int DOWNLOAD_SUCCESS_STATUS = 0 ;
    public static final int DOWNLOADING_STATUS = 1 ;

    public static final String DOWNLOAD_TOTAL = "total" ;
    public static final String DOWNLOAD_CURRENT = "current" ;


    /**
     * 下载文档
     * @param ctx 上下文
     * @param handler Handler
     * @param loadUrl 下载地址
     * @param filePath 保存地址
     */
    public static void onDownLoad(Context ctx,final Handler handler, String loadUrl, final String filePath){
        // Only the part of filePath up to its last '/' is created; the file itself is left to
        // HttpUtil.
        FileUtil.createDir(filePath);
        HttpUtil.onDownload(ctx,loadUrl,filePath,new HttpUtil.OnLoadComplete() {
            @Override
            public void onLoading(boolean isLoading, long total, long current, boolean isUploading) {
                handMessage(handler,null,current,total,DOWNLOADING_STATUS);
            }

            @Override
            public void onResult(boolean isSuccess, Object result) {
                // Completion sends both counts as 0 and the result in msg.obj. It is sent whether
                // or not isSuccess is true, so the receiver has to inspect obj.
                handMessage(handler,result,0,0,DOWNLOAD_SUCCESS_STATUS);
            }
        });
    }

    /**
     * 取消下载
     */
    public static void cancle(){
        HttpUtil.cancle();
    }

    /**
     * 处理Handler消息
     * @param handler
     * @param downFile
     * @param current
     * @param total
     * @param status
     */
    private static void handMessage(Handler handler, Object downFile, long current, long total, int status){
        // A fresh message comes from the handler's pool on each call, because a message cannot be
        // sent twice.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(DOWNLOAD_TOTAL,String.valueOf(total));
        bundle.putString(DOWNLOAD_CURRENT,String.valueOf(current));
        msg.setData(bundle);
        msg.obj = downFile ;
        msg.what = status ;
        handler.sendMessage(msg);
    }

}
