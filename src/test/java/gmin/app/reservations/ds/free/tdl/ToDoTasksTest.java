/*
 * Robolectric tests that drive the to-do list, the task form, its date and time pickers, the
 * done-and-delete flow, the list filters and the history timeline by clicking real views, then
 * check the results in the database. Robolectric records activities started for result instead of
 * launching them. Each test therefore builds the recorded activity from its intent, works it, and
 * passes its result back with receiveResult. The list loads in the background, so every check on
 * it first goes through awaitList, which waits for a new adapter. DAO reads go through the db
 * helper that setUp prepares before each test.
 */
package gmin.app.reservations.ds.free.tdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.db.DbUpgrader;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.SettingsStore;
import app.reservations.core.HistoryRepository;
import app.reservations.core.TodoTaskDao;
import app.todolist.TodoAdapter;
import app.todolist.TodoItem;
import gmin.app.reservations.ds.free.DatePickerAct;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.TimePickerDlgAct;
import gmin.app.reservations.ds.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.ds.free.timeline_rsv.ActTimeLineRsv;

@RunWith(RobolectricTestRunner.class)
public class ToDoTasksTest {
    private Application app;
    private DatabaseHelper db;

    /**
     * Runs before each test in this order: init the settings store, open a DatabaseHelper, then
     * run the schema upgrade on that helper.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).initDatabase("");
        db = new DatabaseHelper(app);
        new DbUpgrader().upgradeSchema(app, db);
    }

    /** Waits for the list's background load to hand over a new adapter. */
    private TodoAdapter awaitList(ToDoTasksActivity list, RecyclerView.Adapter old) throws InterruptedException {
        RecyclerView rv = list.findViewById(R.id.rows_recycler_view);
        // Polls at most 500 times, 10 ms apart (about 5 s), draining the main looper each round so
        // posted work runs. It stops once the adapter is neither null nor old and the progress
        // view is GONE.
        for (int i = 0; i < 500 && (rv.getAdapter() == null || rv.getAdapter() == old
                || list.findViewById(R.id.running_circle_progress_rl).getVisibility() != View.GONE); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If polling ran out, the adapter is still old, so the test fails here rather than read a
        // stale list. With old null, a null adapter also fails, because null != null is false.
        assertTrue(rv.getAdapter() != old);
        return (TodoAdapter) rv.getAdapter();
    }

    /**
     * Matches the title through a bound argument and takes the first row. It returns -1 when
     * nothing matches, which the tests use as "deleted" or "not created".
     */
    private long findTask(String title) {
        Cursor c = db.getReadableDatabase().query(app.getString(R.string.db_tbl_todotask), new String[]{"_id"},
                app.getString(R.string.tc_todotask_title) + " = ?", new String[]{title}, null, null, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    private int position(TodoAdapter a, long taskId) {
        // Linear scan over the adapter's items that gives the index of the item with this taskId,
        // or -1.
        for (int i = 0; i < a.getItems().size(); i++) if (a.getItems().get(i).taskId == taskId) return i;
        return -1;
    }

    private void click(int id) {
        // Clicks in the most recent dialog, then idles the main looper so the click's effects,
        // including any next dialog, finish before the next call.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the whole create flow: open the form from the list, set the title, pick the date and
     * the time in their picker activities, confirm, and hand the form's result back to the list.
     * Returns the new row's id, or -1.
     */
    private long createTask(ToDoTasksActivity list, String title) {
        list.findViewById(R.id.create_btn).performClick();
        ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
        CreateTaskActivity form = Robolectric.buildActivity(CreateTaskActivity.class, create.intent).setup().get();
        ((EditText) form.findViewById(R.id.title_et)).setText(title);

        // Due on the 3rd of next month.
        form.findViewById(R.id.date_btn).performClick();
        Intent day = shadowOf(form).getNextStartedActivityForResult().intent;
        DatePickerAct days = Robolectric.buildActivity(DatePickerAct.class, day).setup().get();
        // One step right moves the calendar to next month; the test later checks this as the due
        // month.
        days.findViewById(R.id.date_arr_right).performClick();
        ViewGroup table = days.findViewById(R.id.month_days_table);
        // Scans rows from index 1 on for cells reading "3". The isFinishing check stops further
        // clicks once a click has begun to finish the picker.
        for (int r = 1; r < table.getChildCount(); r++)
            for (int i = 0; i < ((ViewGroup) table.getChildAt(r)).getChildCount(); i++) {
                TextView cell = (TextView) ((ViewGroup) table.getChildAt(r)).getChildAt(i);
                if ("3".equals(cell.getText().toString()) && !days.isFinishing()) cell.performClick();
            }
        // The picker's result goes back with the request intent the form sent, as onActivityResult
        // would get it.
        shadowOf(form).receiveResult(day, shadowOf(days).getResultCode(), shadowOf(days).getResultIntent());

        form.findViewById(R.id.time_btn).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(TimePickerDlgAct.class.getName(), pick.getComponent().getClassName());
        // Child 0 of each strip is skipped, so hour h is child 1 + h and minute m, in 5-minute
        // steps, is child 1 + m / 5. For 15:30 that is child 16 and child 7.
        TimePickerDlgAct picker = Robolectric.buildActivity(TimePickerDlgAct.class, pick).setup().get();
        ((LinearLayout) picker.findViewById(R.id.hr_ll)).getChildAt(1 + 15).performClick();
        ((LinearLayout) picker.findViewById(R.id.mins_ll)).getChildAt(1 + 30 / 5).performClick();
        picker.findViewById(R.id.dlg_ok_btn).performClick();
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        form.findViewById(R.id.ok_btn).performClick();
        // A finishing form means OK was accepted; compare taskWithoutTitleIsRefused, where the
        // form stays open.
        assertTrue(form.isFinishing());
        shadowOf(list).receiveResult(create.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return findTask(title);
    }

    @Test
    public void createdTaskShowsInTheFilteredListAndIsDoneAndDeleted() throws Exception {
        ToDoTasksActivity list = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        TodoAdapter before = awaitList(list, null);

        long taskId = createTask(list, "Call the plumber");
        assertTrue(taskId != -1);
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(TodoTaskDao.loadTaskValues(taskId, list, db).getAsLong(app.getString(R.string.tc_todotask_due_ts)));
        // Only the month is compared, and Calendar.add rolls the year, so the check also holds in
        // December, where next month is January (0).
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(nextMonth.get(Calendar.MONTH), due.get(Calendar.MONTH));
        assertEquals(3, due.get(Calendar.DAY_OF_MONTH));
        assertEquals(15, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));

        // before was taken ahead of the create, so waiting for a different adapter waits for a
        // reload made after the task was saved.
        TodoAdapter all = awaitList(list, before);
        assertTrue(position(all, taskId) >= 0);
        boolean linked = false;
        // reservationId -1 marks a plain task. At least one item with another value must show up
        // in the unfiltered list.
        for (TodoItem item : all.getItems()) linked |= item.reservationId != -1;
        assertTrue("reservations are linked into the list as tasks", linked);

        // Filter: tasks only.
        list.findViewById(R.id.menu_btn).performClick();
        click(R.id.act_opt_what2show);
        click(R.id.what_tasks_only);
        TodoAdapter tasksOnly = awaitList(list, all);
        // After the tasks-only filter, every item must be a plain task.
        for (TodoItem item : tasksOnly.getItems()) assertEquals(-1, item.reservationId);
        int pos = position(tasksOnly, taskId);
        assertTrue(pos >= 0);

        // Done: a history entry is written, the closing comment dialog opens, then delete is confirmed.
        RecyclerView rv = list.findViewById(R.id.rows_recycler_view);
        // Scrolling and idling lays the row out; without them findViewHolderForAdapterPosition can
        // return null.
        rv.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.row_cb).performClick();
        // Ticking the row's checkbox starts the closing-comment activity with a positive history
        // id. It also sets the done column to 1 before any dialog is answered.
        Intent comment = shadowOf(list).getNextStartedActivity();
        assertEquals(DlgAddHistClosingComment.class.getName(), comment.getComponent().getClassName());
        assertTrue(comment.getLongExtra("id", -1) > 0);
        assertEquals(1, (int) TodoTaskDao.loadTaskValues(taskId, list, db).getAsInteger(app.getString(R.string.tc_todotask_done)));
        // OK in the confirm dialog removes the task row, so the title lookup and the reloaded list
        // both lack it.
        click(R.id.ok_btn);
        assertEquals(-1, findTask("Call the plumber"));
        assertEquals(-1, position(awaitList(list, tasksOnly), taskId));
    }

    @Test
    public void filtersChosenOnTheListAreKeptWhenItIsOpenedAgain() throws Exception {
        ToDoTasksActivity list = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        TodoAdapter shown = awaitList(list, null);
        list.findViewById(R.id.menu_btn).performClick();
        click(R.id.act_opt_what2show);
        click(R.id.what_tasks_only);
        shown = awaitList(list, shown);
        list.findViewById(R.id.menu_btn).performClick();
        click(R.id.act_opt_listLength);
        click(R.id.limit_in7days);
        shown = awaitList(list, shown);
        list.findViewById(R.id.menu_btn).performClick();
        click(R.id.act_opt_showDone);
        click(R.id.what_open_only);
        awaitList(list, shown);

        ToDoTasksActivity again = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        // The fields hold the codes stored for the choices clicked above: tasks only as 2, within
        // 7 days as 3 and open only as 0.
        assertEquals(2, again.itemTypeFilter);
        assertEquals(3, again.listLimitDays);
        assertEquals(0, again.doneFilter);
    }

    @Test
    public void taskWithoutTitleIsRefused() {
        CreateTaskActivity form = Robolectric.buildActivity(CreateTaskActivity.class).setup().get();
        int before = TodoTaskDao.loadAllTasks(form, db).size();
        form.findViewById(R.id.ok_btn).performClick();
        assertFalse(form.isFinishing());
        assertEquals(before, TodoTaskDao.loadAllTasks(form, db).size());
    }

    @Test
    public void historyTimelineOpensFromTheTaskList() throws Exception {
        ToDoTasksActivity list = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_hist_title), "Paint the fence");
        cv.put(app.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        cv.put(app.getString(R.string.tc_hist_td_due_ts), System.currentTimeMillis());
        HistoryRepository.insertHistory(cv, list, db);

        list.findViewById(R.id.menu_btn).performClick();
        click(R.id.act_opt_history);
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ActTimeLineRsv.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(23037, open.requestCode);

        Activity timeline = Robolectric.buildActivity(ActTimeLineRsv.class, open.intent).setup().get();
        // Idling lets the timeline fill its list before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = timeline.findViewById(R.id.rows_recycler_view);
        // A count of 1 holds only if the row inserted above is the only history entry.
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.row_hdr_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The holder is fetched again after the click and idle, since the row's view may have been
        // rebound.
        row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertNotNull(row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_details_container_ll).getVisibility());
    }
}
