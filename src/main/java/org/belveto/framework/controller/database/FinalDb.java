/*
 * Maps plain Java objects to SQLite rows by reflection. TableInfo collects each class's column
 * fields once, and checkTable creates the table on first use. save, update, delete and the find
 * methods then build parameterised SQL: values go out through bind and come back through
 * columnValue and write. Instances are shared per database file through the static DATABASES map.
 * Each public entity and SQL method is synchronized on the instance, so calls on one FinalDb run
 * one at a time.
 */
package org.belveto.framework.controller.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belveto.framework.controller.database.annotation.Table;
import org.belveto.framework.controller.database.sqlite.DbModel;

/**
 * @description SQLite对象存储：一个模型类一张表，字段名即列名，主键为int字段id（自增）
 *
 * Table name: the class's @Table name, else its simple name. Static and transient fields, and
 * fields of other types than numbers, boolean, String, Date and byte[], are not columns. Tables
 * are created on first use by an entity operation or checkTableExist. All methods may be called
 * from any thread.
 */
public class FinalDb {

	private static final String TAG = "FinalDb";
	private static final String ID = "id";

	/**
	 * Keyed by absolute file path and guarded by create being static synchronized.
	 */
	private static final Map<String, FinalDb> DATABASES = new HashMap<String, FinalDb>();

	private final SQLiteDatabase db;
	private final boolean debug;
	/**
	 * Reflection results per model class, built once by tableInfo.
	 */
	private final Map<Class<?>, TableInfo> tableInfos = new HashMap<Class<?>, TableInfo>();
	/**
	 * Table names known to exist, so tableExists only queries sqlite_master until a table is first
	 * seen or created.
	 */
	private final Set<String> existingTables = new HashSet<String>();

