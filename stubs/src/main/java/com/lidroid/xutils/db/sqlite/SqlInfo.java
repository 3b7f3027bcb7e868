// Stand-in for xUtils 2's SqlInfo: an SQL statement with its "?" parameters.
package com.lidroid.xutils.db.sqlite;

public class SqlInfo {
	private final String sql;
	private final Object[] bindArgs;

	public SqlInfo(String sql, Object... bindArgs) {
		this.sql = sql;
		this.bindArgs = bindArgs;
	}

	public String getSql() {
		return sql;
	}

	public String[] getBindArgs() {
		String[] args = new String[bindArgs.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(bindArgs[i]);
		}
		return args;
	}

	@Override
	public String toString() {
		return sql;
	}
}
