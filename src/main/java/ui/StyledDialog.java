package ui;

import android.app.Dialog;
import android.content.Context;

/** A Dialog built with one of the app's dialog styles. */
public class StyledDialog extends Dialog {
    public StyledDialog(Context context, int style) {
        super(context, style);
    }
}
