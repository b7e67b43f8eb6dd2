/*
 * Utility is tested under Robolectric. The tests cover migrating old SDK SharedPreferences and the
 * fingerprint folder into the config store, Wi-Fi reads gated on ACCESS_WIFI_STATE, and
 * permission, ABI and battery checks. They also cover loading classes by name only when they have
 * the expected type, turning an implicit broadcast into one aimed at a declared receiver, and
 * small conversion and JSON helpers. Robolectric shadows supply the system state each check reads.
 */
package com.zalteza.zapr.datasdk.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.db.ConfigDbHelper;
import com.zalteza.zapr.datasdk.wifi.WiFiInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The class is public and static so that loadReceiverClass can instantiate it by name and the
     * package manager shadow can register it as a component.
     */
    public static class TestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Test
    public void migratesOldSdkData() throws Exception {
        // Clearing first ensures no completion marker from another test makes migration skip its
        // work.
        ConfigDbHelper.getInstance(app).clearAll();
        // The two old preference files seed the migration: an opted-out flag of false is what
        // later appears as is_user_opted_in.
        SharedPreferences prefs = app.getSharedPreferences("ZaprPreferences", Context.MODE_PRIVATE);
        SharedPreferences ariel = app.getSharedPreferences("ZaprAriel", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("registered", true).commit();
        ariel.edit().putBoolean("userHasOptedIn", false).commit();
        // One old file is placed under external files in Ariel/fingerprints, which a successful
        // migration deletes along with the folder.
        File fingerPrintDir = new File(app.getExternalFilesDir(null), "Ariel/fingerprints");
        fingerPrintDir.mkdirs();
        new File(fingerPrintDir, "old.fp").createNewFile();
        File logFile = new File(app.getFilesDir(), "sdk.log");

        // The opt-out cannot be stored: nothing is cleared and no completion marker is written
        ConfigDbHelper helper = ConfigDbHelper.getInstance(app);
        helper.getWritableDatabase().execSQL("DROP TABLE " + ConfigDbHelper.TABLE_NAME);
        Utility.migrateOldSdkData(app, new Log(logFile), "Migration");
        // onCreate rebuilds the dropped table so the second run can write. The preferences and
        // folder left intact by the failed run are what it then migrates.
        helper.onCreate(helper.getWritableDatabase());
        assertFalse(ariel.getBoolean("userHasOptedIn", true));
        assertTrue(prefs.getBoolean("registered", false));
        assertTrue(fingerPrintDir.exists());
        assertNull(ConfigContentProvider.fetchConfig(app, app.getContentResolver(), new String[]{"old_sdk_update_complete"}));

        // The second run stores the opt-out and the completion marker, empties both preference
        // files and removes the fingerprint folder.
        Utility.migrateOldSdkData(app, new Log(logFile), "Migration");

        Bundle optIn = ConfigContentProvider.fetchConfig(app, app.getContentResolver(), new String[]{"is_user_opted_in"});
        assertFalse(optIn.getBoolean("is_user_opted_in", true));
        Bundle done = ConfigContentProvider.fetchConfig(app, app.getContentResolver(), new String[]{"old_sdk_update_complete"});
        assertTrue(done.getBoolean("old_sdk_update_complete"));
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(ariel.getAll().isEmpty());
        assertFalse(fingerPrintDir.exists());
        // The file holds exactly these two lines, in order, with the tag passed to
        // migrateOldSdkData as prefix, so the failed first run wrote nothing to it.
        List<String> logLines = Files.readAllLines(logFile.toPath());
        assertEquals(Arrays.asList("Migration: Deleted Old fingerprint files and directory",
                "Migration: Old SDK Update completed"), logLines);
    }

    @Test
    public void readsWifiOnlyWithPermission() {
        // The connected network is "home" at -50 dBm, and the scan result's SSID carries
        // surrounding quotes.
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-50);
        shadowOf(wifiManager).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = "\"cafe\"";
        scan.BSSID = "66:77:88:99:aa:bb";
        scan.level = -70;
        shadowOf(wifiManager).setScanResults(Arrays.asList(scan));

        // Without ACCESS_WIFI_STATE both reads return null, even though the shadow holds data.
        assertNull(Utility.getConnectedWifiInfo(app));
        assertNull(Utility.getWifiScanResults(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WiFiInfo connected = Utility.getConnectedWifiInfo(app);
        assertEquals("home", connected.ssid);
        assertEquals("00:11:22:33:44:55", connected.bssid);
        // Raw RSSI in dBm is mapped onto a 0 to 100 signal scale, so only the range is checked.
        assertTrue(connected.signal >= 0 && connected.signal <= 100);
        List<WiFiInfo> scans = Utility.getWifiScanResults(app);
        assertEquals(1, scans.size());
        // Surrounding quotes are stripped, so "\"cafe\"" comes back as cafe.
        assertEquals("cafe", scans.get(0).ssid);
        assertTrue(scans.get(0).signal >= 0 && scans.get(0).signal <= 100);
    }

    /**
     * The sticky ACTION_BATTERY_CHANGED intent carries only plug state and level, which is all
     * isBatteryLow is given to read here.
     */
    private boolean batteryLow(int plugged, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level));
        return Utility.isBatteryLow(app);
    }

    @Test
    public void checksPermissionAbisAndBattery() {
        assertFalse(Utility.hasPermission(app, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Utility.hasPermission(app, Manifest.permission.CAMERA));

        // ABIs keep the device's order, and the string form joins them with a comma and a space.
        // An empty ABI array makes the string form null.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        assertEquals(Arrays.asList("arm64-v8a", "armeabi-v7a"), Utility.getSupportedAbis());
        assertEquals("arm64-v8a, armeabi-v7a", Utility.getSupportedAbisString());
        ShadowBuild.setSupportedAbis(new String[0]);
        assertNull(Utility.getSupportedAbisString());

        // When unplugged, level 15 counts as low and 16 does not. On AC power even level 10 is not
        // low.
        assertTrue(batteryLow(0, 15));
        assertFalse(batteryLow(0, 16));
        assertFalse(batteryLow(BatteryManager.BATTERY_PLUGGED_AC, 10));
    }

    @Test
    public void loadsClassesAndSendsBroadcastToDeclaredReceiver() {
        // Each loader returns the class only when it has the expected type. An unknown name or a
        // class of the other type gives null.
        assertEquals(TestReceiver.class, Utility.loadReceiverClass(TestReceiver.class.getName()));
        assertNull(Utility.loadReceiverClass("com.zalteza.zapr.Missing"));
        assertNull(Utility.loadReceiverClass(Activity.class.getName()));
        assertEquals(Activity.class, Utility.loadActivityClass(Activity.class.getName()));
        assertNull(Utility.loadActivityClass("com.zalteza.zapr.Missing"));
        assertNull(Utility.loadActivityClass(TestReceiver.class.getName()));

        // The receiver is declared with a filter for the action, so sendImplicitBroadcast sends
        // exactly one intent with the component set to that receiver.
        ComponentName receiver = new ComponentName(app, TestReceiver.class);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.zalteza.zapr.TEST"));
        Utility.sendImplicitBroadcast(app, new Intent("com.zalteza.zapr.TEST"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(receiver, sent.get(0).getComponent());
    }

    @Test
    public void smallHelpers() throws Exception {
        // Each int becomes four big-endian bytes, so 1 gives 0,0,0,1 and 256 gives 0,0,1,0.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 0, 1, 0}, Utility.intArrayToBytes(new int[]{1, 256}));
        assertEquals("2024-06", Utility.formatTimestamp(1718452800000L, "yyyy-MM"));

        // Arguments map to isMatch, mode, result and errorCode; a null result leaves the result
        // key out entirely.
        JSONObject response = new JSONObject(Utility.buildResponseJson(true, "fp1", "match", 2, app, null));
        assertTrue(response.getBoolean("isMatch"));
        assertEquals("match", response.getString("result"));
        assertEquals("fp1", response.getString("mode"));
        assertEquals(2, response.getInt("errorCode"));
        assertFalse(new JSONObject(Utility.buildResponseJson(false, "fp1", null, 0, app, null)).has("result"));

        // A reference counts as alive only while its referent is non-null.
        assertTrue(Utility.isReferenceAlive(new WeakReference<>(app)));
        assertFalse(Utility.isReferenceAlive(new WeakReference<>(null)));
    }
}
