// Stand-in for xUtils 2's DbUtils: a small object mapper over Android's SQLite, written from the app's callers.
//
// Mapping rules for beans:
// - table: @Table(name) or else the class's simple name;
// - columns: every instance field of the class and its superclasses, except static, transient and @Transient
//   fields; the column is @Id(column)/@Column(column) when given, else the field name;
// - key: the @Id fields (one or several, e.g. friendlist's uid + tid); a single int/long @Id is an auto-increment
//   key: an insert leaves it out while it is 0 and saveBindingId sets it from the new row id;
// - column types: int/long/short/boolean INTEGER, float/double REAL, anything else TEXT;
// - a bean's table is created on first use when the database lacks it.
// Values always go to SQLite as bound parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	public static class DaoConfig {
		private final int dbVersion;

		DaoConfig(int dbVersion) {
			this.dbVersion = dbVersion;
		}

		public int getDbVersion() {
			return dbVersion;
		}
	}

	private static final java.util.Map<String, DbUtils> OPENED = new java.util.HashMap<String, DbUtils>();
	private SQLiteDatabase db;
	private final DaoConfig daoConfig;
	private final Set<Class<?>> checkedTables = new HashSet<Class<?>>();
	private boolean allowTransaction;
	private boolean debug;

	private DbUtils(SQLiteDatabase db, int version) {
		this.db = db;
		this.daoConfig = new DaoConfig(version);
	}

	/**
	 * Opens (or creates) dbDir/dbName; a stored version other than dbVersion is reported to the listener.
	 * One instance per database name, as callers keep it in static fields: opening the name again
	 * points that instance at the file given now.
	 */
	public static synchronized DbUtils create(Context context, String dbDir, String dbName, int dbVersion, DbUpgradeListener listener) {
		SQLiteDatabase opened = SQLiteDatabase.openOrCreateDatabase(new File(dbDir, dbName), null);
		DbUtils utils = OPENED.get(dbName);
		if (utils == null || utils.daoConfig.getDbVersion() != dbVersion) {
			utils = new DbUtils(opened, dbVersion);
			OPENED.put(dbName, utils);
		} else {
			utils.db = opened;
			utils.checkedTables.clear();
		}
		int oldVersion = utils.db.getVersion();
		if (oldVersion != dbVersion) {
			if (oldVersion != 0 && listener != null) {
				listener.onUpgrade(utils, oldVersion, dbVersion);
			}
			utils.db.setVersion(dbVersion);
		}
		return utils;
	}

	/** Opens the default database of the app's database directory. */
	public static DbUtils create(Context context) {
		return create(context, context.getDatabasePath("xUtils.db").getParent(), "xUtils.db", 1, null);
	}

	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public DaoConfig getDaoConfig() {
		return daoConfig;
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		createTableIfNotExist(type);
		List<Field> fields = fields(type);
		List<T> result = new ArrayList<T>();
		Cursor c = query(selector.toSql(tableName(type)), selector.getBindArgs());
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (c.moveToNext()) {
				Object entity = constructor.newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(columnName(f));
					if (i >= 0 && !c.isNull(i)) {
						f.set(entity, read(c, i, f.getType()));
					}
				}
				result.add((T) entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		} finally {
			c.close();
		}
		return result;
	}

	public DbModel findDbModelFirst(SqlInfo sqlInfo) throws DbException {
		List<DbModel> list = findDbModelAll(sqlInfo);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
		List<DbModel> result = new ArrayList<DbModel>();
		Cursor c = query(sqlInfo.getSql(), sqlInfo.getBindArgs());
		try {
			while (c.moveToNext()) {
				DbModel model = new DbModel();
				for (int i = 0; i < c.getColumnCount(); i++) {
					model.add(c.getColumnName(i), c.getString(i));
				}
				result.add(model);
			}
		} finally {
			c.close();
		}
		return result;
	}

	public Cursor execQuery(String sql) throws DbException {
		return query(sql, null);
	}

	public void save(Object entity) throws DbException {
		insert(entity);
	}

	/** Inserts the entity and sets its auto-increment id from the new row; true when an id was set. */
	public boolean saveBindingId(Object entity) throws DbException {
		long rowId = insert(entity);
		Field id = autoIncrementId(entity.getClass());
		if (id == null) {
			return false;
		}
		try {
			id.set(entity, id.getType() == long.class || id.getType() == Long.class ? (Object) rowId : (Object) (int) rowId);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
		return true;
	}

	/** Updates the row with the entity's key, or inserts the entity when there is none. */
	public void saveOrUpdate(Object entity) throws DbException {
		createTableIfNotExist(entity.getClass());
		Field id = autoIncrementId(entity.getClass());
		if ((id == null || !isUnset(get(id, entity))) && exists(entity)) {
			update(entity);
		} else {
			insert(entity);
		}
	}

	public void saveOrUpdateAll(List<?> entities) throws DbException {
		eachInTransaction(entities, false);
	}

	/** Writes every column of the entity to the row with its key. */
	public void update(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		createTableIfNotExist(type);
		ContentValues values = new ContentValues();
		for (Field f : fields(type)) {
			if (f.getAnnotation(Id.class) == null) {
				put(values, columnName(f), get(f, entity));
			}
		}
		WhereBuilder key = keyOf(entity);
		debugSql("UPDATE " + tableName(type) + " WHERE " + key.toSql());
		try {
			db.update(quoted(tableName(type)), values, key.toSql(), key.getBindArgs());
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** Deletes the row with the entity's key. */
	public void delete(Object entity) throws DbException {
		delete(entity.getClass(), keyOf(entity));
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		createTableIfNotExist(entityType);
		debugSql("DELETE FROM " + tableName(entityType) + " WHERE " + whereBuilder.toSql());
		try {
			db.delete(quoted(tableName(entityType)), whereBuilder.toSql(), whereBuilder.getBindArgs());
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(List<?> entities) throws DbException {
		eachInTransaction(entities, true);
	}

	public boolean tableIsExist(Class<?> entityType) throws DbException {
		Cursor c = query("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { tableName(entityType) });
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		synchronized (checkedTables) {
			if (checkedTables.contains(entityType)) {
				return;
			}
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quoted(tableName(entityType))).append(" (");
			Field auto = autoIncrementId(entityType);
			List<String> keys = new ArrayList<String>();
			String separator = "";
			for (Field f : fields(entityType)) {
				sql.append(separator).append(quoted(columnName(f))).append(' ').append(sqlType(f.getType()));
				if (f.equals(auto)) {
					sql.append(" PRIMARY KEY AUTOINCREMENT");
				} else if (f.getAnnotation(Id.class) != null) {
					keys.add(quoted(columnName(f)));
				}
				separator = ", ";
			}
			if (!keys.isEmpty()) {
				sql.append(", PRIMARY KEY (").append(android.text.TextUtils.join(", ", keys)).append(')');
			}
			execSql(sql.append(')').toString());
			checkedTables.add(entityType);
		}
	}

	private long insert(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		createTableIfNotExist(type);
		Field auto = autoIncrementId(type);
		ContentValues values = new ContentValues();
		for (Field f : fields(type)) {
			Object value = get(f, entity);
			if (!f.equals(auto) || !isUnset(value)) {
				put(values, columnName(f), value);
			}
		}
		debugSql("INSERT INTO " + tableName(type) + " " + values);
		try {
			return db.insertOrThrow(quoted(tableName(type)), null, values);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private boolean exists(Object entity) throws DbException {
		WhereBuilder key = keyOf(entity);
		Cursor c = query("SELECT 1 FROM " + quoted(tableName(entity.getClass())) + " WHERE " + key.toSql(), key.getBindArgs());
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	private WhereBuilder keyOf(Object entity) throws DbException {
		WhereBuilder key = null;
		for (Field f : fields(entity.getClass())) {
			if (f.getAnnotation(Id.class) != null) {
				Object value = get(f, entity);
				key = key == null ? WhereBuilder.b(columnName(f), "=", value) : key.and(columnName(f), "=", value);
			}
		}
		if (key == null) {
			throw new DbException(entity.getClass().getName() + " has no @Id field");
		}
		return key;
	}

	private Cursor query(String sql, String[] bindArgs) throws DbException {
		debugSql(sql);
		try {
			return db.rawQuery(sql, bindArgs);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private void execSql(String sql) throws DbException {
		debugSql(sql);
		try {
			db.execSQL(sql);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** Deletes or saves-or-updates each entity, all in one transaction when transactions are allowed. */
	private void eachInTransaction(List<?> entities, boolean delete) throws DbException {
		if (allowTransaction) {
			db.beginTransaction();
		}
		try {
			for (Object entity : entities) {
				if (delete) {
					delete(entity);
				} else {
					saveOrUpdate(entity);
				}
			}
			if (allowTransaction) {
				db.setTransactionSuccessful();
			}
		} finally {
			if (allowTransaction) {
				db.endTransaction();
			}
		}
	}

	private void debugSql(String sql) {
		if (debug) {
			Log.d("DbUtils", sql);
		}
	}

	private static String tableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		return table != null ? table.name() : type.getSimpleName();
	}

	private static String columnName(Field f) {
		Id id = f.getAnnotation(Id.class);
		Column column = f.getAnnotation(Column.class);
		String name = id != null ? id.column() : column != null ? column.column() : "";
		return name.isEmpty() ? f.getName() : name;
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic() && f.getAnnotation(Transient.class) == null) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static Field autoIncrementId(Class<?> type) {
		Field id = null;
		for (Field f : fields(type)) {
			if (f.getAnnotation(Id.class) != null) {
				if (id != null) {
					return null;
				}
				id = f;
			}
		}
		Class<?> t = id == null ? null : id.getType();
		return t == int.class || t == Integer.class || t == long.class || t == Long.class ? id : null;
	}

	private static boolean isUnset(Object id) {
		return id == null || ((Number) id).longValue() == 0;
	}

	private static Object get(Field f, Object entity) throws DbException {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		return t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : "TEXT";
	}

	private static void put(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof Boolean) {
			values.put(column, (Boolean) value ? 1 : 0);
		} else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
			values.put(column, ((Number) value).longValue());
		} else if (value instanceof Float || value instanceof Double) {
			values.put(column, ((Number) value).doubleValue());
		} else {
			values.put(column, value.toString());
		}
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == short.class || t == Short.class) {
			return c.getShort(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		return c.getString(i);
	}

	private static String quoted(String name) {
		return "\"" + name + "\"";
	}
}
