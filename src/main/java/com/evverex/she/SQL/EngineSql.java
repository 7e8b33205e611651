/*
 * Stores and reads three local tables through static helpers: geocoding results, favorites and
 * speed records. Each helper builds matching column-name and value arrays and passes them to
 * SqlBase for reads and writes, or to SQLCreateDrop for table creation. Most writes and reads find
 * their row by stringKey through a "stringKey=?" filter. Records can also be read by current
 * session and unpublished state, counted, or fetched one at a time by position. initDb must run
 * before the other helpers so the tables exist; truncateRecords drops and recreates only the
 * records table.
 */
package com.evverex.she.SQL;

import com.evverex.she.speedMania.ConfigurationPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngineSql {

    
    /**
     * Creates the three tables in order; whether an existing table is kept or replaced is decided
     * by SQLCreateDrop.createTable.
     */
    public static void initDb() {
        createGeocitiesTable();
        createFavoritesTable();
        createRecordsTable();
    }

// ------------------ 
// ------------------ Geocities * START * ------------------------
// ------------------ 

    public static void createGeocitiesTable() {
        // Names pair by index with _tableFieldsTypes, so both arrays must keep the same length and
        // order (eight entries here). gkey and nowtime get database defaults and are never passed
        // by insertGeocities.
        String _tableFieldsNames[] = {
            "gkey",
            "nowtime",
            "latitude",
            "longitude",
            "stringKey",
            "city",
            "label",
            "addressBook",};
        String _tableFieldsTypes[] = {
            "INTEGER PRIMARY KEY AUTOINCREMENT",
            "DATETIME DEFAULT CURRENT_TIMESTAMP",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT"
        };
        SQLCreateDrop.createTable("geocities", _tableFieldsNames, _tableFieldsTypes);
    }

    /**
     * nowtime is absent from colName, so it keeps its creation default. stringKey is sent both as
     * a column value and as the where argument, so the helper can match an existing row for that
     * key.
     */
    public static void insertGeocities(String latitude, String longitude, String stringKey, String city, String label, String addressBook) {
        String[] colName = {
            "latitude",
            "longitude",
            "stringKey",
            "city",
            "label",
            "addressBook",
        };

        String[] colValue = {
            latitude,
            longitude,
            stringKey,
            city,
            label,
            addressBook,
        };
        String whereField = "stringKey=?";
        String[] whereValue = {stringKey};

        SqlBase.getMe().insertUpdateValues("geocities", colName, colValue, whereField, whereValue);
    }

    public static String getGeocities(String stringKey) {
        String[] whereValue = {stringKey};
        // Returns only the label column; the two getters below read city and addressBook with the
        // same key filter, and their result on no match is whatever selectStringFrom returns.
        return SqlBase.getMe().selectStringFrom("label", "geocities", "stringKey=?", whereValue);
    }

    public static String getGeocitiesLocality(String stringKey) {
        String[] whereValue = {stringKey};
        return SqlBase.getMe().selectStringFrom("city", "geocities", "stringKey=?", whereValue);
    }

    public static String getGeocitiesAddressBook(String stringKey) {
        String[] whereValue = {stringKey};
        return SqlBase.getMe().selectStringFrom("addressBook", "geocities", "stringKey=?", whereValue);
    }

// ------------------ 
// ------------------ Geocities * END * ------------------------
// ------------------ 	

// ------------------ 
// ------------------ Favorites * START * ------------------------
// ------------------ 

    public static void createFavoritesTable() {
        String _tableFieldsNames[] = {
            "fkey",
            "nowtime",
            "note",
            "rank",
            "rkey",};
        // rkey is INTEGER UNIQUE, so at most one favorite row can hold a given rkey value.
        String _tableFieldsTypes[] = {
            "INTEGER PRIMARY KEY AUTOINCREMENT",
            "DATETIME DEFAULT CURRENT_TIMESTAMP",
            "TEXT",
            "INTEGER",
            "INTEGER UNIQUE"};
        SQLCreateDrop.createTable("favorites", _tableFieldsNames, _tableFieldsTypes);
    }

// ------------------ 
// ------------------ Favorites * END * ------------------------
// ------------------ 

// ------------------ 
// ------------------ Records * START * ------------------------
// ------------------ 

    public static void createRecordsTable() {
        // Eighteen columns, paired by index with the types below. stringKey is TEXT UNIQUE, so
        // each key has one record. firstTime is never named in any colName in this class, so it
        // keeps the time the row was created, while nowTime is rewritten by every insertRecord.
        String _tableFieldsNames[] = {
            "rkey",
            "stringKey",
            "firstTime",
            "nowTime",
            "music",
            "warning",
            "speedLimit",
            "extraInfo",
            "sessionIndex",
            "oldCity",
            "published",
            "publishindId",
            "latitude",
            "longitude",
            "label",
            "city",
            "speed",
            "addressBook"
        };
        String _tableFieldsTypes[] = {
            "INTEGER PRIMARY KEY AUTOINCREMENT",
            "TEXT UNIQUE",
            "DATETIME DEFAULT CURRENT_TIMESTAMP",
            "DATETIME DEFAULT CURRENT_TIMESTAMP",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT"
        };
        SQLCreateDrop.createTable("records", _tableFieldsNames, _tableFieldsTypes);
    }

    /**
     * speed must not be null, because speed.toString() below would throw a NullPointerException.
     * published is stored as "1" or "0", the same text getRecordNotPublished filters on, and
     * sessionIndex takes the current session id from ConfigurationPreferences.
     */
    public static void insertRecord(String latitude, String longitude, String stringKey, String city, String label, String warning, String speedLimit, boolean published, Double speed, String addressBook) {
        String[] colName = {
            "stringKey",
            "nowTime",
            "warning",
            "speedLimit",
            "sessionIndex",
            "published",
            "latitude",
            "longitude",
            "label",
            "city",
            "speed",
            "addressBook"
        };

        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // The zero-padded, 24-hour "yyyy-MM-dd HH:mm:ss" text is always 19 characters, so sorting
        // nowTime as text follows time order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Written in GMT, like firstTime's CURRENT_TIMESTAMP.
        dateFormat.setTimeZone(cal.getTimeZone());

        String[] colValue = {
            stringKey,
            dateFormat.format(cal.getTime()),
            warning,
            speedLimit,
            ConfigurationPreferences.getMe().getSessionId() + "",
            published ? "1" : "0",
            latitude,
            longitude,
            label,
            city,
            speed.toString(),
            addressBook
        };
        String whereField = "stringKey=?";
        String[] whereValue = {stringKey};

        SqlBase.getMe().insertUpdateValues("records", colName, colValue, whereField, whereValue);
    }

    /**
     * Parses the stored speed. Any failure, including a missing row or non-numeric text, is caught
     * and gives 0.0. A 0.0 result therefore cannot be told apart from a stored speed of zero.
     */
    public static double getRecord(String stringKey) {
        String[] whereValue = {stringKey};
        double d = 0.0;
        try {
            d = Double.parseDouble(SqlBase.getMe().selectStringFrom("speed", "records", "stringKey=?", whereValue));
        } catch (Exception e) {
            d = 0.0;
        }
        return d;
    }

    public static JSONArray getRecordNotPublished() {
        JSONArray ja = null;
        // Values bind to the placeholders in order: the session id first, then "0" for published.
        // Only unpublished rows from the current session match.
        String[] whereValue = {ConfigurationPreferences.getMe().getSessionId() + "", "0"};
        try {
            String[] colValue = {
                "stringKey",
                "speed",
                "city",
                "addressBook",
                "warning",
                "speedLimit",
                "nowTime"
            };
            ja = SqlBase.getMe().selectHTArrayFrom("records", colValue, "sessionIndex = ? AND published = ?", whereValue);
        } catch (Exception e) {
            ja = null;
        }
        // Null is returned when the query throws, not an empty array.
        return ja;
    }

    public static JSONObject getRecordWithIdFromAll(int id) {
        JSONObject jo = null;
        try {
            String[] colValue = {
                "stringKey",
                "speed",
                "city",
                "label",
                "nowTime",
                "warning",
                "speedLimit",
                "published",
                "latitude",
                "longitude",
                "addressBook"
            };
            // id becomes the text "id, 1" (id 3 gives "3, 1"), the offset-and-count form of a SQL
            // LIMIT, with nowTime passed alongside. id therefore acts as a position among all
            // records rather than as an rkey value.
            jo = SqlBase.getMe().selectHTStringFrom("records", colValue, null, null, id + ", 1", "nowTime");
        } catch (Exception e) {
            jo = null;
        }
        return jo;
    }

    public static int getRecordsCount() {
        int I = 0;
        try {
            // Null filters count every row; any exception gives 0.
            I = SqlBase.getMe().countRow("records", null, null, null);
        } catch (Exception e) {
            I = 0;
        }
        return I;
    }

    /**
     * value is written as given; passing "1" or "0" keeps it consistent with insertRecord and with
     * the filter in getRecordNotPublished.
     */
    public static void setPublished(String stringKey, String value) {
        String[] colName = {
            "published"
        };

        String[] colValue = {
            value
        };
        String whereField = "stringKey=?";
        String[] whereValue = {stringKey};

        SqlBase.getMe().insertUpdateValues("records", colName, colValue, whereField, whereValue);
    }

    /**
     * Only label, city and addressBook change, so nowTime and the other columns keep their values.
     */
    public static void updateLocationOfRecord(String stringKey, String city, String label, String addressBook) {
        String[] colName = {
            "label",
            "city",
            "addressBook"
        };

        String[] colValue = {
            label,
            city,
            addressBook
        };
        String whereField = "stringKey=?";
        String[] whereValue = {stringKey};

        SqlBase.getMe().insertUpdateValues("records", colName, colValue, whereField, whereValue);
    }

    public static void truncateRecords() {
        // Dropping and then recreating leaves an empty records table with the same schema;
        // geocities and favorites are untouched.
        SQLCreateDrop.dropTable("records");
        createRecordsTable();
    }

    public static void removeRecord(String stringKey) {
        String whereClause = "stringKey=?";
        String[] whereArgs = {stringKey};
        // Deletes the single row for this key, since stringKey is unique.
        SqlBase.getMe().deleteRow("records", whereClause, whereArgs);
    }

// ------------------ 
// ------------------ Records * END * ------------------------
// ------------------ 
    
}
