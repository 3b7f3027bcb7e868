/*
 * Checks a server for a newer app version and, when one exists, offers, downloads, verifies and
 * installs it. checkVersion sends a GET request. When the server reports a higher version it opens
 * showUpdateDialog, whose confirm button calls downloadApk. downloadApk reports progress and
 * completion through the caller's Handler via uplaodProcess, then installs the file only if
 * hasAppSignature accepts it. The Handler given to checkVersion is passed unchanged down this
 * chain, so it must handle the DOWN_LOADING and DOWN_SUCCESS codes.
 */
package com.welvilin.iknowdoctor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUtil {

    /**
     * 检查版本
     */
    public static void checkVersion(final Context ctx, final Handler handler, final TextView tv) {
        // Only the first element of the array from getAppVersion is used. It is parsed as a float
        // below, so it must be a numeric string such as "1.2".
        final String appVersion = ICommonUtil.getAppVersion(ctx)[0];

        String params = getParams(ctx);

        HttpUtil.sendGet(ctx, "http://app.example/User/Setting/getVersion" + params, new HttpUtil.onComplete() {

            @Override
            public void onResult(boolean isSuccess, Object result) {
                if (isSuccess) {
                    try {
                        JSONObject JSON = new JSONObject(result.toString());
                        // A failed request, or a response without a non-empty "data" value, shows
                        // no dialog and leaves the screen unchanged.
                        if (!TextUtils.isEmpty(JSON.getString("data"))) {
                            JSONObject data = (JSONObject) JSON.get("data");

                            // Versions compare as floats. With client "1.2" and server "1.3", 1.3
                            // > 1.2 opens the dialog; equal values fall to the else branch and
                            // only update tv.
                            float clientVersion = Float.parseFloat(appVersion);
                            float serviceVersion = Float.parseFloat(data.getString("version_id"));
                            Log.d("Version", "" + clientVersion + "——" + serviceVersion);
                            if (serviceVersion > clientVersion) {
                                showUpdateDialog(ctx, handler, data.getString("down_url"),
                                        data.getString("comments"));
                            } else {
                                // tv is optional: a caller that passes null gets the dialog when
                                // an update exists and no feedback otherwise.
                                if (tv != null) {
                                    tv.setText("当前已是最新版本:" + data.getString("current_version"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 更新窗口
     */
    private static void showUpdateDialog(final Context ctx, final Handler handler, final String url, String comments) {
        // The dialog is built from the layout, with the update notes placed in update_info; either
        // button dismisses it.
        View view = View.inflate(ctx, R.layout.gui_warming_dialog, null);
        final Dialog dialog = new Dialog(ctx, R.style.transparentFrameWindowStyle);
        TextView tv = (TextView) view.findViewById(R.id.update_info);
        tv.setText(comments);
        view.findViewById(R.id.btn_next_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_now_update).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The download is started first and the dialog is closed afterwards; from then on,
                // progress is reported only through handler.
                downloadApk(ctx, handler, url);
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * 下载apk
     */
    private static void downloadApk(final Context ctx, final Handler handler, final String url) {
        final String filePath =
                Environment.getExternalStorageDirectory() + File.separator + "YZKJDownload/iknowdoctor.apk";
        // Any earlier file at this fixed path is removed first, so the download writes to a fresh
        // file.
        FileUtil.DeleteFile(filePath);
        HttpUtil.onDownload(ctx, url, filePath, new HttpUtil.OnLoadComplete() {

            @Override
            public void onResult(boolean isSuccess, Object result) {
                if (isSuccess) {
                    // Success is reported before verification, with an empty file name and zero
                    // sizes.
                    uplaodProcess(handler, Contants.DOWN_SUCCESS, "", 0, 0);
                    File apk = (File) result;
                    // The package goes to the installer only when its package name and signatures
                    // match the running app; otherwise the downloaded file is deleted.
                    if (hasAppSignature(ctx, apk)) {
                        instanllApk(ctx, apk);
                    } else {
                        FileUtil.DeleteFile(apk.getAbsolutePath());
                    }
                }
            }

            @Override
            public void onLoading(boolean isLoading, long total, long current, boolean isUploading) {
                // Each progress callback sends DOWN_LOADING, with the download URL as fileName
                // plus the total and current byte counts.
                uplaodProcess(handler, Contants.DOWN_LOADING, url, total, current);
            }
        });
    }

    /**
     * 更新进度
     */
    private static void uplaodProcess(Handler handler, int status, String fileName, long total, long current) {
        // The bundle travels in msg.obj rather than through setData, so the receiving handler must
        // cast obj to read total, current and fileName.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putLong("total", total);
        bundle.putLong("current", current);
        bundle.putString("fileName", fileName);
        msg.obj = bundle;
        msg.what = status;
        handler.sendMessage(msg);
    }

    /**
     * 校验apk包名与签名是否与当前应用一致
     */
    private static boolean hasAppSignature(Context ctx, File file) {
        PackageManager pm = ctx.getPackageManager();
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, and that
        // counts as a mismatch.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !ctx.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same number of signatures in the same order. If the
            // installed package is not found, the result is false.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 安装apk
     */
    private static void instanllApk(Context ctx, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file URI with the package-archive MIME type lets the system installer handle this
        // view intent.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        ctx.startActivity(intent);
    }

    private static String getParams(Context ctx) {
        StringBuffer sb = new StringBuffer();
        // Produces a query string such as "?uid=42&timestamp=1000", with the timestamp taken fresh
        // on each call.
        sb.append("?").append("uid").append("=").append(ICommonUtil.getUserInfo(ctx, "uid"))
                .append("&").append("timestamp").append("=").append(String.valueOf(System.currentTimeMillis()));
        return sb.toString();
    }
}
