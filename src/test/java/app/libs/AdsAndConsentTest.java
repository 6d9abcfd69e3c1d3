/*
 * One Robolectric test that walks an unpaid user from the start screen to the main screen with no
 * network. It grants the needed permissions, stores a remote-config value so the start screen asks
 * for consent, makes AsyncTask work run inline, then polls until the start screen launches the
 * main activity. The main screen is then built from that intent and must show its ad container
 * holding an AdView while staying open.
 */
package app.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ds.free.CsAppMl22Activity;
import gmin.app.reservations.ds.free.CsAppStartActivity;
import gmin.app.reservations.ds.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AdsAndConsentTest {

    @Test
    public void unpaidUserPassesOfflineConsentAndMainScreenAdFailsQuietly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These are granted up front so the app's permission checks pass in the test environment.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK,
                Manifest.permission.POST_NOTIFICATIONS);
        // remote counter set and no purchase: needsRenewal is false, so the start screen asks for consent
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.FCMRC_CMTX_7014), 1L).commit();
        // Runnable::run executes each AsyncTask body at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        CsAppStartActivity start = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        Intent next = null;
        // Polls at most 200 times with 50 ms sleeps (about 10 s), idling the main looper each time
        // so posted callbacks such as the consent result can run.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        // the consent update fails offline (code 2), which lets the start screen go on
        assertNotNull(next);
        assertEquals(CsAppMl22Activity.class.getName(), next.getComponent().getClassName());
        // The start screen finishes itself after handing over to the main screen.
        assertTrue(start.isFinishing());

        // The captured intent is reused so the main activity gets the same extras the start screen
        // sent.
        CsAppMl22Activity main = Robolectric.buildActivity(CsAppMl22Activity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout box = main.findViewById(R.id.adViewContainer);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(box.getChildAt(0) instanceof AdView);
        assertFalse(main.isFinishing());
    }
}
