/*
 * Static helpers that check the connection and manage one app-wide waiting dialog; the dialog is
 * kept in a static field so a later close can find the one an earlier show created.
 */
package com.welvilin.iknowdoctor_lib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvilin.iknowdoctor_lib.R;

/**
 * 系统工具：网络检查和请求等待对话框
 */
public class SystemUtil {

	/**
	 * At most one dialog is referenced at a time; null when none is shown.
	 */
	private static Dialog progressDialog = null;

	/**
	 * 判断网络是否可用，不可用时飘字提示
	 * @return 网络是否可用
	 */
	public static boolean IsHaveInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		ToastUtil.showShort(context, "网络异常，请检查网络设置");
		return false;
	}

	/**
	 * 显示等待对话框，只在未关闭的Activity上显示
	 */
	public static void showProgressDialog(Context context) {
		// A dialog needs an Activity window, so other contexts and finishing activities get none.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		// Any earlier dialog is closed first, so only one is ever shown.
		closeProgressDialog();
		progressDialog = new Dialog(context, R.style.progress_dialog_Style);
		progressDialog.setContentView(R.layout.progressdialog_bg);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * 关闭等待对话框，没有显示时什么都不做
	 */
	public static void closeProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Cleared even when already dismissed, so a second close does nothing.
			progressDialog = null;
		}
	}
}
