/*
 * Shows a date-bounded, text-filtered timeline of entries that belong to one parent record, taken
 * from the "pi" extra. Two header buttons open DatePickerAct with request code 9300, and the
 * picked day is written back into fromDate or toDate in onActivityResult. The add button opens
 * ActTimeLineEntryEdit with request code 9301. Each change to the dates or the filter text, each
 * successful edit result and each onStart calls loadEntries. loadEntries re-queries TimelineDao
 * and refills the shared entries list that the TimelineAdapter displays.
 */
package gmin.app.reservations.ds.free.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ds.free.DatePickerAct;
import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.reservations.core.AdConsentHelper;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.ExpiryTracker;
import app.reservations.core.RowValues;
import app.reservations.core.ThemeUtils;
import app.reservations.core.TimelineDao;
import app.reservations.core.UserTable;

import timelineview.TimelineAdapter;
import timelineview.TimelineEntry;

public class ActTimeLine extends Activity
{
    // handlers
    private DatabaseHelper dbHelper;
    private Handler handler;

    // ui
    private Activity activity;
    /**
     * Base request code: the date pickers use 9300 and the new-entry screen uses 9301, and
     * onActivityResult tells the two apart by the +1 offset.
     */
    private final int requestCode = 9300;

    /**
     * Read from the "pi" extra in onCreate; it scopes both the query and the adapter.
     */
    private long parentId;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<TimelineEntry> entries;
	/**
	 * Inclusive query bounds in epoch millis, initialised in onCreate and changed only by
	 * date-picker results.
	 */
	private Calendar fromDate;
	private Calendar toDate;
    private String filter;
    private AdView adView;

    // flags
    private boolean loaded;

    public ActTimeLine()
    {
        activity = this;
        entries = new ArrayList<>();
        filter=null;
        loaded = false;
    }

    /**
     * Rebuilds the list from the filter box and the current date range. It needs onCreate to have
     * set fromDate, toDate and recyclerView first.
     */
    private void loadEntries() {
        AutoCompleteTextView tw=(AutoCompleteTextView) findViewById(R.id.filter_input);
        String filterText = tw.getText().toString();
        String filter = filterText;
        // escape LIKE wildcards for the query
        if(filter!= null && !filter.isEmpty()) filter =filter.replace("%","\\%");
        if(filter!= null && !filter.isEmpty()) filter =filter.replace("_","\\_");
        if (filter==null)
            filter="";


        long from=fromDate.getTimeInMillis();
        long to=toDate.getTimeInMillis();

        // Cleared first so that repeated reloads do not add duplicate rows.
        entries.clear();
        List<RowValues> rows = TimelineDao.queryEntries(this.activity,dbHelper,parentId, from,to,filter);
        // Each row goes in at index 0, which reverses the order the query returns, so the last row
        // returned is shown at the top.
        for (RowValues rv:rows)
            entries.add(0,new TimelineEntry(rv.getRowId(), rv.getValues().getAsLong(getString(R.string.tc_tmln_ts)), rv.getValues().getAsString(getString(R.string.tc_tmln_title)), rv.getValues().getAsString(getString(R.string.tc_tmln_note)) ));

        // create the adapter on first load, otherwise only update its filter
        if(adapter==null)
        {
            // The adapter gets the raw typed text, not the escaped query string.
            adapter = new TimelineAdapter(this, dbHelper, entries, parentId);
            ((TimelineAdapter)adapter).setFilter(filterText);
            recyclerView.setAdapter(adapter);
        }
        else
            ((TimelineAdapter)adapter).setFilter(filterText);
        // Runs in both branches because the list was changed in place behind the adapter.
        adapter.notifyDataSetChanged();
    }

    private void updateDateButtons()
    {
        ((TextView)findViewById(R.id.hdr_from_date_btn)).setText(DateTimeFormatter.formatDate(this.activity,fromDate));
        ((TextView)findViewById(R.id.hdr_to_date_btn)).setText(DateTimeFormatter.formatDate(this.activity,toDate));
    }

