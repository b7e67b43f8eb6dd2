package com.zalteza.zapr.datasdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalteza.zapr.basesdk.Log;

import java.util.ArrayList;

public class FingerPrintDbHelper extends SQLiteOpenHelper {

    // Table name
    private static final String FP_TABLE_NAME = "z_fp_table";

    // Table Columns names
    private static final String TIMESTAMP = "timestamp";
    private static final String FP_ID = "fp_id";
    private static final String FP_STATUS = "status";
    private static final String FP_MATCHER_TYPE = "matcher_type";
    private static final String FP_JSON = "fp_json";

    private static volatile FingerPrintDbHelper instance = null;

    private FingerPrintDbHelper(Context context) {
        super(context, "z_fp_db", null, 1);
    }

    public static FingerPrintDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (FingerPrintDbHelper.class) {
                if (instance == null) {
                    instance = new FingerPrintDbHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        createTable(sqLiteDatabase);
    }

    private void createTable(SQLiteDatabase sqLiteDatabase) {

        // TIMESTAMP is TEXT, so the ORDER BY and "<" comparisons in this class compare strings.
        // That matches numeric order only while every stored timestamp has the same number of
        // digits.
        String fpTableSqlQuery = "CREATE TABLE " + FP_TABLE_NAME + " (" + TIMESTAMP + " TEXT PRIMARY KEY, " + FP_ID + " TEXT, " +
                FP_STATUS + " INT, " + FP_MATCHER_TYPE + " TEXT, " + FP_JSON +
                " TEXT, " + "UNIQUE (" + TIMESTAMP +
                ") ON CONFLICT REPLACE )";

        try {

            // Dropping the table first lets the same routine serve both onCreate and onUpgrade
            // without failing on an existing table. Any version change therefore discards all
            // stored fingerprints.
            String fpTableDeleteQuery = "DROP TABLE IF EXISTS " + FP_TABLE_NAME;
            sqLiteDatabase.execSQL(fpTableDeleteQuery);
            sqLiteDatabase.execSQL(fpTableSqlQuery);
        } catch (SQLException e) {
            Log.printStackTrace(e);
        }

    }

    public synchronized void insertFingerPrint(String timestamp, String fp_id, int status, String matcher_type, String fp_json) {
        ContentValues cv = new ContentValues();
        cv.put(TIMESTAMP, timestamp);
        cv.put(FP_ID, fp_id);
        cv.put(FP_STATUS, status);
        cv.put(FP_MATCHER_TYPE, matcher_type);
        cv.put(FP_JSON, fp_json);
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            // A row whose timestamp is already stored is overwritten, not duplicated, so the
            // timestamp alone identifies a row.
            db.insertWithOnConflict(FP_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Counts only rows with status 1. It returns 0 when the query fails.
     */
    public synchronized int getPendingCount() {
        int countOfRequired = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = new String[]{FP_JSON};
            String selection = FP_STATUS + " = ?";
            String[] args = {"1"};

            Cursor cursor = db.query(FP_TABLE_NAME, columns, selection, args, null, null, null);
            if (cursor != null) {
                countOfRequired = cursor.getCount();
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return countOfRequired;
    }

    /**
     * Returns up to zprUploadRecordsLimit status-1 payloads, newest first. It returns null, not an
     * empty list, when no row matches or the query fails.
     */
    public synchronized ArrayList<String> getFingerPrintJsons(int zprUploadRecordsLimit) {
        ArrayList<String> jsonList = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = new String[]{FP_JSON};
            String selection = FP_STATUS + " = ?";
            String[] args = {"1"};

            Cursor cursor = db.query(FP_TABLE_NAME, columns, selection, args, null, null, TIMESTAMP + " DESC ", zprUploadRecordsLimit + "");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    jsonList = new ArrayList<>();
                    do {
                        jsonList.add(cursor.getString(cursor.getColumnIndexOrThrow(FP_JSON)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }

        return jsonList;
    }

    /**
     * Removes fingerprints that fall outside the newest zprUploadRecordsLimit records,
     * are older than zprStoragePeriod hours, or have status 0 or 3.
     */
    public synchronized void deleteOldFingerPrints(int zprUploadRecordsLimit, int zprStoragePeriod) {
        try {
            String limitCutoffTimestamp = null;

            SQLiteDatabase db = this.getWritableDatabase();
            String[] columns = {TIMESTAMP};

            String orderByClause = TIMESTAMP + " DESC ";
            String limit = zprUploadRecordsLimit + "";

            // Newest-first with a limit, so the last row of this cursor is the oldest record still
            // inside the limit. With limit 3 and timestamps 10, 20, 30, 40, the cursor holds 40,
            // 30, 20 and the cut-off is 20.
            Cursor cursor = db.query(FP_TABLE_NAME, columns, null,
                    null, null, null, orderByClause, limit);

            if (cursor.moveToLast()) {
                limitCutoffTimestamp = cursor.getString(cursor.getColumnIndex(TIMESTAMP));
            }

            cursor.close();

            // Hours converted to milliseconds, for example 24 becomes 86,400,000.
            long storagePeriodMillis = (long) zprStoragePeriod * 60 * 60 * 1000;

            String storageCutoffTimestamp = System.currentTimeMillis() - storagePeriodMillis + "";


            // An empty table leaves the cut-off null, and then nothing is deleted at all,
            // including rows with status 0 or 3.
            if (limitCutoffTimestamp != null) {
                String[] args = {limitCutoffTimestamp, storageCutoffTimestamp, "0", "3"};
                // Strict "<" keeps the cut-off row itself. Because timestamps are unique, at most
                // zprUploadRecordsLimit rows survive the first test.
                String where = TIMESTAMP + " < ? OR " + TIMESTAMP + " < ? OR " + FP_STATUS + " IN (?, ?)";

                db.delete(FP_TABLE_NAME, where, args);
            }
            db.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Sets the status of every row whose fp_id is in the list. A null list only logs.
     */
    public synchronized void changeDbStatus(ArrayList<String> fingerPrintIdList, int status) {
        if (fingerPrintIdList != null) {
            StringBuilder fpListBuilder = new StringBuilder();
            // Builds one placeholder per id, for example three ids give "?, ?, ?".
            for (int i = 0; i < fingerPrintIdList.size(); i++) {
                if (i == fingerPrintIdList.size() - 1) {
                    fpListBuilder.append("?");
                } else {
                    fpListBuilder.append("?, ");
                }
            }

            // Only the status value is concatenated into the SQL. It is an int, so it cannot
            // change the statement's shape.
            String updateQuery = "UPDATE  " + FP_TABLE_NAME +
                    " SET " + FP_STATUS + " = " + status +
                    " WHERE " + FP_ID + " IN (" + fpListBuilder.toString() + ");";

            try {

                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL(updateQuery, fingerPrintIdList.toArray());
                db.close();

            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        } else {
            Log.d("FingerPrintDBHelper", "changeDBStatus - fingerPrintIdList is " + fingerPrintIdList);
        }
    }

    public synchronized void deleteAllFingerPrints() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(FP_TABLE_NAME, null, null);
            Log.i("FingerPrintDBHelper", "Deleted all fingerprints from database");
            db.close();
        } catch (Exception|Error e) {
            Log.printStackTrace(e);
        }
    }
}
