/*
 * Under Robolectric, four typed settings are stored through the config provider's URI, one of them
 * is updated, and each is read back with fetchConfig. Two fingerprints are then queued in the
 * FingerPrintDbHelper singleton, and the pending count and their JSON are printed. Results go to
 * standard output and nothing is asserted.
 */
package com.zalteza.zapr.datasdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.db.FingerPrintDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: the host app stores settings through the library's provider and queues fingerprints.
 * Run it with: mvn -B test -Dtest=DataSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class DataSdkExample {

    /**
     * data_type tells fetchConfig how to read the stored string back, so "INT" makes the value
     * come out as an int in the Bundle.
     */
    private static ContentValues setting(String key, String value, String dataType) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        values.put("data_type", dataType);
        return values;
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ConfigContentProvider.getContentUri(context);

        resolver.insert(uri, setting("server_url", "https://example.invalid/upload", "STRING"));
        resolver.insert(uri, setting("upload_limit", "50", "INT"));
        resolver.insert(uri, setting("sampling_rate", "0.75", "FLOAT"));
        resolver.insert(uri, setting("is_user_opted_in", "true", "BOOLEAN"));
        // The update carries the same key with no selection, and the provider tests show such an
        // update replacing the stored value. So the later lookup sees 100, not 50.
        resolver.update(uri, setting("upload_limit", "100", "INT"), null, null);

        // Each key is fetched in its own call; the Bundle value comes back typed by its data_type
        // rather than as the stored string.
        for (String key : new String[]{"server_url", "upload_limit", "sampling_rate", "is_user_opted_in"}) {
            System.out.println("setting " + key + " = "
                    + ConfigContentProvider.fetchConfig(context, resolver, new String[]{key}).get(key));
        }

        FingerPrintDbHelper fingerPrints = FingerPrintDbHelper.getInstance(context);
        long now = System.currentTimeMillis();
        // The timestamp is stored as a string of epoch millis, and fp-1 is one second older.
        // Status 1 is what the fingerprint tests count as pending.
        fingerPrints.insertFingerPrint(String.valueOf(now - 1000), "fp-1", 1, "audio", "{\"fp\":1}");
        fingerPrints.insertFingerPrint(String.valueOf(now), "fp-2", 1, "audio", "{\"fp\":2}");
        System.out.println("pending fingerprints: " + fingerPrints.getPendingCount());
        // The list is newest first and holds at most 10 entries, so fp-2 prints before fp-1.
        for (String json : fingerPrints.getFingerPrintJsons(10)) {
            System.out.println("fingerprint " + json);
        }
    }
}