    /**
     * Handles results from both the date picker and the entry editor, which are told apart by
     * extras and request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode)
        {
            // -1 is Activity.RESULT_OK; cancelled or other result codes leave the range and list
            // unchanged.
            case -1:
                if (data!=null && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d"))
                {
                    // "svi" echoes back the id of the button that opened the picker; any other
                    // value updates the end date.
                    if (data.getIntExtra("svi",-1)== R.id.hdr_from_date_btn)
                    {
                        fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                        fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                        fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                        // The start snaps to 00:00:00 of the picked day and the end, below, to
                        // 23:59:59, so the whole of both days is covered.
                        fromDate.set(Calendar.HOUR_OF_DAY,0);
                        fromDate.set(Calendar.MINUTE,0);
                        fromDate.set(Calendar.SECOND,0);
                    }
                    else
                    {
                        toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                        toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                        toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                        toDate.set(Calendar.HOUR_OF_DAY,23);
                        toDate.set(Calendar.MINUTE,59);
                        toDate.set(Calendar.SECOND,59);
                    }
                    updateDateButtons();
                }
                else
                    if (requestCode != this.requestCode+1 )
                        break;
                this.loadEntries();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timeline_act);

        // The banner is loaded and shown only while no renewal is needed; otherwise it is hidden
        // and adView stays null.
        if (!ExpiryTracker.needsRenewal(this)) {
            AdConsentHelper adConsentHelper = new AdConsentHelper();
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adConsentHelper.buildAdRequest(this));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        // Without a parent id there is nothing to show, so the screen closes before any setup.
        if (!this.getIntent().hasExtra("pi")) {
            this.finish();
            return;
        }

        parentId = getIntent().getLongExtra("pi", -1);
        dbHelper = new DatabaseHelper(this.getApplicationContext());
        handler = new Handler();
        loaded = false;

        if (this.getIntent() != null) {
            this.getIntent().hasExtra("md");
        }

// from date init
        fromDate = Calendar.getInstance();
        // The default start is twenty days before today at 00:00:00.000.
        fromDate.set(Calendar.MILLISECOND, 0);
        fromDate.set(Calendar.SECOND,0);
        fromDate.set(Calendar.MINUTE,0);
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        fromDate.add(Calendar.DAY_OF_MONTH, -20);

// todate init
        toDate = Calendar.getInstance();
        // The default end is later today, so entries from today fall inside the range.
        toDate.set(Calendar.MILLISECOND, 0);
        toDate.set(Calendar.SECOND,50);
        toDate.set(Calendar.MINUTE,59);
        toDate.set(Calendar.HOUR_OF_DAY, 23);


        ((TextView) findViewById(R.id.hdr_title_tv)).setText(UserTable.getDisplayName(this, dbHelper, parentId, 2));

        updateDateButtons();

        // Both date buttons share request code 9300. The current day is sent as the picker's start
        // value, with the month as Calendar's zero-based number.
        findViewById(R.id.hdr_from_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), DatePickerAct.class);
                i.putExtra("svi", R.id.hdr_from_date_btn);
                i.putExtra("y", fromDate.get(Calendar.YEAR));
                i.putExtra("m", fromDate.get(Calendar.MONTH));
                i.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(i, requestCode);
            }
        });

        findViewById(R.id.hdr_to_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), DatePickerAct.class);
                i.putExtra("svi", R.id.hdr_to_date_btn);
                i.putExtra("y", toDate.get(Calendar.YEAR));
                i.putExtra("m", toDate.get(Calendar.MONTH));
                i.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(i, requestCode);
            }
        });

        AutoCompleteTextView tw=(AutoCompleteTextView) findViewById(R.id.filter_input);
        // Every edit of the filter text triggers a full re-query, one per keystroke.
        tw.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                loadEntries();
            }
        });

        findViewById(R.id.add_new_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "pi" is passed and no "id", so the editor creates a new entry. Its
                // RESULT_OK comes back under code 9301 and triggers a reload.
                Intent i = new Intent(ActTimeLine.this.activity, ActTimeLineEntryEdit.class);
                i.putExtra("pi",parentId);
                startActivityForResult(i,requestCode+1);
            }
        });


        // The adapter is attached later, on the first loadEntries call.
        layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onDestroy() {
        // The ad view's lifecycle follows the activity's; each call is guarded because adView is
        // null when the banner was hidden.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onStart() {
        // The list is reloaded each time the screen becomes visible again, which picks up changes
        // made in other screens.
        super.onStart();
        entries.clear();
        loadEntries();
    }
}
