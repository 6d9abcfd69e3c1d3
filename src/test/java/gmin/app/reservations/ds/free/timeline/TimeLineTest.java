/*
 * Robolectric tests of a customer's timeline notes. One test opens the timeline from the customer
 * list's row popup, adds a note in the edit activity and checks it is listed. The other checks
 * that cancel and an empty note store nothing. Counts come from TimelineDao for customer 1, so
 * they reflect what was saved rather than what is shown.
 */
package gmin.app.reservations.ds.free.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.db.DbUpgrader;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.SettingsStore;
import app.reservations.core.TimelineDao;
import gmin.app.reservations.ds.free.CustomersActivity;
import gmin.app.reservations.ds.free.R;
import widget.IdTextView;

@RunWith(RobolectricTestRunner.class)
public class TimeLineTest {
    /**
     * Id of the customer used throughout; the first test needs a row with this id in the customer
     * list.
     */
    private static final long CUSTOMER = 1;
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).initDatabase("");
        db = new DatabaseHelper(app);
        new DbUpgrader().upgradeSchema(app, db);
    }

    private int notes(Activity a) {
        return TimelineDao.queryEntries(a, db, CUSTOMER, -1, -1, "").size();
    }

    /**
     * Depth-first search of the view tree for the first IdTextView whose itemId equals CUSTOMER,
     * or null when there is none.
     */
    private static IdTextView customerRow(View v) {
        if (v instanceof IdTextView && ((IdTextView) v).itemId == CUSTOMER) return (IdTextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            IdTextView found = customerRow(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void customersNotesShowAndANewNoteAppears() {
        // The customer list's row menu opens the customer's timeline.
        CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        ((View) customerRow(customers.getWindow().getDecorView()).getParent()).performClick();
        // Clicking the row's parent opens a popup window. Its timeline button starts ActTimeLine
        // for result, and the recorded intent is then used to build that activity.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.timeline_btn).performClick();
        ActTimeLine timeline = Robolectric.buildActivity(ActTimeLine.class,
                shadowOf(customers).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView rv = timeline.findViewById(R.id.rows_recycler_view);
        int shown = rv.getAdapter().getItemCount();

        timeline.findViewById(R.id.add_new_btn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(timeline).getNextStartedActivityForResult();
        // The add button starts the edit activity for result with request code 9301.
        assertEquals(9301, add.requestCode);
        ActTimeLineEntryEdit edit = Robolectric.buildActivity(ActTimeLineEntryEdit.class, add.intent).setup().get();
        ((EditText) edit.findViewById(R.id.title_et)).setText("Allergic to feathers");
        ((EditText) edit.findViewById(R.id.note_et)).setText("Give a foam pillow");
        edit.findViewById(R.id.ok_btn).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(timeline).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Idling after the result lets the timeline reload before the count is compared.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(shown + 1, rv.getAdapter().getItemCount());
        boolean found = false;
        // Only attached children are checked, so the new note must be among the rows laid out on
        // screen.
        for (int i = 0; i < rv.getChildCount(); i++) {
            found |= "Allergic to feathers".equals(((TextView) rv.getChildAt(i).findViewById(R.id.row_title_tv)).getText().toString());
        }
        assertTrue(found);
    }

    @Test
    public void cancelLeavesTheTimelineUnchanged() {
        // CUSTOMER is passed under the extra "pi" when the edit activity is built.
        ActTimeLineEntryEdit edit = Robolectric.buildActivity(ActTimeLineEntryEdit.class,
                new Intent(app, ActTimeLineEntryEdit.class).putExtra("pi", CUSTOMER)).setup().get();
        int before = notes(edit);
        ((EditText) edit.findViewById(R.id.title_et)).setText("Not saved");
        edit.findViewById(R.id.cancel_btn).performClick();
        assertTrue(edit.isFinishing());
        // Cancel finishes with RESULT_CANCELED, and the stored count stays the same.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals(before, notes(edit));

        // An empty note is refused.
        edit = Robolectric.buildActivity(ActTimeLineEntryEdit.class,
                new Intent(app, ActTimeLineEntryEdit.class).putExtra("pi", CUSTOMER)).setup().get();
        // A new activity is built because the first one has finished. With title and note both
        // empty, OK keeps it open and stores nothing.
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(false, edit.isFinishing());
        assertEquals(before, notes(edit));
    }
}
