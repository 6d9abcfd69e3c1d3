package ui;

import android.app.Activity;

/**
 * Called before ads load on a screen. The screen is already laid out by then; ad loading needs
 * nothing more from it, so there is nothing to prepare.
 */
public class ActivitySetup {
    public static void prepare(Activity activity) {
    }
}
