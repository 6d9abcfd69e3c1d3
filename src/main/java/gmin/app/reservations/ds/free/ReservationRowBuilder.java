/*
 * Builds and manages the rows of a reservation list screen. Reservations in a date range are
 * loaded from the repository and filtered by service, user, group or text. Each one becomes two
 * parallel rows, a checkbox row and a details row, added to two layouts of the activity. View
 * objects are built in the calling code, but every change to the attached layouts is posted to a
 * Handler, so the clearing step posted first runs before any row. Helpers format dates and times
 * following the system 12/24-hour setting, and save or restore the range dates in private
 * SharedPreferences. Other helpers toggle or read the selection checkboxes, and countCheckedRows
 * can also delete the checked reservations.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import display.ScreenUtils;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.RowValues;
import app.reservations.core.ThemeUtils;
import app.reservations.core.SettingsStore;
import app.reservations.core.ServantTable;
import app.reservations.core.UserTable;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;

import model.ReservationFilterType;
import model.ReservationMode;

public class ReservationRowBuilder {

	/**
	 * Static state shared by every caller. It is -1 while no row has been built in the current
	 * populateReservationRows run; after that it holds the measured width of the last row
	 * checkbox. That width sizes the details rows, and a final -1 makes the method hide the
	 * selection controls.
	 */
	private static int rowWidth = -1;

	/**
	 * %te gives the day of month without padding, %tb the locale's abbreviated month name and %tY
	 * the four-digit year. The same Calendar is passed three times because each specifier consumes
	 * one argument.
	 */
	public static String formatDate(Context c, Calendar date) {
		return String.format(Locale.getDefault(), "%te %tb %tY", date, date, date);
	}

	/**
	 * The 24-hour branch relies on %tR, which always gives zero-padded HH:mm. The 12-hour branch
	 * hands the hour and minute fields to formatHourMinute.
	 */
	public static String formatTime(Context c, Calendar date) {
		if (is24HourFormat(c))
			return String.format(Locale.getDefault(), "%tR", date);
		else
			return formatHourMinute(c,date.get(Calendar.HOUR_OF_DAY),date.get(Calendar.MINUTE));
	}

	/**
	 * Returns at most about maxLen characters of source, plus any "..." markers. When highlighting
	 * is enabled, every case-insensitive occurrence of query is shaded and colored. Newlines
	 * become spaces first so the snippet fits a single-line TextView.
	 */
	private static SpannableString buildHighlightedSnippet(Context context, String source, String query,
														   int maxLen, boolean highlightEnabled) {
		source = source.replace("\n", " ");
		// se la query appare oltre metà della lunghezza massima,
		// tronca l'inizio e aggiunge "..."
		int matchPos = SearchTextAct.indexOfIgnoreCase(source, query, 0);
		// Re-centres long text on the first match. With maxLen 35 and a match at index 30, 30 >
		// 17, so displayStart is 13 and the match ends up at index 20 of "..." plus the rest.
		if (matchPos > maxLen / 2) {
			int displayStart = SearchTextAct.indexOfIgnoreCase(source, query, 0) - (maxLen / 2);
			source = "..." + source.substring(displayStart);
		}
		// The cut happens after the "..." prefix is added, so a result can reach maxLen + 3
		// characters.
		if (source.length() > maxLen)
			source = source.substring(0,maxLen) + "...";
		SpannableString finalText = new SpannableString(source);
		if (!highlightEnabled)
			return finalText;
		// A query with fewer than two non-blank characters leaves the text plain, so a single
		// letter is never colored throughout.
		if (query.trim().length()<2)
			return finalText;
		// Theme indexes 4 and above use the red text attribute; lower indexes use the green one.
		int themeColor = ThemeUtils.getThemeColor(context, R.attr.textGreenColor);
		if (ThemeUtils.getThemeIndex(context) >= 4)
			themeColor = ThemeUtils.getThemeColor(context, R.attr.textRedColor);
		int searchIdx = 0;
		// Scans the already trimmed text, so only visible matches get spans. searchIdx moves to
		// one past each match start, so overlapping hits are found: "aa" in "aaa" marks positions
		// 0 and 1. When nothing more is found, searchIdx jumps to the end and the loop stops.
		while (searchIdx < source.length()) {
			int foundPos = SearchTextAct.indexOfIgnoreCase(source, query, searchIdx);
			if (foundPos >= 0) {
				searchIdx = foundPos + 1;
				// sfondo grigio trasparente sul testo trovato
				finalText.setSpan(new BackgroundColorSpan(0x33BBBBBB),
								  foundPos, (foundPos + query.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// colora il testo cercato secondo il tema
				finalText.setSpan(new ForegroundColorSpan(themeColor), foundPos, (foundPos + query.length()),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else
				searchIdx = finalText.length();
		}
		return finalText;
	}

	/**
	 * android.text.format.DateFormat with pattern "MMM" gives the abbreviated month name. Only its
	 * first character is upper-cased, using the default locale, and results shorter than two
	 * characters are returned as is.
	 */
	public static String formatMonthAbbrev(Calendar c) {
		String output = (String)
				android.text.format.DateFormat.format("MMM",c);
		if (output.length()>1)
			return output.substring(0,1).toUpperCase(Locale.getDefault())
					+ output.substring(1);
		else
			return output;
	}

	/**
	 * fromDate selects the preferences file "spsft", otherwise "spstt". The key inside the file
	 * has the same name as the file, matching saveDate. Any exception is swallowed, and the
	 * Calendar is returned as it stands at that point, which is the current moment unless it was
	 * already changed.
	 */
	public static long loadSavedDate(Context appContext, boolean fromDate) {
		// in caso di errore imprevisto restituisce il momento attuale
		Calendar saved = Calendar.getInstance();
		try {
			String spFile = "spsft";
			if (!fromDate)
				spFile = "spstt";
			SharedPreferences p = appContext.getSharedPreferences(spFile, Context.MODE_PRIVATE);
			// The else below pairs with the inner if (!fromDate), so a stored value is returned in
			// both cases and defaults apply only when nothing was saved. The default "to" date
			// keeps the current milliseconds; the default "from" date is today at 00:00:00.
			if (p.contains(spFile))
				saved.setTimeInMillis(p.getLong(spFile, 0));
			else
				if (!fromDate) {
					// imposta "to" a un mese da oggi, alle 23:58
					saved.set(Calendar.SECOND, 0);
					saved.set(Calendar.HOUR_OF_DAY, 23);
					saved.set(Calendar.MINUTE, 58);
					// Calendar.add clamps the day of month, so day 31 becomes the last day of a
					// shorter following month.
					saved.add(Calendar.MONTH, 1 );
				}
			else {
					// nuovi appuntamenti da oggi
					saved.set(Calendar.SECOND, 0);
					saved.set(Calendar.HOUR_OF_DAY, 0);
					saved.set(Calendar.MINUTE, 0);
				}
		} catch (Exception ignored) {}
		return saved.getTimeInMillis();
	}

	/**
	 * Writes the value under the same file/key pairing that loadSavedDate reads, so from then on
	 * that value replaces the default there. commit() writes synchronously, and any exception is
	 * ignored.
	 */
	public static void saveDate(Context appContext, boolean fromDate, long time) {
		try {
			String spFile = "spsft";
			if (!fromDate)
				spFile = "spstt";
			SharedPreferences p = appContext.getSharedPreferences(spFile, Context.MODE_PRIVATE);
			SharedPreferences.Editor e = p.edit();
			e.putLong(spFile, time);
			e.commit();
		} catch (Exception ignored) {}
	}

	/**
	 * The listener searches cb_rows_ll when the event fires, so rows added after setup are also
	 * covered. Unchecking propagates too, clearing every row checkbox.
	 */
	public static void setupSelectAllCheckbox(final Activity thisActivity) {
		final CheckBox allCheckbox = (CheckBox) thisActivity.findViewById(R.id.all_cb);
		allCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (thisActivity ==null) return;
				LinearLayout leftColumn = (LinearLayout) thisActivity.findViewById(R.id.cb_rows_ll);
				for (int i=0;i<leftColumn.getChildCount();i++)
					if (leftColumn.getChildAt(i) instanceof LinearLayout) {
						LinearLayout chboxRow = (LinearLayout) leftColumn.getChildAt(i);
						for (int j=0;j<leftColumn.getChildCount();j++)
							if (chboxRow.getChildAt(j) instanceof ReservationCheckBox)
								((ReservationCheckBox) chboxRow.getChildAt(j)).setChecked(
							// dipende dal valore impostato alla checkbox "seleziona tutto"
								isChecked);
					}
			}
		});
	}

	/**
	 * Only the stored value 12 selects 12-hour mode. If the setting is missing, the caught
	 * SettingNotFoundException keeps the 24-hour default.
	 */
	public static boolean is24HourFormat(Context context) {
		boolean b24hour = true;
		try {
			if (Settings.System.getInt(context.getContentResolver(),
					Settings.System.TIME_12_24) == 12)
				b24hour = false;
		} catch (Settings.SettingNotFoundException snf) { /* ignora, usa true */ }
		return b24hour;
	}

	/**
	 * The steps run in this order: read the highlight preferences and theme colors, prepare layout
	 * params, post the clear, pick the reservation mode, compute the range, query by filter type,
	 * then build and post one pair of rows per reservation that passes. BY_TEXT with an empty
	 * query, or an unhandled filter type, returns after the clear is posted but before the final
	 * hide step.
	 */
	public static void populateReservationRows(
			final long filterIdLong, final ReservationFilterType filterType, Handler handler,
			final Activity thisActivity, DatabaseHelper dh, ContentValues cv,
			Calendar from, Calendar to, final String query) {
		final SharedPreferences sp = thisActivity.getSharedPreferences(
				thisActivity.getPackageName(),Context.MODE_PRIVATE);
		final boolean highlightText = sp.getBoolean(thisActivity.getString(R.string.appShPref_highlightText),true );
		final boolean highlightSearchInTitle = sp.getBoolean(thisActivity.getString(R.string.appShPref_searchInTitle),true );
		final boolean highlightSearchInDescr = sp.getBoolean(thisActivity.getString(R.string.appShPref_searchInDescr),true );
		ThemeUtils.getThemeColor(thisActivity,R.attr.textColor_r1);
		final int themeColor_r2 = ThemeUtils.getThemeColor(thisActivity,R.attr.textColor_r2);
		final int themeColor_r3 = ThemeUtils.getThemeColor(thisActivity,R.attr.textColor_r3);
		ThemeUtils.getThemeColor(thisActivity,R.attr.textColor_r4);
		final int themeColor_r5 = ThemeUtils.getThemeColor(thisActivity,R.attr.textColor_r5);
		final int themeColor_r6 = ThemeUtils.getThemeColor(thisActivity,R.attr.textColor_r6);
		final int themeColor_rn = ThemeUtils.getThemeColor(thisActivity,R.attr.textColor_trd);
		// A single params instance is shared by every text view in all rows; its left margin is
		// twice dialog_btn_padding.
		final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		textParams.setMargins(thisActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2,
				0,0,0);
		// Despite the name, these params position the ReservationCheckBox inside each
		// checkbox-column row. The left margin is 0.73 of dialog_layout_padding, truncated to int.
		int marginLeft_svc_icon = (int) (thisActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)*0.73f);
		final LinearLayout.LayoutParams iconSvcRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		iconSvcRowParams.gravity= Gravity.CENTER_VERTICAL;
		iconSvcRowParams.setMargins(marginLeft_svc_icon,0,0,0);
		// Both columns get the same fixed edit_text_height rows. Because of that, and because the
		// rows are posted in pairs, the i-th checkbox row lines up with the i-th details row.
		LinearLayout.LayoutParams rowHeight= new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				(int) (thisActivity.getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.0F));
		rowHeight.setMargins(0,0,0,0);
		rowHeight.gravity= Gravity.CENTER_VERTICAL;
		final LinearLayout.LayoutParams textRowHeight= new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (thisActivity.getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.0F));
		textRowHeight.setMargins(0,0,0,0);
		textRowHeight.gravity= Gravity.CENTER_VERTICAL;
		// Width 1 is meant for cb2, the checkbox placed inside each details row.
		final LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(1,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		checkboxParams.setMargins(0,0,0,0);
		checkboxParams.gravity=Gravity.CENTER_VERTICAL;
		final LinearLayout.LayoutParams svcBoxParams = new LinearLayout.LayoutParams(
				thisActivity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
				thisActivity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
		svcBoxParams.setMargins(
				thisActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),0,0,0);
		svcBoxParams.gravity=Gravity.CENTER_VERTICAL;
		// The handler runs posts in order, so this clear always precedes the rows posted below.
		// Setting all_cb to false fires its listener on the columns it has just emptied.
		handler.post(new Runnable() {
			@Override
			public void run() {
				((LinearLayout) thisActivity.findViewById(R.id.cb_rows_ll)).removeAllViews();
				((LinearLayout) thisActivity.findViewById(R.id.text_rows_ll)).removeAllViews();
				((CheckBox) thisActivity.findViewById(R.id.all_cb)).setChecked(false);
			}
		});
		// controlla impostazione e modalità default di prenotazione
		SettingsStore dbconf = new SettingsStore(thisActivity);
		final ReservationMode reservMode;
		// The configured value must parse as an integer, or NumberFormatException leaves the
		// method. Any value other than R_MODE_ENTIRE_DAY means half-day mode.
		if (Integer.parseInt(dbconf.getConfigValue(thisActivity.getString(R.string.app_cfg_param_reservMode))) ==
				thisActivity.getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY))
			reservMode = ReservationMode.RESERV_MODE_ENTIRE_DAY;
		else
			reservMode = ReservationMode.RESERV_MODE_FROM_HALF_DAY;
		// The range covers the whole "from" day starting at 00:00:01 and the whole "to" day up to
		// 23:58:01. Milliseconds carried over from the argument calendars are kept.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(from.getTimeInMillis());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 1);
		long filterTimeFrom = c.getTimeInMillis();
		c.setTimeInMillis(to.getTimeInMillis());
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 58);
		c.set(Calendar.SECOND, 1);
		long filterTimeTo = c.getTimeInMillis();
		Resources res = thisActivity.getResources();
		ArrayList<RowValues> rvList = null;
		// The service, user and group queries pass only APPOINTMENT_STATE_OK; searchByText
		// receives no state argument.
		int effectiveState = thisActivity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
		if (filterType == ReservationFilterType.BY_SERVICE)
			// usa il filtro per servizi/risorse
			rvList = ReservationRepository.findInRange(-9999,
					filterIdLong,
					thisActivity, dh, filterTimeFrom, filterTimeTo, effectiveState);
		else if (filterType == ReservationFilterType.BY_USER || filterType == ReservationFilterType.BY_GROUP )
			// senza filtro nella query: utente o gruppo filtrati nel ciclo
			rvList = ReservationRepository.findInRange(-9999,
					-9999,
					thisActivity, dh, filterTimeFrom, filterTimeTo, effectiveState);
		else if (filterType == ReservationFilterType.BY_TEXT) {
			if (query ==null || query.isEmpty()) return;
			// usa il filtro per query di testo
			String queryAdjusted = query.replace("%","\\%")
					.replace("_","\\_");
			rvList = ReservationRepository.searchByText(thisActivity, dh, filterTimeFrom, filterTimeTo, queryAdjusted);
		}
		// (per altri filtri non previsti nessuna prenotazione mostrata)
		if (rvList==null) return;
		c.set(Calendar.HOUR_OF_DAY, 1);
		final int resId_cbox_custom = ThemeUtils.getThemeResourceId(thisActivity,R.attr.cb_custom);
		// Service names and icons are loaded once, before the loop, and then looked up per row by
		// id.
		HashMap<Long,String> mapSvcIdToName = ResourceTable.getShortNameMap(thisActivity, dh);
		HashMap<Long,Integer> mapSvcIdToIcon = ServantTable.mapServantIdToIcon(thisActivity,dh);
		// Reset here so that -1 after the loop means no reservation reached the checkbox step.
		rowWidth = -1;
		ROW_LOOP:
		for(RowValues rv:rvList) {
			if (filterType == ReservationFilterType.BY_GROUP) {
				long gId = rv.getValues().getAsLong(thisActivity.getString(R.string.tc_rsv_group_dbId));
				if (filterIdLong != gId) continue ROW_LOOP;
			}
			final long id = rv.getRowId();
			final int year = rv.getValues().getAsInteger(res.getString(R.string.tc_reservation_year));
			final int month = rv.getValues().getAsInteger(res.getString(R.string.tc_reservation_month));
			final int day = rv.getValues().getAsInteger(res.getString(R.string.tc_reservation_day));
			String personsList = rv.getValues().getAsString(thisActivity.getString(R.string.tc_rsv_persons_list));
			// The stored month goes straight into Calendar.MONTH, so it is a zero-based index. The
			// start time is the day at 00:00:01, moved to 12:00:01 in half-day mode.
			c.set(Calendar.YEAR,year);
			c.set(Calendar.MONTH,month);
			c.set(Calendar.DAY_OF_MONTH,day);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 1);
			if (reservMode == ReservationMode.RESERV_MODE_FROM_HALF_DAY) {
				// reservMode will assume mid-day
				c.add(Calendar.HOUR_OF_DAY,12);
			}
			long rsvTimeFrom = c.getTimeInMillis();
			int rsvDuration = rv.getValues().getAsInteger(thisActivity.getString(R.string.tc_reservation_duration));
			// In entire-day mode, duration 3 starting on day D ends on D+2 at 23:55:01, and
			// duration 1 ends the same day. In half-day mode, duration 3 ends at 12:00:01 on D+3.
			if (reservMode == ReservationMode.RESERV_MODE_ENTIRE_DAY) {
				// reservMode will assume 23h55m for each day
				// from the hours of d/m/y (then add n. days-1)
				rsvDuration--;
				c.add(Calendar.DATE,rsvDuration);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 55);
			} else
				c.add(Calendar.DATE,rsvDuration);
			long rsvTimeTo = c.getTimeInMillis();
			// The text is the raw number plus a unit. Only exactly 1 takes the singular unit; 0
			// and larger values take the plural.
			String rsvDurationStr = rv.getValues()
					.getAsString(res.getString(R.string.tc_reservation_duration))+" ";
			if (rv.getValues()
					.getAsInteger(res.getString(R.string.tc_reservation_duration))==1)
				rsvDurationStr += res.getString(R.string.text_dayUnit_day);
			else
				rsvDurationStr += res.getString(R.string.text_dayUnit_days);
			// Skips reservations lying wholly outside the range. An end equal to filterTimeFrom
			// still counts as overlapping.
			if (rsvTimeTo < filterTimeFrom || rsvTimeFrom > filterTimeTo) {
					continue;
			}
			else if (filterType == ReservationFilterType.BY_USER) {
				// mostra la prenotazione solo se la lista persone
				// include l'id/persona dato come argomento
				boolean isValidReservation = false;
				// pId is unboxed for the comparison with the long, so ids are compared by value.
				for (Long pId: ReservationRepository.parseIds(personsList))
					if (pId == filterIdLong) {
						isValidReservation = true;
						break;
					}
				if (!isValidReservation)
					continue ROW_LOOP;
			}
			final TextView v2 = new TextView(thisActivity.getApplicationContext());
			final TextView v3;
			// This condition must stay identical to the one guarding addView(v3) below; otherwise
			// a null view would be added.
			if (filterType == ReservationFilterType.BY_USER
					|| filterType == ReservationFilterType.BY_GROUP
					|| filterIdLong == -1) {
				// filtro da prenotaz.utente/globale: text view per nome servizio
				v3 = new TextView(thisActivity.getApplicationContext());
			}
			else
				// senza nome servizio (filtro da risorsa/servizio)
				v3 = null;
			final TextView v4 = new TextView(thisActivity.getApplicationContext());
			// icona servant
			View bulletShape = new View(thisActivity);
			bulletShape.setClickable(false);
			bulletShape.setBackgroundResource(
					mapSvcIdToIcon.get(rv.getValues().
							getAsLong(thisActivity.getString(R.string.tc_rsv_group_dbId))));
			// date (v2) e durate (v4) brevi, in una row
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);
			v2.setPadding(thisActivity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
					0,0,0);
			ThemeUtils.setTextStyle(thisActivity, v2, R.style.dataForm_labelStyle);
			v2.setText(String.format(Locale.getDefault(), "%te %tb %tY", c,c,c));
			v2.setTextColor(themeColor_r2);
			v2.setSingleLine(true);
			v2.setEllipsize(TextUtils.TruncateAt.END);
			v2.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			v4.setPadding(thisActivity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
					0,0,0);
			ThemeUtils.setTextStyle(thisActivity, v4, R.style.dataForm_labelStyle);
			v4.setText(rsvDurationStr);
			v4.setTextColor(themeColor_r3);
			v4.setSingleLine(true);
			v4.setEllipsize(TextUtils.TruncateAt.END);
			v4.setGravity(Gravity.CENTER_VERTICAL);
			// v3=null se filtro per risorsa
			final String svcName =
					(v3!=null) ?
					mapSvcIdToName.get(rv.getValues().getAsLong(thisActivity.getString(R.string.tc_reservation_srvc_id))) : null;
			if (v3==null || svcName != null) {
				if (v3 !=null) {
					v3.setPadding(
							thisActivity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
					ThemeUtils.setTextStyle(thisActivity, v3, R.style.dataForm_labelStyle);
					v3.setText(svcName);
					v3.setTextColor(themeColor_r5);
					v3.setSingleLine(true);
					v3.setEllipsize(TextUtils.TruncateAt.END);
					v3.setGravity(Gravity.CENTER_VERTICAL);
				}
			} else {
				// salta la riga se il servizio non esiste
				continue ROW_LOOP;
			}
			// The title snippet is capped at 35 characters. It is highlighted only in text search
			// with both the title and the global highlight preferences on, and it is added to the
			// row only when the title is non-empty.
			final TextView v1 = new TextView(thisActivity);
			v1.setPadding(
					thisActivity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
					0,
					thisActivity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0);
			v1.setGravity(Gravity.CENTER_VERTICAL);
			ThemeUtils.setTextStyle(thisActivity,v1,
					R.style.dataForm_labelStyle);
			v1.setTextColor(themeColor_r6);
			// nota: se ricerca nel titolo, evidenzia il testo cercato
			v1.setText(
					buildHighlightedSnippet(thisActivity,
							rv.getValues().getAsString(thisActivity.getString(R.string.tc_reservation_title)),
							query,
							35,
							(filterType==ReservationFilterType.BY_TEXT && highlightSearchInTitle
							&& highlightText) )
			);
			v1.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			v1.setSingleLine(true);
			v1.setEllipsize(TextUtils.TruncateAt.END);
			// Builds "( surname name, ... )". Users missing from the table are skipped, and an
			// empty surname leaves only the name. For surnames "A" and "" with names "B" and "C",
			// the result is "( A B, C )". Once the text passes 100 characters it is cut to 100
			// plus "...", and no more names are added.
			String personsQueryStr_withParens = "";
			if (personsList !=null && !personsList.isEmpty()) {
				for (Long pId: ReservationRepository.parseIds(personsList)) {
					final ContentValues actUser = UserTable.getValuesById(pId, thisActivity, dh);
					if (actUser==null) {
						continue;
					}
					// include anche il cognome, se non vuoto
					String surnameComposed = actUser.getAsString(thisActivity.getString(R.string.tc_user_surname));
					if (!surnameComposed.isEmpty()) surnameComposed += " ";
					surnameComposed += actUser.getAsString(thisActivity.getString(R.string.tc_user_name));
					// (separa i nomi)
					personsQueryStr_withParens += (!personsQueryStr_withParens.isEmpty()) ? ", " : "( ";
					personsQueryStr_withParens += surnameComposed; // aggiunge il nome utente da db
					// limita ai primi 100 caratteri
					if (personsQueryStr_withParens.length()>100) {
						personsQueryStr_withParens = personsQueryStr_withParens.substring(0,100) + "...";
						break;
					}
				}
				// chiude le parentesi (solo se non vuote)
				if (!personsQueryStr_withParens.isEmpty())
					personsQueryStr_withParens += " )";
			}
			final TextView v4b = new TextView(thisActivity.getApplicationContext());
			// text view con nomi persone
			if (!personsQueryStr_withParens.isEmpty()) {
				v4b.setPadding(
						thisActivity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
						0, thisActivity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
				v4b.setGravity(Gravity.CENTER_VERTICAL);
				ThemeUtils.setTextStyle(thisActivity, v4b, R.style.dataForm_labelStyle
				);
				v4b.setText(personsQueryStr_withParens);
				v4b.setTextColor(themeColor_r6);
				v4b.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				v4b.setSingleLine(true);
				v4b.setEllipsize(TextUtils.TruncateAt.END);
			}
			// Notes are cut to 50 characters. They are highlighted under the description
			// preference instead of the title one.
			String noteStr = rv.getValues().getAsString(res.getString(R.string.tc_reservation_note)).toString();
			// nota su una sola riga
			noteStr = noteStr.replace("\n", " ");
			final TextView v6 = new TextView(thisActivity.getApplicationContext());
			// nota, tronca se troppo lunga
			v6.setPadding(
					thisActivity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
					0, thisActivity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
			v6.setGravity(Gravity.CENTER_VERTICAL);
			ThemeUtils.setTextStyle(thisActivity, v6, R.style.dataForm_labelStyle
			);
			v6.setTextColor(themeColor_rn);
			v6.setText(
					buildHighlightedSnippet(thisActivity,
							noteStr,
							query,
							50,
							(filterType==ReservationFilterType.BY_TEXT && highlightSearchInDescr
							&& highlightText)
					)
			);
			v6.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			v6.setSingleLine(true);
			v6.setEllipsize(TextUtils.TruncateAt.END);
			// prepara le due colonne come nuove row
			final ReservationCheckBox cb = new ReservationCheckBox(thisActivity,id);
			cb.setButtonDrawable(resId_cbox_custom);
			cb.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			rowWidth = cb.getMeasuredWidth();
			// colonna sin. fittizia accanto alla checkbox
			final TextView minWidthCanvas = new TextView(thisActivity.getApplicationContext());
			minWidthCanvas.setPadding(0,0,0,0);
			ThemeUtils.setTextStyle(thisActivity,minWidthCanvas,
					R.style.dataForm_labelStyle);
			minWidthCanvas.setText("");
			// checkbox larga 1px nella colonna destra
			final CheckBox cb2 = new CheckBox(thisActivity);
			cb2.setButtonDrawable(resId_cbox_custom);
			cb2.setWidth(1);
			cb2.setBackgroundColor(0x00112233);
			// (riga "colonna checkbox")
			final LinearLayout mRow_cb = new LinearLayout(thisActivity);
			mRow_cb.setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT) );
			mRow_cb.setOrientation(LinearLayout.HORIZONTAL);
			mRow_cb.setPadding(
					thisActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0,
					thisActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0
			);
			mRow_cb.addView(cb, iconSvcRowParams);
			mRow_cb.addView(minWidthCanvas, textParams);
			// aggiunge la riga nel thread UI
			handler.post(new Runnable() {
				@Override
				public void run() {
					LinearLayout mAllCheckboxes_ll = (LinearLayout) thisActivity.findViewById(R.id.cb_rows_ll);
					mAllCheckboxes_ll.addView(mRow_cb, rowHeight);
				}
			});
			final LinearLayout mRow_right_col = new LinearLayout(thisActivity);
			mRow_right_col.setOrientation(LinearLayout.HORIZONTAL);
			// larghezza minima della riga: schermo meno la colonna checkbox
			if (rowWidth>10) {
				int screenWidth = ScreenUtils.getScreenWidth(thisActivity);
				int minWidth;
				if (thisActivity.findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE)
					minWidth = screenWidth - (int) (rowWidth*1.5f);
				else
					// ampia il più possibile colonna senza checkbox
					minWidth = screenWidth
							- thisActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*2;
				if (minWidth > 10)
					mRow_right_col.setMinimumWidth(minWidth);
			}
			// Child order in the details row: 1px checkbox, service icon, optional service name,
			// date, duration, optional title, optional persons, note.
			mRow_right_col.addView(cb2, checkboxParams);
			mRow_right_col.addView(bulletShape, svcBoxParams);
			// nome del servizio solo con filtro per utente, gruppo o globale
			if (filterType == ReservationFilterType.BY_USER
					|| filterType == ReservationFilterType.BY_GROUP
					|| filterIdLong == -1)
				mRow_right_col.addView(v3, textParams);
			// data e durata a fianco
			mRow_right_col.addView(v2, textParams);
			mRow_right_col.addView(v4, textParams);
			// titolo, se non vuoto
			if (rv.getValues().getAsString(thisActivity.getString(R.string.tc_reservation_title)) != null
				&& !rv.getValues().getAsString(thisActivity.getString(R.string.tc_reservation_title)).isEmpty())
				mRow_right_col.addView(v1, textParams);
			if (!personsQueryStr_withParens.isEmpty()) mRow_right_col.addView(v4b, textParams);
			mRow_right_col.addView(v6, textParams);
			// sfondo di default della riga
			mRow_right_col.setBackgroundResource(ThemeUtils.getThemeResourceId(thisActivity, R.attr.todoRowBackground));
			mRow_right_col.setPadding(0,0,0,0);
			// When filtering by user and the intent carries "cid", a click opens CsAppMl22Activity
			// for that day. Otherwise it returns y/m/d as RESULT_OK and finishes. The month is
			// sent as the stored zero-based index.
			mRow_right_col.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (filterType == ReservationFilterType.BY_USER
							&& thisActivity.getIntent() !=null
							&& thisActivity.getIntent().hasExtra("cid") ) {
						// con filtro per utente e "cid" nell'intent, apre la finestra del giorno
						Intent i = new Intent(thisActivity,CsAppMl22Activity.class);
						i.putExtra("y", year);
						i.putExtra("m", month);
						i.putExtra("d", day);
						thisActivity.startActivity(i);
					}
					else {
						Intent todoDetailIntent = new Intent();
						todoDetailIntent.putExtra("y",year);
						todoDetailIntent.putExtra("m",month);
						todoDetailIntent.putExtra("d",day);
						thisActivity.setResult(Activity.RESULT_OK, todoDetailIntent);
						thisActivity.finish();
					}
				}});
			// aggiunge la riga nel thread UI
			handler.post(new Runnable() {
				@Override
				public void run() {
					LinearLayout cboxCol_ll = (LinearLayout) thisActivity.findViewById(R.id.text_rows_ll);
					cboxCol_ll.addView(mRow_right_col, textRowHeight);
				}
			});
		}
		// nessuna prenotazione: nasconde le checkbox e mostra OK
		if (rowWidth==-1)
			handler.post(new Runnable() {
				@Override
				public void run() {
					thisActivity.findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
					thisActivity.findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
					thisActivity.findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
					thisActivity.findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
				}
			});
	}

	/**
	 * Counts the checked ReservationCheckBox views across the checkbox rows. Unless fastEsc is
	 * true or dh is null, it also deletes each checked reservation by its id while counting. The
	 * views themselves stay in the layout.
	 */
	public static int countCheckedRows(final Activity thisActivity, final DatabaseHelper dh, boolean fastEsc) {
		int total = 0;
		LinearLayout cboxCol_ll = (LinearLayout) thisActivity.findViewById(R.id.cb_rows_ll);
		for (int i=0;i<cboxCol_ll.getChildCount();i++)
			if (cboxCol_ll.getChildAt(i) instanceof LinearLayout) {
				LinearLayout horRow = (LinearLayout) cboxCol_ll.getChildAt(i);
				for (int j = 0; j < cboxCol_ll.getChildCount(); j++)
					if (horRow.getChildAt(j) instanceof ReservationCheckBox) {
						if (((ReservationCheckBox) horRow.getChildAt(j)).isChecked()) {
							total++;
							// cancella le righe selezionate se non fastEsc
							if (!fastEsc && dh!=null)
								ReservationRepository.deleteById(((ReservationCheckBox) horRow.getChildAt(j)).getDbId(),
										thisActivity, dh);
						}
					}
			}
		return total;
	}

	/**
	 * In 24-hour mode the hour is unpadded and the minute padded, so 9,5 gives "9:05". In 12-hour
	 * mode Calendar.HOUR gives 0–11, hours 0 and 12 print as 12, and AM_PM adds " A" or " P": 13,7
	 * gives "1:07 P" and 0,30 gives "12:30 A".
	 */
	public static String formatHourMinute(Context c, int hour, int minute) {
		String result;
		if (is24HourFormat(c)) {
			result = minute < 10 ? hour + ":0" + minute : hour + ":" + minute;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			String hourStr;
			// mezzogiorno e mezzanotte si mostrano come 12
			if (hour != 12 && hour != 0)
				hourStr = cal.get(Calendar.HOUR) + ":";
			else
				hourStr = "12:";
			if (minute < 10)
				hourStr += "0";
			hourStr += minute;
			if (cal.get(Calendar.AM_PM) == Calendar.AM)
				result = hourStr + " A";
			else
				result = hourStr + " P";
		}
		return result;
	}

	/**
	 * The select-all row's visibility decides the direction. Each found view must be the widget
	 * type it is cast to. Rows already built keep the minimum width computed from the checkbox
	 * column's visibility at build time.
	 */
	public static void toggleSelectionMode(final Activity thisActivity) {
		if (((android.widget.RelativeLayout)
				thisActivity.findViewById(R.id.allCboxRow_ll)).getVisibility() == View.VISIBLE) {
			((android.widget.RelativeLayout)
					thisActivity.findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
			((android.widget.LinearLayout)
					thisActivity.findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);
			((android.widget.ImageButton)
					thisActivity.findViewById(R.id.delBtn_btn)).setVisibility(View.GONE);
			((android.widget.ImageButton)
					thisActivity.findViewById(R.id.ok_btn)).setVisibility(View.VISIBLE);
		}
		else {
			((android.widget.RelativeLayout)
					thisActivity.findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
			((android.widget.LinearLayout)
					thisActivity.findViewById(R.id.cb_rows_ll)).setVisibility(View.VISIBLE);
			((android.widget.ImageButton)
					thisActivity.findViewById(R.id.delBtn_btn)).setVisibility(View.VISIBLE);
			((android.widget.ImageButton)
					thisActivity.findViewById(R.id.ok_btn)).setVisibility(View.GONE);
		}
	}
}
