/*
 * Installs itself as the process-wide default uncaught exception handler. For each crash it
 * appends the time, app version, device and stack trace to crash.log under ERROR_PATH. It then
 * passes the crash on to whichever handler was installed before it. init must run first, since
 * saveCrashInfo reads the package info through the stored context.
 */
package com.welvilin.iknowdoctor_lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 全局异常捕获：程序崩溃时把异常信息写入 ERROR_PATH/crash.log，下次启动时由主界面上传
 */
public class CrashHandler implements UncaughtExceptionHandler {

	/** 崩溃日志目录，以分隔符结尾 */
	public static String ERROR_PATH = Environment.getExternalStorageDirectory() + File.separator
			+ "iknowdoctor" + File.separator + "crash" + File.separator;

	private static CrashHandler crashHandler = new CrashHandler();

	private Context mContext;

	/** 系统默认的异常处理，日志写完后交给它处理 */
	private UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return crashHandler;
	}

	public void init(Context context) {
		mContext = context;
		// Skips a repeated init, so the handler never stores itself as the handler it forwards to,
		// which would make it call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The log is written before handing over, since the previous handler may end the process.
		saveCrashInfo(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}

	/**
	 * 把时间、设备、版本和异常堆栈追加到 crash.log
	 */
	private void saveCrashInfo(Throwable ex) {
		PrintWriter writer = null;
		try {
			File dir = new File(ERROR_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Opened in append mode, so each crash adds an entry after the earlier ones.
			writer = new PrintWriter(new FileWriter(ERROR_PATH + "crash.log", true));
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			writer.println("version=" + info.versionName + "(" + info.versionCode + ")");
			writer.println("device=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
			ex.printStackTrace(writer);
			writer.println();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
