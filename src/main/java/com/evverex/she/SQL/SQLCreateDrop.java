package com.evverex.she.SQL;

/**
 * Makes and removes the tables of the database that SqlBase opened.
 */
public class SQLCreateDrop {

	/**
	 * Names and types are paired by index. An existing table is left as it is.
	 */
	public static void createTable(String name, String[] fieldNames, String[] fieldTypes) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
		for (int i = 0; i < fieldNames.length; i++) {
			sql.append(i > 0 ? ", " : "").append(fieldNames[i]).append(" ").append(fieldTypes[i]);
		}
		SqlBase.getMe().db.execSQL(sql.append(")").toString());
	}

	public static void dropTable(String name) {
		SqlBase.getMe().db.execSQL("DROP TABLE IF EXISTS " + name);
	}
}
