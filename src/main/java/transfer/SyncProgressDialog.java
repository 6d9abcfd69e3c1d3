/*
 * Wraps a lazily built Dialog that holds a message, a horizontal progress bar and a cancel button
 * for a sync that runs off the main thread. Each public call posts its view work to a main-looper
 * Handler, so calls from any thread run on the main thread in the order they were posted. Only
 * mode is written directly, as a volatile field, so getMode sees a change at once. setMessage and
 * setProgress do nothing until a posted showMode has built the views.
 */
package transfer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress of a Bluetooth sync. Mode 2 shows a message with a spinning bar, mode 3 a bar that
 * counts to 100. Calls may come from the sync threads; the views are changed on the main thread.
 * Its cancel button (or back) runs onCancel.
 */
public class SyncProgressDialog {
    private final Activity activity;
    private final Runnable onCancel;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private TextView message;
    private ProgressBar bar;
    /**
     * 0 means not shown. showMode sets the mode before its posted show runs, and dismiss resets it
     * to 0 straight away, so callers can test getMode without waiting on the main thread.
     */
    private volatile int mode = 0;

    public SyncProgressDialog(Activity activity, Runnable onCancel) {
        this.activity = activity;
        this.onCancel = onCancel;
    }

    private void build() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32, 32, 32, 32);
        message = new TextView(activity);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Determinate progress is given in percent, so the maximum is 100.
        bar.setMax(100);
        Button cancel = new Button(activity);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only runs onCancel and leaves the dialog open; closing it is up to
                // the callback, for example by calling dismiss.
                onCancel.run();
            }
        });
        box.addView(message);
        box.addView(bar);
        box.addView(cancel);
        dialog = new Dialog(activity);
        dialog.setContentView(box);
        // Touches outside don't cancel the dialog, but back still does, and it reaches onCancel
        // through the listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                onCancel.run();
            }
        });
    }

    public void showMode(final int mode, final boolean indeterminate) {
        this.mode = mode;
        main.post(new Runnable() {
            @Override
            public void run() {
                // If the activity is finishing, the show is skipped, since there is no live window
                // to attach the dialog to.
                if (activity.isFinishing()) return;
                if (dialog == null) build();
                bar.setIndeterminate(indeterminate);
                // A determinate bar restarts at 0 on each showMode.
                if (!indeterminate) bar.setProgress(0);
                dialog.show();
            }
        });
    }

    public int getMode() {
        return mode;
    }

    public void setMessage(final String text) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (message != null) message.setText(text);
            }
        });
    }

    public void setProgress(final int percent) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Posts run in order, so progress set after showMode lands after the bar exists;
                // earlier calls are dropped by the null check.
                if (bar != null) bar.setProgress(percent);
            }
        });
    }

    public void dismiss() {
        mode = 0;
        main.post(new Runnable() {
            @Override
            public void run() {
                // The isShowing check makes a repeated dismiss, or a dismiss before any show, do
                // nothing.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });
    }
}
