package gmin.app.reservations.ds.free.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import gmin.app.reservations.ds.free.CsAppMl22Activity;
import gmin.app.reservations.ds.free.CsAppStartActivity;

/** Starts the app as a user's tap does and follows the start screen to the main screen. */
final class MainAppDriver {

    static final String[] START_PERMISSIONS = { Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.VIBRATE, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK,
            Manifest.permission.POST_NOTIFICATIONS };

    private MainAppDriver() {}

    /** Launches the start screen; returns the intent it starts (null if it started nothing). */
    static Intent launchStartScreen(ActivityController<CsAppStartActivity>[] holder) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(START_PERMISSIONS);
        // the grid renders in an AsyncTask: run it in place so the test sees its result
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<CsAppStartActivity> start = Robolectric.buildActivity(CsAppStartActivity.class, launch).setup();
        if (holder != null) holder[0] = start;
        // startup runs on its own thread: wait for it to hand over to the main screen
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start.get()).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        return next;
    }

    static ActivityController<CsAppMl22Activity> startMain() throws InterruptedException {
        Intent next = launchStartScreen(null);
        ActivityController<CsAppMl22Activity> main = Robolectric.buildActivity(CsAppMl22Activity.class, next).setup();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views below root, in layout order. */
    static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
