/*
 * Static helpers shared across the app. They cover SharedPreferences access for the user, config,
 * cache and personal files; server code parsing and toasts; phone and password checks; date
 * display for chat and feed lists; and device, network, version and address-book queries. Each
 * preference helper opens its file through getShared and writes with commit, so values are on disk
 * when the call returns. Stored and exchanged times use the yyyy-MM-dd HH:mm:ss layout, and the
 * date helpers return "" or null rather than throw on bad input.
 */
package com.welvilin.iknowdoctor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.GlobalParams;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.FriendBean;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用工具：用户信息、配置和缓存(SharedPreferences)、返回码、飘字、日期、输入检查、设备信息、通讯录
 */
public class ICommonUtil {

	private static Logger logger = Logger.getLogger(ICommonUtil.class);

	/** 日期时间格式，本地保存和与服务器交换的时间都用它 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String KEY_ZAN = "isZan";

	/** 设备信息，第一次取到后缓存 */
	private static String deviceInfo = null;

	/**
	 * Every file is opened in MODE_PRIVATE, so only this app can read it.
	 */
	private static SharedPreferences getShared(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/************** 用户信息、配置、缓存 **************/

	/**
	 * 读取登录用户信息(uid, token, mobile, nickname, user_icon ...)，没有时返回""
	 */
	public static String getUserInfo(Context context, String key) {
		return getShared(context, Contants.SharedFileName.SHARED_USER).getString(key, "");
	}

	/**
	 * 退出登录：清除登录用户信息
	 */
	public static void loginOut(Context context) {
		// Clears every key in the user file, uid and token included, so afterwards getUserInfo
		// returns "" for all of them.
		getShared(context, Contants.SharedFileName.SHARED_USER).edit().clear().commit();
	}

	public static String getConfigInfo(Context context, String key) {
		return getShared(context, Contants.SharedFileName.SHARED_CONFIG).getString(key, "");
	}

	public static void saveConfigInfo(Context context, String key, String value) {
		getShared(context, Contants.SharedFileName.SHARED_CONFIG).edit().putString(key, value).commit();
	}

	public static String getCacheData(Context context, String key) {
		return getShared(context, Contants.SharedFileName.SHARED_CACHE).getString(key, "");
	}

	public static void setCacheData(Context context, String key, String value) {
		getShared(context, Contants.SharedFileName.SHARED_CACHE).edit().putString(key, value).commit();
	}

	/**
	 * 清除列表缓存和个人信息缓存
	 */
	public static void clearUserCacheInfo(Context context) {
		// Both the list cache and the personal file are cleared, while the login and config values
		// stay.
		getShared(context, Contants.SharedFileName.SHARED_CACHE).edit().clear().commit();
		getShared(context, Contants.SharedFileName.SHARED_PERSONAL).edit().clear().commit();
	}

	public static String getPersonalInfo(Context context) {
		return getShared(context, Contants.SharedFileName.SHARED_PERSONAL).getString(
				Contants.SharedCacheKey.CACHE_PERSONAL_INFO, "");
	}

	public static void savePersonalInfo(Context context, String json) {
		getShared(context, Contants.SharedFileName.SHARED_PERSONAL).edit()
				.putString(Contants.SharedCacheKey.CACHE_PERSONAL_INFO, json).commit();
	}

	public static boolean isReadContactPermission(Context context, String key) {
		return getShared(context, Contants.SharedFileName.SHARED_CONFIG).getBoolean(key, false);
	}

	public static void setReadContactPermission(Context context, String key, boolean permission) {
		getShared(context, Contants.SharedFileName.SHARED_CONFIG).edit().putBoolean(key, permission).commit();
	}

	/**
	 * 是否已经点过赞
	 */
	public static boolean isZan(Context context) {
		return getShared(context, Contants.SharedFileName.SHARED_CONFIG).getBoolean(KEY_ZAN, false);
	}

	public static void setZan(Context context, boolean zan) {
		getShared(context, Contants.SharedFileName.SHARED_CONFIG).edit().putBoolean(KEY_ZAN, zan).commit();
	}

	/************** 返回数据 **************/

	/**
	 * 取服务器返回JSON中的code(字符串或数字)
	 * @return code；JSON无法解析或没有code时返回0
	 */
	public static int getJsonCode(Context context, String json) {
		try {
			// org.json getInt also accepts a numeric string, so both "1" and 1 give 1. A
			// non-numeric code or a missing key goes to the catch and gives 0.
			return new JSONObject(json).getInt(Contants.JsonFieldName.CODE);
		} catch (JSONException e) {
			logger.error("getJsonCode:" + e.getMessage());
			return 0;
		}
	}

	public static void showToast(Context context, String msg) {
		ToastUtil.showShort(context, msg);
	}

	/************** 输入检查 **************/

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isTel(String tel) {
		// The number must be a 1, then a second digit from 3 to 9, then nine more digits.
		// 13800138000 passes; 12800138000 and any 10-digit number fail.
		return tel != null && tel.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 密码：6～20位，字母、数字、特殊符号至少包含2种
	 */
	public static boolean isPwd(String pwd) {
		// The three lookaheads reject strings made only of letters, only of digits or only of
		// other symbols, and \S{6,20} bars whitespace. abc123 passes; abcdef and 123456 fail.
		return pwd != null && pwd.matches("^(?![A-Za-z]+$)(?!\\d+$)(?![^A-Za-z\\d]+$)\\S{6,20}$");
	}

	/**
	 * 检查输入框都不为空，有空的时飘字提示
	 * @return 全部不为空时返回true
	 */
	public static boolean checkInputDataisNull(Context context, EditText... editTexts) {
		// Stops at the first blank field and shows one toast. With no fields passed, it returns
		// true.
		for (EditText editText : editTexts) {
			if (TextUtils.isEmpty(editText.getText().toString().trim())) {
				showToast(context, "信息不能为空，请填写完整！");
				return false;
			}
		}
		return true;
	}

	/************** 日期 **************/

	public static String getCurrDateStr() {
		return longToDateStr(System.currentTimeMillis());
	}

	public static String longToDateStr(long time) {
		// A new formatter is made on each call because a SimpleDateFormat instance keeps parse
		// state and is not meant to be shared between threads.
		return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(time));
	}

	/**
	 * 上次刷新时间的显示文字
	 */
	public static String getStringDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/**
	 * 解析日期(yyyy-MM-dd，月日可以不补0)
	 * @return 无法解析时返回null
	 */
	public static Date strToShortDate(String str) {
		try {
			// The lenient default parser reads 2015-3-5 as well as 2015-03-05. Text that does not
			// fit gives null, not an exception.
			return new SimpleDateFormat("yyyy-MM-dd").parse(str);
		} catch (ParseException e) {
			logger.error("strToShortDate:" + e.getMessage());
			return null;
		}
	}

	/**
	 * 比较起止日期
	 * @return 结束日期不晚于开始日期(时间段无效)时返回true
	 */
	public static boolean compare(Date start, Date end) {
		// Equal dates also count as invalid, since end is not after start.
		return !end.after(start);
	}

	private static Date parseDateTime(String time) {
		// Empty or unparseable text gives null, which each caller turns into its own fallback.
		if (TextUtils.isEmpty(time)) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_TIME_FORMAT).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 聊天时间：今天显示 HH:mm，昨天显示 昨天 HH:mm，今年显示 MM-dd HH:mm，更早显示 yyyy-MM-dd HH:mm
	 * @return 时间为空或无法解析时返回""
	 */
	public static String getChatDateFromat(String time) {
		Date date = parseDateTime(time);
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar yesterday = Calendar.getInstance();
		// Yesterday is one day back from now. Comparing both year and day of year keeps a 31
		// December time from matching 1 January.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// The checks run in order, so a time from today never falls through to the yesterday or
		// this-year forms.
		if (isSameDay(then, now)) {
			return new SimpleDateFormat("HH:mm").format(date);
		} else if (isSameDay(then, yesterday)) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		} else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm").format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/**
	 * 距现在多久：刚刚、N分钟前、N小时前、昨天，更早显示日期
	 * @return 时间为空时返回""，无法解析时原样返回
	 */
	public static String getDataInterval(String time) {
		if (TextUtils.isEmpty(time)) {
			return "";
		}
		Date date = parseDateTime(time);
		if (date == null) {
			return time;
		}
		// Whole minutes, rounded down. 90 minutes gives 1小时前, 1500 minutes gives 昨天, and 2880 or
		// more gives the date. A time in the future gives a negative count and shows 刚刚.
		long minutes = (System.currentTimeMillis() - date.getTime()) / (60 * 1000);
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		} else if (minutes < 48 * 60) {
			return "昨天";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 新闻发布时间，显示方式同 getDataInterval
	 */
	public static String getNewsDataInterval(String pub_date) {
		return getDataInterval(pub_date);
	}

	/************** 显示 **************/

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 7 dp at density 1.5 is 10.5, plus 0.5 gives 11.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 把文字中的关键字标成蓝色(搜索结果)
	 */
	public static CharSequence resetColorString(String text, String keyWord) {
		if (text == null) {
			return "";
		}
		SpannableString span = new SpannableString(text);
		if (!TextUtils.isEmpty(keyWord)) {
			// Marks every non-overlapping match, searching on from the end of the last one. For
			// example, the keyword aa in aaaa marks positions 0 and 2.
			int start = text.indexOf(keyWord);
			while (start >= 0) {
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#00c2fa")), start,
						start + keyWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf(keyWord, start + keyWord.length());
			}
		}
		return span;
	}

	/************** 设备 **************/

	/**
	 * 设备信息(mac, device_id的JSON)，作为 device_token 上传
	 */
	public static String getDeviceInfo() {
		// The value is fetched from AppCommonUtil on the first call, and later calls return the
		// same string for the life of the process.
		if (deviceInfo == null) {
			deviceInfo = AppCommonUtil.getDeviceInfo(MyApplication.context);
		}
		return deviceInfo;
	}

	/**
	 * 当前网络
	 * @return 0 无网络，1 WIFI，2 移动网络
	 */
	public static int getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) MyApplication.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one not yet connected, gives 0. Any connected type other than WiFi
		// gives 2.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * 版本
	 * @return [0] versionCode，[1] versionName
	 */
	public static String[] getAppVersion(Context context) {
		String[] version = new String[2];
		try {
			// If the package lookup fails, both entries stay null.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version[0] = String.valueOf(info.versionCode);
			version[1] = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("getAppVersion:" + e.getMessage());
		}
		return version;
	}

	/**
	 * 读取手机通讯录(姓名、手机号)，结果同时存入 GlobalParams.CACHECONTACT 供上传
	 * @return 联系人列表；没有读取通讯录的权限时返回null
	 */
	public static List<FriendBean> getContactInfo(ContentResolver resolver) {
		Cursor cursor;
		try {
			// Without the contacts permission the query throws SecurityException, which returns
			// null. A null cursor also returns null.
			cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		} catch (SecurityException e) {
			logger.error("getContactInfo:" + e.getMessage());
			return null;
		}
		if (cursor == null) {
			return null;
		}
		List<FriendBean> contacts = new ArrayList<FriendBean>();
		while (cursor.moveToNext()) {
			String number = cursor.getString(1);
			// Entries with no number are skipped.
			if (TextUtils.isEmpty(number)) {
				continue;
			}
			// 去掉空格、横线等，以及国家码86
			String tel = number.replaceAll("\\D", "");
			// Example: +86 138-0013-8000 becomes 8613800138000, which is 13 digits starting with
			// 86, and then 13800138000. A plain 11-digit number is kept as is.
			if (tel.length() == 13 && tel.startsWith("86")) {
				tel = tel.substring(2);
			}
			contacts.add(new FriendBean(cursor.getString(0), tel));
		}
		cursor.close();
		// The same list is stored in GlobalParams.CACHECONTACT as well as returned.
		GlobalParams.CACHECONTACT = contacts;
		return contacts;
	}
}
