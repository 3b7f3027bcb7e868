/*
 * Copies a database bundled as a raw resource into the app's data directory the first time it is
 * missing, then opens it through xUtils DbUtils at NEWDB_VERSION. One shared instance comes from
 * getInstance, and openDatabase then does the copy and the opening. The opened DbUtils is also
 * cached in the dbUtils field, so getDbUtils returns null until openDatabase has succeeded. The
 * upgrade listener only logs version numbers.
 */
package com.welvilin.iknowdoctor.dbbean;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.welvilin.iknowdoctor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * 数据库升级类的执行
 * 
 */
public class DbManager {
	public DbUtils dbUtils;
	public static int NEWDB_VERSION = 1;

	/**
	 * Lazily builds the shared instance. It is synchronized so concurrent first calls create only
	 * one. Later calls ignore their context and keep the first caller's.
	 */
	public static synchronized DbManager getInstance(Context context) {

        if(dbManager==null) {
            dbManager = new DbManager(context);
        }
        return dbManager;
	}
	private static DbManager dbManager;
	public Context context;
	public DbManager(Context context) {
		this.context = context;
	}
	static Logger logger = Logger.getLogger(DbManager.class);

	public String PACKAGE_NAME = "com.welvilin.iknowdoctor";
	public String DBNAME = "iknowdoctor.db";
	/**
	 * Built as "/data" plus the data directory, "/", the package and "/database". With a data
	 * directory of /data this gives /data/data/com.welvilin.iknowdoctor/database.
	 */
	public String dirPath = "/data"
			+ Environment.getDataDirectory().getAbsolutePath() + "/"
			+ PACKAGE_NAME + "/database";

	/**
	 * Returns null when creating the file or copying it throws an IOException. The error is logged
	 * and printed, not rethrown.
	 */
	public DbUtils openDatabase() {
		DbUtils utils = null;
        String dbfile = dirPath + "/" + DBNAME;
		try {
			File file = new File(dbfile);
			logger.info("DBfile:" + file);
			File dir = new File(dirPath);
			// mkdir creates only the last path level and its result is not checked.
			if (!dir.exists()) {
				dir.mkdir();
				logger.debug("make db dir is ok!");
			}
			// Copies only when the file is absent, so an existing database is never replaced by
			// the bundled one.
			if (!file.exists()) {
				InputStream is = context.getResources().openRawResource(
						R.raw.iknowdoctor); // 欲导入的数据库
				FileOutputStream fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[10240];
				int count = 0;// 循环写出
				try {
					// read returns -1 at end of stream. Only count bytes are written, because a
					// read may fill less than the 10240-byte buffer.
					while ((count = is.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
					fos.flush();
				} finally {
					// Both streams are closed even when the copy throws.
					is.close();
					fos.close();
				}
			}

			// Opens the file at NEWDB_VERSION with transactions allowed and debug logging enabled,
			// and caches it in the field.
			dbUtils = DbUtils.create(context, dirPath, DBNAME, NEWDB_VERSION,
					new dbUpgradeListener());
			dbUtils.configAllowTransaction(true);
			dbUtils.configDebug(true);
			utils = dbUtils;

		} catch (FileNotFoundException e) {
			logger.error("Database File not found:" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			logger.error("Database IOException:" + e.getMessage());
			e.printStackTrace();
		}
		return utils;
	}

    /**
     * Only logs the stored and target versions and runs no migration, so raising NEWDB_VERSION
     * alone changes no schema.
     */
    private class dbUpgradeListener implements
			DbUtils.DbUpgradeListener {
		@Override
		public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
			logger.debug("currDbVersion====="
					+ db.getDaoConfig().getDbVersion());
			logger.debug("dbVersion=====" + NEWDB_VERSION);
		}
	}

	public DbUtils getDbUtils() {
		return dbUtils;
	}

	public void setDbUtils(DbUtils dbUtils) {
		this.dbUtils = dbUtils;
	}

	public String getDbName() {
		return DBNAME;
	}

	/**
	 * Changing the name or directory affects only later openDatabase calls, not an already opened
	 * DbUtils.
	 */
	public void setDbName(String dbName) {
		this.DBNAME = dbName;
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}
}
