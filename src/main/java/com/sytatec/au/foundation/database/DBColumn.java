package com.sytatec.au.foundation.database;

/**
 * Strong typing for DB column names and constants.
 */
public interface DBColumn {
	/**
	 * @return the SQL name of the column.
	 */
	String getColumnName();

	int getQueryColumnNumber();
}
