/*
 * Exercises HTML report export end to end. The report dialog writes a daily report and a full
 * range report and hands both to the HTML viewer. An empty date range still writes a full report
 * with a zero sum, and the to-do list's menu writes a tasks report. Each test starts from freshly
 * initialised settings and an upgraded schema. Every export first asks for a storage folder, which
 * the test answers with a granted tree URI. Files are then read from the "HTML" folder under the
 * configured backup path. The dialog's export runs in the background, so the helper polls the main
 * looper until OK is enabled again.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.db.DbUpgrader;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;
import app.reservations.core.ServantTable;
import app.reservations.core.ServiceDao;
import app.reservations.core.SettingsStore;
import app.reservations.core.TodoTaskDao;
import app.reservations.core.UserTable;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ds.free.tdl.ToDoTasksActivity;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

	private Activity act;
	private DatabaseHelper db;
	private Calendar day;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		new SettingsStore(act).initDatabase("");
		db = new DatabaseHelper(act);
		new DbUpgrader().upgradeSchema(act, db);
		// Two days ahead. This date is used for the booking, as the dialog's start date and in the
		// daily report's file name.
		day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Creates a servant group, a room, a breakfast service and the customer Novak, then books one
	 * reservation that ties them all together.
	 */
	private void bookRoomForNovak() {
		ContentValues g = new ContentValues();
		g.put(act.getString(R.string.tc_servant_surname), "Front");
		g.put(act.getString(R.string.tc_servant_name), "desk");
		g.put(act.getString(R.string.tc_servant_note), "");
		g.put(act.getString(R.string.tc_servant_available), 1);
		g.put(act.getString(R.string.tc_servant_const_id), 3);
		long group = ServantTable.insertServant(g, act, db);
		ContentValues r = new ContentValues();
		r.put(act.getString(R.string.tc_res_shortName), "Room 7");
		r.put(act.getString(R.string.tc_res_note), "");
		r.put(act.getString(R.string.tc_res_available), 1);
		long room = ResourceTable.insertResource(r, act, db);
		ContentValues s = new ContentValues();
		s.put(act.getString(R.string.tc_srvc_name), "Breakfast");
		long breakfast = ServiceDao.insertService(s, act, db);
		ContentValues u = new ContentValues();
		u.put(act.getString(R.string.tc_user_surname), "Novak");
		u.put(act.getString(R.string.tc_user_name), "Jan");
		u.put(act.getString(R.string.tc_user_tel_no), "+421900111222");
		u.put(act.getString(R.string.tc_user_email), "jan@example.org");
		u.put(act.getString(R.string.tc_user_address), "");
		u.put(act.getString(R.string.tc_user_note), "");
		long novak = UserTable.insertUser(u, act, db);
		ContentValues cv = new ContentValues();
		cv.put(act.getString(R.string.tc_reservation_year), day.get(Calendar.YEAR));
		cv.put(act.getString(R.string.tc_reservation_month), day.get(Calendar.MONTH));
		cv.put(act.getString(R.string.tc_reservation_day), day.get(Calendar.DAY_OF_MONTH));
		cv.put(act.getString(R.string.tc_reservation_duration), 2);
		cv.put(act.getString(R.string.tc_reservation_srvc_id), room);
		cv.put(act.getString(R.string.tc_rsv_group_dbId), group);
		cv.put(act.getString(R.string.tc_reservation_state), act.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
		cv.put(act.getString(R.string.tc_reservation_title), "Anniversary");
		cv.put(act.getString(R.string.tc_reservation_note), "");
		cv.put(act.getString(R.string.tc_rsv_persons_list), "" + novak);
		// The breakfast service is referenced by its id in this field, and the full report is
		// expected to show its name.
		cv.put(act.getString(R.string.tc_rsv_srvcs), breakfast + ":1:1");
		// The total and unit are expected back as "120", whitespace, then "EUR" in the full
		// report.
		cv.put(act.getString(R.string.tc_rsv_paymentTotal), 120.0);
		cv.put(act.getString(R.string.tc_rsv_paymentUnit), "EUR");
		assertTrue(ReservationRepository.insertReservation(cv, act, db) > 0);
	}

	private String read(File f) throws Exception {
		assertTrue(f + " written", f.exists());
		return new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
	}

	private SelRsvItems4rptDlg openReportDialog() {
		// The y/m/d extras pass Calendar's zero-based month, so January is 0.
		Intent start = new Intent(act, SelRsvItems4rptDlg.class)
				.putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH));
		return Robolectric.buildActivity(SelRsvItems4rptDlg.class, start).setup().get();
	}

	/** Presses OK, grants the report folder when asked, and waits for the export to finish. */
	private void pressOk(SelRsvItems4rptDlg dlg) throws Exception {
		dlg.findViewById(R.id.dlg_ok_btn).performClick();
		// no folder granted yet: the storage access picker is asked first
		ShadowActivity.IntentForResult pick = shadowOf(dlg).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
		// The same request code is expected from the task list's export.
		assertEquals(17032, pick.requestCode);
		// Answers the folder picker with a tree URI for a Reports folder on primary storage, which
		// lets the export proceed.
		shadowOf(dlg).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AReports")));
		// the export runs in the background; OK is enabled again when it has finished
		long t0 = System.currentTimeMillis();
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!dlg.findViewById(R.id.dlg_ok_btn).isEnabled() && System.currentTimeMillis() - t0 < 20000);
		assertTrue(dlg.findViewById(R.id.dlg_ok_btn).isEnabled());
	}

	/** Picks a date through the dialog's date button and the date picker's answer. */
	private void pickDate(SelRsvItems4rptDlg dlg, int buttonId, int y, int m, int d) {
		dlg.findViewById(buttonId).performClick();
		// The date picker is started for a result. The reply carries the chosen y/m/d, with the
		// month zero-based as in openReportDialog.
		ShadowActivity.IntentForResult picker = shadowOf(dlg).getNextStartedActivityForResult();
		shadowOf(dlg).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("y", y).putExtra("m", m).putExtra("d", d));
	}

	private File[] fullReports() {
		// Matches the backup file name with ".html" turned into "_". For a name X.html this
		// matches files starting X_, which the range suffix follows.
		return htmlDir().listFiles((d, n) -> n.startsWith(act.getString(R.string.backup_file_name).replace(".html", "_")));
	}

	private File htmlDir() {
		// The reports are written to the "HTML" subfolder of the configured backup path.
		return new File(SettingsStore.readConfigValue(act, act.getString(R.string.app_cfg_param_bcp_path)), "HTML");
	}

	@Test
	public void reportDialogWritesDailyAndFullReportAndOpensThem() throws Exception {
		bookRoomForNovak();
		SelRsvItems4rptDlg dlg = openReportDialog();
		pressOk(dlg);

		// %tY%tm%td formats the Calendar as year, two-digit month and day, so 5 March 2031 gives
		// Rpt_20310305.html. The month here is not zero-based.
		String daily = read(new File(htmlDir(), "Rpt_" + String.format(Locale.getDefault(), "%tY%tm%td", day, day, day) + ".html"));
		assertTrue(daily.contains("Room 7"));
		assertTrue(daily.contains("Anniversary"));
		// Checks that the closing tags are present, so the whole document was written.
		assertTrue(daily.trim().endsWith("</body></html>"));

		File[] full = fullReports();
		assertEquals(1, full.length);
		String list = read(full[0]);
		assertTrue(list.contains("Novak Jan"));
		assertTrue(list.contains("Breakfast"));
		// (?s) lets .* cross newlines. "120 EUR" or "120\nEUR" match, but "120.0 EUR" does not,
		// because "120" there is followed by a dot.
		assertTrue(list.matches("(?s).*120\\s+EUR.*"));
		assertTrue(list.contains("Room 7"));

		// both reports are handed to the viewer, which loads the file
		List<String> shown = new ArrayList<>();
		Intent toViewer = null;
		// Drains every started activity and skips those that are not the HTML viewer. For each
		// viewer launch it collects the file name from the "fp" extra and keeps the last intent
		// for the check below.
		for (Intent i; (i = shadowOf(dlg).getNextStartedActivity()) != null; ) {
			if (i.getComponent() == null || !ActHtmlViewerCL.class.getName().equals(i.getComponent().getClassName())) continue;
			shown.add(Uri.parse(i.getStringExtra("fp")).getLastPathSegment());
			toViewer = i;
		}
		assertTrue(shown.toString(), shown.contains("Rpt_" + String.format(Locale.getDefault(), "%tY%tm%td", day, day, day) + ".html"));
		assertTrue(shown.toString(), shown.contains(full[0].getName()));
		ActHtmlViewerCL viewer = Robolectric.buildActivity(ActHtmlViewerCL.class, toViewer).setup().get();
		// The viewer's WebView is expected as the first child of the content view, and its last
		// loaded URL must equal the "fp" path.
		WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(toViewer.getStringExtra("fp"), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void emptyRangeWritesReportWithoutReservations() throws Exception {
		SelRsvItems4rptDlg dlg = openReportDialog();
		// 1 to 31 January 2040, with the month 0-based. No reservation is booked in this test, so
		// the range is empty.
		pickDate(dlg, R.id.html_from_btn, 2040, 0, 1);
		pickDate(dlg, R.id.html_to_btn, 2040, 0, 31);
		pressOk(dlg);

		File[] full = fullReports();
		assertEquals(1, full.length);
		// The range becomes the name suffix in yyyyMMdd form, for example 20400101-20400131.
		assertTrue(full[0].getName().endsWith("_20400101-20400131.html"));
		String list = read(full[0]);
		assertFalse(list.contains("<td id=\"cdt1\"><b>"));
		// With no reservations, the sum row shows a total of 0.
		assertTrue(list.matches("(?s).*<i>" + act.getString(R.string.text_SumC) + "</i></td><td id=\"rgt\">&nbsp;<b>0</b>.*"));
	}

	@Test
	public void tasksReportIsWrittenFromTheTaskList() throws Exception {
		ContentValues task = new ContentValues();
		task.put(act.getString(R.string.tc_todotask_title), "Paint the fence");
		// Due one day (86,400,000 ms) from now.
		task.put(act.getString(R.string.tc_todotask_due_ts), System.currentTimeMillis() + 86400000L);
		TodoTaskDao.insertTask(task, act, db);
		ToDoTasksActivity list = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
		RecyclerView rows = list.findViewById(R.id.rows_recycler_view);
		// Polls up to 500 times at 10 ms each until the list's adapter has at least one row. This
		// ensures the task is loaded before it is exported.
		for (int i = 0; i < 500 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		list.findViewById(R.id.menu_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The save-to-file option in the menu dialog starts the folder request.
		ShadowDialog.getLatestDialog().findViewById(R.id.act_opt_save2file).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(17032, pick.requestCode);
		shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AReports")));

		String html = read(new File(htmlDir(), act.getString(R.string.tasksHtml_fileName)));
		assertTrue(html.contains("Paint the fence"));
	}
}
