// Stand-in for xUtils 2's WhereBuilder: a WHERE clause of "column op ?" terms joined by AND/OR, values bound as
// parameters (a null value compares with IS NULL / IS NOT NULL).
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<String> bindArgs = new ArrayList<String>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().append(null, columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		return append("AND", columnName, op, value);
	}

	public WhereBuilder or(String columnName, String op, Object value) {
		return append("OR", columnName, op, value);
	}

	/** Adds a whole builder as one parenthesised term. */
	WhereBuilder append(String join, WhereBuilder other) {
		if (sql.length() > 0) {
			sql.append(' ').append(join).append(' ');
		}
		sql.append('(').append(other.sql).append(')');
		bindArgs.addAll(other.bindArgs);
		return this;
	}

	private WhereBuilder append(String join, String columnName, String op, Object value) {
		if (sql.length() > 0) {
			sql.append(' ').append(join).append(' ');
		}
		sql.append('"').append(columnName).append('"');
		if (value == null) {
			sql.append("!=".equals(op) || "<>".equals(op) ? " IS NOT NULL" : " IS NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			bindArgs.add(value.toString());
		}
		return this;
	}

	public String toSql() {
		return sql.toString();
	}

	public String[] getBindArgs() {
		return bindArgs.toArray(new String[0]);
	}
}
