package com.welvilin.iknowdoctor_lib.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast飘字工具
 */
public class ToastUtil {

	/**
	 * 长时间的飘字
	 * @param resId int Toast出来的信息
     */
	public static void show(Context context, int resId) {
		// The int is a string resource id, looked up through the context.
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * 长时间的飘字
	 * @param text String Toast出来的信息
	 */
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 短时间的飘字
	 * @param text String Toast出来的信息
	 */
	public static void showShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

}
