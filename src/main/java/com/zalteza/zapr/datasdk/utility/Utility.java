package com.zalteza.zapr.datasdk.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.datasdk.wifi.WiFiInfo;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Utility class
 *
 */

public class Utility {

    private static final String TAG = "Utility";

    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = true;
        if(ContextCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED){
            hasPermission = false;
        }
        return hasPermission;
    }

    /**
     * Returns null when the advertising id cannot be read. This call blocks, so callers must stay
     * off the main thread.
     */
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return adInfo;
    }

    /**
     * List.toString gives "[arm64-v8a, armeabi-v7a]", and stripping the brackets leaves
     * "arm64-v8a, armeabi-v7a". It is null when no ABI is known.
     */
    public static String getSupportedAbisString() {
        String supportedAbisString = null;
        try {
            List<String> supportedAbis = getSupportedAbis();
            if (supportedAbis != null && supportedAbis.size() > 0) {
                supportedAbisString = supportedAbis.toString();
                if (!TextUtils.isEmpty(supportedAbisString)) {
                    supportedAbisString = supportedAbisString.replace("[", "");
                    supportedAbisString = supportedAbisString.replace("]", "");
                }
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return supportedAbisString;
    }

    public static List<String> getSupportedAbis() {
        List<String> abiList = null;
        try {
            // SUPPORTED_ABIS exists only from API 21. Older devices report the single CPU_ABI
            // instead.
            if (Build.VERSION.SDK_INT >= 21) {
                if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                    abiList = Arrays.asList(Build.SUPPORTED_ABIS);
                }
            } else {
                if (!TextUtils.isEmpty(Build.CPU_ABI)) {
                    abiList = new ArrayList<>();
                    abiList.add(Build.CPU_ABI);
                }
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return abiList;
    }

    /**
     * DataOutputStream writes each int as 4 big-endian bytes, so {1, 256} becomes 00 00 00 01 00
     * 00 01 00 and the output length is always 4 × data.length.
     */
    public static byte[] intArrayToBytes(int[] data) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream intOut = new DataOutputStream(byteOut);
        for (int n : data) {
            intOut.writeInt(n);
        }
        intOut.flush();
        intOut.close();
        return byteOut.toByteArray();
    }


    public static boolean isReferenceAlive(WeakReference contextRef) {

        if (contextRef != null && contextRef.get() != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Formats in the device's default time zone and locale, so the same timestamp can render
     * differently across devices.
     */
    public static String formatTimestamp(long timestamp, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        String formatted = formatter.format(calendar.getTime());
        return formatted;
    }

    public static boolean isBatteryLow(Context context) {
        boolean isLowBattery = false;

        // A null receiver returns the sticky battery intent without registering anything, so there
        // is nothing to unregister.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Low only when unplugged (0) and at level 15 or below. A missing extra yields -1, and
        // plugged -1 never counts as unplugged. Level is not divided by EXTRA_SCALE, so 15 means
        // 15% only when the scale is 100.
        if (plugged == 0 && level <= 15) {
            isLowBattery = true;
        }

        return isLowBattery;
    }

    /**
     * For example, 5 gives "dynamic_freq_5".
     */
    public static String getDynamicFreqKey(int dynamicSamplingFreq) {
        return "dynamic_freq_" + dynamicSamplingFreq;
    }


    @SuppressLint("ApplySharedPref")
    public static void migrateOldSdkData(Context context, Log log, String logTag) {
        if (context != null) {
            try {
                SharedPreferences zaprArielSharedPrefs = context.getSharedPreferences("ZaprAriel", Context.MODE_PRIVATE);
                SharedPreferences zaprSharedPrefs = context.getSharedPreferences("ZaprPreferences", Context.MODE_PRIVATE);

                // The opt-out is carried over only when the old preferences were registered and
                // userHasOptedIn is stored as false. An absent flag defaults to opted in. This
                // must run before the preferences below are cleared, or the flag is lost.
                if (zaprSharedPrefs != null && zaprSharedPrefs.contains("registered") && zaprSharedPrefs.getBoolean("registered", false)) {
                    if (zaprArielSharedPrefs.contains("userHasOptedIn") && !zaprArielSharedPrefs.getBoolean("userHasOptedIn", true)) {
                        try {
                            if (ConfigContentProvider.getContentUri(context) != null) {
                                ContentValues valuesToInsert = new ContentValues();
                                valuesToInsert.put("key", "is_user_opted_in");
                                valuesToInsert.put("value", "false");
                                valuesToInsert.put("data_type", "BOOLEAN");
                                Uri uri = context.getContentResolver().insert(ConfigContentProvider.getContentUri(context), valuesToInsert);
                                Log.v(logTag, "SDK Update: Insert: Key: is_user_opted_in URI:+ " + uri);
                                if (uri == null) {
                                    return;
                                }
                            } else {
                                Log.e(logTag, "Provider URI is null");
                                return;
                            }
                        } catch (Exception|Error e) {
                            Log.e(logTag, "Error copying optout flag from old sdk");
                            Log.printStackTrace(e);
                            return;
                        }
                    }
                }

                if (zaprArielSharedPrefs != null) {
                    SharedPreferences.Editor editor = zaprArielSharedPrefs.edit();
                    editor.clear();
                    // commit() writes synchronously, so the old preferences are gone before the
                    // folder cleanup and the completion marker.
                    editor.commit();
                }

                if (zaprSharedPrefs != null) {
                    SharedPreferences.Editor editor = zaprSharedPrefs.edit();
                    editor.clear();
                    editor.commit();
                }


                try {
                    File oldSdkFolder = context.getExternalFilesDir(null);
                    if (oldSdkFolder != null) {
                        String fingerPrintDirPath = oldSdkFolder.getAbsolutePath() + "/Ariel/fingerprints";
                        File fingerPrintDir = new File(fingerPrintDirPath);
                        // Children are deleted first because File.delete() only removes an empty
                        // directory. result is false if any child was left behind.
                        if (fingerPrintDir.isDirectory()) {
                            String[] children = fingerPrintDir.list();
                            for (int i = 0; i < children.length; i++) {
                                new File(fingerPrintDir, children[i]).delete();
                                Log.v(logTag, "Deleted old fingerprint file");
                            }
                            boolean result = fingerPrintDir.delete();
                            if (result) {
                                if (log != null)
                                    log.writeLogToFile(logTag, "Deleted Old fingerprint files and directory");

                            } else {
                                if (log != null)
                                    log.writeLogToFile(logTag, "Could not delete Old fingerprint directory");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, "Error deleting old fingerprint folder");
                    Log.printStackTrace(e);
                }

                try {

                    // The completion marker is written even when the folder cleanup failed, because
                    // that step catches its own errors. A failed opt-out copy returned above, so the
                    // old preferences and the missing marker let the migration run again.
                    if (ConfigContentProvider.getContentUri(context) != null) {
                        ContentValues valuesToInsert = new ContentValues();
                        valuesToInsert.put("key", "old_sdk_update_complete");
                        valuesToInsert.put("value", "true");
                        valuesToInsert.put("data_type", "BOOLEAN");
                        Uri uri = context.getContentResolver().insert(ConfigContentProvider.getContentUri(context), valuesToInsert);
                        Log.v(logTag, "SDK Update: Insert: Key: old_sdk_update_complete URI:+ " + uri);
                        if (log != null)
                            log.writeLogToFile(logTag, "Old SDK Update completed");
                    } else {
                        Log.e(logTag, "Provider URI is null");
                    }
                } catch (Exception|Error e) {
                    Log.e(logTag, "Error copying optout flag from old sdk");
                    Log.printStackTrace(e);
                }


            } catch (Exception e) {
                Log.e(logTag, "Error copying optout flag from old sdk");
                Log.printStackTrace(e);
            }
        }
    }


    public static WiFiInfo getConnectedWifiInfo(Context context){
        WiFiInfo connectedWiFiInfo=null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager!=null && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE)==PackageManager.PERMISSION_GRANTED) {
                android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
                // An empty BSSID is taken to mean no current connection, and then null is
                // returned.
                if(info!=null && !TextUtils.isEmpty(info.getBSSID())) {

                    connectedWiFiInfo=new WiFiInfo();
                    // The platform wraps UTF-8 SSIDs in double quotes, and they are stripped here.
                    connectedWiFiInfo.ssid=info.getSSID().replaceAll("\"","");
                    connectedWiFiInfo.bssid=info.getBSSID();
                    // 101 levels map the RSSI onto 0 to 100.
                    connectedWiFiInfo.signal = WifiManager.calculateSignalLevel(info.getRssi(), 101);
                    connectedWiFiInfo.timestamp =System.currentTimeMillis();
                    Log.i(TAG,"Connected WiFi Info: "+connectedWiFiInfo.toString());
                }else{
                    Log.d(TAG,"WiFi Not connected");
                }
            }else{
                Log.w(TAG,"Could not get connected WiFi Info due to missing permissions or WiFi Manager instance is null");
            }
        }catch(Exception e){
            Log.e(TAG,"Error while getting connected WiFi Info");
            Log.printStackTrace(e);
        }
        return connectedWiFiInfo;
    }

    /**
     * Returns null when the permission is missing, the WifiManager is null, or there are no
     * results. Entries without a BSSID are skipped.
     */
    public static List<WiFiInfo> getWifiScanResults(Context context){
        List<WiFiInfo> wiFiInfoList=null;

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager!=null && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE)==PackageManager.PERMISSION_GRANTED) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null && scanResults.size() > 0) {
                    WiFiInfo wiFiInfo;
                    wiFiInfoList = new ArrayList<>();
                    for (ScanResult scanResult : scanResults) {
                        if (scanResult != null && scanResult.BSSID != null) {
                            wiFiInfo = new WiFiInfo();
                            wiFiInfo.bssid = scanResult.BSSID;
                            wiFiInfo.ssid = scanResult.SSID.replaceAll("\"", "");
                            wiFiInfo.signal = WifiManager.calculateSignalLevel(scanResult.level, 101);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                // ScanResult.timestamp is microseconds since boot. /1000 gives
                                // milliseconds, subtracting it from elapsedRealtime gives the
                                // result's age, and now minus age gives wall-clock time. For
                                // example, elapsedRealtime 100,000 and a timestamp of 95,000,000
                                // give an age of 5,000 ms. Below API 17 the timestamp is left
                                // unset.
                                wiFiInfo.timestamp = System.currentTimeMillis()-(SystemClock.elapsedRealtime() - scanResult.timestamp/1000);
                            }
                            wiFiInfoList.add(wiFiInfo);
                            Log.v(TAG, "WiFi Scan Result :: " + wiFiInfo.toString());
                        }
                    }
                }else{
                    Log.d(TAG,"WiFi scan results are empty");
                }
            }else{
                Log.w(TAG,"Could not get WiFi scan results due to missing permissions or WiFi Manager instance is null");
            }
        }catch(Exception e){
            Log.e(TAG,"Error while getting WiFi scan results");
            Log.printStackTrace(e);
        }
        return wiFiInfoList;
    }

    /**
     * The class is instantiated to check that it has an accessible no-argument constructor and is
     * a BroadcastReceiver. A failed cast is caught below. Any failure returns null.
     */
    public static Class loadReceiverClass(String className) {
        Class receiverClass = null;
        BroadcastReceiver receiverObject;

        try {
            receiverClass = Class.forName(className);
            receiverObject = (BroadcastReceiver) receiverClass.newInstance();
            try {
                if (receiverObject == null) {
                    receiverClass = null;
                }
            } catch (Exception e) {
                receiverClass = null;
                Log.printStackTrace(e);
            }
        } catch (ClassNotFoundException e) {
            receiverClass = null;
            Log.printStackTrace(e);
        } catch (IllegalAccessException e) {
            receiverClass = null;
            Log.printStackTrace(e);
        } catch (InstantiationException e) {
            receiverClass = null;
            Log.printStackTrace(e);
        }catch(Exception|Error e){
            receiverClass=null;
            Log.printStackTrace(e);
        }

        return receiverClass;
    }


    /**
     * Same check as loadReceiverClass but for Activity subclasses. A missing class returns null
     * without a stack trace.
     */
    public static Class loadActivityClass(String className) {
        Class activityClass = null;
        Activity activityObject;

        try {
            activityClass = Class.forName(className);
            activityObject = (Activity) activityClass.newInstance();
            try {
                if (activityObject == null) {
                    activityClass = null;
                }
            } catch (Exception e) {
                activityClass = null;
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            activityClass = null;
        } catch (IllegalAccessException e) {
            activityClass = null;
            e.printStackTrace();
        } catch (InstantiationException e) {
            activityClass = null;
            e.printStackTrace();
        }catch(Exception|Error e){
            activityClass=null;
            e.printStackTrace();
        }

        return activityClass;
    }


    public static void sendImplicitBroadcast(Context ctx, Intent intent) {
        if(ctx !=null && intent!=null) {
            try {
                // From Android O, manifest-declared receivers no longer get implicit broadcasts.
                // Each matching receiver is therefore targeted with an explicit copy of the
                // intent. Receivers registered only at runtime are not found by
                // queryBroadcastReceivers.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Log.i(TAG, "Sending implicit broadcast. " + intent.getAction());
                    ctx.sendBroadcast(intent);
                } else {
                    PackageManager pm = ctx.getPackageManager();
                    List<ResolveInfo> matches = pm.queryBroadcastReceivers(intent, 0);

                    for (ResolveInfo resolveInfo : matches) {
                        Intent explicit = new Intent(intent);
                        ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                        if (cn!=null) {
                            explicit.setComponent(cn);
                            Log.i(TAG,"Sending broadcast for component: "+cn.flattenToShortString());
                            ctx.sendBroadcast(explicit);
                        }
                    }
                }
            }catch(Exception|Error ex) {
                Log.e(TAG,"Error while sending implicit broadcast");
                Log.printStackTrace(ex);
            }
        }
    }

    public static String buildResponseJson(boolean isMatchRequired, String fingerPrintId, String highConfidenceMatch, int responseType, Context appContext, Log myLog) {
        String responseJsonString = null;
        try {
            JSONObject responseJsonObj = new JSONObject();
            // Keys differ from parameter names: highConfidenceMatch goes under "result" and
            // fingerPrintId under "mode". Putting a null value removes the key, so a null
            // highConfidenceMatch leaves "result" out.
            responseJsonObj.put("isMatch", isMatchRequired);
            responseJsonObj.put("result", highConfidenceMatch);
            responseJsonObj.put("mode", fingerPrintId);
            responseJsonObj.put("errorCode", responseType);
            responseJsonString = responseJsonObj.toString();
        } catch (Exception e) {
            if(myLog!=null) {
                myLog.writeLogToFile(TAG,"Error in creating Response json" + e.getMessage());
            }
        }

        // It is null if building the JSON failed.
        return responseJsonString;
    }
}
