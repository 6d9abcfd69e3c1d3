/*
 * Builds a styled dialog from a layout and routes clicks on chosen views, or on every clickable
 * view with an id, to a Handler callback. The clicked view's id arrives in msg.arg1. Also shows a
 * plain message dialog whose OK button opens a URL.
 */
package app.todolist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import gmin.app.reservations.ds.free.R;
import ui.StyledDialog;

/** Small dialogs shared by the screens. */
public class DialogHelper {

    /**
     * A choice dialog from a layout. A tap on one of the given ids (or, with an empty array, on
     * any button of the layout) dismisses it and posts msg.arg1 = that view's id to the callback.
     */
    public static void showDialog(Activity activity, final Handler.Callback callback, int layoutRes, int[] ids,
                                  String title, int gravity, View anchor) {
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        View root = LayoutInflater.from(activity).inflate(layoutRes, null);
        dialog.setContentView(root);
        dialog.setTitle(title);
        // Gravity places the dialog window; for example Gravity.BOTTOM puts it at the bottom edge
        // of the screen.
        dialog.getWindow().setGravity(gravity);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Message msg = new Message();
                msg.arg1 = view.getId();
                // The message goes through a Handler built on the callback, so the callback runs
                // from the current thread's message queue after this click returns, not inside it.
                new Handler(callback).sendMessage(msg);
            }
        };
        if (ids != null && ids.length > 0) {
            for (int id : ids) {
                View v = root.findViewById(id);
                // Ids not present in the layout are skipped.
                if (v != null)
                    v.setOnClickListener(click);
            }
        } else {
            wireButtons(root, click);
        }
        dialog.show();
    }

    private static void wireButtons(View v, View.OnClickListener click) {
        // A Button, an ImageButton or any clickable view is wired only if it has an id, since
        // otherwise msg.arg1 would be NO_ID.
        if ((v instanceof Button || v instanceof ImageButton || v.isClickable()) && v.getId() != View.NO_ID) {
            v.setOnClickListener(click);
        }
        // Walks the whole view tree depth first, so buttons nested in layouts are found; a group
        // that was itself wired still has its children wired.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                wireButtons(g.getChildAt(i), click);
        }
    }

    /** A message with OK (opens url) and Cancel. */
    public static void showInfoDialog(final Activity activity, String title, String msg, final String url) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // If no app can open the URL, the exception is caught and nothing else
                        // happens.
                        activity.startActivity(intent);
                    } catch (Exception e) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
