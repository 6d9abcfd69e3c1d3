package app.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.reservations.core.ExpiryTracker;
import gmin.app.reservations.ds.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence checks read purchase times that only a purchase (here: the test) stores. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTrackerTest {
    private static final long DAY = 86_400_000L;
    private Context ctx;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void withNoPurchaseStoredEveryCheckAnswersUnpaid() {
        ExpiryTracker et = new ExpiryTracker();
        assertFalse(ExpiryTracker.hasActiveLicense(ctx));
        assertFalse(ExpiryTracker.isWebcalActive(ctx));
        assertFalse(ExpiryTracker.isNtbcpActive(ctx));
        for (String key : et.getAllKeys()) {
            assertTrue(key, et.isExpired(key, sp.getLong(key, 0L)));
            assertEquals(key, "", ExpiryTracker.formatExpiry(ctx, key, sp.getLong(key, 0L)));
        }
        // No ad-free purchase: needsRenewal follows only the remote counter.
        assertTrue(ExpiryTracker.needsRenewal(ctx));
        sp.edit().putLong(ctx.getString(R.string.FCMRC_CMTX_7014), 1L).commit();
        assertFalse(ExpiryTracker.needsRenewal(ctx));
    }

    @Test
    public void storedPurchaseIsPaidOnlyWithinItsWindow() {
        long now = System.currentTimeMillis();
        sp.edit().putLong(ctx.getString(R.string.FCMRC_CMTX_7014), 1L)
                .putLong(ExpiryTracker.getAdb100Key(), now - 50 * DAY)
                .putLong(ExpiryTracker.getWebcal180Key(), now - 200 * DAY)
                .putLong(ExpiryTracker.getNtbcp180Key(), now - 10 * DAY).commit();
        ExpiryTracker et = new ExpiryTracker();

        assertTrue(ExpiryTracker.hasActiveLicense(ctx));
        assertTrue(ExpiryTracker.needsRenewal(ctx));
        assertFalse(et.isExpired(ExpiryTracker.getAdb100Key(), now - 50 * DAY));
        assertNotEquals("", ExpiryTracker.formatExpiry(ctx, ExpiryTracker.getAdb100Key(), now - 50 * DAY));
        assertTrue(ExpiryTracker.isNtbcpActive(ctx));
        // 200 days old: past the 183-day window.
        assertFalse(ExpiryTracker.isWebcalActive(ctx));
        assertTrue(et.isExpired(ExpiryTracker.getWebcal180Key(), now - 200 * DAY));

        sp.edit().putLong(ExpiryTracker.getAdb100Key(), now - 102 * DAY).commit();
        assertFalse(ExpiryTracker.hasActiveLicense(ctx));
        assertFalse(ExpiryTracker.needsRenewal(ctx));
    }
}
