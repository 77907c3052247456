/*
 * Holds one result row as a map from column name to raw value. The typed getters convert the
 * stored value on every call rather than caching a result.
 */
package org.belveto.framework.controller.database.sqlite;

import java.util.HashMap;

/**
 * @description SQL查询结果的一行：列名（或别名）到值；值按SQLite的文本形式保存，NULL为null
 */
public class DbModel {

	private final HashMap<String, Object> dataMap = new HashMap<String, Object>();

	public Object get(String column) {
		return dataMap.get(column);
	}

	public String getString(String column) {
		Object value = dataMap.get(column);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * NULL为0；"12.0"这样的文本取整数部分
	 */
	public int getInt(String column) {
		return (int) getLong(column);
	}

	/**
	 * Blank or null gives 0. Text that is not a whole number is parsed as a double and truncated
	 * toward zero, so "12.7" gives 12 and "-1.5" gives -1. Non-numeric text throws
	 * NumberFormatException.
	 */
	public long getLong(String column) {
		String value = getString(column);
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return (long) Double.parseDouble(value.trim());
		}
	}

	/**
	 * Blank or null gives 0; any other text is parsed as a double and may throw
	 * NumberFormatException.
	 */
	public double getDouble(String column) {
		String value = getString(column);
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		return Double.parseDouble(value.trim());
	}

	public void set(String column, Object value) {
		dataMap.put(column, value);
	}

	/**
	 * Returns the live map, so changes made through it change this row.
	 */
	public HashMap<String, Object> getDataMap() {
		return dataMap;
	}

}