	/**
	 * Creates missing parent directories first, so the database file can be opened under a
	 * directory that does not exist yet.
	 */
	private FinalDb(File file, boolean debug) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		this.db = SQLiteDatabase.openOrCreateDatabase(file, null);
		this.debug = debug;
	}

	/**
	 * 打开（或创建）应用数据库目录下的dbName；同一文件返回同一个实例
	 */
	public static synchronized FinalDb create(Context context, String dbName, boolean isDebug) {
		// isDebug only takes effect when a new instance is opened; a cached instance keeps the
		// setting it was created with.
		File file = context.getDatabasePath(dbName);
		String key = file.getAbsolutePath();
		FinalDb finalDb = DATABASES.get(key);
		// A cached instance whose database has been closed is replaced by a fresh one opened on
		// the same file.
		if (finalDb == null || !finalDb.db.isOpen()) {
			finalDb = new FinalDb(file, isDebug);
			DATABASES.put(key, finalDb);
		}
		return finalDb;
	}

	// ---------------------------------------------------------------- entities

	public synchronized void save(Object entity) {
		// Inserts only the non-null fields and leaves out an id of 0, so SQLite assigns the key.
		// The new row id is then written back into the entity's id field. For example, an entity
		// with id 0 and name "a" becomes INSERT INTO "T" ("name") VALUES (?) and then gets its id
		// set to the returned row id.
		TableInfo table = checkTable(entity.getClass());
		List<Field> columns = new ArrayList<Field>();
		List<Object> values = new ArrayList<Object>();
		for (Field field : table.columns) {
			Object value = read(field, entity);
			// An id of 0 counts as unset; a non-zero id is inserted explicitly as the key.
			if (value == null || (field == table.id && ((Number) value).longValue() == 0)) {
				continue;
			}
			columns.add(field);
			values.add(value);
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(table.name));
		// With every field null a row is still inserted, all columns taking their defaults.
		if (columns.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			StringBuilder marks = new StringBuilder();
			sql.append(" (");
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i == 0 ? "" : ",").append(quote(columns.get(i).getName()));
				marks.append(i == 0 ? "?" : ",?");
			}
			sql.append(") VALUES (").append(marks).append(")");
		}
		SQLiteStatement statement = compile(sql.toString(), values);
		try {
			long rowId = statement.executeInsert();
			// executeInsert returns -1 when no row was inserted, and the id is then left
			// untouched.
			if (table.id != null && rowId != -1) {
				// write narrows the long row id to int when the id field is int or Integer.
				write(table.id, entity, rowId);
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * 按主键id更新所有非空字段
	 */
	public synchronized void update(Object entity) {
		// setClause leaves the id out of the SET list, and the id is bound last for the WHERE. An
		// id field holding null binds NULL, which matches no row.
		TableInfo table = checkTable(entity.getClass());
		requireId(table);
		List<Object> args = new ArrayList<Object>();
		String set = setClause(table, entity, args);
		// When there is nothing to set, no statement is run at all.
		if (set == null) {
			return;
		}
		args.add(read(table.id, entity));
		execute("UPDATE " + quote(table.name) + " SET " + set + " WHERE " + quote(ID) + "=?", args);
	}

	/**
	 * 更新满足where的行的所有非空非id字段；where为空时更新全部；where中的?依次取whereArgs；返回更新的行数
	 */
	public synchronized int update(Object entity, String strWhere, Object... whereArgs) {
		// SET values are bound first and whereArgs after them, matching their order in the SQL.
		// For example, two non-null fields with where "age>?" and argument 30 bind positions 1 and
		// 2 to the fields and position 3 to 30.
		TableInfo table = checkTable(entity.getClass());
		List<Object> args = new ArrayList<Object>();
		String set = setClause(table, entity, args);
		if (set == null) {
			// Returns 0 without touching the database when every non-id field is null.
			return 0;
		}
		args.addAll(Arrays.asList(whereArgs));
		return execute("UPDATE " + quote(table.name) + " SET " + set + where(strWhere), args);
	}

	public synchronized void delete(Object entity) {
		// Reads the id value from the entity and hands it to deleteById.
		TableInfo table = checkTable(entity.getClass());
		requireId(table);
		deleteById(entity.getClass(), read(table.id, entity));
	}

	public synchronized void deleteById(Class<?> clazz, Object id) {
		// Deletes at most one row, the one whose id column equals id; an id that matches no row
		// deletes nothing.
		TableInfo table = checkTable(clazz);
		requireId(table);
		List<Object> args = new ArrayList<Object>();
		args.add(id);
		execute("DELETE FROM " + quote(table.name) + " WHERE " + quote(ID) + "=?", args);
	}

	/**
	 * 删除满足where的行；where为空时删除全部
	 */
	public synchronized void deleteByWhere(Class<?> clazz, String strWhere) {
		// The where text goes into the SQL exactly as written, with no arguments bound.
		TableInfo table = checkTable(clazz);
		execute("DELETE FROM " + quote(table.name) + where(strWhere), new ArrayList<Object>());
	}

	public synchronized <T> List<T> findAll(Class<T> clazz) {
		// Passes a null where, so every row is returned in the order SQLite yields them.
		return findAllByWhere(clazz, null);
	}

	/**
	 * "SELECT * FROM 表 WHERE " + strWhere（可带order by）；从不返回null，返回的列表可修改
	 */
	public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		// strWhere is spliced into the SQL as written, so any values in it must already be literal
		// SQL text.
		TableInfo table = checkTable(clazz);
		return query(clazz, table, "SELECT * FROM " + quote(table.name) + where(strWhere), null);
	}

	public synchronized <T> T findById(Object id, Class<T> clazz) {
		// rawQuery binds the id as its String.valueOf text. The id column's INTEGER affinity
		// converts that text before comparing, so 5 finds row 5. Returns null when no row matches.
		TableInfo table = checkTable(clazz);
		requireId(table);
		List<T> list = query(clazz, table, "SELECT * FROM " + quote(table.name) + " WHERE " + quote(ID) + "=?",
				new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	// ---------------------------------------------------------------- raw SQL

	/**
	 * 第一行；没有行时返回null
	 */
	public synchronized DbModel findDbModelBySQL(String strSQL) {
		// Runs strSQL without parameters and builds a DbModel from the first row only; any further
		// rows are ignored.
		debug(strSQL);
		Cursor cursor = db.rawQuery(strSQL, null);
		try {
			return cursor.moveToFirst() ? toDbModel(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 所有行；从不返回null
	 */
	public synchronized List<DbModel> findDbModelListBySQL(String strSQL) {
		debug(strSQL);
		// Each row becomes its own DbModel, in cursor order; an empty result gives an empty list.
		List<DbModel> list = new ArrayList<DbModel>();
		Cursor cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				list.add(toDbModel(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 表不存在时创建它；返回调用前表是否已存在
	 */
	public synchronized boolean checkTableExist(Class<?> clazz) {
		// Shares the layout cache and the existence check with the entity methods, so a later save
		// on this class finds the table already known.
		TableInfo table = tableInfo(clazz);
		boolean existed = tableExists(table.name);
		if (!existed) {
			createTable(table);
		}
		return existed;
	}

	// ---------------------------------------------------------------- helpers

	private TableInfo checkTable(Class<?> clazz) {
		// Runs at the start of every entity operation. It resolves the class layout, then creates
		// the table if neither the cache nor sqlite_master knows it.
		TableInfo table = tableInfo(clazz);
		if (!tableExists(table.name)) {
			createTable(table);
		}
		return table;
	}

	private boolean tableExists(String name) {
		// A cache hit skips the sqlite_master query. Only positive answers are cached, so a
		// missing table is queried again each time until it is created.
		if (existingTables.contains(name)) {
			return true;
		}
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { name });
		try {
			boolean exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
			if (exists) {
				existingTables.add(name);
			}
			return exists;
		} finally {
			cursor.close();
		}
	}

	private void createTable(TableInfo table) {
		// Columns follow TableInfo.columns, id first, each typed by affinity. For example, a class
		// with int id and String name gives CREATE TABLE IF NOT EXISTS "T" ("id" INTEGER PRIMARY
		// KEY AUTOINCREMENT, "name" TEXT).
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name)).append(" (");
		boolean first = true;
		for (Field field : table.columns) {
			sql.append(first ? "" : ", ").append(quote(field.getName())).append(' ').append(affinity(field.getType()));
			if (field == table.id) {
				sql.append(" PRIMARY KEY AUTOINCREMENT");
			}
			first = false;
		}
		sql.append(")");
		debug(sql.toString());
		db.execSQL(sql.toString());
		existingTables.add(table.name);
	}

	/**
	 * Builds "col=?" pairs for every non-null, non-id field and appends their values to args in
	 * the same order. Returns null when there are none. Null fields are skipped, so neither update
	 * form can set a column to NULL.
	 */
	private String setClause(TableInfo table, Object entity, List<Object> args) {
		StringBuilder set = new StringBuilder();
		for (Field field : table.columns) {
			Object value = read(field, entity);
			if (field == table.id || value == null) {
				continue;
			}
			set.append(set.length() == 0 ? "" : ", ").append(quote(field.getName())).append("=?");
			args.add(value);
		}
		return set.length() == 0 ? null : set.toString();
	}

	private static String where(String strWhere) {
		// A blank or null where yields no WHERE clause at all, so the statement covers the whole
		// table.
		return strWhere == null || strWhere.trim().length() == 0 ? "" : " WHERE " + strWhere;
	}

	/**
	 * Runs a compiled UPDATE or DELETE and returns the changed row count. The statement is closed
	 * even when execution throws.
	 */
	private int execute(String sql, List<Object> args) {
		SQLiteStatement statement = compile(sql, args);
		try {
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}

	/**
	 * Binds args to positions 1..n in list order, so args must follow the order of the ? marks in
	 * sql.
	 */
	private SQLiteStatement compile(String sql, List<Object> args) {
		debug(sql);
		SQLiteStatement statement = db.compileStatement(sql);
		for (int i = 0; i < args.size(); i++) {
			bind(statement, i + 1, args.get(i));
		}
		return statement;
	}

	/**
	 * Floating types bind as REAL, and BigDecimal and BigInteger bind as their decimal text. Other
	 * Numbers bind as 64-bit integers, booleans as 1 or 0, Dates as epoch milliseconds and byte
	 * arrays as blobs; anything else, Character included, binds as its toString text. Float,
	 * Double and the big types must be tested before the general Number branch.
	 */
	private static void bind(SQLiteStatement statement, int index, Object value) {
		if (value == null) {
			statement.bindNull(index);
		} else if (value instanceof Float || value instanceof Double) {
			statement.bindDouble(index, ((Number) value).doubleValue());
		} else if (value instanceof BigDecimal || value instanceof BigInteger) {
			statement.bindString(index, value.toString());
		} else if (value instanceof Number) {
			statement.bindLong(index, ((Number) value).longValue());
		} else if (value instanceof Boolean) {
			statement.bindLong(index, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Date) {
			statement.bindLong(index, ((Date) value).getTime());
		} else if (value instanceof byte[]) {
			statement.bindBlob(index, (byte[]) value);
		} else {
			statement.bindString(index, value.toString());
		}
	}

	/**
	 * Creates one entity per row with the class's no-argument constructor. It then fills each
	 * column field whose column is present in the result and not NULL; other fields keep the
	 * values the constructor gave them.
	 */
	private <T> List<T> query(Class<T> clazz, TableInfo table, String sql, String[] args) {
		debug(sql);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				T entity = newInstance(table, clazz);
				for (Field field : table.columns) {
					// getColumnIndex gives -1 for a column absent from the result, and that field
					// is skipped. An example is a field added to the class after its table was
					// created, since CREATE TABLE IF NOT EXISTS adds no columns later.
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0 && !cursor.isNull(index)) {
						write(field, entity, columnValue(cursor, index, field.getType()));
					}
				}
				list.add(entity);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Reads the cursor value in the field's Java type so that write can assign it. Boolean accepts
	 * a stored 1 or "true" in any case, and Date is built from epoch milliseconds. BigInteger is
	 * parsed through BigDecimal, so a stored "12.0" gives 12. Unlisted types such as String fall
	 * back to getString.
	 */
	private static Object columnValue(Cursor cursor, int index, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == short.class || type == Short.class) {
			return cursor.getShort(index);
		} else if (type == byte.class || type == Byte.class) {
			return (byte) cursor.getInt(index);
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		} else if (type == double.class || type == Double.class) {
			return cursor.getDouble(index);
		} else if (type == boolean.class || type == Boolean.class) {
			String text = cursor.getString(index);
			return "1".equals(text) || "true".equalsIgnoreCase(text);
		} else if (type == Date.class) {
			return new Date(cursor.getLong(index));
		} else if (type == byte[].class) {
			return cursor.getBlob(index);
		} else if (type == char.class || type == Character.class) {
			String text = cursor.getString(index);
			return text.length() == 0 ? '\0' : text.charAt(0);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(cursor.getString(index));
		} else if (type == BigInteger.class) {
			return new BigDecimal(cursor.getString(index)).toBigInteger();
		}
		return cursor.getString(index);
	}

	/**
	 * Keeps blobs as byte arrays and NULL as null. Every other value is read through getString, so
	 * numbers reach DbModel as text: 3 becomes "3" and 2.5 becomes "2.5".
	 */
	private static DbModel toDbModel(Cursor cursor) {
		DbModel model = new DbModel();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			Object value;
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_NULL:
				value = null;
				break;
			case Cursor.FIELD_TYPE_BLOB:
				value = cursor.getBlob(i);
				break;
			default:
				value = cursor.getString(i);
			}
			model.set(cursor.getColumnName(i), value);
		}
		return model;
	}

	/**
	 * Everything that is not floating, textual or a blob gets INTEGER, including boolean, Date and
	 * the big number types.
	 */
	private static String affinity(Class<?> type) {
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		} else if (type == String.class || type == char.class || type == Character.class) {
			return "TEXT";
		} else if (type == byte[].class) {
			return "BLOB";
		}
		return "INTEGER";
	}

	/**
	 * Decides which fields become columns. Primitive covers char and boolean as well as the
	 * numeric primitives, and Number.class.isAssignableFrom admits every Number subclass.
	 */
	private static boolean isColumnType(Class<?> type) {
		return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| type == Character.class || type == String.class || type == Date.class || type == byte[].class;
	}

	/**
	 * Built once per class and cached for the life of this FinalDb.
	 */
	private TableInfo tableInfo(Class<?> clazz) {
		TableInfo table = tableInfos.get(clazz);
		if (table == null) {
			table = new TableInfo(clazz);
			tableInfos.put(clazz, table);
		}
		return table;
	}

	/**
	 * Guards the id-based methods, which need an id column to address a row.
	 */
	private static void requireId(TableInfo table) {
		if (table.id == null) {
			throw new IllegalStateException("table " + table.name + " has no int id field");
		}
	}

	/**
	 * Uses the constructor cached by TableInfo. A class without a no-argument constructor fails
	 * here, when rows are read, not when its table is created. Exceptions from the constructor are
	 * wrapped in IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T newInstance(TableInfo table, Class<T> clazz) {
		if (table.constructor == null) {
			throw new IllegalStateException(clazz.getName() + " needs a constructor without arguments");
		}
		try {
			return (T) table.constructor.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + clazz.getName(), e);
		}
	}

	/**
	 * Fields were made accessible in TableInfo; an IllegalAccessException, if one occurs, is
	 * rethrown unchecked.
	 */
	private static Object read(Field field, Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Narrows a Long to int for int or Integer fields, which storing the long row id from
	 * executeInsert into an int id needs. Other values are set as given.
	 */
	private static void write(Field field, Object entity, Object value) {
		try {
			Class<?> type = field.getType();
			if (value instanceof Long && (type == int.class || type == Integer.class)) {
				value = ((Long) value).intValue();
			}
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Double quotes let names that are SQL keywords, such as a field called order, serve as table
	 * and column names.
	 */
	private static String quote(String identifier) {
		return "\"" + identifier + "\"";
	}

	private void debug(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}

	/**
	 * A model class's table name, columns (its and its superclasses' fields) and id field.
	 */
	private static final class TableInfo {
		final String name;
		final List<Field> columns = new ArrayList<Field>();
		/**
		 * Null when the class has no field named id of type int, Integer, long or Long; the
		 * id-based methods then refuse the class.
		 */
		Field id;
		/**
		 * Null when the class declares no constructor without arguments.
		 */
		Constructor<?> constructor;

		/**
		 * Walks up from the class through its superclasses. A subclass field therefore hides a
		 * superclass field of the same name, whose later duplicate is rejected by names.
		 */
		TableInfo(Class<?> clazz) {
			Table annotation = clazz.getAnnotation(Table.class);
			name = annotation != null ? annotation.name() : clazz.getSimpleName();
			Set<String> names = new HashSet<String>();
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
							|| !isColumnType(field.getType()) || !names.add(field.getName())) {
						continue;
					}
					// Makes private fields reachable for read and write.
					field.setAccessible(true);
					if (ID.equals(field.getName()) && (field.getType() == int.class || field.getType() == Integer.class
							|| field.getType() == long.class || field.getType() == Long.class)) {
						id = field;
						// The id is moved to the front of columns, so CREATE TABLE lists it first.
						columns.add(0, field);
					} else {
						columns.add(field);
					}
				}
			}
			try {
				// getDeclaredConstructor also finds a private no-argument constructor, which
				// setAccessible then makes usable.
				constructor = clazz.getDeclaredConstructor();
				constructor.setAccessible(true);
			} catch (NoSuchMethodException e) {
				constructor = null;
			}
		}
	}

}
