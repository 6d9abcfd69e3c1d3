/*
 * Checks that the licence checks read purchase times from the app's package-named preferences, and
 * that only purchases within their window count as paid. With nothing stored, every check reports
 * unpaid, each tracker key counts as expired and each key formats to empty text. After three
 * purchases are recorded in the test billing store, the purchase screen must be built and the main
 * looper idled before any check. Only then do the kept purchase times reach the preferences that
 * the tracker reads. A separate counter setting in the same preferences also decides needsRenewal
 * when no ad-free purchase exists.
 */
package app.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import app.reservations.core.ExpiryTracker;
import gmin.app.reservations.ds.free.PurchaseProdAct;
import gmin.app.reservations.ds.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence checks read purchase times that only a purchase in the billing store (here: the test's) stores. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTrackerTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000. It is used to backdate purchases,
     * for example now - 50 * DAY for a purchase fifty days old.
     */
    private static final long DAY = 86_400_000L;
    private Context ctx;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // This is the preferences file the test inspects for stored purchase times. Its entries
        // are keyed by the tracker's own keys.
        sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void withNoPurchaseStoredEveryCheckAnswersUnpaid() {
        // An instance is needed only for getAllKeys and isExpired. The other checks are static.
        ExpiryTracker et = new ExpiryTracker();
        assertFalse(ExpiryTracker.hasActiveLicense(ctx));
        assertFalse(ExpiryTracker.isWebcalActive(ctx));
        assertFalse(ExpiryTracker.isNtbcpActive(ctx));
        for (String key : et.getAllKeys()) {
            // getLong returns 0 for an absent key, so each key is checked with a purchase time of
            // 0. That time must count as expired and format to empty text.
            assertTrue(key, et.isExpired(key, sp.getLong(key, 0L)));
            assertEquals(key, "", ExpiryTracker.formatExpiry(ctx, key, sp.getLong(key, 0L)));
        }
        // No ad-free purchase: needsRenewal follows only the remote counter.
        assertTrue(ExpiryTracker.needsRenewal(ctx));
        // With the counter absent, needsRenewal returned true. Setting the counter to 1 turns it
        // false while no ad-free purchase exists.
        sp.edit().putLong(ctx.getString(R.string.FCMRC_CMTX_7014), 1L).commit();
        assertFalse(ExpiryTracker.needsRenewal(ctx));
    }

    @Test
    public void purchaseInTheStoreIsPaidOnlyWithinItsWindow() {
        long now = System.currentTimeMillis();
        // The counter is set first. needsRenewal being true later must then come from the ad-free
        // purchase and not from the counter.
        sp.edit().putLong(ctx.getString(R.string.FCMRC_CMTX_7014), 1L).commit();
        BillingClient.recordPurchaseForTest(ctx, ExpiryTracker.getAdb100Key(), now - 50 * DAY);
        BillingClient.recordPurchaseForTest(ctx, ExpiryTracker.getWebcal180Key(), now - 200 * DAY);
        BillingClient.recordPurchaseForTest(ctx, ExpiryTracker.getNtbcp180Key(), now - 10 * DAY);

        // The purchase screen reads the store's history and keeps the purchase times still in force.
        Robolectric.buildActivity(PurchaseProdAct.class).setup();
        // Runs the billing callbacks posted to the main looper, so the purchase times are stored
        // before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ExpiryTracker.hasActiveLicense(ctx));
        // This stays true even though the counter is 1, so here the ad-free purchase and not the
        // counter decides it.
        assertTrue(ExpiryTracker.needsRenewal(ctx));
        assertNotEquals("", ExpiryTracker.formatExpiry(ctx, ExpiryTracker.getAdb100Key(), now - 50 * DAY));
        assertTrue(ExpiryTracker.isNtbcpActive(ctx));
        // 200 days old: past the 183-day window, so it is not kept.
        assertFalse(ExpiryTracker.isWebcalActive(ctx));
        // The key is absent, not merely set to an old time.
        assertFalse(sp.contains(ExpiryTracker.getWebcal180Key()));
    }
}
