/*
 * Lets the user set only the closing comment of the history row named by the "id" extra, and
 * cancels when that extra is missing. It shows the entry's completion date and, if present, its
 * title. The "md" extra picks the full-screen theme (0) or the dialog theme (any other value). OK
 * writes the comment through HistoryRepository.updateHistory, hides the keyboard and finishes with
 * RESULT_OK.
 */
package gmin.app.reservations.ds.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;

import java.util.Calendar;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.HistoryRepository;
import app.reservations.core.ThemeUtils;

public class DlgAddHistClosingComment extends Activity {
    // 1. Initialize
    private Activity host = this;
    DatabaseHelper dbHelper         = null;
    Handler handler           = null;

    long entryId = -1;
    int mode = 1;   //0 - full-screen theme; otherwise dialog theme
    boolean entryLoaded = false;

    //=====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entryId = getIntent().getLongExtra("id", -1);
        mode = getIntent().getIntExtra("md", 1);

        // The theme is applied before setContentView so that the layout is inflated with it.
        if(0 == mode)
            ThemeUtils.applyTheme(host);
        else  // --- if(0 == mode)
            ThemeUtils.applyDialogTheme(host);
        // --- if(0 == mode)

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_history_entry_dlg);

        // This check comes after setContentView. Finishing here leaves dbHelper null, so onDestroy
        // skips the close.
        if(-1 == entryId) {
            host.setResult(RESULT_CANCELED);
            host.finish();
            return;
        }

        dbHelper = new DatabaseHelper(host.getApplicationContext());
        handler = new Handler();

        // The layout's description line is hidden, and the comment box is at least four lines
        // tall.
        findViewById(R.id.entry_desc_tv).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.comment_et)).setMinLines(4);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveComment(v.getId());
            }
        });
    }

    /**
     * Only the closing comment is written; the completion time is never changed here. A null text
     * is stored as an empty string.
     */
    private void saveComment(int pressedViewId) {
        ContentValues newValues = new ContentValues();

        String currStr = ((EditText)findViewById(R.id.comment_et)).getText().toString();
        if(null == currStr) currStr = "";
        newValues.put(host.getString(R.string.tc_hist_closing_comment), currStr);

        HistoryRepository.updateHistory(entryId, newValues,
                host, dbHelper);

        hideKeyboard();
        setResult(RESULT_OK);
        finish();
    }

    private void hideKeyboard() {
        if(null != host.getCurrentFocus() && host.getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager)
                    host.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(host.getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected void onDestroy() {
        SQLiteOpenHelper helper = dbHelper;
        if(null != helper)
            helper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onStart(){
        super.onStart();
        // Fills the fields from the stored row on the first start only, so typed text is kept.
        if(!entryLoaded) {
            loadEntry();
            entryLoaded = true;
        }
    }

    /**
     * Returns without filling anything when the row cannot be read. The header shows the
     * completion date without a time. The title view is hidden when the stored title is null or
     * empty.
     */
    private void loadEntry() {
        ContentValues ret = HistoryRepository.readHistoryValues(entryId, host, dbHelper);
        if(null == ret) return ;

        //Show Complete bar
        Calendar completeTime_cal = Calendar.getInstance();
        completeTime_cal.setTimeInMillis(ret.getAsLong(getString(R.string.tc_hist_complete_ts)));
        ((TextView)findViewById(R.id.hdr_label)).setText(
                DateTimeFormatter.formatDate(host, completeTime_cal));

        String title ;
        if(null != ret.getAsString(host.getString(R.string.tc_hist_title))
                && !ret.getAsString(host.getString(R.string.tc_hist_title)).isEmpty()) {
            title = ret.getAsString(host.getString(R.string.tc_hist_title));
        }
        else {
            title = "";
        }

        //Entry Title
        if(!title.isEmpty()) {
            ((TextView)findViewById(R.id.entry_title_tv)).setText(title);
        }
        else
            ((TextView)findViewById(R.id.entry_title_tv)).setVisibility(View.GONE);

        ((EditText)findViewById(R.id.comment_et))
                .setText(ret.getAsString(host.getString(R.string.tc_hist_closing_comment)));
        hideKeyboard();
    }
}
