/*
 * Drives one closed history entry through its whole life under Robolectric. The row is inserted
 * straight through the repository, and the closing-comment dialog writes a comment into it. The
 * log, opened from the settings screen, lists the row and shows its details in a footer. A ticked
 * checkbox plus a confirmed delete then removes it from both the database and the list. The
 * database must be initialised and upgraded before the insert, and the main looper is idled after
 * each step that posts work.
 */
package gmin.app.reservations.ds.free.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.db.DbUpgrader;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.HistoryRepository;
import app.reservations.core.SettingsStore;
import gmin.app.reservations.ds.free.AppConfigActivity;
import gmin.app.reservations.ds.free.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryLogTest {

    @Test
    public void closedEntryGetsACommentIsListedAndDeletedAfterConfirming() {
        Application app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).initDatabase("");
        DatabaseHelper db = new DatabaseHelper(app);
        // The schema is upgraded before any insert, so the history row below is written against
        // the upgraded tables.
        new DbUpgrader().upgradeSchema(app, db);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_hist_title), "Fix the boiler");
        cv.put(app.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        cv.put(app.getString(R.string.tc_hist_td_due_ts), System.currentTimeMillis());
        // The returned row id links every later step: it goes to the dialog as the "id" extra, and
        // it is used to read back the comment and to check the deletion.
        long id = HistoryRepository.insertHistory(cv, app, db);

        // The closing comment dialog that a ticked task opens.
        DlgAddHistClosingComment dlg = Robolectric.buildActivity(DlgAddHistClosingComment.class,
                new Intent(app, DlgAddHistClosingComment.class).putExtra("id", id).putExtra("md", 1)).setup().get();
        ((EditText) dlg.findViewById(R.id.comment_et)).setText("New valve fitted");
        // The read right after the click, with no looper idle, shows that OK writes the comment
        // synchronously.
        dlg.findViewById(R.id.ok_btn).performClick();
        assertEquals("New valve fitted", HistoryRepository.readHistoryValues(id, app, db)
                .getAsString(app.getString(R.string.tc_hist_closing_comment)));

        // The log opens from the settings screen.
        AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        settings.findViewById(R.id.cfg_history_btn).performClick();
        // The log is built from the intent the settings button actually started, so any extras
        // that button adds reach the log.
        ActHistoryLog log = Robolectric.buildActivity(ActHistoryLog.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Idling lets work posted to the main looper run before the adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = log.findViewById(R.id.rows_recycler_view);
        // Exactly one row, because the entry inserted above is the only history this fresh
        // database holds.
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Fix the boiler", ((TextView) row.findViewById(R.id.row_title_tv)).getText().toString());

        // A tap on the row header fills the footer bar with that entry's closing comment and
        // title.
        row.findViewById(R.id.row_hdr_ll).performClick();
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_infobar).getVisibility());
        assertEquals("New valve fitted", ((TextView) log.findViewById(R.id.fotter_closing_comment_tv)).getText().toString());
        assertEquals("Fix the boiler", ((TextView) log.findViewById(R.id.fotter_hist_td_title_tv)).getText().toString());

        // Ticking the row's checkbox is what the next assertion relies on to make the top-right
        // delete button clickable.
        row.findViewById(R.id.row_cb).performClick();
        assertTrue(log.findViewById(R.id.top_right_btn).isClickable());
        log.findViewById(R.id.top_right_btn).performClick();
        // The delete asks for confirmation, and only the dialog's OK button goes on to remove the
        // row.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(HistoryRepository.readHistoryValues(id, app, db));
        // The same RecyclerView now counts zero, so the list refreshed in place after the
        // deletion.
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
