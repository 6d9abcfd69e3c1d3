/*
 * Keeps a theme index under key "ati" in the "athp" preferences, and maps indexes 0 to 6 to
 * activity styles, dialog styles and theme names. switchTheme advances the index and restarts the
 * activity so that applyTheme can apply the new style; setTheme takes effect only if called before
 * the activity builds its views. Most preference reads sit inside try blocks that ignore every
 * exception. The class also holds text-style, keyboard, hint-dialog and auto-closing
 * message-dialog helpers.
 */
package app.reservations.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ui.StyledDialog;

import gmin.app.reservations.ds.free.R;

public class ThemeUtils {
    /**
     * The style argument is a text-appearance resource id; ctx is not used.
     */
    public static void setButtonStyle(Context ctx, Button b, int style) {
        b.setTextAppearance(style);
    }

    /**
     * Dialogs with no platform title view are left unchanged.
     */
    public static void applyDialogTitleStyle(Dialog dialog) {
        if (dialog.findViewById(android.R.id.title) == null)
            return;

        TextView tv = (TextView) dialog.findViewById(android.R.id.title);
        tv.setTextAppearance(R.style.dialog_menu_item_style);
    }

    public static void setTextStyle(Context ctx, TextView textView, int style) {
        textView.setTextAppearance(style);
    }

