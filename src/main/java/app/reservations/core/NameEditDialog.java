/*
 * Shows a popup with one text field prefilled from a given string. When OK is tapped, it closes
 * the popup and passes the trimmed field text to a Handler.Callback as a Message. Titles that
 * begin with either of two resource strings switch the field to visible-password input capped at
 * 32 characters.
 */
package app.reservations.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;

import ui.PopupDialog;

public class NameEditDialog {


    /**
     * Wraps the text in a Message, with obj holding the text and arg1 the given view's id. It
     * posts the message through a new Handler bound to the calling thread's looper, so the
     * callback runs later on that thread, not inside this call. The result is always true.
     */
    public static boolean sendText(
            final String __text,
            final View __parent,
            final Handler.Callback __cb
    ){
        Handler h=new Handler(__cb);
        Message m=new Message();
        m.arg1=__parent.getId();
        m.obj=__text;
        h.sendMessage(m);
        return true;
    }

    public static void showNameEditDialog(
            final Activity __context,
            final View __parent,
            final String __title,
            final String __text,
            final Handler.Callback __cb
    ) {
        PopupDialog pd = new PopupDialog();
        pd.create(__context, R.layout.name_edit_dlg);
        final View root = pd.getContentView();
        final PopupWindow pw = pd.getPopupWindow();
        pd.setTitle(__title);


        TextView e = root.findViewById(R.id.et_lbl);
        e.setVisibility(View.GONE);
        // The match is by prefix, so a title that only starts with one of these strings still gets
        // the password settings.
        if( __title.startsWith(
                __context.getString(R.string.text_NewPasswordC)
            ) ||
            __title.startsWith(
                __context.getString(R.string.text_PasswordC)
            )
        ){
            EditText ne=root.findViewById(R.id.name_edit)
                    ;
            ne.setInputType(
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                            InputType.TYPE_CLASS_TEXT
            );
            ne.setHint(R.string.text_hintMax32Letters);
            ne.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(32) });
        }

        EditText et = root.findViewById(R.id.name_edit);
        et.setText(__text.trim());


        View okBtn = root.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read after dismissing. Because the clicked view is passed on rather
                // than __parent, arg1 of the message carries the OK button's id.
                pw.dismiss();

                EditText ete  = root.findViewById(R.id.name_edit);
                final String s_t = ete.getText().toString().trim();
                sendText(s_t, view, __cb);
            }
        });

        pd.show(__context, __parent, ThemeUtils.getThemeIndex(__context));
    }
}
