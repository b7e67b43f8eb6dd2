/*
 * Exposes the config key-value table held by ConfigDbHelper as a ContentProvider under the path
 * "config", and offers a static client helper that reads keys back as a typed Bundle. The
 * authority comes from scanning this package's manifest providers for this class. It is cached in
 * static fields so that onCreate, getContentUri and fetchConfig all work against one URI. Writes
 * go through the helper's typed put and update methods and notify observers when they succeed,
 * while reads run a plain table query. Every operation catches its exceptions, logs them and
 * returns null or zero instead of throwing.
 */
package com.zalteza.zapr.datasdk.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;

import java.util.Collections;

public class ConfigContentProvider extends ContentProvider {

    private static final String TAG = "ConfigContentProvider";
    /**
     * Compared case-insensitively with each manifest provider name to find this provider's
     * authority, and used as the authority itself when fallbackToClassName is set and the lookup
     * throws.
     */
    private static final String className = ConfigContentProvider.class.getCanonicalName();
    // Controls URI matching
    private UriMatcher uriMatcher = null;
    // The ID to identify a single config record in uriMatcher results
    private static final int CONFIG_ID_URI_MATCH = 2;
    // The ID to identify multiple config records in uriMatcher results
    private static final int CONFIG_ALL_URI_MATCH = 1;
    /**
     * This and contentUri are static caches shared by every caller in the process; once contentUri
     * is set it is never rebuilt.
     */
    private static String authority = null;
    private static Uri contentUri = null;
    /**
     * Off by default; when true, a failing package lookup leaves the class name as the authority
     * instead of null.
     */
    static boolean fallbackToClassName = false;
    /**
     * Shared singleton helper; it stays null only when onCreate had no context, and then every
     * data method returns its empty result.
     */
    private ConfigDbHelper dbHelper;
    private Context appContext;

    public ConfigContentProvider() {
    }

