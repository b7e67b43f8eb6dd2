/*
 * The ConfigDbHelper singleton is tested for typed puts and gets with defaults, export of every
 * row as one Bundle, upsert of ConfigDataRecord lists, single-key removal, clearing, and deletion
 * of dynamic frequency keys. The helper outlives each test, so setUp clears it first.
 */
package com.zalteza.zapr.datasdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.zalteza.zapr.datasdk.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfigDbHelperTest {

    private ConfigDbHelper db;

    @Before
    public void setUp() {
        db = ConfigDbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
    }

    @Test
    public void putsAndGetsEachType() {
        db.putInt("i", 3);
        // A second put on the same key overwrites the first, so 4 is read back.
        db.putInt("i", 4);
        db.putLong("l", 1L << 40);
        db.putBoolean("b", true);
        db.putString("s", "x");
        db.putFloat("f", 0.5f);
        db.putDouble("d", 0.25);
        assertEquals(4, db.getInt("i", 0));
        assertEquals(1L << 40, db.getLong("l", 0));
        assertTrue(db.getBoolean("b", false));
        assertEquals("x", db.getString("s", null));
        // A missing key yields the caller's default, not an exception.
        assertEquals(-1, db.getInt("missing", -1));
        assertEquals("default", db.getString("missing", "default"));

        Bundle all = db.getAllAsBundle();
        // There are six puts on six distinct keys; "i" was written twice but counts once.
        assertEquals(6, all.size());
        assertEquals(4, all.getInt("i"));
        assertEquals(0.5f, all.getFloat("f"), 0);
        assertEquals(0.25, all.getDouble("d"), 0);
    }

    /**
     * A record carries the value as a string plus a data type name such as "INT", which says how
     * the value is typed when read.
     */
    private static ConfigDbHelper.ConfigDataRecord record(String key, String value, String dataType) {
        ConfigDbHelper.ConfigDataRecord record = new ConfigDbHelper.ConfigDataRecord();
        record.key = key;
        record.value = value;
        record.dataType = dataType;
        return record;
    }

    @Test
    public void upsertsRemovesAndClears() {
        db.putString("a", "old");
        // The existing key "a" is replaced and the new key "b" is added in one call.
        db.upsertAll(Arrays.asList(record("a", "new", "STRING"), record("b", "5", "INT")));
        assertEquals("new", db.getString("a", null));
        assertEquals(5, db.getInt("b", 0));

        // removeKey reports whether a row was actually deleted, so the second call on the same key
        // gives false.
        assertTrue(db.removeKey("a"));
        assertFalse(db.removeKey("a"));
        db.clearAll();
        // An empty table exports as null rather than an empty Bundle.
        assertNull(db.getAllAsBundle());
    }

    @Test
    public void deletesDynamicFrequencies() {
        String five = Utility.getDynamicFreqKey(5);
        String ten = Utility.getDynamicFreqKey(10);
        assertEquals("dynamic_freq_5", five);
        db.putInt(five, 1);
        db.putInt(ten, 1);
        db.putInt("other", 1);

        // The caller passes the key already wrapped in single quotes. Only that key is removed,
        // and dynamic_freq_10 survives.
        db.deleteDynamicFrequency("'" + five + "'");
        assertEquals(-1, db.getInt(five, -1));
        assertEquals(1, db.getInt(ten, -1));
        // Every dynamic_freq_ key goes, while unrelated keys such as "other" remain.
        db.deleteAllDynamicFrequency();
        assertEquals(-1, db.getInt(ten, -1));
        assertEquals(1, db.getInt("other", -1));
    }
}
