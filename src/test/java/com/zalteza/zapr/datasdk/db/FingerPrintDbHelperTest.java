/*
 * The fingerprint queue is tested: rows have an id, a timestamp string, a status, a type and JSON,
 * and status 1 counts as pending. The tests cover listing pending JSON newest first up to a limit,
 * changing the status of listed ids, and pruning by row limit, status and age in hours. setUp
 * empties the shared singleton and fixes "now" so the ages are relative to one instant.
 */
package com.zalteza.zapr.datasdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FingerPrintDbHelperTest {

    private static final long HOUR = 60 * 60 * 1000L;
    private FingerPrintDbHelper db;
    private long now;

    @Before
    public void setUp() {
        db = FingerPrintDbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.deleteAllFingerPrints();
        now = System.currentTimeMillis();
    }

    /**
     * The stored timestamp is now minus ageMillis, and the JSON is "json" plus the id, so the
     * assertions can name rows.
     */
    private void insert(long ageMillis, String id, int status) {
        db.insertFingerPrint(String.valueOf(now - ageMillis), id, status, "type", "json" + id);
    }

    @Test
    public void queuesListsAndMarksFingerPrints() {
        insert(2000, "1", 1);
        insert(1000, "2", 1);
        assertEquals(2, db.getPendingCount());
        // Newest first: row 2 (1 s old) precedes row 1 (2 s old), and a limit of 1 keeps only row
        // 2.
        assertEquals(Arrays.asList("json2", "json1"), db.getFingerPrintJsons(10));
        assertEquals(Arrays.asList("json2"), db.getFingerPrintJsons(1));

        // Status 2 takes rows out of pending, and an empty pending list comes back as null rather
        // than an empty list.
        db.changeDbStatus(new ArrayList<>(Arrays.asList("1", "2")), 2);
        assertEquals(0, db.getPendingCount());
        assertNull(db.getFingerPrintJsons(10));

        db.changeDbStatus(new ArrayList<>(Arrays.asList("2")), 1);
        assertEquals(1, db.getPendingCount());
        db.deleteAllFingerPrints();
        assertEquals(0, db.getPendingCount());
    }

    @Test
    public void deletesBeyondLimitAndWithStatusZeroOrThree() {
        insert(1000, "a", 1);
        insert(2000, "b", 0);
        insert(3000, "c", 3);
        insert(4000, "d", 1);
        insert(5000, "e", 1);
        // Trace, newest first: a(1 s, status 1), b(0), c(3), d(1), e(1). The limit of 4 drops the
        // oldest, e. Statuses 0 and 3 drop b and c, which leaves a then d.
        db.deleteOldFingerPrints(4, 24);
        assertEquals(Arrays.asList("jsona", "jsond"), db.getFingerPrintJsons(10));
    }

    @Test
    public void storagePeriodPast596HoursKeepsFreshRows() {
        insert(1000, "1", 1);
        insert(HOUR, "2", 1);
        insert(10 * HOUR, "3", 1);
        insert(100 * HOUR, "4", 1);
        // A 720-hour period removes nothing, although row 4 is 100 hours old. With 24 hours, row 4
        // is dropped and the three newer rows remain.
        db.deleteOldFingerPrints(10, 720);
        assertEquals(4, db.getPendingCount());
        db.deleteOldFingerPrints(10, 24);
        assertEquals(Arrays.asList("json1", "json2", "json3"), db.getFingerPrintJsons(10));
    }
}
