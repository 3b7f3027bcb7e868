/*
 * Sums one column over the rows of a table whose myid equals the stored uid of the logged-in user,
 * using the app's shared xUtils DbUtils.
 */
package com.welvilin.iknowdoctor.util;

import android.database.Cursor;

import com.lidroid.xutils.exception.DbException;
import com.welvilin.iknowdoctor.app.MyApplication;

public class IDBUtil{
	
	public static int sum(String tableName,String columnName) {
		int total=0;
		String uid=ICommonUtil.getUserInfo(MyApplication.context, "uid");
		try {
			Cursor cursor=MyApplication.dbUtils.execQuery("select sum("+columnName+") as total from "+tableName+" where myid= "+uid+";");
			if(cursor.moveToNext()){
				if(cursor.getCount()>0)
					total= cursor.getInt(cursor.getColumnIndex("total"));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Stays 0 when the cursor returns no row or a DbException was caught.
		return total;
	}
}
