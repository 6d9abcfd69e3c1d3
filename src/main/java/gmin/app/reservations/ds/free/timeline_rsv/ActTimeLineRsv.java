/*
 * Lists history entries whose time falls in a chosen date range, drawn by a TimelineAdapter over
 * the rows HistoryRepository returns. fromDate and toDate are the shared state, and each header
 * button opens DatePickerAct for one of them. Every returned pick or finished edit calls reload.
 * reload relabels the buttons and builds a fresh adapter from a new query.
 */
package gmin.app.reservations.ds.free.timeline_rsv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.HistoryRepository;
import app.reservations.core.ThemeUtils;
import app.timeline.adapter.TimelineAdapter;

import gmin.app.reservations.ds.free.DatePickerAct;
import gmin.app.reservations.ds.free.R;

/**
 * History timeline of completed reservations and tasks between two dates (default: the last 31
 * days). Rows expand to the stored details and open ActEditHistoryEntry (result 9301).
 */
public class ActTimeLineRsv extends Activity {
    /**
     * PICK_DATE serves both date buttons; the svi extra tells them apart.
     */
    private static final int PICK_DATE = 9300;
    private static final int EDIT_ENTRY = 9301;

    private DatabaseHelper dbHelper;
    private RecyclerView recyclerView;
    private final Calendar fromDate = Calendar.getInstance();
    private final Calendar toDate = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tasks_timeline_rsv_act);
        dbHelper = new DatabaseHelper(getApplicationContext());

        // The range starts 31 days back at 00:00:00.000 and ends today at 23:59:59.999. Opened on
        // 10 April at 15:20, it covers 10 March 00:00:00.000 to 10 April 23:59:59.999.
        fromDate.add(Calendar.DAY_OF_MONTH, -31);
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        fromDate.set(Calendar.MINUTE, 0);
        fromDate.set(Calendar.SECOND, 0);
        fromDate.set(Calendar.MILLISECOND, 0);
        toDate.set(Calendar.HOUR_OF_DAY, 23);
        toDate.set(Calendar.MINUTE, 59);
        toDate.set(Calendar.SECOND, 59);
        toDate.set(Calendar.MILLISECOND, 999);

        recyclerView = findViewById(R.id.rows_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        wireDateButton(R.id.hdr_from_date_btn, fromDate);
        wireDateButton(R.id.hdr_to_date_btn, toDate);
        reload();
    }

    private void wireDateButton(final int id, final Calendar date) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), DatePickerAct.class);
                // The button's view id goes out as svi and is read back in onActivityResult to
                // choose which date to change.
                i.putExtra("svi", id);
                i.putExtra("y", date.get(Calendar.YEAR));
                i.putExtra("m", date.get(Calendar.MONTH));
                i.putExtra("d", date.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(i, PICK_DATE);
            }
        });
    }

    private void reload() {
        ((TextView) findViewById(R.id.hdr_from_date_btn)).setText(DateTimeFormatter.formatDate(this, fromDate));
        ((TextView) findViewById(R.id.hdr_to_date_btn)).setText(DateTimeFormatter.formatDate(this, toDate));
        // Each reload replaces the adapter with one built from a fresh query, so the list shows
        // the current range and any edits.
        recyclerView.setAdapter(new TimelineAdapter(this, dbHelper,
                HistoryRepository.queryHistoryInRange(this, dbHelper, fromDate.getTimeInMillis(), toDate.getTimeInMillis())));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // A pick is applied only when y, m and d are all present. An svi other than the from
        // button changes toDate.
        if (requestCode == PICK_DATE && data != null && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
            Calendar c = data.getIntExtra("svi", -1) == R.id.hdr_from_date_btn ? fromDate : toDate;
            // Only the year, month and day change, so fromDate keeps 00:00:00.000, toDate keeps
            // 23:59:59.999, and the range still covers whole days.
            c.set(data.getIntExtra("y", c.get(Calendar.YEAR)), data.getIntExtra("m", c.get(Calendar.MONTH)),
                    data.getIntExtra("d", c.get(Calendar.DAY_OF_MONTH)));
        }
        // Both a date pick and a finished edit reload the list; other request codes are ignored.
        if (requestCode == PICK_DATE || requestCode == EDIT_ENTRY) {
            reload();
        }
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
