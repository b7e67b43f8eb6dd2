/*
 * The config provider is driven through the application's ContentResolver under Robolectric. The
 * tests check that typed inserts read back through fetchConfig, that blank fields are rejected,
 * that updates replace values, that getType returns directory and item MIME types, and that keys
 * passed as delete arguments are removed. Provider rows and ConfigDbHelper share one store, so
 * setUp empties it through the helper before every test.
 */
package com.zalteza.zapr.datasdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigContentProviderTest {

    private Context context;
    private ContentResolver resolver;
    private Uri uri;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        uri = ConfigContentProvider.getContentUri(context);
        // Clearing through the singleton helper keeps rows from an earlier test from changing what
        // fetch returns here.
        ConfigDbHelper.getInstance(context).clearAll();
    }

    static ContentValues setting(String key, String value, String dataType) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        values.put("data_type", dataType);
        return values;
    }

    /**
     * fetchConfig returns null rather than an empty Bundle when the key is absent, which the
     * assertNull checks below rely on.
     */
    private Bundle fetch(String key) {
        return ConfigContentProvider.fetchConfig(context, resolver, new String[]{key});
    }

    @Test
    public void insertsEachDataTypeAndFetchesItTyped() {
        // "9000000000" is beyond int range, so it needs LONG. The lowercase "boolean" shows that a
        // data type is still accepted in another case.
        String[][] settings = {{"s", "hello", "STRING"}, {"i", "7", "INT"}, {"f", "1.5", "FLOAT"},
                {"l", "9000000000", "LONG"}, {"d", "2.25", "DOUBLE"}, {"b", "true", "boolean"}};
        for (String[] s : settings) {
            assertNotNull(resolver.insert(uri, setting(s[0], s[1], s[2])));
        }
        assertEquals("hello", fetch("s").getString("s"));
        assertEquals(7, fetch("i").getInt("i"));
        assertEquals(1.5f, fetch("f").getFloat("f"), 0);
        assertEquals(9000000000L, fetch("l").getLong("l"));
        assertEquals(2.25, fetch("d").getDouble("d"), 0);
        assertTrue(fetch("b").getBoolean("b"));
        // Several keys asked for in one call come back together in a single Bundle.
        Bundle two = ConfigContentProvider.fetchConfig(context, resolver, new String[]{"s", "i"});
        assertEquals("hello", two.getString("s"));
        assertEquals(7, two.getInt("i"));

        // An empty key, value or data type each makes insert return null. None of the three
        // attempts stores a row, so key k stays absent.
        assertNull(resolver.insert(uri, setting("", "1", "INT")));
        assertNull(resolver.insert(uri, setting("k", "", "INT")));
        assertNull(resolver.insert(uri, setting("k", "1", "")));
        assertNull(fetch("k"));
    }

    @Test
    public void updatesSettingAndReportsType() {
        resolver.insert(uri, setting("i", "7", "INT"));
        // With a null selection the update still matches the row by the key in the values and
        // reports one changed row.
        assertEquals(1, resolver.update(uri, setting("i", "8", "INT"), null, null));
        assertEquals(8, fetch("i").getInt("i"));

        // The bare URI maps to the directory MIME type and a URI with a row id appended maps to
        // the item type.
        assertEquals("vnd.android.cursor.dir/config.records", resolver.getType(uri));
        assertEquals("vnd.android.cursor.item/config.record", resolver.getType(Uri.withAppendedPath(uri, "1")));
        // getType is called on the provider object itself, and a path it does not recognise throws
        // IllegalArgumentException.
        ContentProvider provider = resolver.acquireContentProviderClient(uri).getLocalContentProvider();
        Uri unknown = Uri.parse("content://" + uri.getAuthority() + "/unknown");
        assertThrows(IllegalArgumentException.class, () -> provider.getType(unknown));
    }

    @Test
    public void deleteRemovesTheGivenKeys() {
        resolver.insert(uri, setting("a", "1", "INT"));
        resolver.insert(uri, setting("b", "x", "STRING"));
        // The selection is null, and each selection argument is taken as a key to remove; two keys
        // give a count of 2.
        assertEquals(2, resolver.delete(uri, null, new String[]{"a", "b"}));
        assertNull(fetch("a"));
        assertNull(fetch("b"));
    }
}
