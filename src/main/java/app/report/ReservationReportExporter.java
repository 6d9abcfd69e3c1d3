/*
 * Writes HTML reports into an HTML folder under a save path and opens each one in ActHtmlViewerCL
 * through a Uri from CloudUploader; the reports cover reservations, groups, resources, services,
 * customers and to-do tasks. Each list export opens a FileWriter and prepends a raw header
 * resource. It then appends a heading table, one row per record that passes its filters, a totals
 * row summed from the per-reservation payment summaries, the footer and the closing tags.
 * Reservation spans come from the stored year, month, day and duration, and entire-day and
 * half-day reservation modes compute them differently. The graphical daily report calls
 * writeResourceHeaders before writeCalendarBars, because the first fills the static resourceIds,
 * labelHalfWidth and dayColumnsLeft that the second reads to place each bar. Most write errors are
 * caught and ignored, so an export carries on with whatever was appended.
 */
package app.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.ReservationRowBuilder;
import gmin.app.reservations.ds.free.SearchReservationActivity;
import gmin.app.reservations.ds.free.tdl.ToDoTasksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ReservationStore;
import app.reservations.core.ResourcePriceDao;
import app.reservations.core.ResourceStore;
import app.reservations.core.ResourceTable;
import app.reservations.core.RowValues;
import app.reservations.core.ServantTable;
import app.reservations.core.TodoTaskDao;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;

import app.todolist.TodoAdapter;
import app.todolist.TodoItem;

import cloud.CloudUploader;

import model.ReservationMode;

/**
 * Suppresses the lint Range check, since indexes from getColumnIndex, which returns -1 for an
 * unknown column, go straight into the cursor getters throughout the class. Every member is
 * static, so the static fields below are shared by all calls of the graphical report code.
 */
@SuppressLint("Range")
public class ReservationReportExporter {

	// graphical views
	static int labelHalfWidth = -1;
	/**
	 * Set by writeResourceHeaders together with labelHalfWidth, which is half the resource label
	 * column width; dayColumnsLeft is that full width plus 3 px, the x position of the first day
	 * column. Both stay -1 until the first call, and writeCalendarBars reads dayColumnsLeft as the
	 * left edge of every bar.
	 */
	static int dayColumnsLeft = -1;

	// group colors
	static final String[] groupColors = {
		"#ffffff",
		"#aaccaa",
		"#aabbfe",
		"#dd9988",
		"#cccc88",
		"#99cec3",
		"#c692de",
		"#db91de",
		"#c2d587",
		"#77b6c6",
		"#d1b777",
		"#b7cafa",
		"#a7daea",
		"#b1ceb7",
		"#fba7da",
		"#e7b1a1" };
	
	/**
	 * Ids of the available resources in the order their rows are drawn, filled by
	 * writeResourceHeaders; writeCalendarBars looks a reservation's resource up here and uses the
	 * index to choose the bar's row. The array is sized to all loaded resources, so when some are
	 * unavailable its tail keeps default 0 entries. It stays null until writeResourceHeaders first
	 * runs.
	 */
	static long[] resourceIds = null;

	/**
	 * Appends a totals row to the HTML report (price, discount, total).
	 * @param context  Android context for localized strings
	 * @param f  open FileWriter
	 * @param totalPrice  accumulated price sum
	 * @param totalDiscount  accumulated discount sum
	 * @param cols  number of table columns in the current report layout
	 */
	private static void appendSummaryRow(Context context, FileWriter f,
										 double totalPrice, double totalDiscount, int cols) {
		// The row holds one label cell, then cols - 3 empty cells, then one cell with the price
		// table, so at least two columns are needed. Example with cols = 7: the loop runs for k =
		// 2 to 5, which gives four empty cells between the label and the totals cell.
		if (cols < 2) return;
		// Prints at most two decimals and drops trailing zeros: 230.0 prints as 230, 12.5 as 12.5
		// and 3.456 as 3.46, with the default locale's decimal separator.
		DecimalFormat df = new DecimalFormat("#.##");
		// The unit is the first token of the configured payment units, split on spaces or commas;
		// for example "EUR, USD" gives " EUR". If the setting starts with a separator, the first
		// token is empty and only the leading space remains.
		String payUnits = " " + SettingsStore.readConfigValue(context,
				context.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim();
		// Nested table of price, discount and their difference, each followed by the unit; totals
		// of 250 and 20 show 250, 20 and 230.
		String pricesTab = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>"+
				context.getString(R.string.text_PriceC)+"</i></td>"+
				"<td id=\"rgt\">&nbsp;<b>" + df.format(totalPrice) + "</b> " + payUnits + "</td></tr>" +
				"<tr><td id=\"c1\"><i>"+ context.getString(R.string.text_DiscountC)+"</i></td>"+
				"<td id=\"rgt\">&nbsp;<b>" + df.format(totalDiscount) + "</b> " + payUnits + "</td></tr>" +
				"<tr><td id=\"c1\"><i>"+  context.getString(R.string.text_SumC)+"</i></td>"+
				"<td id=\"rgt\">&nbsp;<b>" + df.format(totalPrice - totalDiscount) + "</b> " + payUnits + "</td></tr>" +
				"</table></td>";
		// Write failures are swallowed, so the caller goes on appending to the same writer
		// afterwards.
		try {
			f.append("<tr>");
			f.append("<td id=\"cdt1\"><i><b>"+context.getString(R.string.text_SumC)+"</b></i></td>");
			for (int k = 2; k < cols - 1; k++) f.append("<td></td>");
			f.append("<td>" + pricesTab + "</td>");
			f.append("</tr>");
		} catch (IOException e1) { }
	}

	/**
	 * Appends an HTML table with all reservations of the given date range,
	 *  followed by an optional totals row. Used by exportFullReport().
	 *
	 * @param activity   the current activity (needs Android context + getString())
	 * @param dbHelper   open database
	 * @param config	 preloaded SettingsStore
	 * @param dateFrom   rsv range start millis (-1 = no start limit)
	 * @param dateTo	 rsv range end millis (-1 = no end limit)
	 * @param f		  open FileWriter
	 * @param startTopPx	pixel v offset for a start of table  or -1
	 */
	private static void writeReservationRows(Activity activity, DatabaseHelper dbHelper, SettingsStore config, long dateFrom, long dateTo,
											 FileWriter f, int startTopPx) {
		// Column visibility comes from the app's private preferences, and each flag defaults to
		// true when it was never saved. The same flags gate the header cells here and the data and
		// totals cells below, which keeps the columns aligned.
		SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		boolean hd_Dur = shPref.getBoolean(activity.getString(R.string.appShPref_htmlRsv_dur), true);
		boolean hd_Res = shPref.getBoolean(activity.getString(R.string.appShPref_htmlRsv_resource), true);
		boolean hd_Title = shPref.getBoolean(activity.getString(R.string.appShPref_htmlRsv_title), true);
		boolean hd_Prt = shPref.getBoolean(activity.getString(R.string.appShPref_htmlRsv_participants), true);
		boolean hd_Srvcs = shPref.getBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs), true);
		boolean hd_Pmts = shPref.getBoolean(activity.getString(R.string.appShPref_htmlRsv_payments), true);
		boolean hd_Desc = shPref.getBoolean(activity.getString(R.string.appShPref_htmlRsv_desc), true);

		// With a pixel offset, the table is wrapped in an absolutely positioned div, and the
		// closing code at the end checks the same condition. A value of -1 lets the table flow in
		// normal document order.
		if (startTopPx != -1) {
			try {
				f.append("<div  style=\" position: absolute; top: " + startTopPx + "px; left: 20px; text-align: center; color: #000;\">");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// The date column is always written; every other column follows its flag.
			f.append("<table class=\"bbrdo\"><tr><th>" + activity.getString(R.string.text_appoitment_date) +"</th>");
			f.append(hd_Dur ? ("<th>"+ activity.getString(R.string.text_reserv_duration)+"</th>") : "");
			f.append(hd_Res ? ("<th>"+ activity.getString(R.string.text_ResourceC)+"</th>") : "");
			f.append(hd_Title ? ("<th>"+ activity.getString(R.string.text_Title)+"</th>") : "");
			f.append(hd_Prt ? ("<th>"+ activity.getString(R.string.text_Participants)+"</th>") : "");
			f.append(hd_Srvcs ? ("<th>"+ activity.getString(R.string.text_ServicesC)+"</th>") : "");
			f.append(hd_Pmts ? ("<th>"+ activity.getString(R.string.text_PaymentsC)+"</th>") : "");
			f.append(hd_Desc ? ("<th>"+ activity.getString(R.string.text_Description)+"</th>") : "");
			f.append("</tr>");
		} catch (IOException e1) { }

		// The limits are widened to whole days: dateFrom moves back to 00:00:00 of its day and
		// dateTo forward to 23:59:00 of its day, so a dateTo at 14:30 becomes 23:59 of that day. A
		// value of -1 means no limit and is kept as is.
		Calendar rsvCal = Calendar.getInstance();
		if (dateFrom != -1) {
			rsvCal.setTimeInMillis(dateFrom);
			rsvCal.set(Calendar.SECOND, 0);
			rsvCal.set(Calendar.MINUTE, 0);
			rsvCal.set(Calendar.HOUR_OF_DAY, 0);
			dateFrom = rsvCal.getTimeInMillis();
		}

		if (dateTo != -1) {
			rsvCal.setTimeInMillis(dateTo);
			rsvCal.set(Calendar.SECOND, 0);
			rsvCal.set(Calendar.MINUTE, 59);
			rsvCal.set(Calendar.HOUR_OF_DAY, 23);
			dateTo = rsvCal.getTimeInMillis();
		}

		// Reads every reservation whose state differs from the in-cache state, sorted by year,
		// month and day. The date range is applied inside the loop, not in the query.
		String table = activity.getString(R.string.db_tbl_reservation);
		String[] from = {
				BaseColumns._ID,
				activity.getString(R.string.tc_reservation_year),
				activity.getString(R.string.tc_reservation_month),
				activity.getString(R.string.tc_reservation_day),
				activity.getString(R.string.tc_reservation_duration),
				activity.getString(R.string.tc_reservation_user_id),
				activity.getString(R.string.tc_reservation_srvc_id),
				activity.getString(R.string.tc_reservation_title),
				activity.getString(R.string.tc_reservation_note),
				activity.getString(R.string.tc_rsv_progress_note),
				activity.getString(R.string.tc_rsv_group_dbId),
				activity.getString(R.string.tc_rsv_persons_list),
				activity.getString(R.string.tc_rsv_adults_cnt),
				activity.getString(R.string.tc_rsv_children_cnt),
				activity.getString(R.string.tc_rsv_srvcs)};
		String order = activity.getString(R.string.tc_reservation_year)+","+
				activity.getString(R.string.tc_reservation_month)+","+
				activity.getString(R.string.tc_reservation_day);
		String exCl = activity.getString(R.string.tc_reservation_state);
		int stateNoBack = activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE);

