/*
 * Lets the user edit one stored history row, chosen by the "id" long extra, and finishes with
 * RESULT_CANCELED when that extra is missing. The first onStart fills the header date and the
 * comment box from HistoryRepository. Tapping the header opens DatePickerAct, and a date it
 * returns is kept in completeTime. OK writes the closing comment, and the completion time when it
 * is known, back through updateHistory. The top-right button deletes the row after a confirmation.
 * A save or a delete ends with RESULT_OK, and Cancel ends with RESULT_CANCELED.
 */
package gmin.app.reservations.ds.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.reservations.core.ConfirmDialogs;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.FooterAnimator;
import app.reservations.core.HistoryRepository;
import app.reservations.core.ThemeUtils;
import app.history.footer.FooterBinder;

import gmin.app.reservations.ds.free.DatePickerAct;
import gmin.app.reservations.ds.free.R;

import java.util.Calendar;

public class ActEditHistoryEntry  extends Activity {
    // 1. Initialize
    private Activity host = this;
    DatabaseHelper dbHelper         = null;
    Handler handler           = null;

    /**
     * -1 means no id was passed in; onCreate then cancels and finishes.
     */
    long entryId = -1;
    /**
     * Completion time in epoch milliseconds, or -1 while it is still unknown. loadEntry reads the
     * stored value only while this is -1, so a date the user has already picked is never
     * overwritten.
     */
    long completeTime = -1;
    boolean entryLoaded = false;

    private FooterAnimator footerAnimator;

    //=====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(host);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_history_entry);

        // 3. Create Database Object and Handler for callback communication.
        entryId = getIntent().getLongExtra("id", -1);
        // Returning here leaves dbHelper null, so onDestroy skips closing it.
        if(-1 == entryId) {
            host.setResult(RESULT_CANCELED);
            host.finish();
            return;
        }
        dbHelper = new DatabaseHelper(host.getApplicationContext());
        handler = new Handler();

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent retI = new Intent();
                host.setResult(Activity.RESULT_CANCELED, retI);
                host.finish();
            }
        });
        findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // okCallback does the actual delete once the dialog reports the confirm button.
                ConfirmDialogs.showConfirmDeleteDialog(v, "?", "",
                        okCallback, false);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveEntry(v.getId());
            }
        });
        findViewById(R.id.hdr_label).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker is not opened until a completion time has been loaded or chosen. It
                // receives year, zero-based month and day, plus the header view id under "svi".
                if(-1 == completeTime) return;
                Calendar selDate = Calendar.getInstance();
                selDate.setTimeInMillis(completeTime);
                Intent retI = new Intent(host.getApplicationContext(), DatePickerAct.class);
                retI.putExtra("svi", R.id.hdr_label);
                retI.putExtra("y", selDate.get(Calendar.YEAR));
                retI.putExtra("m", selDate.get(Calendar.MONTH));
                retI.putExtra("d", selDate.get(Calendar.DAY_OF_MONTH));
                host.startActivityForResult(retI, 13926);
            }
        });

        footerAnimator = new FooterAnimator();
        footerAnimator.setupFooterMenu(host);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The picker's reply must carry all six keys, but only y, m and d are read. The resultCode
        // is not checked.
        if(13926 == requestCode) {
            if(null != intent && intent.hasExtra("y") && intent.hasExtra("fy")
                    && intent.hasExtra("m") && intent.hasExtra("fm")
                    && intent.hasExtra("d") && intent.hasExtra("fd")) {

                Calendar rightNow = Calendar.getInstance();
                rightNow.set(Calendar.MILLISECOND, 0);
                // Calendar.set(y, m, d, 0, 0) sets the hour and minute to 0, and MILLISECOND was
                // zeroed just above. The header therefore shows a date only.
                rightNow.set(intent.getIntExtra("y", -1), intent.getIntExtra("m", -1),
                        intent.getIntExtra("d", -1), 0, 0);
                completeTime = rightNow.getTimeInMillis();

                TextView currentTV = ((TextView)host.findViewById(R.id.hdr_label));
                currentTV.setText(DateTimeFormatter.formatDate(host, rightNow));
            }
        }
    }

    /**
     * The comment is always written, as an empty string when there is none. The completion time is
     * added only when known, so an unknown time leaves the stored one unchanged.
     */
    private void saveEntry(int pressedViewId) {
        ContentValues newValues = new ContentValues();

        String currStr = ((EditText)findViewById(R.id.comment_et)).getText().toString();
        if(null == currStr) currStr = "";
        newValues.put(host.getString(R.string.tc_hist_closing_comment), currStr);

        if(-1 != completeTime)
            newValues.put(host.getString(R.string.tc_hist_complete_ts), completeTime);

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

    /**
     * Closes the helper only if onCreate got as far as creating it.
     */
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
     * Deletes the row and finishes only when the dialog reports the ok_btn id in arg1. Any other
     * button leaves everything as it is.
     */
    Handler.Callback okCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int which = msg.arg1;
            switch (which) {
                case R.id.ok_btn:
                    HistoryRepository.deleteHistory(entryId, host, dbHelper);
                    host.setResult(RESULT_OK);
                    host.finish();
                    return false;
            }
            return false;
        }
    };


    /**
     * Does nothing if the row cannot be read.
     */
    private void loadEntry() {
        ContentValues ret = HistoryRepository.readHistoryValues(entryId, host, dbHelper);
        if(null == ret) return ;

        //Show Complete bar
        String currString = "";

        //-- Complete TimeStamp
        Calendar completeTime_cal;
        completeTime_cal = Calendar.getInstance();
        if(-1 == this.completeTime)
            this.completeTime = ret.getAsLong(getString(R.string.tc_hist_complete_ts));
        completeTime_cal.setTimeInMillis(this.completeTime);

        // Both fields are non-negative, so the sum is 0 only at exactly 00:00. For example, 09:30
        // gives 39 and shows date and time, while midnight shows the date alone.
        if(completeTime_cal.get(Calendar.HOUR_OF_DAY) + completeTime_cal.get(Calendar.MINUTE) == 0)
            currString = DateTimeFormatter.formatDate(host, completeTime_cal);
        else
            currString = DateTimeFormatter.formatDateTime(host, completeTime_cal);
        ((TextView)findViewById(R.id.hdr_label)).setText(currString);

        currString = ret.getAsString(host.getString(R.string.tc_hist_closing_comment));
        ((EditText)findViewById(R.id.comment_et)).setText(currString);

        // Fills the shared footer views with the details of this entry.
        new FooterBinder().bindFooter(host, dbHelper, entryId);
        hideKeyboard();
    }

}
