/*
 * Edits one timeline entry for the parent given by the "pi" extra. With an "id" extra it loads and
 * updates that entry and offers delete; without one it creates a new entry stamped with the
 * current minute. Fields are filled once, on the first onStart. ok_btn saves and cancel_btn
 * leaves. Save and delete finish with result -1, while cancel returns RESULT_CANCELED.
 */
package gmin.app.reservations.ds.free.timeline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;

import java.util.Calendar;

import app.reservations.core.ConfirmDialogs;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.FooterAnimator;
import app.reservations.core.ThemeUtils;
import app.reservations.core.TimelineDao;

public class ActTimeLineEntryEdit extends Activity
{
    // handlers
    private DatabaseHelper dbHelper;

    // ui
    private FooterAnimator footerAnimator;
    private Activity activity;

    private long parentId;
    /**
     * -1 marks a new entry, and it selects insert or update in saveEntry.
     */
    private long entryId;
    /**
     * Starts false; it makes loadFields run only on the first onStart.
     */
    private boolean fieldsLoaded;

    /**
     * For an existing entry it copies the stored title, note and timestamp into the views. For a
     * new entry it clears the fields and labels the header with today's date.
     */
    private void loadFields() {
        // recover previous values
        Calendar dateTime = Calendar.getInstance();
        if (entryId != -1) {
            ContentValues rValues = TimelineDao.readValues(entryId,activity,dbHelper);
            dateTime.setTimeInMillis(rValues.getAsLong(getString(R.string.tc_tmln_ts)));
            ((EditText) findViewById(R.id.title_et)).setText(rValues.getAsString(getString(R.string.tc_tmln_title)));
            ((EditText) findViewById(R.id.note_et)).setText(rValues.getAsString(getString(R.string.tc_tmln_note)));
        }
        else {
            ((EditText) findViewById(R.id.title_et)).setText("");
            ((EditText) findViewById(R.id.note_et)).setText("");
        }
        ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormatter.formatDate(activity,dateTime));
    }

    /**
     * msg.arg1 carries the id of the button pressed in the confirm dialog; only ok_btn deletes,
     * and only for an existing entry.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1== R.id.ok_btn)
                if (entryId!=-1)
                {
                    TimelineDao.deleteById(entryId,activity,dbHelper);
                    setResult(-1);
                    finish();
                }
            return false;
        }
    };

    /**
     * Only ok_btn saves. It returns false only when nothing was typed.
     */
    public boolean saveEntry(View v)
    {
        Intent data = new Intent();
        if (v.getId()== R.id.ok_btn)
        {
            ContentValues values = new ContentValues();
            // Sum of title and note lengths, used to reject a save where both are empty.
            int len=0;

            String text = ((EditText) findViewById(R.id.title_et)).getText().toString();
            if(text==null) text="";else len+=text.length();
            values.put(getString(R.string.tc_tmln_title),text);

            text = ((EditText) findViewById(R.id.note_et)).getText().toString();
            if(text==null) text="";else len+=text.length();
            values.put(getString(R.string.tc_tmln_note),text);

            // Both fields are empty, so a dialog is shown and the screen stays open with nothing
            // written.
            if (len==0)
            {
                ThemeUtils.showMessageDialog(this,"?");
                return false;
            }

            values.put(getString(R.string.tc_tmln_note), text);
            values.put(getString(R.string.tc_tmln_parent_id), parentId);

            // On update the values have no timestamp, so the entry keeps its stored time.
            if (this.entryId !=-1)
                TimelineDao.updateEntry(entryId,values,this,dbHelper);
            else {
                // New entries are stamped to the current minute; for example 14:07:42.318 is
                // stored as 14:07:00.000.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.MILLISECOND,0);
                c.set(Calendar.SECOND,0);
                values.put(getString(R.string.tc_tmln_ts), c.getTimeInMillis());
                TimelineDao.insertEntry(values,this,dbHelper);
            }
            // Result -1 with request code 9301 makes ActTimeLine reload its list.
            setResult(-1,data);
            finish();

        }
        return true;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;
        ThemeUtils.applyTheme(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline_item);

        // Both ids start at -1 so that a missing extra leaves them meaning "none".
        entryId = parentId = -1;
        if (this.getIntent() != null)
            parentId =this.getIntent().getLongExtra("pi",-1);
        // Without a parent there is nowhere to attach an entry, so the screen closes.
        if (parentId == -1){
            finish();
            return;	        
        }

        // The delete button is wired only when editing an existing entry; for a new entry it is
        // removed from the footer.
        if (getIntent()!=null && getIntent().hasExtra("id"))
        {
            entryId = getIntent().getLongExtra("id", -1);
            ((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialogs.showConfirmDeleteDialog(v,"?","",deleteCallback,false);
                }
        });}
        else ((LinearLayout) findViewById(R.id.footer_btns_layout)).removeView(findViewById(R.id.delete_btn));

        // Created after the early-finish checks, which is why onDestroy checks for null before
        // closing it.
        dbHelper = new DatabaseHelper(activity);

        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry(v);
            }
        });

        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling writes nothing, and ActTimeLine ignores this result.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        footerAnimator = new FooterAnimator();
        footerAnimator.setupFooterMenu(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the helper this activity opened in onCreate.
        if (dbHelper!=null) dbHelper.close();
    }

    @Override protected void onStart()
    {
        super.onStart();
        // Runs on the first start only, so text typed before the screen was hidden is kept.
        if (!fieldsLoaded) {
            loadFields();
            fieldsLoaded = true;
        }
    }



}
