/*
 * Checks three shared UI helpers against Robolectric activities: the delete-confirmation dialog,
 * theme choice by a stored index, and the permission helper. The dialog test routes the helper's
 * Handler.Callback into a list. It then clicks buttons in the latest shown dialog and idles the
 * main looper, so posted messages arrive before the asserts. The theme test writes the index to
 * shared preferences before building an activity. The permission test drives one notification
 * request through refusal and grant, then checks that a newly built activity stops asking.
 */
package app.reservations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.reservations.core.ConfirmDialogs;
import app.reservations.core.PermissionHelper;
import app.reservations.core.ThemeUtils;
import gmin.app.reservations.ds.free.PhotoView2Act;
import gmin.app.reservations.ds.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedUiTest {

    /**
     * Collects what the dialog helper delivers. Message.obtain(msg) keeps a copy, since Android
     * recycles a handled Message once dispatch returns.
     */
    private final List<Message> received = new ArrayList<>();
    private final Handler.Callback callback = msg -> {
        received.add(Message.obtain(msg));
        return true;
    };

    private Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Clicks the view with this id in the most recently shown dialog, then runs pending
     * main-looper work so any posted callback has fired before the asserts.
     */
    private void clickInLatestDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmOkReachesCallbackAndCancelDoesNot() {
        Activity act = host();
        View anchor = new View(act);

        ConfirmDialogs.showConfirmDeleteDialog(anchor, "?", "Delete it?", callback, false);
        assertEquals("Delete it?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.red_msg_tv)).getText().toString());
        clickInLatestDialog(R.id.ok_btn);
        assertEquals(1, received.size());
        // The OK button reports its own view id in arg1, which is how callers tell confirmation
        // apart.
        assertEquals(R.id.ok_btn, received.get(0).arg1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        received.clear();
        ConfirmDialogs.showConfirmDeleteDialog(anchor, "?", "", callback, false);
        clickInLatestDialog(R.id.cancel_btn);
        // Cancel may send a message or none at all; either way, no message may carry the OK id.
        for (Message m : received)
            assertTrue(m.arg1 != R.id.ok_btn);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void themeChosenByIndexIsApplied() {
        int[] expectedBg = {0xFF2F2F2F, 0xFFD6E9F8}; // GRAPHITE (2), LIGHT_BLUE2 (5)
        int[] index = {2, 5};
        for (int i = 0; i < index.length; i++) {
            Context app = org.robolectric.RuntimeEnvironment.getApplication();
            // The index goes into preferences "athp" under key "ati" before the activity is built,
            // so that build sees it.
            app.getSharedPreferences("athp", Context.MODE_PRIVATE).edit().putInt("ati", index[i]).commit();
            PhotoView2Act act = Robolectric.buildActivity(PhotoView2Act.class).setup().get();
            assertEquals(index[i], ThemeUtils.getThemeIndex(act));
            assertEquals(expectedBg[i], ThemeUtils.getThemeColor(act, R.attr.calActBgColor));
            // every theme resolves the drawables the screens ask for
            assertTrue(ThemeUtils.getThemeResourceId(act, R.attr.cb_custom) != 0);
        }
    }

    @Test
    public void permissionHelperAsksForKindAndReportsGrantAndRefusal() {
        Activity act = host();
        ShadowActivity sa = shadowOf(act);

        // notifications (kind 6): not granted yet, so it asks with its own request code
        assertTrue(PermissionHelper.requestPermissionsFor(act, null, 6));
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        // The request goes out with the helper's notification request code and lists
        // POST_NOTIFICATIONS first.
        assertEquals(PermissionHelper.FOR_NOTIFICATIONS_REQUEST_CODE, req.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions[0]);

        // refused: reported as 1 and the user is told why
        assertEquals(1, PermissionHelper.handlePermissionResult(act, null, req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED}));
        // The refusal also leaves a dialog showing, whose text is the permission-required message.
        Dialog msg = ShadowDialog.getLatestDialog();
        assertNotNull(msg);
        assertEquals(act.getString(R.string.text_PermissionRequired),
                ((TextView) msg.findViewById(R.id.alert_text1)).getText().toString());

        // granted: reported as 0, and once granted it no longer asks
        assertEquals(0, PermissionHelper.handlePermissionResult(act, null, req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED}));
        // The grant is made on the shadow application. A newly built activity then holds it, so
        // requestPermissionsFor returns false and records no request.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity again = host();
        assertFalse(PermissionHelper.requestPermissionsFor(again, null, 6));
        assertEquals(null, shadowOf(again).getLastRequestedPermission());
    }
}