		boolean entireDay = true;
		// If the reservation mode setting cannot be parsed as an integer, the method returns here,
		// after the header row and before any data or totals rows.
		try {
			int mode = Integer.parseInt(SettingsStore.readConfigValue(activity, activity.getResources().getString(R.string.app_cfg_param_reservMode)));
			if (mode == activity.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY))
				entireDay = true;
			else
				entireDay = false;
		}
		catch (Exception ex) { return; }

		double totalReservAmount = 0;
		double totalDiscount = 0;
		// The excluded state is bound as a string argument; the cursor is closed after the loop.
		Cursor c = dbHelper.getReadableDatabase().query(table, from, exCl + " <> ? ", new String[]{ "" + stateNoBack }, null, null, order, null);

		new ContentValues();
		// Several tests below skip a row with continue. Amounts are added only after the last of
		// them, so a skipped reservation never reaches the totals.
		if (c.moveToFirst()) {
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			do {
				long recId = c.getLong(c.getColumnIndex(BaseColumns._ID));
				int y = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_reservation_year)));
				int m = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_reservation_month)));
				int d = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_reservation_day)));
				int duration = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_reservation_duration)));

				ContentValues servantValues = ServantTable.getServantValues(
						c.getLong(c.getColumnIndex(activity.getString(R.string.tc_rsv_group_dbId))),
						activity, dbHelper);
				if ((servantValues == null) || !(servantValues.getAsInteger(activity.getString(R.string.tc_servant_available)) != 0)) {
					// skip reservations of a missing or unavailable group
					continue;
				}

				// calculate  dates from / to
				c1.set(y, m, d);
				// c1 is the first reservation day at midnight, and c2 starts there too and is then
				// moved to the last day. Entire-day mode moves it duration - 1 days, half-day mode
				// duration days. Example: a start on the 3rd with duration 2 ends on the 4th in
				// entire-day mode and on the 5th otherwise.
				c1.set(Calendar.SECOND, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.HOUR_OF_DAY, 0);

				c2.set(y, m, d);
				c2.set(Calendar.SECOND, 0);
				c2.set(Calendar.MINUTE, 0);
				c2.set(Calendar.HOUR_OF_DAY, 0);

				if (entireDay)
					c2.add(Calendar.DAY_OF_MONTH, duration - 1);
				else
					c2.add(Calendar.DAY_OF_MONTH, duration);

				// Keeps any reservation that overlaps the range. It is dropped only if its last
				// day lies before dateFrom or its first day after dateTo. Example: a range
				// starting on the 10th keeps an entire-day reservation from the 8th with duration
				// 3, because its last day, the 10th at 00:00, is not before dateFrom.
				if (dateFrom != -1 && c2.getTimeInMillis() < dateFrom) continue;
				if (dateTo != -1 && c1.getTimeInMillis() > dateTo) continue;

				// date
				String datestr = String.format(Locale.getDefault(), "%ta", c1, c1).substring(0, 1).toUpperCase();
				if (String.format(Locale.getDefault(), "%ta", c1, c1).length() > 1)
				   datestr += String.format(Locale.getDefault(), "%ta", c1, c1).substring(1, 2).toLowerCase();

				String datetxt = "<b>" + datestr + "</b>&nbsp;&nbsp;" + ReservationRowBuilder.formatDate(activity, c1);

					// The end day is added only when the show-end-date preference is on, which it
					// is by default, using the same two-letter weekday and date form.
					if (shPref.getBoolean(activity.getString(R.string.appShPref_htmlRsv_to), true)) {
						datestr = String.format(Locale.getDefault(), "%ta", c2, c2).substring(0, 1).toUpperCase();
						if (String.format(Locale.getDefault(), "%ta", c2, c2).length() > 1)
							datestr += String.format(Locale.getDefault(), "%ta", c2, c2).substring(1, 2).toLowerCase();
						datetxt += " ... <br>&nbsp;&nbsp;&nbsp;<b>" + datestr + "</b>&nbsp;&nbsp;" + ReservationRowBuilder.formatDate(activity, c2);
					}

				// participants
				new ContentValues();
				String resources = "";
				// The participants cell starts with the adult and child counts, joined by " / "
				// when both are positive. It then lists each person found in the user table,
				// separated by ",<br>", as surname and name, leaving out an empty surname. Ids
				// that no longer load a user are skipped.
				int adultsCount = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_adults_cnt)));
				int childrenCount = c.getInt(c.getColumnIndex(activity.getString(R.string.tc_rsv_children_cnt)));
				if (adultsCount > 0)
					resources = activity.getString(R.string.text_AdultsC) + " " + adultsCount;
				if (childrenCount > 0) {
					if (!resources.isEmpty()) resources += "  /  ";
					resources += activity.getString(R.string.text_ChildrenC) + " " + childrenCount;
				}
				if (!resources.isEmpty()) resources += "\n";

				for (Long perId : ReservationRepository.parseIds(c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))))) {
					ContentValues usrVals = UserTable.getValuesById(perId, activity, dbHelper);
					if (usrVals == null) continue;

					if (resources.length() > 0) resources += ",<br>";

					// Names are HTML-encoded one at a time here, so the finished cell text is
					// written later without further encoding.
					if (usrVals.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0)
						resources += htmlText(usrVals.get(activity.getString(R.string.tc_user_surname))) + " ";
					resources += htmlText(usrVals.get(activity.getString(R.string.tc_user_name)));
				}

					// resource
					ContentValues objResVals = ResourceTable.loadResourceValues(
							c.getLong(c.getColumnIndex(activity.getString(R.string.tc_reservation_srvc_id))),
							activity, dbHelper);
					// A reservation whose resource is missing, empty or marked unavailable is
					// dropped. This test comes before the payment summary, so its amounts stay out
					// of the totals.
					if ((objResVals == null) || (objResVals.size() == 0)) continue;
					if (!(objResVals.getAsInteger(activity.getString(R.string.tc_res_available)) != 0))
						// unavailable resource
						continue;

				// services
				String srvcs = ReservationRepository.getServiceNames(recId,
						c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_srvcs))),
						activity, dbHelper );

					// payments
					ContentValues pmsums = ReservationRepository.buildPaymentSummary(recId, activity, dbHelper);
					// The payment summary holds the display text under "txt", the price under
					// "tot" and the discount under "dsc"; the last two are summed for the totals
					// row.
					String payments = pmsums.getAsString("txt");
					totalReservAmount += pmsums.getAsDouble("tot");
					totalDiscount += pmsums.getAsDouble("dsc");

				// notes
				String note = c.getString(c.getColumnIndex(activity.getString(R.string.tc_reservation_note)));
				// The progress note follows the main note after a dashed separator only when it is
				// non-empty. The combined text is HTML-encoded when the row is written.
				String progrNote = c.getString(c.getColumnIndex(activity.getString(R.string.tc_rsv_progress_note)));
				if ((progrNote != null) && (!progrNote.isEmpty()))
					note += "\n-------\n" + progrNote;

				// Cells follow the same flags as the header. Services and payments text gets
				// newlines turned into <br> but no HTML encoding; the description is encoded first
				// and its newlines replaced after that.
				try {
					f.append("<tr>");
					f.append("<td id=\"cdt1\">" + datetxt + "</td>");
					f.append( hd_Dur ? ("<td id=\"c2\">" + duration + "</td>") : "");
					f.append( hd_Res ? ("<td id=\"cdt1\">" + htmlText(objResVals.get(activity.getString(R.string.tc_res_shortName))) + "</td>") : "");
					f.append( hd_Title ? ("<td id=\"cdt1\">" + htmlText(c.getString(c.getColumnIndex(activity.getString(R.string.tc_reservation_title)))) + "</td>") : "");
					f.append( hd_Prt ? ("<td id=\"cdt1\">" + resources + "</td>") : "");
					f.append( hd_Srvcs ? ("<td id=\"cdt1\">" + srvcs.replace("\n", "<br>") + "</td>") : "");
					f.append( hd_Pmts ? ("<td id=\"cdt1\">" + payments.replace("\n", "<br>") + "</td>") : "");
					f.append( hd_Desc ? ("<td id=\"cdt1\">" + TextUtils.htmlEncode(note).replace("\n", "<br>") + "</td>") : "");
					f.append("</tr>");
				} 
				catch (IOException e1) { }

			} while (c.moveToNext());

		}

		c.close();

		// The totals row is written only when the include-payments preference is on, which it is
		// by default. It uses the same number format and unit rule as appendSummaryRow.
		if (shPref.getBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_payments), true)) {
			DecimalFormat df = new DecimalFormat("#.##");
			String payUnits = " " + SettingsStore.readConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim();
			String pricesTab = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>"+
					activity.getString(R.string.text_PriceC)+"</i></td>"+
					"<td id=\"rgt\">&nbsp;<b>" + df.format(totalReservAmount) + "</b> " + payUnits + "</td></tr>" +
					"<tr><td id=\"c1\"><i>"+ activity.getString(R.string.text_DiscountC)+"</i></td>"+
					"<td id=\"rgt\">&nbsp;<b>" + df.format(totalDiscount) + "</b> " + payUnits + "</td></tr>" +
					"<tr><td id=\"c1\"><i>"+  activity.getString(R.string.text_SumC)+"</i></td>"+
					"<td id=\"rgt\">&nbsp;<b>" + df.format(totalReservAmount - totalDiscount) + "</b> " + payUnits + "</td></tr>" +
					"</table></td>";
			try {
				f.append("<tr>");
				f.append("<td id=\"cdt1\"><i><b>"+activity.getString(R.string.text_SumC)+"</b></i></td>");
				// With the payments column hidden, the price table follows the label cell
				// directly. Otherwise each visible column gets an empty cell and the price table
				// takes the payments position, so it lines up under the per-row payments.
				if (!shPref.getBoolean(activity.getString(R.string.appShPref_htmlRsv_payments), true))
					f.append(pricesTab);
				else {
					f.append(hd_Dur ? ("<td id=\"c2\"></td>") : "");
					f.append(hd_Res ? ("<td id=\"cdt1\"></td>") : "");
					f.append(hd_Title ? ("<td id=\"cdt1\"></td>") : "");
					f.append(hd_Prt ? ("<td id=\"cdt1\"></td>") : "");
					f.append(hd_Srvcs ? ("<td id=\"cdt1\"></td>") : "");
					f.append(hd_Pmts ? pricesTab : "");
					f.append(hd_Desc ? ("<td id=\"cdt1\"></td>") : "");
				}
				f.append("</tr>");
			} catch (IOException e) {  }
		}

		// Closes the table, and also the positioning div opened at the start when a pixel offset
		// was given.
		try {
			f.append("</table>");
			if (startTopPx != -1)
				f.append("</div>");
		} catch (IOException e) { }
	}

	/**
	 * The footer div has no absolute position, so it follows the preceding content; the app name
	 * is wrapped in single quotes and followed by the footer suffix text.
	 */
	public static void writeFooter(FileWriter f, Context ctx) {
		try {
			f.append("<div class=\"lbl\" style=\" left: 20px; text-align: center; color: #000;\">'"+ctx.getString(R.string.app_name)+"' "+
					ctx.getResources().getString(R.string.text_fotterLogoSuffix)+"</div>");
		} catch (IOException e) { }
	}

	/**
	 * Lists reservations for fromCal to toCal, filtered either by one customer
	 * (FILTER_BY_CUSTOMER, using UserId) or by free text (FILTER_BY_TEXT). The result goes to
	 * savePath/HTML/fileName and is then opened in the viewer. Only the header block and the row
	 * query depend on the filter mode; rows, totals and footer are written the same way for both.
	 */
	public static void exportReservationReport(Activity activity, DatabaseHelper dbHelper, long UserId, Calendar fromCal, Calendar toCal, String savePath, String fileName, String filterTxt, int flt0) {
		// the search text is escaped for the query, the header shows it as entered
		String searchTxt = filterTxt;
		// Text mode with a null or empty search text returns before any file is created. Escaping
		// turns "50%_off" into "50\%\_off".
		if (flt0 == SearchReservationActivity.FILTER_BY_TEXT) {
			if ((filterTxt == null) || (filterTxt.isEmpty())) return;
			searchTxt = filterTxt.replace("%", "\\%");
			searchTxt = searchTxt.replace("_", "\\_");
		}

		String s;
		Resources res = activity.getResources();
		SettingsStore configDb = new SettingsStore(activity);

		// Any mode value other than the entire-day code is treated as half-day.
		ReservationMode reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		if ((Integer.parseInt(configDb.getConfigValue(activity.getString(R.string.app_cfg_param_reservMode))) ==
				activity.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY)))
			reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		else
			reservMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;

		// The range runs from 00:00:01 of the first day to 23:58:01 of the last. Spans below start
		// at 00:00:01, or 12:00:01 in half-day mode, so a reservation that begins on the last day
		// is still inside the range.
		Calendar rsvCal = Calendar.getInstance();
		rsvCal.setTimeInMillis(fromCal.getTimeInMillis());
		rsvCal.set(Calendar.HOUR_OF_DAY, 0);
		rsvCal.set(Calendar.MINUTE, 0);
		rsvCal.set(Calendar.SECOND, 1);
		long dateFrom = rsvCal.getTimeInMillis();

		rsvCal.setTimeInMillis(toCal.getTimeInMillis());
		rsvCal.set(Calendar.HOUR_OF_DAY, 23);
		rsvCal.set(Calendar.MINUTE, 58);
		rsvCal.set(Calendar.SECOND, 1);
		long dateTo = rsvCal.getTimeInMillis();

		// Creates the HTML folder when it is missing, and FileWriter replaces any existing file of
		// the same name. Any failure leaves f null, which shows the not-saved dialog and ends the
		// export.
		FileWriter f = null;
		try {
			File root = new File(savePath+"/HTML");
			if (!root.exists()) root.mkdirs();

			File outfile = new File(root, fileName);
			f = new FileWriter(outfile);
		} catch (Exception e1) { }

		if (f == null) {
			showResultDialog(activity, false, "");
			return;
		}

		try {
			// The shared HTML head comes from a raw resource. If it cannot be read,
			// readRawResource returns null and Writer.append writes the text "null" in its place.
			f.append(readRawResource(activity, R.raw.rpt_hdr1));
		} catch (IOException e) { }

		double totalReservAmount = 0;
		double totalDiscount = 0;

		// Customer mode needs the customer to load. If it does not, the file is closed with only
		// the head written, and the method returns without a dialog or the viewer.
		if (flt0 == SearchReservationActivity.FILTER_BY_CUSTOMER) {
			// filter by a customer
			ContentValues persinfobj = UserTable.getValuesById(UserId, activity, dbHelper);
			if ((persinfobj == null) || (persinfobj.size() == 0)) {
				try {
					f.close();
				} catch (IOException e) { }
				return;
			}
			// The customer block shows name, phone, email, address, note and the report range,
			// each value HTML-encoded, and the note has its newlines turned into <br>. Dates use
			// day, abbreviated month and year.
			try {
				f.append(
						"<table class=\"bbrdo\">" +
								"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_personName) + ":</i></td><td><b>" +
								htmlText(persinfobj.get(res.getString(R.string.tc_user_surname))) + " " + htmlText(persinfobj.get(res.getString(R.string.tc_user_name))) + "</b></td></tr>" +
								"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_tel_no) + ":</i></td><td>" + htmlText(persinfobj.get(res.getString(R.string.tc_user_tel_no))) + "</td></tr>" +
								"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_email) + ":</i></td><td>" + htmlText(persinfobj.get(res.getString(R.string.tc_user_email))) + "</td></tr>" +
								"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_address) + ":</i></td><td>" + htmlText(persinfobj.get(res.getString(R.string.tc_user_address))) + "</td></tr>" +
								"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_Description) + ":</i></td><td>" + TextUtils.htmlEncode(persinfobj.get(res.getString(R.string.tc_user_note)).toString()).replace("\n", "<br>") + "</td></tr>" +
								"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + ":</i></td>" +
								"<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tb %tY", fromCal, fromCal, fromCal) + "&nbsp; .... &nbsp;" +
								String.format(Locale.getDefault(), "%te %tb %tY", toCal, toCal, toCal) +
								"</b></td></tr></table><p>");
			} catch (IOException e) { }
		}
		else {
			// The text-mode block shows the filter text as entered, not the escaped search text,
			// and writes the range with full month names.
			try {
				f.append(
						"<table class=\"bbrdo\">" +
								"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_Description) + ":</i></td>" +
								"<td>" + "... " + htmlText(filterTxt) + " ... </td></tr>" +
								"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + ":</i></td>" +
								"<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tB %tY", fromCal, fromCal, fromCal) + "&nbsp; .... &nbsp;" +
								String.format(Locale.getDefault(), "%te %tB %tY", toCal, toCal, toCal) +
								"</b></td></tr></table><p>");
			} catch (IOException e) { }
		}

		// Eight fixed columns. Each data row below fills them with the date span, day count,
		// resource short name, title, services, participants, payments and notes.
		try {
			f.append(
					"<table class=\"bbrdo\"><tr><th>" + activity.getResources().getString(R.string.text_appoitment_date) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_days) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_service) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_ServicesC) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Participants) + "</th>" +
							"<th>" + activity.getString(R.string.text_PaymentsC) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Description) + "</th></tr>");
		} catch (IOException e) { }

		// Customer mode reads every OK-state reservation in the range, with -9999 in both id
		// arguments, and narrows them to the customer in the loop. Text mode leaves matching to
		// searchByTextFiltered with the escaped text. A null result counts as an empty list, so
		// only the totals row follows.
		ArrayList<RowValues> objList = null;
		if (flt0 == SearchReservationActivity.FILTER_BY_CUSTOMER) {
			objList = ReservationRepository.queryInRange(true, -9999, -9999, activity, dbHelper,
					dateFrom, dateTo, res.getInteger(R.integer.APPOINTMENT_STATE_OK));
		}
		else
			objList = ReservationRepository.searchByTextFiltered(true, activity, dbHelper, dateFrom, dateTo, searchTxt);

		if (objList == null) objList = new ArrayList<>();
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		// Maps resource id to short name, loaded once so that rows need no separate resource
		// query.
		HashMap<Long, String> servantShortNamesMap = ResourceTable.getShortNameMap(activity, dbHelper);

		new ContentValues();
		for (RowValues sp : objList) {
			ArrayList<Long> person_ids = ReservationRepository.parseIds(sp.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list)));
			// In customer mode only reservations whose person list contains UserId are kept.
			if (flt0 == SearchReservationActivity.FILTER_BY_CUSTOMER) {
				if (!person_ids.contains(UserId)) continue;
			}

			int y = sp.getValues().getAsInteger(res.getString(R.string.tc_reservation_year));
			int m = sp.getValues().getAsInteger(res.getString(R.string.tc_reservation_month));
			int d = sp.getValues().getAsInteger(res.getString(R.string.tc_reservation_day));
			int duration = sp.getValues().getAsInteger(activity.getString(R.string.tc_reservation_duration));

			// The span starts at 00:00:01 of the first day, or at 12:00:01 in half-day mode. In
			// entire-day mode it ends at 23:55 of the last day, duration - 1 days later. In
			// half-day mode it ends duration days after the start, at 12:00:01. Example: a start
			// on the 3rd with duration 2 ends on the 4th at 23:55, or on the 5th at noon.
			c1.set(y, m, d);
			c1.set(Calendar.SECOND, 1);
			c1.set(Calendar.MINUTE, 0);
			c1.set(Calendar.HOUR_OF_DAY, 0);
			if (reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY)
				c1.add(Calendar.HOUR_OF_DAY, 12);

			long date_s = c1.getTimeInMillis();
			if (reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
				c1.add(Calendar.DAY_OF_MONTH, duration - 1);
				c1.set(Calendar.HOUR_OF_DAY, 23);
				c1.set(Calendar.MINUTE, 55);
			} else
				c1.add(Calendar.DAY_OF_MONTH, duration);

			long date_f = c1.getTimeInMillis();
			// Keeps reservations that overlap the range; one is dropped only when its span ends
			// before dateFrom or starts after dateTo.
			if ((date_f < dateFrom) || (date_s > dateTo)) continue;

			// duration text
			String s1 = duration + "";
			s1 += " ";
			if (duration == 1)
				s1 += res.getString(R.string.text_dayUnit_day);
			else
				s1 += res.getString(R.string.text_dayUnit_days);
			s = s1;

			// c1 goes back to the first day and c2 takes the computed end, so in half-day mode the
			// shown end is duration days after the start.
			c1.set(y, m, d);
			c2.setTimeInMillis(date_f);
			String datetxt =
					String.format(Locale.getDefault(), "%te %tb %tY", c1, c1, c1) + "  ...<br>&nbsp;&nbsp;&nbsp;" +
							String.format(Locale.getDefault(), "%te %tb %tY", c2, c2, c2);

			// A reservation whose resource id is not in the short-name map writes no row and adds
			// nothing to the totals.
			String resourc = servantShortNamesMap.get(sp.getValues().getAsLong(res.getString(R.string.tc_reservation_srvc_id)));

			if (resourc != null) {
				// services
				String srvcs = ReservationRepository.getServiceNames(sp.getRowId(),
						sp.getValues().getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, dbHelper);

				// payments
				ContentValues pmsums = ReservationRepository.buildPaymentSummary(sp.getRowId(), activity, dbHelper);
				String payments = pmsums.getAsString("txt");
				totalReservAmount += pmsums.getAsDouble("tot");
				totalDiscount += pmsums.getAsDouble("dsc");

				// participants
				String resources = "";
				int adultsCount = sp.getValues().getAsInteger(activity.getString(R.string.tc_rsv_adults_cnt));
				int childrenCount = sp.getValues().getAsInteger(activity.getString(R.string.tc_rsv_children_cnt));
				if (adultsCount > 0)
					resources = activity.getString(R.string.text_AdultsC) + " " + adultsCount;
				if (childrenCount > 0) {
					if (!resources.isEmpty()) resources += "  /  ";
					resources += activity.getString(R.string.text_ChildrenC) + " " + childrenCount;
				}
				if (!resources.isEmpty()) resources += "\n";
				// Each id in the person list adds a name from UserTable.getDisplayName, preceded
				// by <br> once the cell already holds text.
				for (int pidx = 0; pidx < person_ids.size(); pidx++) {
					if (resources.length() > 0) resources += "<br>";
					resources += htmlText(UserTable.getDisplayName(activity, dbHelper, person_ids.get(pidx), 2));
				}

				try {
					f.append(
							"<tr><td id=\"cdt1\">" + datetxt + "</td>" +
									"<td id=\"c2\">" + s + "</td>" +
									"<td>" + htmlText(resourc) + "</td>" +
									"<td>" + htmlText(sp.getValues().getAsString(res.getString(R.string.tc_reservation_title))) + "</td>" +
									"<td>" + srvcs .replace("\n", "<br>")+ "</td>" +
									"<td>" + resources + "<br>" +
									"<td id=\"cdt1\">" + payments.replace("\n", "<br>") + "</td>" +
									"<td>" + TextUtils.htmlEncode(sp.getValues().getAsString(res.getString(R.string.tc_reservation_note))).replace("\n", "<br>") + "<br>-----<br>"+
									TextUtils.htmlEncode(sp.getValues().getAsString(res.getString(R.string.tc_rsv_progress_note))).replace("\n", "<br>") +"</td></tr>");
				} catch (IOException e) { }
			}
		}

		// With 7 columns, the totals row has the label cell, four empty cells and the totals cell.
		appendSummaryRow(activity, f, totalReservAmount, totalDiscount, 7);

		// Writes the table end, footer and closing tags. Flush and close errors are ignored, as
		// the other writes are.
		try {
			f.append("</table>");
			writeFooter(f, activity);
			f.append("</body></html>");
			f.flush();
			f.close();
		} catch (IOException e1) { }

		// The viewer Uri is resolved by CloudUploader from the configured backup path joined with
		// HTML and fileName.
		String bcp_path = SettingsStore.readConfigValue(activity, activity.getResources().getString(R.string.app_cfg_param_bcp_path));
		CloudUploader cloudUploader = new CloudUploader();
		Uri tmp_cacheUri = cloudUploader.getFileUri( activity, bcp_path + File.separator +"HTML", fileName );

		// The viewer gets the file Uri under "fp" and the theme index under "thx".
		// REORDER_TO_FRONT brings an already running viewer to the front of its task.
		Intent intent = new Intent(activity, ActHtmlViewerCL.class);
		intent.putExtra("fp", tmp_cacheUri.toString());
		intent.putExtra("thx", ThemeUtils. getThemeIndex(activity));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}

	/**
	 * Lists the reservations of one group for fromCal to toCal. File handling, span test, totals
	 * and viewer step work as in exportReservationReport, and the loop filters out rows of other
	 * groups.
	 */
	public static void exportGroupReport(Activity activity, DatabaseHelper dbHelper, long groupId, Calendar fromCal, Calendar toCal, String savePath, String fileName) {
		String s;		
		Resources res = activity.getResources();
		SettingsStore configDb = new SettingsStore(activity);

		ReservationMode reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		if ((Integer.parseInt(configDb.getConfigValue(activity.getString(R.string.app_cfg_param_reservMode))) == 
				activity.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY)))
			reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		else
			reservMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;

		Calendar rsvCal = Calendar.getInstance();
		rsvCal.setTimeInMillis(fromCal.getTimeInMillis());
		rsvCal.set(Calendar.HOUR_OF_DAY, 0);
		rsvCal.set(Calendar.MINUTE, 0);
		rsvCal.set(Calendar.SECOND, 1);
		long dateFrom = rsvCal.getTimeInMillis();	

		rsvCal.setTimeInMillis(toCal.getTimeInMillis());
		rsvCal.set(Calendar.HOUR_OF_DAY, 23);
		rsvCal.set(Calendar.MINUTE, 58);
		rsvCal.set(Calendar.SECOND, 1);
		long dateTo = rsvCal.getTimeInMillis();	

		FileWriter f = null;
		try {
			File root = new File(savePath+"/HTML");
			if (!root.exists()) root.mkdirs();
			File outfile = new File(root, fileName);
			f = new FileWriter(outfile);
		} catch (Exception e1) { }

		if (f == null) {
			showResultDialog(activity, false, "");
			return;
		}

		try {
			f.append(readRawResource(activity, R.raw.rpt_hdr1));
		} catch (IOException e) { }

		ContentValues objResVals;

		// Servant group
		String servantgroupName = "";
		String servantgroupNote = "";
		objResVals = ServantTable.getServantValues(groupId, activity, dbHelper);
		if (objResVals != null) {
			servantgroupName = objResVals.getAsString(activity.getString(R.string.tc_servant_surname)) +
					objResVals.getAsString(activity.getString(R.string.tc_servant_name));
			servantgroupNote = objResVals.getAsString(activity.getString(R.string.tc_servant_note));
		}

		try {
			f.append(
					"<table class=\"bbrdo\">" +
							"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_Group) + ":</i></td><td><b>" +
							htmlText(servantgroupName) + "</b></td></tr>" +
							"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_Description) + ":</i></td><td>" + TextUtils.htmlEncode(servantgroupNote.toString()).replace("\n", "<br>") + "</td></tr>" +
							"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + ":</i></td>" +
							"<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tb %tY", fromCal, fromCal, fromCal) + "&nbsp; .... &nbsp;" +
							String.format(Locale.getDefault(), "%te %tb %tY", toCal, toCal, toCal) +
							"</b></td></tr></table><p>");
		} catch (IOException e) { }

		// Same eight columns as the other lists, except that participants come before services
		// here.
		try {
			f.append(
					"<table class=\"bbrdo\"><tr><th>" + activity.getResources().getString(R.string.text_appoitment_date) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_days) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_service) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Participants) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_ServicesC) + "</th>" +
							"<th>" + activity.getString(R.string.text_PaymentsC) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Description) + "</th></tr>");
		} catch (IOException e) { }

		// Reads every OK-state reservation in the range; the group filter runs in the loop.
		ArrayList<RowValues> objList = ReservationRepository.queryInRange(true, -9999, -9999,	activity, dbHelper,
				dateFrom, dateTo, res.getInteger(R.integer.APPOINTMENT_STATE_OK));
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		new ContentValues();
		double totalReservAmount = 0;
		double totalDiscount = 0;

		if (objList != null) {

			for (RowValues sp : objList) {
				// The stored group id is read as an Integer and compared with groupId as a long.
				if (groupId != sp.getValues().getAsInteger(res.getString(R.string.tc_rsv_group_dbId))) 
					continue;

				int y = sp.getValues().getAsInteger(res.getString(R.string.tc_reservation_year));
				int m = sp.getValues().getAsInteger(res.getString(R.string.tc_reservation_month));
				int d = sp.getValues().getAsInteger(res.getString(R.string.tc_reservation_day));
				int duration = sp.getValues().getAsInteger(activity.getString(R.string.tc_reservation_duration));

				// Same span rule as exportReservationReport: the start is 00:00:01, or 12:00:01 in
				// half-day mode, and the end is 23:55 of the last day or duration days after the
				// start.
				c1.set(y, m, d);
				c1.set(Calendar.SECOND, 1);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.HOUR_OF_DAY, 0);
				if (reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY)
					c1.add(Calendar.HOUR_OF_DAY, 12);
				long date_s = c1.getTimeInMillis();
				if (reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
					c1.add(Calendar.DAY_OF_MONTH, duration - 1);
					c1.set(Calendar.HOUR_OF_DAY, 23);
					c1.set(Calendar.MINUTE, 55);
				}
				else
					c1.add(Calendar.DAY_OF_MONTH, duration);
				long date_f = c1.getTimeInMillis();

				if ((date_f < dateFrom) || (date_s > dateTo)) continue;

				// duration text
				s = "" + duration;
				s = s + " ";
				if (duration == 1)
					s = s + res.getString(R.string.text_dayUnit_day);
				else
					s = s + res.getString(R.string.text_dayUnit_days);
				c1.set(y, m, d);
				c2.setTimeInMillis(date_f);

				String datetxt = String.format(Locale.getDefault(), "%te %tb %tY", c1, c1, c1) + "  ...<br>&nbsp;&nbsp;&nbsp;" +
						String.format(Locale.getDefault(), "%te %tb %tY", c2, c2, c2);
				// Unlike the reservation report, a missing resource only leaves this cell empty
				// and keeps the row.
				String resourc = "";

				// Resources
				ContentValues objResVals1 = ResourceTable.loadResourceValues(
						sp.getValues().getAsLong(res.getString(R.string.tc_reservation_srvc_id)), activity, dbHelper);

				if (objResVals1 != null) resourc = objResVals1.getAsString(activity.getString(R.string.tc_res_shortName));

				// participants				
				String resources = "";

				// Participants are built as in writeReservationRows: counts first, then surname
				// and name of each person that loads.
				int adultsCount = sp.getValues().getAsInteger(activity.getString(R.string.tc_rsv_adults_cnt));
				int childrenCount = sp.getValues().getAsInteger(activity.getString(R.string.tc_rsv_children_cnt));
				if (adultsCount > 0) resources = activity.getString(R.string.text_AdultsC)  + " " + adultsCount ;
				if (childrenCount > 0) {
					if (!resources.isEmpty()) resources += "  /  ";
					resources += activity.getString(R.string.text_ChildrenC) + " " + childrenCount;
				}
				if (!resources.isEmpty()) resources += "\n";
				for (Long pspeId : ReservationRepository.parseIds(sp.getValues().getAsString(res.getString(R.string.tc_rsv_persons_list)))) {
					ContentValues usrVals1 = UserTable.getValuesById(pspeId, activity, dbHelper);
					if (usrVals1 == null) continue;
					if (resources.length() > 0) resources += ",<br>";
					if (usrVals1.getAsString(res.getString(R.string.tc_user_surname)).length() > 0) 
						resources += htmlText(usrVals1.get(res.getString(R.string.tc_user_surname))) + " ";
					resources += htmlText(usrVals1.get(res.getString(R.string.tc_user_name)));
				}

				// services
				String srvcs = ReservationRepository.getServiceNames(sp.getRowId(),
						sp.getValues().getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, dbHelper);

				// payments
				ContentValues pmsums = ReservationRepository.buildPaymentSummary(sp.getRowId(), activity, dbHelper);
				String payments = pmsums.getAsString("txt");
				totalReservAmount += pmsums.getAsDouble("tot");
				totalDiscount += pmsums.getAsDouble("dsc");

				try {
					f.append(
							"<tr><td id=\"cdt1\">" + datetxt + "</td>" +
									"<td id=\"c2\">"+ s + "</td>" +
									"<td id=\"cdt1\">" + htmlText(resourc) + "</td>" +
									"<td>" + htmlText(sp.getValues().getAsString(res.getString(R.string.tc_reservation_title))) + "</td>" +
									"<td id=\"cdt1\">" + resources + "</td>" +
									"<td>" + srvcs .replace("\n", "<br>")+ "</td>" +
									"<td id=\"cdt1\">" + payments.replace("\n", "<br>") + "</td>" +
									"<td>" + TextUtils.htmlEncode(sp.getValues().getAsString(res.getString(R.string.tc_reservation_note))).replace("\n", "<br>") + "<br>-----<br>"+
									TextUtils.htmlEncode(sp.getValues().getAsString(res.getString(R.string.tc_rsv_progress_note))).replace("\n", "<br>") + "</td></tr>");						


				} catch (IOException e) { }
			}		

		}

		appendSummaryRow(activity, f, totalReservAmount, totalDiscount, 7);

		try {
			f.append("</table>");
			writeFooter(f, activity);
			f.append("</body></html>");
			f.flush();
			f.close();
		} catch (IOException e1) { }

		// view report
		String bcp_path = SettingsStore.readConfigValue(activity, activity.getResources().getString(R.string.app_cfg_param_bcp_path));
		CloudUploader cloudUploader = new CloudUploader();
		Uri tmp_cacheUri = cloudUploader.getFileUri( activity, bcp_path + File.separator +"HTML", fileName );

		Intent intent = new Intent(activity, ActHtmlViewerCL.class);
		intent.putExtra("fp", tmp_cacheUri.toString());
		intent.putExtra("thx", ThemeUtils. getThemeIndex(activity));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}

	/**
	 * Creates a full HTML report of the application data -
	 * groups, resources, services, customers and reservations shown in a list style.
	 *
	 * @param activity		the current activity (needs Android context + getString())
	 * @param dbHelper		open database
	 * @param showit		take the range and the sections from the report dialog settings and show the report
	 *
	 * @return the relative path of the generated HTML file (/HTML/...),
	 *         or an error message string if the file could not be created
	 */
	public static synchronized String exportFullReport(Activity activity, DatabaseHelper dbHelper, boolean showit) {
		Cursor c;
		String table;
		String[] s;
		// config supplies the payment unit for the services section and is passed on to
		// writeReservationRows; generalCfg supplies the backup path.
		SettingsStore config = new SettingsStore(activity);
		ContentValues generalCfg = SettingsStore.readAllConfig(activity);
		Resources res = activity.getResources();
		Calendar.getInstance();
		final SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

		//--------------- INITIALIZATION ---------------

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		long date_from = cal.getTimeInMillis();

		long date_to = -1;

		// The stored dialog dates replace the defaults only when showit is set, and a stored value
		// of 0 or less counts as unset. cal follows the start so that it can label the range and
		// name the file.
		long tmp = pref.getLong(activity.getString(R.string.appShPref_htmlDlg_from), 0);
		if (showit) {
			if (tmp > 0) {
				cal.setTimeInMillis(tmp);
				date_from = tmp;
			}

			tmp = pref.getLong(activity.getString(R.string.appShPref_htmlDlg_to), 0);
			if (tmp > 0)
				date_to = tmp;
		}

		// The file name is the backup file name without ".html", then "_" and the start as
		// yyyyMMdd, plus "-" and the end when one is set. A base "rpt" gives rpt_YYYYMMDD.html or
		// rpt_YYYYMMDD-YYYYMMDD.html.
		String rptRange = DateTimeFormatter.formatDate(activity, cal)+" ... ";
		String fileName = res.getString(R.string.backup_file_name).replace(".html", "")+"_"+
				String.format(Locale.getDefault(),"%tY%tm%td", cal, cal, cal);
		if (date_to > 0) {
			cal.setTimeInMillis(date_to);
			rptRange += DateTimeFormatter.formatDate(activity, cal);
			fileName += "-"+String.format(Locale.getDefault(),"%tY%tm%td", cal, cal, cal);
		}
		fileName += ".html";

		String bcp_path = generalCfg.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
		// A blank backup path falls back to the external storage root.
		String savePath = bcp_path.trim().equals("") ? Environment.getExternalStorageDirectory().getAbsolutePath() : bcp_path;
		FileWriter f = null;
		try {
			File root = new File(savePath+"/HTML");
			if (!root.exists()) root.mkdirs();

			File outfile = new File(root, fileName);
			f = new FileWriter(outfile);
		} catch (Exception e1) { }

		// If the file cannot be opened, the method returns the text_failed string in place of a
		// path and shows no dialog.
		if (f == null) return activity.getResources().getString(R.string.text_failed);
		
		try {
			f.append(readRawResource(activity, R.raw.rpt_hdr1));
		} catch (IOException e) { }

		new ResourceStore(activity, dbHelper);

		//---------------------------header ----------------
		try {
			f.append(
					"<table class=\"bbrdo\">" +
							"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + "</i></td><td><b>" + rptRange+"</b></td></tr></table><p>");
		} catch (IOException e) { }

		//--------------------------- 1 GROUPS ------------------------------
		boolean inc_groups = pref.getBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_groups), true);
		// With showit false every section is written; with showit true each section's preference
		// decides, defaulting to true.
		if ((!showit) || (showit && inc_groups)) {
			try {
				f.append(
						"<table class=\"bbrdo\"><tr><th>" + activity.getResources().getString(R.string.text_Group) + "</th>" +
								"<th>" + activity.getResources().getString(R.string.text_Description) + "</th></tr>");
			} catch (IOException e) {}

			table = res.getString(R.string.db_tbl_servant);
			s = new String[] {
					res.getString(R.string.tc_servant_surname),
					res.getString(R.string.tc_servant_name),
					res.getString(R.string.tc_servant_note) };

			// All groups in table order, each as its joined name plus its note.
			c = dbHelper.getReadableDatabase().query(table, s, null, null, null, null, null, null);
			if (c.moveToFirst()) {
				new Long(0);
				do {
					// Any exception while building a row drops only that row, and the loop goes
					// on.
					try {
						f.append("<tr><td id=\"cgrpnm\">" + htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_servant_surname)))) +
								htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_servant_name)))) + "</td>" +
								"<td>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_servant_note)))).replace("\n", "<br>") + "</td></tr>");
					} catch (Exception e) {}
				} while (c.moveToNext());
			}
			c.close();

			try {
				f.append("</table>");
			} catch (IOException e) { }
		}

		//--------------------------- 2 RESOURCES -----------------------------
		boolean inc_resources = pref.getBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_resources), true);
		if ((!showit) || (showit && inc_resources)) {
			// Resources
			try {
				f.append(
						"<table class=\"bbrdo\"><tr><th>" + activity.getResources().getString(R.string.text_service) + "</th>" +
								"<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
								"<th>" + activity.getResources().getString(R.string.text_PriceListC) + "</th></tr>");
			} catch (IOException e) { }

			table = res.getString(R.string.db_tbl_resource);
			s = new String[] {
					BaseColumns._ID,
					res.getString(R.string.tc_res_shortName),
					res.getString(R.string.tc_res_note) };

			// All resources, each with its note and the price summary text from ResourcePriceDao,
			// with newlines turned into <br>.
			c = dbHelper.getReadableDatabase().query(table, s, null, null, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					long recId0 = c.getLong(c.getColumnIndex(BaseColumns._ID));
					try {
						f.append("<tr><td id=\"cgrpnm\">" + htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_res_shortName)))) + "</td>" +
								"<td>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_res_note)))).replace("\n", "<br>") + "</td>" +
								"<td>" + ResourcePriceDao.formatPriceSummary(recId0, activity, dbHelper).replace("\n", "<br>") + "</td></tr>");
					} catch (Exception e) { }
				} while (c.moveToNext());
			}
			c.close();

			try {
				f.append("</table>");
			} catch (IOException e) { }
		}

		//--------------------------- 3 SERVICES -----------------------------
		boolean inc_services = pref.getBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_srvcs), true);
		if ((!showit) || (showit && inc_services)) {
			// services
			try {
				f.append(
						"<table class=\"bbrdo\"><tr><th>" + activity.getResources().getString(R.string.text_Service) + "</th>" +
								"<th>" + activity.getResources().getString(R.string.text_PriceC).replace(":", "") + "</th>" +
								"<th>" + activity.getResources().getString(R.string.text_ChargeTypeC).replace(":", "") + "</th>" +
								"<th>" + activity.getResources().getString(R.string.text_Description) + "</th></tr>");
			} catch (IOException e) { }

			table = res.getString(R.string.db_tbl_service);
			s = new String[] {
					res.getString(R.string.tc_srvc_name),
					res.getString(R.string.tc_srvc_price),
					res.getString(R.string.tc_srvc_charge_type),
					res.getString(R.string.tc_srvc_charge_per),
					res.getString(R.string.tc_srvc_child_discount),
					res.getString(R.string.tc_srvc_note) };

			c = dbHelper.getReadableDatabase().query(table, s, null, null, null, null, null, null);
			// Unlike appendSummaryRow, the setting is trimmed before splitting, so leading spaces
			// cannot give an empty unit. The price is printed as stored, followed by the unit.
			String pmntnts = config.getConfigValue(res.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
			pmntnts = " " + pmntnts;
			// The services cursor is null-checked; each row gets its charge label from
			// chargeTypeLabel.
			if (c != null) {
				if (c.moveToFirst()) {
					new Long(0);
					do {
						try {
							f.append("<tr><td id=\"cgrpnm\">" + htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_srvc_name)))) + "</td>" +
									"<td>" + c.getString(c.getColumnIndex(res.getString(R.string.tc_srvc_price))) + pmntnts+"</td>" +
									"<td>" + chargeTypeLabel(activity,
											c.getInt(c.getColumnIndex(res.getString(R.string.tc_srvc_charge_type))),
											c.getInt(c.getColumnIndex(res.getString(R.string.tc_srvc_charge_per)))) + "</td>" +
									"<td>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_srvc_note)))).replace("\n", "<br>") + "</td></tr>");
						} catch (Exception e) { }
					} while (c.moveToNext());
				}
				c.close();
			}

			try {
				f.append("</table>");
			} catch (IOException e) { }
		}

		//--------------------------- 4 CUSTOMERS -----------------------------------
		boolean inc_customers = pref.getBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_customers), true);
		if ((!showit) || (showit && inc_customers)) {
			// Customers
			try {
				f.append("<table class=\"bbrdo\"><tr><th>" + res.getString(R.string.text_CustomerC) + "</th>" +
						"<th>" + res.getString(R.string.text_tel_no) + "<br>" + res.getString(R.string.text_email) + "</th>" +
						"<th>" + res.getString(R.string.text_address) + "</th>" +
						"<th>" + res.getString(R.string.text_Description) + "</th></tr>");
			} catch (IOException e) { }

			table = res.getString(R.string.db_tbl_user);
			s = new String[] {
					res.getString(R.string.tc_user_surname),
					res.getString(R.string.tc_user_name),
					res.getString(R.string.tc_user_tel_no),
					res.getString(R.string.tc_user_email),
					res.getString(R.string.tc_user_address),
					res.getString(R.string.tc_user_note) };

			// All customers with name, phone and email, address and note. Address and note are
			// encoded and get their newlines turned into <br>.
			c = dbHelper.getReadableDatabase().query(table, s, null, null, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					try {
						f.append("<tr><td id=\"cgrpnm\">" + htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_surname)))) +" "+
								htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_name)))) + "</td>" +
								"<td>" + htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_tel_no)))) + "<br>"+
								 htmlText(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_email)))) + "</td>" +
								"<td>"+ TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_address)))).replace("\n", "<br>") + "</td>" +
								"<td>" + TextUtils.htmlEncode(c.getString(c.getColumnIndex(res.getString(R.string.tc_user_note)))).replace("\n", "<br>") + "</td></tr>");
					} catch (Exception e) { }
				} while (c.moveToNext());
			}
			c.close();

			try {
				f.append("</table>");
			} catch (IOException e) { }
		}

		//--------------------------- 5 RESERVATIONS -----------------------------------
		writeReservationRows(activity, dbHelper, config, date_from, date_to, f, -1);

		// The reservations section above is always written whatever showit is. Its own preferences
		// pick the columns and the totals row, and -1 means no positioning div. The footer follows
		// it.
		try {
			writeFooter(f, activity);
			f.append("</body></html>");

			f.flush();
			f.close();
		} catch (IOException e1) { }

		// view report
		CloudUploader cloudUploader = new CloudUploader();
		// Here the Uri uses the same savePath the file was written to.
		Uri tmp_cacheUri = cloudUploader.getFileUri( activity, savePath + File.separator +"HTML", fileName );

		// The viewer starts only with showit, and the path is returned either way.
		if (showit) {
			Intent intent = new Intent(activity, ActHtmlViewerCL.class);
			intent.putExtra("fp", tmp_cacheUri.toString());
			intent.putExtra("thx", ThemeUtils. getThemeIndex(activity));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}

		// The returned path is relative to savePath.
		return "/HTML/"+fileName;
	}


	/**
	 * Creates a graphical HTML report of the reservations per resource,
	 * starting at the given day, and optionally shows it in an ActHtmlViewerCL.
	 *
	 * @param activity   the current activity (needs Android context + getString())
	 * @param dbHelper   the database helper to query data from
	 * @param config	 preloaded SettingsStore
	 * @param dayCal	 the first day to report on
	 * @param showit	 display report in HTML viewer
	 *
	 * @return the relative path of the generated HTML file (/HTML/Rpt_yyyymmdd.html),
	 *         or an error message string if the file could not be created
	 */
	public static synchronized String exportDailyReport(Activity activity, DatabaseHelper dbHelper, SettingsStore config, Calendar dayCal, boolean showit) {
		// The backup path, or the external storage root when it is blank, decides the folder. The
		// name is Rpt_ plus the day as yyyyMMdd, so a second export of the same day replaces the
		// file.
		ContentValues generalCfg = SettingsStore.readAllConfig(activity);

		String bcp_path = generalCfg.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
		String savePath = bcp_path.trim().equals("") ? Environment.getExternalStorageDirectory().getAbsolutePath() : bcp_path;

		//--------------- INITIALIZATION ---------------

		String fileName = "Rpt_"+
				String.format(Locale.getDefault(),"%tY%tm%td", dayCal, dayCal, dayCal)+".html";
		FileWriter f = null;
		try {
			File root = new File(savePath+"/HTML");
			if (!root.exists()) root.mkdirs();

			File outfile = new File(root, fileName);
			f = new FileWriter(outfile);
		} catch (Exception e1) { }

		// On failure the not-saved dialog is shown and text_file_not_saved is returned in place of
		// a path.
		if (f == null) {
			showResultDialog(activity, false, "");
			return activity.getResources().getString(R.string.text_file_not_saved);
		}


		// The tc1 raw resource is written before the shared head.
		try {
			f.append(readRawResource(activity, R.raw.tc1));
			f.append(readRawResource(activity, R.raw.rpt_hdr1));
		} catch (IOException e) { }

		// Must run before writeCalendarBars, because it fills resourceIds, labelHalfWidth and
		// dayColumnsLeft. It returns the number of resource rows drawn, or -1 when resources
		// cannot be loaded.
		int resHeight = writeResourceHeaders( dayCal, activity, dbHelper, config, f );

		// Draws the bars of the reservations in view onto the rows just written.
		writeCalendarBars( resHeight, dayCal, false, activity, dbHelper, config, f );

		try {
			// Rows are 33 px apart, with the day header in place of row 0, so the footer goes
			// under the last row at (rows + 1) * 33 px. Four resource rows put it at 165 px, and
			// -1 puts it at 0.
			f.append("<div class=\"lbl\" style=\" position: absolute; top: "+((resHeight+1)*33)+"px; left: 20px; text-align: center; color: #000;\">'"+
					activity.getString(R.string.app_name)+"' "+activity.getResources().getString(R.string.text_fotterLogoSuffix)+"</div>");

			dayCal.getTimeInMillis();

			generalCfg.getAsInteger(activity.getString(R.string.app_cfg_param_numDaysOnMainView)).intValue();

			f.append("</body></html>");

			f.flush();
			f.close();

		} catch (IOException e1) { }

		// The Uri is built from the same savePath the file was written to.
		CloudUploader cloudUploader = new CloudUploader();
		Uri tmp_cacheUri = cloudUploader.getFileUri( activity, savePath + File.separator +"HTML", fileName );

		if (showit) {
			Intent intent = new Intent(activity, ActHtmlViewerCL.class);
			intent.putExtra("thx", ThemeUtils.getThemeIndex(activity));
			intent.putExtra("fp", tmp_cacheUri.toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}

		return "/HTML/"+fileName;
	}

	/**
	 * Creates an HTML report of the reservations of one resource (or of all
	 * resources) in a date range and shows the result in an ActHtmlViewerCL.
	 *
	 * @param activity   the current activity (needs Android context + getString())
	 * @param dbHelper   the database helper to query data from
	 * @param servantResId	 resource id
	 * @param fromCal	 range start day to report
	 * @param toCal	 	 range end day to report
	 *
	 */
	public static void exportServiceReport(Activity activity, DatabaseHelper dbHelper, long servantResId, Calendar fromCal, Calendar toCal, String savePath, String fileName) {
		String s;
		ContentValues resVals;
		Resources res = activity.getResources();
		SettingsStore configDb = new SettingsStore(activity);

		ReservationMode reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		if ((Integer.parseInt(configDb.getConfigValue(activity.getString(R.string.app_cfg_param_reservMode))) ==
				activity.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY)))
			reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		else
			reservMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;

		// Same range rule as the other list reports: 00:00:01 of the first day to 23:58:01 of the
		// last.
		Calendar rsvCal = Calendar.getInstance();
		rsvCal.setTimeInMillis(fromCal.getTimeInMillis());
		rsvCal.set(Calendar.HOUR_OF_DAY, 0);
		rsvCal.set(Calendar.MINUTE, 0);
		rsvCal.set(Calendar.SECOND, 1);
		long dateFrom = rsvCal.getTimeInMillis();

		rsvCal.setTimeInMillis(toCal.getTimeInMillis());
		rsvCal.set(Calendar.HOUR_OF_DAY, 23);
		rsvCal.set(Calendar.MINUTE, 58);
		rsvCal.set(Calendar.SECOND, 1);
		long dateTo = rsvCal.getTimeInMillis();

		FileWriter f = null;
		try {
			File root = new File(savePath+"/HTML");
			if (!root.exists()) root.mkdirs();
			File outfile = new File(root, fileName);
			f = new FileWriter(outfile);
		} catch (Exception e1) { }

		if (f == null) {
			showResultDialog(activity, false, "");
			return;
		}

		try {
			f.append(readRawResource(activity, R.raw.rpt_hdr1));
		} catch (IOException e) { }

		// An id that loads no resource is replaced by -9999, and the report then covers all
		// resources. The header shows text_All, an extra resource column is written, and the
		// totals row is built for 8 columns.
		resVals = ResourceTable.loadResourceValues(servantResId, activity, dbHelper);
		String resourceName = res.getString(R.string.text_All);
		if ((resVals != null) && (resVals.size() > 0)) {
			resourceName = resVals.getAsString(res.getString(R.string.tc_res_shortName));
			resVals.getAsString(res.getString(R.string.tc_res_note));
		}
		else
			servantResId = -9999;

		try {
			f.append(
					"<table class=\"bbrdo\">" +
							"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_service) + ":</i></td><td><b>" + htmlText(resourceName)+ "</b></td></tr>" +
							"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_Description) + ":</i></td>" +
							"<td></td></tr>" +
							"<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + ":</i></td>" +
							"<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tb %tY", fromCal, fromCal, fromCal) + "&nbsp; .... &nbsp;" +
							String.format(Locale.getDefault(), "%te %tb %tY", toCal, toCal, toCal) +
							"</b></td></tr></table><p>");
		} catch (IOException e) { }

		try {
			f.append(
					"<table class=\"bbrdo\"><tr><th>" + activity.getResources().getString(R.string.text_appoitment_date) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_days) + "</th>");
			// The resource column appears only in the all-resources report.
			if (servantResId == -9999)
				f.append("<th>" + activity.getResources().getString(R.string.text_service) + "</th>");
			f.append(
					"<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Group) + "</th>"+
							"<th>" + activity.getResources().getString(R.string.text_Participants) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_ServicesC) + "</th>" +
							"<th>" + activity.getString(R.string.text_PaymentsC) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Description) + "</th></tr>");
		} catch (IOException e) { }

		ArrayList<RowValues> objList = ReservationRepository.queryInRange(true, -9999, servantResId,	activity, dbHelper,
				dateFrom, dateTo, res.getInteger(R.integer.APPOINTMENT_STATE_OK));
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		new ContentValues();
		double totalReservAmount = 0;
		double totalDiscount = 0;

		if (objList != null) {

			for (RowValues sp : objList) {
				int year = sp.getValues().getAsInteger(res.getString(R.string.tc_reservation_year));
				int month = sp.getValues().getAsInteger(res.getString(R.string.tc_reservation_month));
				int day = sp.getValues().getAsInteger(res.getString(R.string.tc_reservation_day));
				sp.getValues().getAsLong(res.getString(R.string.tc_reservation_user_id)).longValue();
				int duration = sp.getValues().getAsInteger(activity.getString(R.string.tc_reservation_duration));

				c1.set(year, month, day);
				c1.set(Calendar.SECOND, 1);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.HOUR_OF_DAY, 0);
				// Same span rule as the other list reports: the start is 00:00:01, or 12:00:01 in
				// half-day mode, and the end is 23:55 of the last day or duration days after the
				// start.
				if (reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY)
					c1.add(Calendar.HOUR_OF_DAY, 12);
				long date_s = c1.getTimeInMillis();
				if (reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
					c1.add(Calendar.DAY_OF_MONTH, duration - 1);
					c1.set(Calendar.HOUR_OF_DAY, 23);
					c1.set(Calendar.MINUTE, 55);
				}
				else
					c1.add(Calendar.DAY_OF_MONTH, duration);
				long date_f = c1.getTimeInMillis();

				if ((date_f < dateFrom) || (date_s > dateTo)) continue;

				// duration text
				s = sp.getValues().getAsString(res.getString(R.string.tc_reservation_duration))+" ";
				if (duration == 1)
					s = s + res.getString(R.string.text_dayUnit_day);
				else
					s = s + res.getString(R.string.text_dayUnit_days);

				// selSer is -1 below -9999, 0 for -9999 and 1 otherwise; only 0 loads and writes
				// the resource name.
				int selSer = 0;
				if (servantResId < -9999)
					selSer = -1;
				else
					if (servantResId == -9999)
					selSer = 0;
					else
					selSer = 1;

				String resourc = "";
				if (selSer == 0) {
					// resource
					ContentValues objResVals = ResourceTable.loadResourceValues(
							sp.getValues().getAsLong(res.getString(R.string.tc_reservation_srvc_id)), activity, dbHelper);
					resourc = "";
					if (objResVals != null)
						resourc = objResVals.getAsString(activity.getString(R.string.tc_res_shortName));
				}

				// group
				String grupa = "";
				// The group name is surname plus name without a space, and empty when the group
				// does not load.
				ContentValues objGrVals = ServantTable.getServantValues(
						sp.getValues().getAsLong(res.getString(R.string.tc_rsv_group_dbId)), activity, dbHelper);
				if (objGrVals != null)
					grupa = objGrVals.getAsString(activity.getString(R.string.tc_servant_surname)) +
					objGrVals.getAsString(activity.getString(R.string.tc_servant_name));
					
				// participants
				String resources = "";
				int adultsCount = sp.getValues().getAsInteger(activity.getString(R.string.tc_rsv_adults_cnt));
				int childrenCount = sp.getValues().getAsInteger(activity.getString(R.string.tc_rsv_children_cnt));
				if (adultsCount > 0)
					resources = activity.getString(R.string.text_AdultsC) + " " + adultsCount;
				if (childrenCount > 0) {
					if (!resources.isEmpty()) resources += "  /  ";
					resources += activity.getString(R.string.text_ChildrenC) + " " + childrenCount;
				}
				if (!resources.isEmpty()) resources += "\n";
				for (Long pspeId : ReservationRepository.parseIds(sp.getValues().getAsString(res.getString(R.string.tc_rsv_persons_list)))) {
					ContentValues usrVals1 = UserTable.getValuesById(pspeId, activity, dbHelper);
					if (usrVals1 == null) continue;
					if (resources.length() > 0) resources += ",<br>";
					if (usrVals1.getAsString(res.getString(R.string.tc_user_surname)).length() > 0)
						resources += htmlText(usrVals1.get(res.getString(R.string.tc_user_surname))) + " ";
					resources += htmlText(usrVals1.get(res.getString(R.string.tc_user_name)));
				}

				c1.set(year,month,day);
				c2.setTimeInMillis(date_f);

				String datetxt = String.format(Locale.getDefault(), "%te %tb %tY", c1, c1, c1) + "  ...<br>&nbsp;&nbsp;&nbsp;" +
						String.format(Locale.getDefault(), "%te %tb %tY", c2, c2, c2);

				// services
				String srvcs = ReservationRepository.getServiceNames(sp.getRowId(),
						sp.getValues().getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, dbHelper);

				// payments
				ContentValues pmsums = ReservationRepository.buildPaymentSummary(sp.getRowId(), activity, dbHelper);
				String payments = pmsums.getAsString("txt");
				totalReservAmount += pmsums.getAsDouble("tot");
				totalDiscount += pmsums.getAsDouble("dsc");

				// The resource cell is written only when selSer is 0, matching the extra header
				// column.
				try {
					f.append("<tr><td id=\"cdt1\">" + datetxt + "</td>" +
							"<td id=\"c2\">"+ s + "</td>");
					if (selSer == 0)
						f.append("<td id=\"cdt1\">" + htmlText(resourc) + "</td>");
					f.append(
							"<td>" + htmlText(sp.getValues().getAsString(res.getString(R.string.tc_reservation_title))) + "</td>" +
									"<td id=\"cdt1\">" + htmlText(grupa) + "</td>" +
									"<td id=\"cdt1\">" + resources + "</td>" +
									"<td>" + srvcs .replace("\n", "<br>")+ "</td>" +
									"<td id=\"cdt1\">" + payments.replace("\n", "<br>") + "</td>" +
									"<td>" + TextUtils.htmlEncode(sp.getValues().getAsString(res.getString(R.string.tc_reservation_note))).replace("\n", "<br>") + "<br>-----<br>"+
									TextUtils.htmlEncode(sp.getValues().getAsString(res.getString(R.string.tc_rsv_progress_note))).replace("\n", "<br>") + "</td></tr>");

				} catch (IOException e) { }
			}		

		}

		// 8 columns with the resource column, otherwise 7; 8 puts five empty cells between the
		// label and the totals cell.
		appendSummaryRow(activity, f, totalReservAmount, totalDiscount, servantResId == -9999 ? 8 : 7);

		try {
			f.append("</table>");
			writeFooter(f, activity);
			f.append("</body></html>");
			f.flush();
			f.close();
		} catch (IOException e1) { }

		// show the report
		String bcp_path = SettingsStore.readConfigValue(activity, activity.getResources().getString(R.string.app_cfg_param_bcp_path));
		CloudUploader cloudUploader = new CloudUploader();
		Uri tmp_cacheUri = cloudUploader.getFileUri( activity, bcp_path + File.separator +"HTML", fileName );

		Intent intent = new Intent(activity, ActHtmlViewerCL.class);
		intent.putExtra("fp", tmp_cacheUri.toString());
		intent.putExtra("thx", ThemeUtils. getThemeIndex(activity));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);

	}

	/**
	 * Creates an HTML report of the given open tasks and shows it in an ActHtmlViewerCL.
	 *
	 * @param taskslist  tasks to report
	 *
	 */
	public static void exportTasksReport(ArrayList<TodoItem> taskslist, int mode, int tasksPeriod, int sid, long maxAllowedTimestamp, Activity activity, DatabaseHelper dbHelper) {
		new SettingsStore(activity);
		ContentValues generalCfg = SettingsStore.readAllConfig(activity);

		// Same save location rule as the other reports. The file name is a fixed string resource,
		// so each export replaces the previous tasks file.
		String bcp_path = generalCfg.getAsString(activity.getString(R.string.app_cfg_param_bcp_path));
		String savePath = bcp_path.trim().equals("") ? Environment.getExternalStorageDirectory().getAbsolutePath() : bcp_path;
		FileWriter f = null;
		File file = null;
		try {
			File root = new File(savePath+"/HTML");
			if (!root.exists()) root.mkdirs();

			file = new File(root, activity.getString(R.string.tasksHtml_fileName));
			f = new FileWriter(file);
		} catch (Exception e1) { }

		if (f == null) {
			showResultDialog(activity, false, "");
			return;
		}

		try {
			f.append(readRawResource(activity, R.raw.rpt_hdr1));
		} catch (IOException e) { }

		Calendar cal = Calendar.getInstance();

		try {
			f.append(
					"<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + "</i></td><td><b>" + 
							String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal) +
							"</b></td></tr><tr><td>"+activity.getResources().getString(R.string.text_Tasks)+"</td><td>"+
							ToDoTasksActivity.describeFilter(tasksPeriod, activity) + "</table><p>");
		} catch (IOException e) { }

		try {
			f.append(
					"<table class=\"bbrdo\"><tr><th>" + activity.getResources().getString(R.string.text_Due) + "</th>");
			// mode 2 leaves out the resource column, and the rows below follow the same rule.
			if (mode != 2)
				f.append("<th>" + activity.getResources().getString(R.string.text_Resource) + "</th>");
			f.append("<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
							"<th>" + activity.getResources().getString(R.string.text_Progress) + "</th></tr>");
		} catch (IOException e) { }

		// If loadAllTasks returns null, the file is closed with only the headers, and no viewer
		// opens.
		if (TodoTaskDao.loadAllTasks(activity, dbHelper) == null) {
			try {
				f.close();
			} catch (IOException e) { }
			return;
		}

		// end of yesterday and end of today
		Calendar.getInstance();
		// d1 is 23:59:59 yesterday and d2 is 23:59:59 today; a due time between them counts as
		// today.
		Calendar cal1 = Calendar.getInstance();
		cal1.add(Calendar.DAY_OF_MONTH, -1);
		cal1.set(Calendar.HOUR_OF_DAY, 23);
		cal1.set(Calendar.MINUTE, 59);
		cal1.set(Calendar.SECOND, 59);
		long d1 = cal1.getTimeInMillis();
		cal1.add(Calendar.DAY_OF_MONTH, 1);
		long d2 = cal1.getTimeInMillis();

		Calendar cf = Calendar.getInstance();
		HashMap<Long, String> servantShortNamesMap = ResourceTable.getShortNameMap(activity, dbHelper);
		HashMap<Long, String> groupNamesMap = ServantTable.mapServantIdToName(activity, dbHelper);
		ContentValues reserv_vals = null;
		// Each listed task is reloaded by id and skipped when it is missing, empty, due after
		// maxAllowedTimestamp, done, or of the wrong kind. mode 2 keeps only tasks without a
		// reservation (id -1), mode 1 only tasks with one, and other modes keep both.
		for (int i = 0; i < taskslist.size(); i++) {
			ContentValues vals = TodoTaskDao.loadTaskValues(taskslist.get(i).getId(), activity, dbHelper);
			if (vals == null) continue;
			if (vals.size() == 0) continue;
			long ltsap =  vals.getAsLong(activity.getString(R.string.tc_todotask_due_ts)).longValue();
			if (ltsap > maxAllowedTimestamp) continue;

			if (mode == 2) 
				if (vals.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)).longValue() != -1l) continue;
			if (mode == 1) 
				if (vals.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)).longValue() == -1l) continue;
			if (vals.getAsInteger(activity.getString(R.string.tc_todotask_done)) == 1) continue;

			long d;

			if ((vals.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)).longValue() != -1l) &&
					(vals.getAsLong(activity.getString(R.string.tc_todotask_subitem_id)).longValue() == -1l))
				d = vals.getAsLong(activity.getString(R.string.tc_todotask_due_ts));
			else 
				d = vals.getAsLong(activity.getString(R.string.tc_todotask_due_ts));

			// The due time is shown only for tasks without a reservation.
			cal.setTimeInMillis(d);
			String time = DateTimeFormatter.formatTime(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

			cf.setTimeInMillis(d);

			// The day offset from today is found one day at a time. Later tasks step back until at
			// or before d2; earlier ones step forward until at or after d1. Example: due tomorrow
			// at 10:00 gives +1, and due two days ago at 09:00 gives -2. A task more than 5370
			// steps away is skipped.
			int selValD1 = 0;
			String sel = "";

			// days from today
			if (cf.getTimeInMillis() > d2) {
				selValD1 = 0;
				while (cf.getTimeInMillis() > d2) {
					cf.add(Calendar.DAY_OF_MONTH, -1);
					selValD1++;
					if (selValD1 > 5370) break;
				}
				if (selValD1 > 5370) continue;
			} else if (cf.getTimeInMillis() < d1) {
				selValD1 = 0;
				while (cf.getTimeInMillis() < d1)  {
					cf.add(Calendar.DAY_OF_MONTH, 1);
					selValD1--;
					if (selValD1 < -5370) break;
				}
				if (selValD1 < -5370) continue;
			}

			// The offset label is a blank for today, otherwise "+N" or "-N". It is followed by a
			// bold "Today", the singular unit for exactly +1, or the plural unit for any other
			// value, -1 included.
			if (selValD1 == 0) 
				sel += "&nbsp;";
			else
				if (selValD1 < 0) 
					sel += "-" + (-selValD1);
				else
					if (selValD1 > 0) 
						sel += "+"+selValD1;

			sel+= "&nbsp;&nbsp;";
			if (selValD1 == 0)
				sel +="<b>" + activity.getString(R.string.text_Today) + "</b>";
			else
				if (selValD1 == 1)
					sel += activity.getString(R.string.text_unit_day);
				else
					sel += activity.getString(R.string.text_unit_days);

			// on reservation selection
			String desc = "";
			String taskResour = "";
			String taskProgrNote = "";

			if (vals.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)).longValue() != -1l) {
				reserv_vals = ReservationRepository.getValuesById(vals.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)), activity, dbHelper);
				if (reserv_vals == null) continue;

				desc = TodoAdapter.buildPersonsLabel( activity, dbHelper,
				                  groupNamesMap.get(reserv_vals.getAsLong(activity.getString(R.string.tc_rsv_group_dbId))),
								  reserv_vals.getAsString(activity.getString(R.string.tc_reservation_title)),
								  reserv_vals.getAsString(activity.getString(R.string.tc_rsv_persons_list)) );
			}
			else
				desc = htmlText(vals.getAsString(activity.getString(R.string.tc_todotask_title)));

			String tskDesc = "";
			// Resource name and notes come from the reservation for linked tasks; other tasks use
			// their own description and progress fields.
			if (vals.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)).longValue() != -1l) {
				taskResour = servantShortNamesMap.get(reserv_vals.getAsLong(activity.getString(R.string.tc_reservation_srvc_id)));
				tskDesc = reserv_vals.getAsString(activity.getString(R.string.tc_reservation_note));
				taskProgrNote = reserv_vals.getAsString(activity.getString(R.string.tc_rsv_progress_note));
			}
			else {
				tskDesc = vals.getAsString(activity.getString(R.string.tc_todotask_desc));
				taskProgrNote = vals.getAsString(activity.getString(R.string.tc_todotask_progress));
			}


			try {
				// Linked tasks show only the day offset in the first cell; other tasks add "@" and
				// the due time.
				if (vals.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)).longValue() != -1l)
					f.append("<tr><td id=\"cgrpnm\">" + sel + "&nbsp;&nbsp;&nbsp;" + "</td>");
				else
					f.append("<tr><td id=\"cgrpnm\">" + sel + "&nbsp;&nbsp;@&nbsp;"+time + "</td>");
				if (mode != 2)
					f.append("<td>" + htmlText(taskResour) + "</td>");
				f.append("<td>" + desc + "</td>" +
								"<td>" + TextUtils.htmlEncode(tskDesc).replace("\n", "<br>") + "</td>" +
								"<td>" + TextUtils.htmlEncode(taskProgrNote).replace("\n", "<br>") + "</td></tr>"
								);
			} catch (Exception e) { }
		}

		try {
			f.append("</table>");
			writeFooter(f, activity);
			f.append("</body></html>");
			f.flush();
			f.close();
		} catch (IOException e1) { }

		// The viewer path uses the name of the file just written.
		String fName = file.getName();
		CloudUploader cloudUploader = new CloudUploader();
		Uri tmp_cacheUri = cloudUploader.getFileUri( activity, savePath + File.separator +"HTML", fName );

		Intent intent = new Intent(activity, ActHtmlViewerCL.class);
		intent.putExtra("fp", tmp_cacheUri.toString());
		intent.putExtra("thx", ThemeUtils. getThemeIndex(activity));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}

	/**
	 * Helper to build a descriptive label for a reservation display in calendar items
	 *
	 * @param activity   the current activity (needs Android context + getString())
	 * @param dbHelper   the database helper to query data from
	 * @param config	 preloaded SettingsStore
	 * @param rsvId  	 the reservation ID to load data for
	 *
	 * @return a descriptive label based on a current setting
	 */
	private static String getReservationLabel(final Activity activity, final DatabaseHelper dbHelper, final SettingsStore config, long rsvId) {
		// The label option is an integer code from config, compared below with the OPT_LABEL
		// codes.
		int opt_u_a_label = Integer.parseInt(config.getConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)));

		// -- load parameters 
		ContentValues atr = ReservationRepository.getValuesById(rsvId, activity, dbHelper);
		// Loads the reservation by id; its group's surname and name form the fallback label.
		ContentValues svnt = ServantTable.getServantValues(atr.getAsLong(activity.getString(R.string.tc_rsv_group_dbId)), activity, dbHelper);
		String servantName = "";
		String ppls = "";
		if (svnt != null) {
			servantName = svnt.getAsString(activity.getString(R.string.tc_servant_surname)) +
					svnt.getAsString(activity.getString(R.string.tc_servant_name));
		}

		// Person names are joined with ", ". The given name follows a non-empty surname, or
		// stands alone when the surname is empty.
		for (Long id : ReservationRepository.parseIds( atr.getAsString(activity.getString(R.string.tc_rsv_persons_list)))
				) {
			ContentValues usrVals = UserTable.getValuesById(id, activity, dbHelper);
			// Persons with no user row, or an empty one, are left out.
			if ((usrVals != null) && (usrVals.size() != 0)) { 
				String v = usrVals.getAsString(activity.getString(R.string.tc_user_surname));
				if (!v.isEmpty()) {
					if (!usrVals.getAsString(activity.getString(R.string.tc_user_name)).isEmpty()) v +=  " " + usrVals.getAsString(activity.getString(R.string.tc_user_name));
				} else
					v = usrVals.getAsString(activity.getString(R.string.tc_user_name));

				if (!ppls.isEmpty()) ppls += ", ";
				ppls += v;
			}
		}

		// Title option: the title, else the person list, else the group name. Name option: the
		// person list, else the group name. Any other option: the group name.
		if (opt_u_a_label == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
			String title = atr.getAsString(activity.getString(R.string.tc_reservation_title));
			if (title.length() == 0) {
				if (ppls.length() != 0) title = ppls;
				else
					title = servantName;
			}
			return title;
		} else if (opt_u_a_label == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
			if (ppls.length() != 0) 
				return ppls;
			else
				return servantName;
		} else {
			return servantName;
		}
	}

	/**
	 *  Reads and initializes a colors of the groups 
	 *
	 * @param context   Android context
	 */
	private static void loadGroupColors(Context context) {
		// Index i of groupColors, from 1 to 15, takes the color resource cu_group{i}_hColor; index
		// 0 keeps its initial white entry.
		int[] colornsI = new int[15];
		for (int i = 1; i < groupColors.length; i++) {
			switch (i) {
			case 1: colornsI[i-1] = R.color.cu_group1_hColor; break;
			case 2: colornsI[i-1] = R.color.cu_group2_hColor; break;
			case 3: colornsI[i-1] = R.color.cu_group3_hColor; break;
			case 4: colornsI[i-1] = R.color.cu_group4_hColor; break;
			case 5: colornsI[i-1] = R.color.cu_group5_hColor; break;
			case 6: colornsI[i-1] = R.color.cu_group6_hColor; break;
			case 7: colornsI[i-1] = R.color.cu_group7_hColor; break;
			case 8: colornsI[i-1] = R.color.cu_group8_hColor; break;
			case 9: colornsI[i-1] = R.color.cu_group9_hColor; break;
			case 10: colornsI[i-1] = R.color.cu_group10_hColor; break;
			case 11: colornsI[i-1] = R.color.cu_group11_hColor; break;
			case 12: colornsI[i-1] = R.color.cu_group12_hColor; break;
			case 13: colornsI[i-1] = R.color.cu_group13_hColor; break;
			case 14: colornsI[i-1] = R.color.cu_group14_hColor; break;
			case 15: colornsI[i-1] = R.color.cu_group15_hColor; break;
			} 
		}

		for (int i = 1; i < groupColors.length; i++) {
			// Prints the ARGB color in hex and drops the two alpha digits when more than six come
			// out: 0xFFAACCAA gives ffaaccaa, then aaccaa, then #aaccaa. The static array is
			// overwritten, so the listed defaults hold only until the first call.
			groupColors[i] = String.format("%x", ContextCompat.getColor(context, colornsI[i-1]));
			if (groupColors[i].length() > 6) groupColors[i] = groupColors[i].substring(2, groupColors[i].length());
			groupColors[i] = "#"+groupColors[i];
		}
	}


	/**
	 * Writes the resource label rows and the day header cells of the graphical report.
	 *
	 * @param rangeStartCal  first day
	 * @param activity  the current activity
	 * @param dbHelper  the database helper to query data from
	 * @param f  open FileWriter
	 *
	 * @return the number of written resource rows, or -1 if the resources could not be loaded
	 */
	public static int writeResourceHeaders(Calendar rangeStartCal, Activity activity, DatabaseHelper dbHelper, SettingsStore config, FileWriter f) {
		ContentValues generalCfg = SettingsStore.readAllConfig(activity);

		// The number of day columns comes from the main-view days setting.
		int numDaysOnView = generalCfg.getAsInteger(activity.getString(R.string.app_cfg_param_numDaysOnMainView));
		Calendar fCalendar = Calendar.getInstance();
		ArrayList<RowValues> resources =  ResourceTable.loadResources(activity, dbHelper);
		// When resources cannot be loaded, the method returns -1 before the static layout fields
		// are touched.
		if (resources == null) return -1;

		// service labels column width 
		resourceIds = new long[resources.size()];

		// The label column allows 10 px per character of the longest short name plus 10 px, halved
		// for the border drawing. A longest name of 7 characters gives a half width of 40, an 80
		// px column, and day columns from 83 px.
		int maxWidth = 0;
		for (RowValues res : resources) { 
			if (maxWidth < res.getValues().getAsString(activity.getString(R.string.tc_res_shortName)).length())
				maxWidth = res.getValues().getAsString(activity.getString(R.string.tc_res_shortName)).length();
		}

		labelHalfWidth = (maxWidth * 10 + 10)/2;
		int labWidth = labelHalfWidth * 2;
		// left offset of the day column 
		dayColumnsLeft = labWidth + 3;
		// total width of the line
		final int hrWidth = numDaysOnView * 100;

		int mainRow = 0;
		// Resource rows start at 33 px, below the 30 px day header, and are 33 px apart.
		int currentTop = 33;
		int tColor;
		String color = "#000000";
		String vcolor = "#eeeeee";

		int rowId = 0;
		for (RowValues res : resources) {
			// Unavailable resources get neither a row nor a resourceIds entry, so index r in
			// resourceIds is the row drawn at 33 + 33r px.
			if (res.getValues().getAsInteger(activity.getString(R.string.tc_res_available)) == 0) continue;

			resourceIds[rowId++] = res.getRowId();
			tColor = res.getValues().getAsInteger(activity.getString(R.string.tc_res_color));

			// A color of -1 keeps the default black text on light grey. Any other color is printed
			// in hex and its first two digits, the alpha, are dropped, so ffaacc88 gives #aacc88.
			// The text color is read only when a background color is set.
			if (tColor != -1) {
				vcolor = "#"+String.format("%x", tColor).substring(2);
				tColor = res.getValues().getAsInteger(activity.getString(R.string.tc_res_textcolor));
				color = "#"+String.format("%x", tColor).substring(2);
			} else {
				color = "#000000";
				vcolor = "#eeeeee";
			}

			try {
				// A div with only borders draws a filled block 30 px tall and 2 * labelHalfWidth
				// wide. The label div on top uses a 30 px line height to center the text, and a 1
				// px grey line runs under each row across the day columns.
				f.append("<div class=\"hr\" style=\"position: absolute; "+
						" border-top: " + 15 + "px solid " + vcolor+
						"; border-bottom: " + 15 + "px solid " + vcolor +
						"; border-left: " + labelHalfWidth + "px solid " + vcolor +
						"; border-right: " + labelHalfWidth + "px solid " + vcolor +
						";top: " + currentTop + "px; left: 1px; \"></div>");
				f.append("<div class=\"lbl\" style=\"position: absolute; top: " + currentTop +
						"px; left: " + 1 + "px; width: " + labWidth + "px; color: " + color + "; text-align: center; line-height: " + 30 + "px;\">" +
						htmlText(res.getValues().getAsString(activity.getString(R.string.tc_res_shortName))) +"</div>");
				// light line to separate
				f.append( "<div style=\"position: absolute; "+
						" border-top: " + 1 + "px solid " + "#eeeeee" +
						"; border-bottom: " + 1 + "px solid " + "#eeeeee" +
						"; border-left: " + (hrWidth/2+3) + "px solid " + "#eeeeee" +
						"; border-right: " + (hrWidth/2+3) + "px solid " + "#eeeeee" +
						";top: " + (currentTop+30+2) + "px; left: " + (labWidth+3) + "px; \"></div>");
			}
			catch (IOException e) { }

			mainRow++;
			currentTop += 33;
		}

		// HEADERS
		fCalendar.set(Calendar.YEAR, rangeStartCal.get(Calendar.YEAR));
		fCalendar.set(Calendar.MONTH, rangeStartCal.get(Calendar.MONTH));
		fCalendar.set(Calendar.DATE, rangeStartCal.get(Calendar.DAY_OF_MONTH));
		fCalendar.set(Calendar.HOUR_OF_DAY, 1);
		for (int i = 0; i < numDaysOnView && i < 35; i++) {
			// Sundays are highlighted
			String bdColorDE = "#eeeeee";
			String diColorDE = "#000";
			if (fCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				bdColorDE = "#ffdddd";
				diColorDE = "#cc0000";
			}
				int top = 0;
				int left = dayColumnsLeft + i * 102;
				int day_roof_height = 15;
				int day_width = 100;
				int day_bwidth = 50;

				try {
					// top bottom left rigth 
					f.append("<div class=\"hr\" style=\"position: absolute; "+
							" border-top: " + day_roof_height + "px solid " + bdColorDE+
							"; border-bottom: " + day_roof_height + "px solid " + bdColorDE +
							"; border-left: " + day_bwidth + "px solid " + bdColorDE +
							"; border-right: " + day_bwidth + "px solid " + bdColorDE +
							";top: "+top+"px; left: "+left+"px; \"></div>");

					f.append("<div class=\"lbl\" style=\"position: absolute; "+
							"top: "+top+"px; left: "+left+"px; width: "+day_width+"px; line-height: 30px; "+
							"text-align: center; color: "+diColorDE+"; \">"+
							String.format(Locale.getDefault(), "%te %tb", fCalendar, fCalendar)+"</div>");
				}
				catch (IOException e) { }

			fCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Counts only the rows written, not every loaded resource.
		return mainRow;
	}

	/**
	 * Writes the bars of the reservations shown in the graphical report,
	 * one row per resource, starting at the given day.
	 *
	 * @param today  first day
	 * @param activity  the current activity
	 * @param dbHelper  the database helper to query data from
	 * @param config  preloaded SettingsStore
	 * @param f  open FileWriter
	 *
	 */
	public static void writeCalendarBars(int resTo, Calendar today, boolean addReserv, Activity activity, DatabaseHelper dbHelper, SettingsStore config, FileWriter f) {
		String s;
		// Reloads the group palette from the color resources on every call.
		loadGroupColors(activity);

		ContentValues generalCfg = SettingsStore.readAllConfig(activity);
		int numDaysOnView = generalCfg.getAsInteger(activity.getString(R.string.app_cfg_param_numDaysOnMainView));
		int reservMode = generalCfg.getAsInteger(activity.getString(R.string.app_cfg_param_reservMode));

		// The last shown day is today + numDaysOnView - 1 at hour 1; reservations are queried from
		// the first shown day to that day.
		Calendar t1Calendar = Calendar.getInstance();
		t1Calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
		t1Calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
		t1Calendar.set(Calendar.DATE, today.get(Calendar.DAY_OF_MONTH));
		t1Calendar.set(Calendar.HOUR_OF_DAY, 1);
		t1Calendar.add(Calendar.DAY_OF_MONTH, numDaysOnView - 1);

		ReservationStore reservationStore = new ReservationStore(activity, dbHelper);
		HashMap<Long, ContentValues> reserv_plus = reservationStore.queryReservationsInRange(
				today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
				t1Calendar.get(Calendar.YEAR), t1Calendar.get(Calendar.MONTH), t1Calendar.get(Calendar.DAY_OF_MONTH));
		new ArrayList<>();

		// Each reservation in the map becomes one bar on its resource's row, unless the resource
		// has no row or the resource or the group is unavailable.
		for( Map.Entry<Long, ContentValues> entry : reserv_plus.entrySet() ) {
			long rsvId = entry.getKey();

			long servId = entry.getValue().getAsLong(activity.getString(R.string.tc_reservation_srvc_id));
			entry.getValue().getAsLong(activity.getString(R.string.tc_reservation_user_id)).longValue();

			int iy = entry.getValue().getAsInteger(activity.getString(R.string.tc_reservation_year));
			int im = entry.getValue().getAsInteger(activity.getString(R.string.tc_reservation_month));
			int id = entry.getValue().getAsInteger(activity.getString(R.string.tc_reservation_day));
			int yduration = entry.getValue().getAsInteger(activity.getString(R.string.tc_reservation_duration));

			int top = -1;
			int left = -1;

			// the row of the reservation's resource
			int row1 = -1;
			// Index r in resourceIds gives a bar at 2 + (r + 1) * 33 px, 2 px below that row's
			// label, so r = 2 gives 101 px. A resource not in the array has no row, and its
			// reservations are skipped.
			for (int r = 0; r < resourceIds.length; r++) {
				if (resourceIds[r] != servId) continue;
				row1 = r + 1;
				break;
			}

			if (row1 != -1) top = 2 + row1 * 33;

			if (top == -1) continue;

			ContentValues resVals = ResourceTable.loadResourceValues(servId, activity,	dbHelper);
			if ((resVals == null) || (resVals.getAsInteger(activity.getString(R.string.tc_res_available)) == 0)) 
				continue;

			resVals.getAsString(activity.getString(R.string.tc_res_shortName));

			ContentValues servVal;
			s = "";
			String g1 = "";
			String usrs = entry.getValue().getAsString(activity.getString(R.string.tc_rsv_persons_list));
			for (Long personID : ReservationRepository.parseIds(usrs)) {
				ContentValues usrVals = UserTable.getValuesById(personID, activity, dbHelper);
				if (usrVals == null) continue;
				if (g1.length() > 0) g1 += ",<br>";
				if (usrVals.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0) 
					g1 += usrVals.get(activity.getString(R.string.tc_user_surname)) + " ";
				g1 += usrVals.get(activity.getString(R.string.tc_user_name));
			}
			servVal = ServantTable.getServantValues(entry.getValue().getAsInteger(activity.getString(R.string.tc_rsv_group_dbId)).intValue(),
					activity, dbHelper);
			if ((servVal == null) || (servVal.getAsInteger(activity.getString(R.string.tc_servant_available)) == 0)) continue;

			// The group's const id indexes groupColors directly; the array holds 16 entries,
			// indexes 0 to 15.
			String categColor = groupColors[servVal.getAsInteger(activity.getString(R.string.tc_servant_const_id))];
			if (servVal.size() > 0) {
				servVal.getAsString(activity.getString(R.string.tc_servant_surname));
				servVal.getAsString(activity.getString(R.string.tc_servant_name));
			}

			// The reservation's first day at hour 1 is walked toward today one day per step.
			Calendar rsvCalendar = Calendar.getInstance();
			rsvCalendar.set(Calendar.YEAR, iy);
			rsvCalendar.set(Calendar.MONTH, im);
			rsvCalendar.set(Calendar.DAY_OF_MONTH, id);
			rsvCalendar.set(Calendar.HOUR_OF_DAY, 1);
			
			// day offset of the first reservation day; negative when it starts before the shown period
			int ixd = 0;
			// ixd counts whole days from today to the first day, with a one-minute tolerance; when
			// stepping forward it stops after at most numDaysOnView + 1 steps. Example: a
			// reservation starting two days after today gives 2, and one that began three days
			// before gives -3. The time of day of today comes from the caller.
			if (rsvCalendar.getTimeInMillis() > today.getTimeInMillis()) {
				while ((ixd <= numDaysOnView) && (rsvCalendar.getTimeInMillis() > (today.getTimeInMillis()+60*1000))) {
					ixd++;
					rsvCalendar.add(Calendar.DAY_OF_MONTH, -1);
				}
			}
			else {
				while ((ixd <= numDaysOnView) && ((rsvCalendar.getTimeInMillis()+60*1000) < today.getTimeInMillis())) {
					ixd--;
					rsvCalendar.add(Calendar.DAY_OF_MONTH, 1);
				}
			}	

			// A bar that starts later begins at dayColumnsLeft plus 102 px per day; one starting
			// on or before the first shown day begins at the first column. Half-day mode moves a
			// bar starting in view 50 px right, half a column.
			int leftTo = dayColumnsLeft;

			if (ixd > 0) leftTo += ixd*102;

			if (reservMode == activity.getResources().getInteger(R.integer.R_MODE_FROM_HALF_DAY)) {
				if (ixd >= 0) leftTo += 50;
			}

			// Days before the view are cut off, and for a later start so are days past the view:
			// with 7 days shown, a start offset of 5 and a duration of 4 leave 2 days.
			int ddur = yduration;
			if (ixd < 0) {
				ddur = ddur + ixd;
			}

			// last reservation day could be after the shown period
			if (ixd > 0) {
				if ((ixd + ddur) > numDaysOnView) {
					ddur = numDaysOnView - ixd;
				}
			} 

			// width of a reservation bar
			int wdth = ddur * 101;
			// Bars are 101 px per day. Half-day mode takes 50 px off a bar that starts inside the
			// view and reaches its right edge, and adds 50 px to one that began before the view; a
			// 2-day bar is 202 px, or 152 px when cut at the right.
			if (reservMode == activity.getResources().getInteger(R.integer.R_MODE_FROM_HALF_DAY)) {
				if ((ixd > 0) && ((ixd + ddur) >= numDaysOnView)) wdth -= 50;
			}

			if (reservMode == activity.getResources().getInteger(R.integer.R_MODE_FROM_HALF_DAY)) {
				if (ixd < 0) wdth += 50;
			}
			
			left = leftTo;

			// In half-day mode the CSS class marks the bar's shape: sllc when it began before the
			// view, slrc when it runs past the last shown day, slf otherwise. Entire-day mode sets
			// no class.
			if (reservMode == activity.getResources().getInteger(R.integer.R_MODE_FROM_HALF_DAY)) {
				if ((ixd < 0))
					s = "sllc";
				else
					if (ixd > 0)
						if ((ixd + ddur) > (numDaysOnView - 1)) 
							s = "slrc"; 
						else
							s = "slf";
				else
					if (ixd == 0)
						s = "slf"; 
			}

			// The label from getReservationLabel is cut to 8 characters per shown day, so a 2-day
			// bar allows 16.
			int roofHeight = 15;
			String lab = getReservationLabel(activity, dbHelper, config, rsvId);
			int labLength = lab.length();
			if (labLength > ddur*8) lab = lab.substring(0, ddur*8);
			try {
				// The bar is a border-only div 30 px tall, whose width wdth is rounded down to an
				// even number by the halving. Its label is a white, centered div of width wdth.
				f.append( "<div class=\""+s+"\" style=\"position: absolute;"+
						" border-top: " + roofHeight + "px solid " + categColor +
						"; border-bottom: " + roofHeight + "px solid " + categColor +
						"; border-left: " + (wdth/2) + "px solid " + categColor+
						"; border-right: " + (wdth/2) + "px solid " + categColor +
						";top: "+top+"px; left: "+(left)+"px; \"></div>");
	
				f.append( "<div class=\"lbl\" style=\"position: absolute; border-style: none;"+
						"top: "+top+"px; "+						
						"left: "+(left)+"px;"+
						"width: "+wdth+"px; line-height: 30px; "+
						"color: #ffffff;"+
						" text-align: center; \">"+ htmlText(lab) +"</div>");
			} catch (IOException e) { }
		}
	}

	/**
	 * String.valueOf turns null into the text "null" before encoding, so every value yields a
	 * string.
	 */
	private static String htmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Reads the raw resource as UTF-8 line by line and joins the lines with '\n', ending with one.
	 * Returns null if reading fails; try-with-resources closes the streams.
	 */
	private static String readRawResource(Context ctx, int resource) {
		StringBuilder body = new StringBuilder();
		try (InputStream inputStream = ctx.getResources().openRawResource(resource);
			 InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
			String nextLine;
			while ((nextLine = bufferedReader.readLine()) != null) {
				body.append(nextLine);
				body.append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return body.toString();
	}

	/**
	 * Maps charge type codes -9999 to -9996 to the once, per hour, per day and n-times labels, and
	 * leaves "?" for any other code. A charge_per of -9994 appends " / " and the per-person text
	 * in lower case.
	 */
	private static String chargeTypeLabel(final Context ctx, final int u_charge_type, final int u_charge_per) {
		String textVal = "?";
		if (u_charge_type == -9999) textVal = ctx.getString(R.string.text_chargeOnce);
		else
			if (u_charge_type == -9998) textVal = ctx.getString(R.string.text_chargePerHour);
			else
				if (u_charge_type == -9997) textVal = ctx.getString(R.string.text_chargePerDay);
				else
					if (u_charge_type == -9996) textVal = ctx.getString(R.string.text_chargeNtimes);

		if (u_charge_per == -9994) {
			textVal += " / ";
			textVal += ctx.getString(R.string.text_PerPerson).toLowerCase();
		}
		return textVal;
	}

	public static synchronized void showResultDialog(final Activity act, boolean result, final String filePathName) {
		// Does nothing when the activity is null or finishing, since the dialog needs a live
		// window.
		if ((act != null) && (!act.isFinishing())) {
			AlertDialog alertDialog = new AlertDialog.Builder(act).create();
			DialogInterface.OnClickListener listener = null;
			if (result) {
				alertDialog.setTitle(act.getResources().getString(R.string.text_report));
				// The saved path is shown with every "/mnt" removed.
				alertDialog.setMessage(act.getResources().getString(R.string.text_file_saved)+":\n"+filePathName.replace("/mnt", ""));
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				};
			}
			else {
				alertDialog.setTitle(act.getResources().getString(R.string.text_report));				
				alertDialog.setMessage(act.getResources().getString(R.string.text_file_not_saved));
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				};
			}

			// Both outcomes use a single OK button whose listener cancels the dialog.
			alertDialog.setButton("OK", listener);

			// Exceptions from show() are ignored, so a failed dialog does not interrupt the
			// caller's export.
			try {
				alertDialog.show();
			} catch (Exception e) { }
		}
	}

}
