// Stand-in for xUtils 2's DbModel: one result row read by column name (when a join repeats a name, the first
// column of that name counts).
package com.lidroid.xutils.db.table;

import java.util.HashMap;
import java.util.Map;

public class DbModel {
	private final Map<String, String> values = new HashMap<String, String>();

	public void add(String columnName, String value) {
		if (!values.containsKey(columnName)) {
			values.put(columnName, value);
		}
	}

	public String getString(String columnName) {
		return values.get(columnName);
	}

	public int getInt(String columnName) {
		return Integer.parseInt(values.get(columnName));
	}
}
