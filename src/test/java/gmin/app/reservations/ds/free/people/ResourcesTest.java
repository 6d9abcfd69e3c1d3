/*
 * Drives the resources screens end to end under Robolectric, against a freshly initialised
 * database for each test. Each test builds real activities and clicks their views, and it hands
 * started intents and results from one activity to the next by hand. Helpers tap the latest popup
 * or dialog, open an editor with an id under "sid", and look resources up by short name through
 * ResourceTable. The assertions check both the screens and the stored rows: colour, availability,
 * prices, separator flags, deletions, and the group position stored for servants after a drag.
 */
package gmin.app.reservations.ds.free.people;

import static gmin.app.reservations.ds.free.people.PeopleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.ResourcePriceDao;
import app.reservations.core.ResourceTable;
import app.reservations.core.RowValues;
import views.ResourceButton;
import gmin.app.lib.modcsappcommon.ColorPickerActCL;
import gmin.app.reservations.ds.free.CsAppMl22Activity;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.ResourceEditAct;
import gmin.app.reservations.ds.free.ResourceSeparatorAct;
import gmin.app.reservations.ds.free.ResourcesListAct;
import gmin.app.reservations.ds.free.SetGrpListPositionAct;

/** Resources: add with colour and prices, edit, separators, group order, delete, refusal. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Opened fresh in setUp for each test and closed in tearDown.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = initDb();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Resolves string resources, which also supply the table and column names used in the lookups.
     */
    private String s(int res) {
        return app().getString(res);
    }

    /** Taps a button of the latest popup (menus and pickers are popup windows). */
    private static void tapInPopup(int id) {
        // Takes the most recent popup window, so the click just before must have opened it; the id
        // is looked up in that popup's content view.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    /** Opens the list, taps add and picks the given kind; returns the editor it starts. */
    private Intent addFromList(ActivityController<ResourcesListAct> list, int kind) {
        // The add button opens a dialog of kinds; clicking a kind makes the list start an editor
        // for a result, and that intent is returned without running the editor.
        list.get().findViewById(R.id.add_new_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        idle();
        return shadowOf(list.get()).getNextStartedActivityForResult().intent;
    }

    private RowValues resourceNamed(String name) {
        // Scans the resources in load order and returns the first whose short name matches, or
        // null when none does; tests rely on the null to prove a deletion.
        for (RowValues rv : ResourceTable.loadResources(app(), db))
            if (name.equals(rv.getValues().getAsString(s(R.string.tc_res_shortName)))) return rv;
        return null;
    }

    private ResourceEditAct editor(long sid) {
        // The id goes under "sid"; the tests use -1 to open an empty editor for a new resource.
        return Robolectric.buildActivity(ResourceEditAct.class,
                new Intent(app(), ResourceEditAct.class).putExtra("sid", sid)).setup().get();
    }

    @Test
    public void addResourceWithColourAndPriceThenItIsListed() {
        // setup() takes the list through create, start and resume, so its rows are already built.
        ActivityController<ResourcesListAct> list = Robolectric.buildActivity(ResourcesListAct.class).setup();
        Intent start = addFromList(list, R.id.resource_btn);
        // The resource kind must lead to ResourceEditAct rather than the separator screen.
        assertEquals(ResourceEditAct.class.getName(), start.getComponent().getClassName());
        ResourceEditAct edit = Robolectric.buildActivity(ResourceEditAct.class, start).setup().get();
        ((EditText) edit.findViewById(R.id.srvc_shortName_editText)).setText("Court 9");
        ((EditText) edit.findViewById(R.id.srvc_description_editText)).setText("Clay court");

        // The colour button opens a popup, and its pick button starts the colour picker for a
        // result.
        edit.findViewById(R.id.bgcolor_btn).performClick();
        tapInPopup(R.id.btn_color_pick);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        ColorPickerActCL picker = Robolectric.buildActivity(ColorPickerActCL.class, pick).setup().get();
        ((SeekBar) picker.findViewById(R.id.cp_red_sb)).setProgress(200);
        ((SeekBar) picker.findViewById(R.id.cp_green_sb)).setProgress(10);
        ((SeekBar) picker.findViewById(R.id.cp_blue_sb)).setProgress(20);
        picker.findViewById(R.id.cp_ok_btn).performClick();
        // The picker's result code and intent are handed to the editor by hand, because the two
        // activities are built separately.
        shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Adding a price puts one row into the price table; that row's first field is the label
        // and its second the amount.
        edit.findViewById(R.id.add_price_iv).performClick();
        tapInPopup(R.id.btn_add_new);
        TableRow price = (TableRow) ((TableLayout) edit.findViewById(R.id.pricelistrows_ll)).getChildAt(0);
        ((EditText) price.getChildAt(0)).setText("Hour");
        ((EditText) price.getChildAt(1)).setText("12,5");
        edit.findViewById(R.id.ok_btn).performClick();
        // OK on a valid resource stores it and finishes the editor with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        RowValues added = resourceNamed("Court 9");
        assertNotNull(added);
        assertEquals(Color.rgb(200, 10, 20), (int) added.getValues().getAsInteger(s(R.string.tc_res_color)));
        // A new resource is stored as available, with the value 1, even though the test never
        // touches an availability control.
        assertEquals(1, (int) added.getValues().getAsInteger(s(R.string.tc_res_available)));
        ArrayList<RowValues> prices = ResourcePriceDao.getRecordsForResource(added.getRowId(), edit, db);
        assertEquals(1, prices.size());
        assertEquals(12.5, prices.get(0).getValues().getAsDouble(s(R.string.tc_rp_price)), 0.001);

        // The assertions that follow expect the list to show the new resource once it receives the
        // editor's result.
        shadowOf(list.get()).receiveResult(start, Activity.RESULT_OK, null);
        // At least one view inside the list rows carries the content description res_1.
        assertFalse(findByDescription(list.get().findViewById(R.id.srvcRows_layout), "res_1").isEmpty());
        boolean shown = false;
        TableLayout rows = list.get().findViewById(R.id.srvcRows_layout);
        for (int i = 0; i < rows.getChildCount(); i++)
            shown |= "Court 9".equals(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString());
        assertTrue(shown);

        // The main screen is built afresh so it reads the stored resources; idle runs its queued
        // main-thread work before the left bar is searched.
        CsAppMl22Activity main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        idle();
        ViewGroup column = main.findViewById(R.id.srvcs_left_bar_rl);
        boolean onGrid = false;
        // A match needs a ResourceButton whose resourceId is the new row id and whose text is the
        // short name.
        for (int i = 0; i < column.getChildCount(); i++)
            onGrid |= column.getChildAt(i) instanceof ResourceButton
                    && ((ResourceButton) column.getChildAt(i)).resourceId == added.getRowId()
                    && "Court 9".equals(((TextView) column.getChildAt(i)).getText().toString());
        assertTrue("the main grid shows the new resource row", onGrid);
    }

    @Test
    public void tappingAListRowOpensItsEditor() {
        ActivityController<ResourcesListAct> list = Robolectric.buildActivity(ResourcesListAct.class).setup();
        // Row 0 is whichever resource loads first, and it may be a group separator, so the
        // expected editor class is chosen from that row's separator flag.
        View row = ((TableLayout) list.get().findViewById(R.id.srvcRows_layout)).getChildAt(0);
        row.performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        RowValues first = ResourceTable.loadResources(app(), db).get(0);
        boolean separator = first.getValues().getAsInteger(s(R.string.tc_res_isGroupSeparator)) != 0;
        assertEquals((separator ? ResourceSeparatorAct.class : ResourceEditAct.class).getName(),
                open.getComponent().getClassName());
        // The list hands the id on under a blank key, which the editor does not read (it reads "sid").
        assertEquals(first.getRowId(), open.getLongExtra("", -1));
    }

    @Test
    public void editingAResourceKeepsItsIdAndChangesItsName() {
        RowValues first = null;
        // Picks the first ordinary resource, because group separators open a different screen.
        for (RowValues rv : ResourceTable.loadResources(app(), db))
            if (rv.getValues().getAsInteger(s(R.string.tc_res_isGroupSeparator)) == 0) { first = rv; break; }
        int before = ResourceTable.loadResources(app(), db).size();
        ResourceEditAct edit = editor(first.getRowId());
        assertEquals(first.getValues().getAsString(s(R.string.tc_res_shortName)),
                ((EditText) edit.findViewById(R.id.srvc_shortName_editText)).getText().toString());
        ((EditText) edit.findViewById(R.id.srvc_shortName_editText)).setText("Renamed");
        edit.findViewById(R.id.ok_btn).performClick();
        // The stored row is read back under the same id, showing the edit changed it in place; the
        // unchanged count shows that no row was added.
        assertEquals("Renamed", ResourceTable.loadResourceValues(first.getRowId(), app(), db)
                .getAsString(s(R.string.tc_res_shortName)));
        assertEquals(before, ResourceTable.loadResources(app(), db).size());
    }

    @Test
    public void emptyShortNameIsRefusedAndNothingIsSaved() {
        int before = ResourceTable.loadResources(app(), db).size();
        ResourceEditAct edit = editor(-1L);
        ((EditText) edit.findViewById(R.id.srvc_description_editText)).setText("no name");
        edit.findViewById(R.id.ok_btn).performClick();
        // With no short name, OK leaves the editor open and shows a dialog instead of finishing.
        assertFalse(edit.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(before, ResourceTable.loadResources(app(), db).size());
    }

    @Test
    public void deleteAResourceAfterConfirming() {
        // A throwaway resource is created first, so deleting it leaves the seeded resources alone.
        ResourceEditAct make = editor(-1L);
        ((EditText) make.findViewById(R.id.srvc_shortName_editText)).setText("Temp");
        make.findViewById(R.id.ok_btn).performClick();
        long id = resourceNamed("Temp").getRowId();

        ResourceEditAct edit = editor(id);
        edit.findViewById(R.id.delete_btn).performClick();
        // The first delete is cancelled and the second confirmed; each time the buttons are taken
        // from the latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        idle();
        assertNotNull("cancel keeps it", resourceNamed("Temp"));
        edit.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertNull(resourceNamed("Temp"));
    }

    @Test
    public void groupSeparatorIsAddedAndCanBeDeleted() {
        ActivityController<ResourcesListAct> list = Robolectric.buildActivity(ResourcesListAct.class).setup();
        // The separator kind starts ResourceSeparatorAct, whose name is stored as the short name
        // with the separator flag set to 1.
        Intent start = addFromList(list, R.id.group_separator_btn);
        ResourceSeparatorAct sep = Robolectric.buildActivity(ResourceSeparatorAct.class, start).setup().get();
        ((EditText) sep.findViewById(R.id.res_group_name)).setText("Outdoor");
        sep.findViewById(R.id.ok_btn).performClick();
        RowValues added = resourceNamed("Outdoor");
        assertEquals(1, (int) added.getValues().getAsInteger(s(R.string.tc_res_isGroupSeparator)));

        // Reopening the separator by sid checks that its stored name is shown before it is
        // deleted.
        sep = Robolectric.buildActivity(ResourceSeparatorAct.class,
                new Intent(app(), ResourceSeparatorAct.class).putExtra("sid", added.getRowId())).setup().get();
        assertEquals("Outdoor", ((EditText) sep.findViewById(R.id.res_group_name)).getText().toString());
        sep.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(sep.isFinishing());
        assertNull(resourceNamed("Outdoor"));
    }

    private static void drag(View v, int action, ClipData clip) {
        // Builds a drag event that carries the clip and its description at position 0,0, and
        // dispatches it directly to the view.
        v.dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, null, clip.getDescription(), clip, null, null, true));
    }

    @Test
    public void draggingAGroupReordersTheGroupsOnOk() {
        // Group positions are stored for each servant in the servant table.
        String tbl = s(R.string.db_tbl_servant), pos = s(R.string.tc_grp_list_position);
        // The group order screen is reached from the editor of servant 1, which starts it for a
        // result.
        gmin.app.reservations.ds.free.UpdateServantActivity editor = Robolectric.buildActivity(gmin.app.reservations.ds.free.UpdateServantActivity.class,
                new Intent(app(), gmin.app.reservations.ds.free.UpdateServantActivity.class).putExtra("servant_id", 1L)).setup().get();
        editor.findViewById(R.id.sort_groups_btn).performClick();
        SetGrpListPositionAct screen = Robolectric.buildActivity(SetGrpListPositionAct.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup items = screen.findViewById(R.id.items_list_ll);
        int n = items.getChildCount();
        // At least three groups are needed to move the first one onto the third.
        assertTrue(n >= 3);
        // Each list item is a group whose first child is the draggable label.
        View first = ((ViewGroup) items.getChildAt(0)).getChildAt(0);
        View third = ((ViewGroup) items.getChildAt(2)).getChildAt(0);
        String moved = ((TextView) first).getText().toString();
        ClipData clip = new ClipData("TDR", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item("TDR"));
        // Every label receives DRAG_STARTED first, as Android delivers it before any ENTERED or
        // DROP; the drag then enters the first label, moves to the third and drops there.
        for (int i = 0; i < n; i++) drag(((ViewGroup) items.getChildAt(i)).getChildAt(0), DragEvent.ACTION_DRAG_STARTED, clip);
        drag(first, DragEvent.ACTION_DRAG_ENTERED, clip);
        drag(third, DragEvent.ACTION_DRAG_ENTERED, clip);
        drag(third, DragEvent.ACTION_DROP, clip);
        idle();
        // After the drop the moved label sits at index 2, the third place.
        assertEquals(moved, ((TextView) ((ViewGroup) items.getChildAt(2)).getChildAt(0)).getText().toString());

        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The moved label ended at index 2, and the servant now stored with position 2 must be the
        // one that label names.
        android.database.Cursor c = db.getReadableDatabase().query(tbl, new String[]{"_id"}, pos + "=2", null, null, null, null);
        assertTrue(c.moveToFirst());
        ContentValues servant = app.reservations.core.ServantTable.getServantValues(c.getLong(0), app(), db);
        c.close();
        // The label text is the surname followed directly by the name with no space, so the two
        // are joined the same way for the comparison.
        assertEquals(moved, servant.getAsString(s(R.string.tc_servant_surname)) + servant.getAsString(s(R.string.tc_servant_name)));
    }
}
