/*
 * Sets up process-wide static state in onCreate: the application context, a DEBUG-level log4j
 * logger, the database handle that DbManager opens, HTTP setup and the crash handler. activityList
 * holds the open activities, which finishAllActivity and findActivityBySimpleName read.
 */
package com.welvilin.iknowdoctor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.welvilin.iknowdoctor.dbbean.DbManager;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.LogUtil;
import com.welvilin.iknowdoctor_lib.utils.CrashHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 程序入口：在任何Activity启动前准备好日志、数据库、HTTP和异常捕获，并记录打开的Activity
 */
public class MyApplication extends Application {

	public static Context context;
	public static Logger logger;
	public static DbUtils dbUtils;
	public static List<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		LogUtil.logConfigurator(Level.DEBUG);
		logger = Logger.getLogger(MyApplication.class);
		// 自带数据库复制到本应用的数据库目录后打开
		DbManager dbManager = new DbManager(this);
		dbManager.setDirPath(getDatabasePath(dbManager.getDbName()).getParent());
		dbUtils = dbManager.openDatabase();
		HttpUtil.init();
		CrashHandler.getInstance().init(this);
	}

	/**
	 * 关闭所有打开的Activity
	 */
	public static void finishAllActivity() {
		// finish()后BaseActivity.onDestroy会从列表中移除，所以遍历副本
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		// Clearing afterwards empties the list even for activities whose onDestroy has not run
		// yet.
		activityList.clear();
	}

	/**
	 * @param simpleName Activity的类名(不含包名)
	 * @return 打开的该类Activity，没有时返回null
	 */
	public static Activity findActivityBySimpleName(String simpleName) {
		for (Activity activity : activityList) {
			// Returns the first match in list order. Simple names drop the package, so same-named
			// classes in different packages are not told apart.
			if (activity.getClass().getSimpleName().equals(simpleName)) {
				return activity;
			}
		}
		return null;
	}
}
