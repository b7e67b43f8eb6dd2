/*
 * Keeps configuration values in one SQLite table where each row holds a unique key, the name of
 * its DataType, the value as text and a modification timestamp. One process-wide instance is
 * reached through getInstance. Typed put methods turn values into strings and route them through
 * upsert, while typed getters read one row through getRecord and parse it back, falling back to a
 * caller default. Bulk methods read everything into a Bundle, merge record lists, or delete by key
 * or pattern. Data methods are synchronized on the instance, and each one opens the database, does
 * its work and closes it within the call.
 */
package com.zalteza.zapr.datasdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;

import java.util.ArrayList;
import java.util.List;

public class ConfigDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "z_config_db";
    private static final int DATABASE_VERSION = 1;
    private final String logTag = "ConfigDbHelper";
    /**
     * Volatile so that the double-checked read in getInstance sees a fully built helper.
     */
    private static volatile ConfigDbHelper instance = null;

    private ConfigDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Keeps the context of the first call; later calls return the same instance whatever context
     * they pass.
     */
    public static ConfigDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigDbHelper.class) {
                if (instance == null) {
                    instance = new ConfigDbHelper(context);
                }
            }
        }
        return instance;
    }

    // the writable database will be opened automatically only once we make a query to it, please do it from
    // a background thread

    // constants for the fields of a data record
    public static final String COLUMN_VALUE = "value";
    private static final String COLUMN_DATE_MODIFIED = "modified_at";
    public static final String COLUMN_DATA_TYPE = "data_type";
    public static final String COLUMN_KEY = "key";
    //the actual name to be used for table creation
    public static final String TABLE_NAME = "z_config_settings_table";

    // used to denote the type of data value
    public enum DataType {
        /**
         * Each constant's name() is what the data_type column stores and what valueOf and
         * isValidDataType compare against.
         */
        INT,
        STRING,
        FLOAT,
        LONG,
        DOUBLE,
        BOOLEAN
    }

    /**
     * Exact, case-sensitive match against the enum names: "LONG" is valid, while "long", "" and
     * null are not.
     */
    public static boolean isValidDataType(String dataType) {
        boolean isValid = false;
        if (!TextUtils.isEmpty(dataType)) {
            DataType[] dataTypes = DataType.values();
            for (DataType type : dataTypes) {
                if (type.name().equals(dataType)) {
                    isValid = true;
                    break;
                }
            }
        }
        return isValid;
    }

    // container class to hold info about a data record
    public static class ConfigDataRecord {
        /**
         * Used by upsertAll as an input row; dataType is written as given, without being checked
         * against DataType.
         */
        public String key;
        public String value;
        public String dataType;
        // the DB will store the date automatically for this column
        public String timestamp;

        @Override
        public String toString() {
            return "ConfigDataRecord{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    ", datatype='" + dataType + '\'' +
                    ", timestamp='" + timestamp + '\'' +
                    '}';
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Recreates the table through createTable, which drops it first, so every stored value is lost
     * on a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTable(db);
    }

    /**
     * key is both the primary key and UNIQUE with ON CONFLICT REPLACE, so even a plain insert of
     * an existing key deletes the old row and writes a new one. modified_at gets CURRENT_TIMESTAMP
     * (UTC, "YYYY-MM-DD HH:MM:SS") only when a row is inserted, because the update paths do not
     * set it.
     */
    private void createTable(SQLiteDatabase db) {
        String newSQLStatement = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_KEY + " TEXT PRIMARY KEY, " +
                COLUMN_DATA_TYPE + " TEXT, " +
                COLUMN_VALUE + " TEXT, " +
                COLUMN_DATE_MODIFIED + " DATETIME DEFAULT CURRENT_TIMESTAMP," +
                " UNIQUE (" + COLUMN_KEY + ") ON CONFLICT REPLACE" +
                " )";
        try {
            // Dropping first lets the same method serve both onCreate and onUpgrade without a
            // "table exists" error.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL(newSQLStatement);
        } catch (SQLException e) {
            Log.printStackTrace(e);
        }
    }

    // create the data items
    public long putInt(String key, int value) {
        // Each put stores the String.valueOf text, e.g. putFloat(k, 1.5f) stores "1.5" and
        // putLong(k, 10L) stores "10"; all of them return upsert's result.
        return upsert(DataType.INT, key, String.valueOf(value));
    }

    public long putLong(String key, long value) {
        return upsert(DataType.LONG, key, String.valueOf(value));
    }

    public long putFloat(String key, float value) {
        return upsert(DataType.FLOAT, key, String.valueOf(value));
    }

    public long putDouble(String key, double value) {
        return upsert(DataType.DOUBLE, key, String.valueOf(value));
    }

    public long putBoolean(String key, boolean value) {
        // Stored as lowercase literals so that getBoolean and getAllAsBundle parse them back
        // exactly.
        return upsert(DataType.BOOLEAN, key, value ? "true" : "false");
    }

    public long putString(String key, String value) {
        return upsert(DataType.STRING, key, value);
    }

    // get records as per type
    public int getInt(String key, int defaultValue) {
        // Returns the default when the key is absent, its value is empty, or the value does not
        // parse; a stored "abc" or "1.5" gives defaultValue. The stored data_type is not
        // consulted.
        ConfigDataRecord record = getRecord(key);
        int recordValue = defaultValue;
        if (record != null && !TextUtils.isEmpty(record.value)) {
            try {
                recordValue = Integer.parseInt(record.value);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        return recordValue;
    }

    public long getLong(String key, long defaultValue) {
        ConfigDataRecord record = getRecord(key);
        long recordValue = defaultValue;
        if (record != null && !TextUtils.isEmpty(record.value)) {
            try {
                recordValue = Long.parseLong(record.value);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        return recordValue;
    }

    /**
     * Unlike the numeric getters, a non-empty value never falls back to the default:
     * Boolean.parseBoolean returns false for anything but "true" in any case, so a stored "yes"
     * gives false.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        ConfigDataRecord record = getRecord(key);
        boolean recordValue = defaultValue;
        if (record != null && !TextUtils.isEmpty(record.value)) {
            try {
                recordValue = Boolean.parseBoolean(record.value);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        return recordValue;
    }

    /**
     * Only a missing key or an empty stored value returns the default; any other stored text,
     * whatever its type, comes back as is.
     */
    public String getString(String key, String defaultValue) {
        ConfigDataRecord record = getRecord(key);
        String recordValue = defaultValue;
        if (record != null && !TextUtils.isEmpty(record.value)) {
            try {
                recordValue = record.value;
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        return recordValue;
    }

    /**
     * Returns -1 for an empty key or on error. A new key goes through insertWithOnConflict and
     * returns its row id. An existing key goes through update and returns the number of rows
     * changed, normally 1, not a row id.
     */
    private synchronized long upsert(DataType dataType, String key, String value) {
        //if it exists then update it or else insert it newly
        long rowId = -1;
        if (!TextUtils.isEmpty(key)) {
            try {
                SQLiteDatabase database = getWritableDatabase();
                boolean shouldUpdate = false;
                // "=?" uses SQLite's default case-sensitive comparison, so the equalsIgnoreCase
                // check below only confirms the row that was already found.
                Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_KEY}, COLUMN_KEY + "=?", new String[]{key}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        //if this is the matched record
                        String extractedKey = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
                        if (key.equalsIgnoreCase(extractedKey)) {
                            //update the record with the data
                            shouldUpdate = true;
                        }
                    }
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put(COLUMN_DATA_TYPE, dataType.name());
                values.put(COLUMN_KEY, key);
                values.put(COLUMN_VALUE, value);
                //insert or update
                if (!shouldUpdate) {
                    rowId = database.insertWithOnConflict(TABLE_NAME,
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    rowId = database.update(TABLE_NAME,
                            values,
                            COLUMN_KEY + "=?",
                            new String[]{key});
                }
                // Closing here means the next call reopens the database through
                // getWritableDatabase.
                database.close();
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        return rowId;
    }

    // method to get the requested value from the database
    // the bundle externalization will be dealt with in other methods
    private synchronized ConfigDataRecord getRecord(String key) {
        // Null means either that the key is absent or that the read failed, and callers cannot
        // tell which. record.key is the argument, not a value read back from the row.
        ConfigDataRecord record = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.query(TABLE_NAME, null, COLUMN_KEY + "=?", new String[]{key}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    record = new ConfigDataRecord();
                    record.key = key;
                    record.value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                    record.dataType = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_TYPE));
                    record.timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_DATE_MODIFIED));
                }
                cursor.close();
            }
            database.close();
        } catch (Exception e) {
            record = null;
            Log.printStackTrace(e);
        }
        return record;
    }

    /**
     * Overwrites the type and value of an existing key and never inserts. Returns the row count (0
     * when the key is absent) or -1 on error. The value is not checked against the type, so INT
     * with "abc" is stored and later read back as the getter's default.
     */
    public synchronized int updateValue(DataType dataType, String key, String value) {
        //update (datatype, value) for a particular key
        int updateCount = -1;
        try {
            SQLiteDatabase database = getWritableDatabase();
            // create an updated value
            ContentValues updatedValues = new ContentValues();
            updatedValues.put(COLUMN_DATA_TYPE, dataType.name());
            updatedValues.put(COLUMN_KEY, key);
            updatedValues.put(COLUMN_VALUE, value);
            // shall return the number of rows affected by the update call
            updateCount = database.update(TABLE_NAME, updatedValues, COLUMN_KEY + " = ?", new String[]{key});
            database.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return updateCount;
    }

    /**
     * Returns false for an empty key, a key with no row, or an error, and true when at least one
     * row was deleted.
     */
    public synchronized boolean removeKey(String key) {
        //remove the row for the key
        boolean isRemoved = false;
        if (!TextUtils.isEmpty(key)) {
            try {
                SQLiteDatabase database = getWritableDatabase();
                isRemoved = database.delete(TABLE_NAME, COLUMN_KEY + "=?", new String[]{key}) > 0;
                database.close();
            } catch (Exception e) {
                isRemoved = false;
                Log.printStackTrace(e);
            }
        }
        return isRemoved;
    }

    /**
     * Empties the table but keeps its schema.
     */
    public synchronized void clearAll() {
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.delete(TABLE_NAME, null, null);
            database.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }


    //returns all records as a bundle
    public synchronized Bundle getAllAsBundle() {
        // Stays null when the table is empty or the read fails, so callers get null rather than an
        // empty Bundle. Rows whose data_type is not one of the six names are left out.
        Bundle dataBundle = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dataBundle = new Bundle();
                    do {
                        // A value that does not parse as its type is skipped, not the rest of the records
                        try {
                            // A null data_type throws at equals, and the inner catch then skips
                            // only that row.
                            String dataType = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_TYPE));
                            if (dataType.equals("STRING")) {
                                dataBundle.putString(cursor.getString(cursor.getColumnIndex(COLUMN_KEY)), cursor.getString(cursor.getColumnIndex(COLUMN_VALUE)));
                            } else if (dataType.equals("INT")) {
                                dataBundle.putInt(cursor.getString(cursor.getColumnIndex(COLUMN_KEY)), Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_VALUE))));
                            } else if (dataType.equals("FLOAT")) {
                                dataBundle.putFloat(cursor.getString(cursor.getColumnIndex(COLUMN_KEY)), Float.parseFloat(cursor.getString(cursor.getColumnIndex(COLUMN_VALUE))));
                            } else if (dataType.equals("LONG")) {
                                dataBundle.putLong(cursor.getString(cursor.getColumnIndex(COLUMN_KEY)), Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_VALUE))));
                            } else if (dataType.equals("DOUBLE")) {
                                dataBundle.putDouble(cursor.getString(cursor.getColumnIndex(COLUMN_KEY)), Double.parseDouble(cursor.getString(cursor.getColumnIndex(COLUMN_VALUE))));
                            } else if (dataType.equals("BOOLEAN")) {
                                dataBundle.putBoolean(cursor.getString(cursor.getColumnIndex(COLUMN_KEY)), Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(COLUMN_VALUE))));
                            }
                        } catch (Exception e) {
                            Log.printStackTrace(e);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            database.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return dataBundle;
    }

    /**
     * Updates the listed records whose keys already exist and inserts the rest, all within one
     * open database. Keys are bound through String.valueOf, so a null key is bound as the text
     * "null". Type and value are written exactly as given.
     */
    public synchronized void upsertAll(List<ConfigDataRecord> recordsToUpdate) {
        //updates the records already present and inserts the missing ones
        if (recordsToUpdate != null && recordsToUpdate.size() > 0) {
            try {
                SQLiteDatabase database = getWritableDatabase();
                //to get all the records currently present and update them or else insert them
                StringBuilder queryKeys = new StringBuilder();
                String[] keyArgs = new String[recordsToUpdate.size()];
                // Builds one placeholder per record, so three records give "?, ?, ?" with the keys
                // as arguments in list order.
                for (int i = 0; i < recordsToUpdate.size(); i++) {
                    if (i == recordsToUpdate.size() - 1) {
                        queryKeys.append("?");
                    } else {
                        queryKeys.append("?, ");
                    }
                    keyArgs[i] = String.valueOf(recordsToUpdate.get(i).key);
                }
                Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_KEY + " IN (" + queryKeys.toString() + ");", keyArgs);
                List<String> keysModifiedSet = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
                        //update the values for this key
                        for (ConfigDataRecord dataRecord : recordsToUpdate) {
                            if (dataRecord.key.equals(key)) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(COLUMN_DATA_TYPE, dataRecord.dataType);
                                contentValues.put(COLUMN_KEY, dataRecord.key);
                                contentValues.put(COLUMN_VALUE, dataRecord.value);
                                database.update(TABLE_NAME,
                                        contentValues,
                                        COLUMN_KEY + " = ?",
                                        new String[]{key});
                                // A key that exists and is listed twice is updated twice and
                                // recorded twice, so the size check below still balances; the
                                // later record's value is the one left in the table.
                                keysModifiedSet.add(dataRecord.key);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                //now is the time to add the other records if there are any left out
                if (keysModifiedSet.size() != recordsToUpdate.size()) {
                    for (ConfigDataRecord dataRecord : recordsToUpdate) {
                        if (!keysModifiedSet.contains(dataRecord.key)) {
                            //put the current record
                            ContentValues configValues = new ContentValues();
                            configValues.put(COLUMN_DATA_TYPE, dataRecord.dataType);
                            configValues.put(COLUMN_KEY, dataRecord.key);
                            configValues.put(COLUMN_VALUE, dataRecord.value);
                            database.insert(TABLE_NAME, null, configValues);
                        }
                    }
                }

                database.close();
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * keys is pasted into "IN (...)" as written, so it must already be a valid SQL list, e.g.
     * "'k1', 'k2'" with the quotes included; nothing is bound as an argument.
     */
    public synchronized void deleteDynamicFrequency(String keys) {
        Log.i(logTag, " deleteDynamicFrequency -- start ");
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_KEY + " IN (" + keys + ");");
            database.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.e(logTag, " error in deleteDynamicFrequency ");
        }
    }

    public synchronized void deleteAllDynamicFrequency() {
        Log.i(logTag, " deleteAllDynamicFrequency -- start ");
        try {
            SQLiteDatabase database = getWritableDatabase();
            // In LIKE, the underscore matches any single character and ASCII letters match
            // regardless of case, so besides keys containing "dynamic_freq_" this also removes
            // keys such as "DYNAMICxFREQy1".
            database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_KEY + " LIKE  '%dynamic_freq_%';");
            database.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.e(logTag, " error in deleteAllDynamicFrequency ");
        }
    }
}
