/*
 * Launches the app's start screen under Robolectric with native graphics and follows the intent it
 * hands on to the main screen. Each screen's window is drawn into a bitmap, written as a PNG under
 * target, and its texts from MainAppDriver.visibleTexts are printed. The start controller comes
 * back through a one-element array, while the next intent is the return value. A null intent ends
 * the run after the first screenshot.
 */
package gmin.app.reservations.ds.free.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import gmin.app.reservations.ds.free.CsAppMl22Activity;
import gmin.app.reservations.ds.free.CsAppStartActivity;

/**
 * Starts the app as a user's tap on its icon does: `mvn -B test -Dtest=StartExample`. The start
 * screen is launched with the permissions a user grants, and followed to the main screen; each
 * screen is saved as a PNG under target/ and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void startTheApp() throws Exception {
        // The array is an out-parameter: launchStartScreen fills slot 0 with the controller it
        // built, so the start screen can be captured even when no next intent comes back.
        @SuppressWarnings("unchecked")
        ActivityController<CsAppStartActivity>[] start = new ActivityController[1];
        Intent next = MainAppDriver.launchStartScreen(start);
        show("start-screen", start[0].get());
        if (next == null) {
            System.out.println("The start screen did not open the main screen.");
            return;
        }
        // The main screen is built from the intent the start screen produced, so any extras it set
        // reach CsAppMl22Activity.
        Activity main = Robolectric.buildActivity(CsAppMl22Activity.class, next).setup().get();
        MainAppDriver.idle();
        show("main-screen", main);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out reports 0 by 0, which createBitmap rejects, so a
        // 480 by 800 frame is used in that case.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        // EXACTLY specs force the view tree to the bitmap size before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        // FileOutputStream does not create directories, so target is made first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file.getPath() + ")");
        for (String text : MainAppDriver.visibleTexts(root))
            System.out.println("  " + text.replace('\n', ' '));
    }
}