    public static synchronized Uri getContentUri(Context context) {
        if (contentUri == null && context != null) {
            try {
                if (TextUtils.isEmpty(authority)) {
                    authority = lookupAuthority(context);
                }
                if (!TextUtils.isEmpty(authority)) {
                    String path = "config";
                    String contentUriString = "content://" + authority + "/" + path;
                    contentUri = Uri.parse(contentUriString);
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        return contentUri;
    }

    /**
     * Reads only this app's own package info, so the provider must be declared in the same
     * package's manifest. If several entries match, the last one wins; if none matches and nothing
     * throws, authority stays null.
     */
    private static synchronized String lookupAuthority(Context context) {
        if (TextUtils.isEmpty(authority)) {
            // Retrieve authority designated in Manifest for this class
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_PROVIDERS);
                if (packageInfo != null && packageInfo.providers != null
                        && packageInfo.providers.length > 0) {
                    for (int i = 0; i < packageInfo.providers.length; i++) {
                        ProviderInfo provider = packageInfo.providers[i];
                        if (className.equalsIgnoreCase(provider.name)) {
                            authority = provider.authority;
                        }
                    }
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
                // Fall back to a default which could be correct
                if (fallbackToClassName) {
                    authority = className;
                }
            }
        }
        return authority;
    }

    /**
     * Registers two patterns: "config" matches the whole table as code 1, and "config/#" matches
     * one numeric segment as code 2. Returns false only when no context is available, and then
     * dbHelper and uriMatcher stay null.
     */
    @Override
    public boolean onCreate() {
        Log.v(TAG, " Initializing.");
        boolean isSuccessful = false;
        if (getContext() != null) {
            appContext = getContext().getApplicationContext();
            dbHelper = ConfigDbHelper.getInstance(getContext());
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            String authority = lookupAuthority(appContext);
            uriMatcher.addURI(authority, "config", CONFIG_ALL_URI_MATCH);
            uriMatcher.addURI(authority, "config/#", CONFIG_ID_URI_MATCH);
            isSuccessful = true;
        }
        return isSuccessful;
    }

    /**
     * Ignores the uri argument; values must carry non-empty "key", "value" and "data_type"
     * strings, otherwise null is returned. The type is matched case-insensitively, and unknown
     * types are stored as STRING. A value that fails to parse for its type, such as "abc" with
     * INT, throws inside the try and yields null. BOOLEAN never fails: any text other than "true",
     * in any case, is stored as false.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.v(TAG, " Insert.");

        Uri returnUri = null;
        try {
            if (dbHelper != null && values != null &&
                    values.containsKey("key") &&
                    values.containsKey("value") &&
                    values.containsKey("data_type")) {
                String key = values.getAsString("key");
                String value = values.getAsString("value");
                String dataType = values.getAsString("data_type");

                if (!TextUtils.isEmpty(key) &&
                        !TextUtils.isEmpty(value) &&
                        !TextUtils.isEmpty(dataType)) {
                    long rowId = -1;
                    switch (dataType.toUpperCase()) {
                        case "STRING":
                            rowId = dbHelper.putString(key, value);
                            break;
                        case "INT":
                            rowId = dbHelper.putInt(key, Integer.parseInt(value));
                            break;
                        case "FLOAT":
                            rowId = dbHelper.putFloat(key, Float.parseFloat(value));
                            break;
                        case "LONG":
                            rowId = dbHelper.putLong(key, Long.parseLong(value));
                            break;
                        case "DOUBLE":
                            rowId = dbHelper.putDouble(key, Double.parseDouble(value));
                            break;
                        case "BOOLEAN":
                            rowId = dbHelper.putBoolean(key, Boolean.parseBoolean(value));
                            break;
                        default:
                            //consider the value to be string
                            rowId = dbHelper.putString(key, value);
                            break;
                    }
                    // upsert returns the new row id on insert but the updated-row count for an
                    // existing key, so overwriting a key gives a URI ending in /1. Nothing is
                    // notified when rowId is -1 or the content URI cannot be resolved.
                    if (rowId > 0 && getContext() != null) {
                        if (getContentUri(appContext) != null) {
                            //notify the listeners if any
                            returnUri = getContentUri(appContext);
                            returnUri = ContentUris.withAppendedId(returnUri, rowId);
                            // Notifies registered observers that rows were updated.
                            getContext().getContentResolver().notifyChange(returnUri, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return returnUri;
    }

    /**
     * Only the "config" pattern deletes anything: selection is ignored, and each entry of
     * selectionArgs is treated as a key to remove. The result counts keys that had a row, so
     * ["a","b"] where only "a" exists returns 1. "config/#" and unmatched URIs delete nothing and
     * return 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.v(TAG, " Delete.");
        int updatedCount = 0;
        final int match = uriMatcher.match(uri);
        if (dbHelper != null) {
            switch (match) {
                case CONFIG_ALL_URI_MATCH:
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        for (String key : selectionArgs) {
                            if (dbHelper.removeKey(key)) {
                                updatedCount++;
                            }
                        }
                    }
                    break;
                case CONFIG_ID_URI_MATCH:
                    break;
                default:
                    break;
            }
        }
        return updatedCount;
    }

    /**
     * Maps the two matched patterns to directory and item MIME types; any other URI throws
     * IllegalArgumentException rather than returning null.
     */
    @Override
    public String getType(Uri uri) {
        Log.v(TAG, " Get Type.");
        switch (uriMatcher.match(uri)) {
            case CONFIG_ALL_URI_MATCH:
                return "vnd.android.cursor.dir/config.records";
            case CONFIG_ID_URI_MATCH:
                return "vnd.android.cursor.item/config.record";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Both patterns run the same full-table query filtered only by selection and selectionArgs.
     * The id segment of "config/#", the projection and sortOrder are not applied, so all columns
     * come back in table order. Returns null for an unmatched URI or on error, and the caller owns
     * and must close the cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.v(TAG, " Query.");
        Cursor cursor = null;
        try {
            if (dbHelper != null) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                //observe which type of request is this, all records or a single record
                int matchType = uriMatcher.match(uri);
                if (CONFIG_ID_URI_MATCH == matchType || CONFIG_ALL_URI_MATCH == matchType) {
                    cursor = database.query(ConfigDbHelper.TABLE_NAME, null, selection, selectionArgs, null, null, null);
                }
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return cursor;
    }

    /**
     * Changes only an existing key through updateValue and never inserts, so a missing key gives
     * 0. Unlike insert, data_type must be the exact enum name: "INT" is accepted, but "int" fails
     * isValidDataType and 0 is returned. Observers of the given uri are notified only when a row
     * changed, and an error inside updateValue comes back here as -1.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        //this can update the existing records
        // update the record in the table if it exists
        Log.v(TAG, " Update.");
        int updateCount = 0;
        try {
            if (dbHelper != null && uri != null && values != null &&
                    values.containsKey("key") &&
                    values.containsKey("value") &&
                    values.containsKey("data_type")) {
                String key = values.getAsString("key");
                String value = values.getAsString("value");
                String dataType = values.getAsString("data_type");
                if (!TextUtils.isEmpty(key) &&
                        !TextUtils.isEmpty(value) &&
                        !TextUtils.isEmpty(dataType) && ConfigDbHelper.isValidDataType(dataType)) {
                    ConfigDbHelper.DataType type = ConfigDbHelper.DataType.valueOf(dataType);
                    //update the value for a single key
                    updateCount = dbHelper.updateValue(type, key, value);
                    if (updateCount > 0 && getContext() != null) {
                        // Notifies registered observers that rows were updated.
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                }
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return updateCount;
    }

    /**
     * Reads through the resolver and this provider's query rather than the helper directly.
     * Returns null when inputs are missing, no URI resolves, no row matches or anything throws.
     */
    public static Bundle fetchConfig(Context context, ContentResolver resolver, String[] keys) {
        //uses the content resolver to get the record and fetch the data to a bundle

        Cursor cursor = null;
        Bundle configBundle = null;
        try {
            if (resolver != null && keys != null && keys.length > 0 && getContentUri(context) != null) {
                // Builds one placeholder per key, so three keys give "key IN (?, ?, ?)" with the
                // keys as bound arguments; keys absent from the table are simply missing from the
                // Bundle.
                cursor = resolver.query(getContentUri(context), null, ConfigDbHelper.COLUMN_KEY + " IN (" + TextUtils.join(", ", Collections.nCopies(keys.length, "?")) + ")", keys, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        configBundle = new Bundle();
                        do {
                            String key = cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COLUMN_KEY));
                            String dataType = cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COLUMN_DATA_TYPE));
                            // Rows with a null data_type are skipped. Values are stored as text
                            // and the typed cursor getters convert them, so a stored "42" with
                            // type INT is put as the int 42.
                            if (dataType != null) {
                                switch (dataType) {
                                    case "LONG":
                                        configBundle.putLong(key, cursor.getLong(cursor.getColumnIndex(ConfigDbHelper.COLUMN_VALUE)));
                                        break;
                                    case "FLOAT":
                                        configBundle.putFloat(key, cursor.getFloat(cursor.getColumnIndex(ConfigDbHelper.COLUMN_VALUE)));
                                        break;
                                    case "DOUBLE":
                                        configBundle.putDouble(key, cursor.getDouble(cursor.getColumnIndex(ConfigDbHelper.COLUMN_VALUE)));
                                        break;
                                    case "BOOLEAN":
                                        // Any text other than "true", in any case, yields false.
                                        configBundle.putBoolean(key, Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COLUMN_VALUE)).toLowerCase()));
                                        break;
                                    case "INT":
                                        configBundle.putInt(key, cursor.getInt(cursor.getColumnIndex(ConfigDbHelper.COLUMN_VALUE)));
                                        break;
                                    // Type names are compared case-sensitively here, so a row
                                    // whose data_type is "int" falls through to putString.
                                    default:
                                        //consider the type to be string
                                        configBundle.putString(key, cursor.getString(cursor.getColumnIndex(ConfigDbHelper.COLUMN_VALUE)));
                                        break;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while getting records from content provider");
            Log.printStackTrace(e);
        }

        return configBundle;

    }
}
