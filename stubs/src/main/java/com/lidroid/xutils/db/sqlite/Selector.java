// Stand-in for xUtils 2's Selector: a SELECT over one bean's table; ORDER BY always comes before LIMIT/OFFSET,
// whatever order the builder calls came in.
package com.lidroid.xutils.db.sqlite;

/**
 * This stub takes the table name as an argument to toSql and returns the WHERE values separately
 * through getBindArgs, unlike xUtils 2, whose Selector finds the table itself and builds its
 * statement in toString.
 */
public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy;
	private int limit = -1;
	private int offset;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		where = where == null ? WhereBuilder.b(columnName, op, value) : where.and(columnName, op, value);
		return this;
	}

	public Selector and(WhereBuilder whereBuilder) {
		where = where == null ? whereBuilder : where.append("AND", whereBuilder);
		return this;
	}

	public Selector or(String columnName, String op, Object value) {
		where = where == null ? WhereBuilder.b(columnName, op, value) : where.or(columnName, op, value);
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy = "\"" + columnName + "\"" + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public String toSql(String tableName) {
		StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(tableName).append('"');
		if (where != null) {
			sql.append(" WHERE ").append(where.toSql());
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit >= 0 || offset > 0) {
			sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		}
		return sql.toString();
	}

	public String[] getBindArgs() {
		return where == null ? null : where.getBindArgs();
	}
}
