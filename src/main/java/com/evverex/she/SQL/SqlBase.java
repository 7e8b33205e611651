package com.evverex.she.SQL;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the app's SQLite database, creating it when missing. The last instance built is the one
 * getMe returns. Column names and their values are paired by index, and every value is bound
 * through "?" placeholders.
 */
public class SqlBase {

	private static SqlBase me = null;
	SQLiteDatabase db;

	public SqlBase(Context ctx) {
		db = ctx.openOrCreateDatabase("speedMania.db", Context.MODE_PRIVATE, null);
		me = this;
	}

	public static SqlBase getMe() {
		return me;
	}

	/**
	 * Updates the rows matching whereClause; when none matches, inserts one row with the values.
	 */
	public void insertUpdateValues(String table, String[] names, String[] values, String whereClause, String[] whereValues) {
		ContentValues contentValues = new ContentValues();
		for (int i = 0; i < names.length; i++) {
			contentValues.put(names[i], values[i]);
		}
		if (db.update(table, contentValues, whereClause, whereValues) == 0) {
			db.insert(table, null, contentValues);
		}
	}

	/**
	 * Returns column of the first matching row, or null when no row matches.
	 */
	public String selectStringFrom(String column, String table, String whereClause, String[] whereValues) {
		Cursor cursor = db.query(table, new String[] {column}, whereClause, whereValues, null, null, null, "1");
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * One JSONObject per matching row, column name to value; null values are left out.
	 */
	public JSONArray selectHTArrayFrom(String table, String[] columns, String whereClause, String[] whereValues) throws JSONException {
		JSONArray rows = new JSONArray();
		Cursor cursor = db.query(table, columns, whereClause, whereValues, null, null, null);
		try {
			while (cursor.moveToNext()) {
				rows.put(rowToJSON(cursor));
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/**
	 * The first row as selectHTArrayFrom makes it, or null when there is none. limit is SQLite's
	 * "offset, count", so "3, 1" gives the fourth row in orderBy order.
	 */
	public JSONObject selectHTStringFrom(String table, String[] columns, String whereClause, String[] whereValues, String limit, String orderBy) throws JSONException {
		Cursor cursor = db.query(table, columns, whereClause, whereValues, null, null, orderBy, limit);
		try {
			return cursor.moveToFirst() ? rowToJSON(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Counts the matching rows, or with a column only those where it is not null.
	 */
	public int countRow(String table, String column, String whereClause, String[] whereValues) {
		String sql = "SELECT COUNT(" + (column == null ? "*" : column) + ") FROM " + table
				+ (whereClause == null ? "" : " WHERE " + whereClause);
		Cursor cursor = db.rawQuery(sql, whereValues);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	public void deleteRow(String table, String whereClause, String[] whereValues) {
		db.delete(table, whereClause, whereValues);
	}

	private JSONObject rowToJSON(Cursor cursor) throws JSONException {
		JSONObject row = new JSONObject();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			row.put(cursor.getColumnName(i), cursor.getString(i));
		}
		return row;
	}
}