    /**
     * Returns 0 when no index has been stored yet, and -1 only if reading the preferences throws.
     * applyTheme later stores 4 for that unset case.
     */
    public static int getThemeIndex(Context ctx) {
        int ret = -1;
        try {
            SharedPreferences tsp = ctx.getSharedPreferences("athp", Context.MODE_PRIVATE);
            ret = tsp.getInt("ati", 0);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * resId is a theme attribute; it is resolved against the context's current theme, which the
     * activity's theme set by applyTheme determines, to the resource id it references. The result
     * is 0 when the attribute is unset or anything fails.
     */
    public static int getThemeResourceId(Context ctx, int resId) {
        int ret = 0;
        try {
            SharedPreferences tsp = ctx.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = tsp.getInt("ati", 0);
            Resources.Theme theme = ctx.getTheme();
            int[] attrs = new int[]{resId};
            TypedArray ta = theme.obtainStyledAttributes(attrs);
            ret = ta.getResourceId(0, 0);
            ta.recycle();
        } catch (Exception e) {
        }
        return ret;
    }

    public static int getThemeColor(Context ctx, int resId) {
        int ret = 0;
        try {
            SharedPreferences tsp = ctx.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = tsp.getInt("ati", 0);
            Resources.Theme theme = ctx.getTheme();
            int[] attrs = new int[]{resId};
            TypedArray ta = theme.obtainStyledAttributes(attrs);
            // The inner catch keeps the result at 0 when the attribute does not resolve to a
            // color, and it still lets the TypedArray be recycled.
            try {
                ret = ta.getColor(0, 0);
            } catch(Exception ea) {}
            ta.recycle();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * context must be an Activity because of the cast. The keyboard is hidden only when the
     * focused view is an EditText or AutoCompleteTextView. Hiding uses the given view's window
     * token, and focus is cleared from that given view, not from the focused one.
     */
    public static void hideKeyboard(Context context, View view) {
        Activity activity = (Activity) context;
        if (activity.getCurrentFocus() != null && (activity.getCurrentFocus() instanceof EditText || activity.getCurrentFocus() instanceof AutoCompleteTextView)) {
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    public static void applyDialogTheme(Activity activity) {
        int style;
        try {
            SharedPreferences tsp = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = tsp.getInt("ati", 0);
            // Index values outside 0 to 6 return without calling setTheme, so the activity keeps
            // its declared theme.
            switch (ati) {
                case 0:
                    style = R.style.Local_CUSTOM_BLACK_DLG;
                    break;
                case 1:
                    style = R.style.Local_CUSTOM_DARK_BLUE_DLG;
                    break;
                case 2:
                    style = R.style.Local_CUSTOM_GRAPHITE_DLG;
                    break;
                case 3:
                    style = R.style.Local_CUSTOM_DARK_PURPLE_DLG;
                    break;
                case 4:
                    style = R.style.Local_CUSTOM_LIGHT_BLUE_DLG;
                    break;
                case 5:
                    style = R.style.Local_CUSTOM_LIGHT_BLUE2_DLG;
                    break;
                case 6:
                    style = R.style.Local_CUSTOM_LIGHT_BLUE3_DLG;
                    break;
                default:
                    return;
            }

            activity.setTheme(style);
        } catch (Exception e) {
        }
    }

    public static void applyTheme(Activity activity) {
        int style;
        try {
            SharedPreferences tsp = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = tsp.getInt("ati", -1);
            // On first run nothing is stored, so index 4 is chosen and written with commit, which
            // saves it synchronously, so later reads see 4 instead of their default.
            if (ati == -1) {
                ati = 4;
                SharedPreferences.Editor editor = tsp.edit();
                editor.putInt("ati", 4);
                editor.commit();
            }
            switch (ati) {
                case 0:
                    style = R.style.Local_CUSTOM_BLACK;
                    break;
                case 1:
                    style = R.style.Local_CUSTOM_DARK_BLUE;
                    break;
                case 2:
                    style = R.style.Local_CUSTOM_GRAPHITE;
                    break;
                case 3:
                    style = R.style.Local_CUSTOM_DARK_PURPLE;
                    break;
                case 4:
                    style = R.style.Local_CUSTOM_LIGHT_BLUE;
                    break;
                case 5:
                    style = R.style.Local_CUSTOM_LIGHT_BLUE2;
                    break;
                case 6:
                    style = R.style.Local_CUSTOM_LIGHT_BLUE3;
                    break;
                default:
                    return;
            }

            activity.setTheme(style);
        } catch (Exception e) {
        }
    }

    /**
     * An index outside 0 to 6 leaves the button's existing text as it is.
     */
    public static void setThemeNameButton(Activity activity, Button butn) {
        try {
            SharedPreferences tsp = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            int ati = tsp.getInt("ati", 0);
            String nm = null;
            switch (ati) {
                case 0:
                    nm = activity.getString(R.string.text_uiTheme0_name);
                    break;
                case 1:
                    nm = activity.getString(R.string.text_uiTheme1_name);
                    break;
                case 2:
                    nm = activity.getString(R.string.text_uiTheme2_name);
                    break;
                case 3:
                    nm = activity.getString(R.string.text_uiTheme3_name);
                    break;
                case 4:
                    nm = activity.getString(R.string.text_uiTheme4_name);
                    break;
                case 5:
                    nm = activity.getString(R.string.text_uiTheme5_name);
                    break;
                case 6:
                    nm = activity.getString(R.string.text_uiTheme6_name);
                    break;
                default:
                    return;
            }
            butn.setText(nm);
        } catch (Exception e) {
        }
    }

    /**
     * Shows a cancelable hint dialog with its dnsa_rl section hidden. Each text view appears only
     * when its text is non-null and non-empty. Pressing OK posts a Message with arg1 equal to 1
     * when a callback was given and then dismisses the dialog; closing it any other way posts
     * nothing.
     */
    public static void showUsageHint(Context ctx, String textWhite, String textBlue, Handler.Callback callback) {
        final StyledDialog dialog = new StyledDialog(ctx, R.style.notitle_dialog_style);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.usage_hint_dlg);

        dialog.findViewById(R.id.dnsa_rl).setVisibility(View.GONE);
        dialog.setCancelable(true);
        if (textWhite != null && !textWhite.isEmpty())
            ((TextView) dialog.findViewById(R.id.hint_tv_white)).setText(textWhite);
        else
            dialog.findViewById(R.id.hint_tv_white).setVisibility(View.GONE);

        if (textBlue != null && !textBlue.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.hint_tv_blue)).setText(textBlue);
            dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.VISIBLE);
        } else
            dialog.findViewById(R.id.hint_tv_blue).setVisibility(View.GONE);

        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    Handler h = new Handler(callback);
                    Message msg = new Message();
                    msg.arg1 = 1;
                    h.sendMessage(msg);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a non-cancelable message, then cancels it after 1200 ms if it is still showing. The
     * dialog is returned so the caller can close it sooner. The Handler binds to the calling
     * thread, which therefore needs a looper.
     */
    public static Dialog showMessageDialog(Context c, String msg) {
        final Dialog dialog = new Dialog(c);
        dialog.setContentView(R.layout.tmessage);
        // The catch absorbs a missing title view, as findViewById then returns null.
        try {
            TextView tv = (TextView) dialog.findViewById(android.R.id.title);
            tv.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        ThemeUtils.applyDialogTitleStyle(dialog);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.alert_text1)).setText(msg);
        dialog.show();

        // autoclose
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing())
                    try {
                        dialog.cancel();
                    } catch (Exception ea) {
                    }
            }
        }, 1200);

        return dialog;
    }

    public static void switchTheme(Activity activity) {
        try {
            SharedPreferences tsp = activity.getSharedPreferences("athp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = tsp.edit();
            int ati = tsp.getInt("ati", 0);
            // Cycles through 0 to 6 and wraps around: 3 becomes 4, 6 becomes 0, and an unset index
            // reads as 0 and becomes 1.
            ++ati;
            if (ati > 6)
                ati = 0;
            editor.putInt("ati", ati);
            editor.commit();
        } catch (Exception e) {
        }

        // Shows the progress overlay during the 300 ms delay, so the current layout must contain
        // both views.
        activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
        final Activity activity1 = activity;
        // restart the activity so the new theme is applied
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reports RESULT_OK to any activity that started this one for a result, then
                // starts a new instance of the same class so applyTheme runs again with the new
                // index.
                activity1.setResult(Activity.RESULT_OK);
                activity1.finish();
                activity1.startActivity(new Intent(activity1, activity1.getClass()));
                activity1.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 300);
    }
}
