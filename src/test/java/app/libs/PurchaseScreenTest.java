package app.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import app.reservations.core.ExpiryTracker;
import gmin.app.reservations.ds.free.PurchaseProdAct;
import gmin.app.reservations.ds.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {

    @Test
    public void purchaseScreenListsNothingAndStaysUnpaid() {
        Application app = RuntimeEnvironment.getApplication();
        PurchaseProdAct act = Robolectric.buildActivity(PurchaseProdAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The store answered: the list is loaded (empty) and the progress view is gone.
        assertEquals(0, ((LinearLayout) act.findViewById(R.id.sku_list)).getChildCount());
        assertEquals(View.GONE, act.findViewById(R.id.running_circle_progress_rl).getVisibility());
        // No purchase time was stored, so the user stays unpaid.
        for (String key : new ExpiryTracker().getAllKeys())
            assertFalse(key, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).contains(key));
        assertFalse(ExpiryTracker.hasActiveLicense(app));

        // Loaded, so the reload timer does not restart the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(act.isFinishing());
    }
}
