/*
 * Turns stored reservation rows into list entries and into a filled-in detail view.
 * loadReservationEntries queries ReservationRepository over a time range chosen by the filter
 * type. It then drops rows that fail the group, person or resource checks in memory and maps each
 * remaining row to a ReservationEntry holding its row id, a noon timestamp of its day and a
 * service icon. bindReservationView reloads one reservation by row id and shows or hides each
 * section of the given layout depending on whether its data is empty, marking search matches in
 * the title and note through highlightSearchText. Both methods take column names from string
 * resources, so they need an Activity, and do every lookup through the DatabaseHelper they are
 * given.
 */
package app.reservations.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.SearchTextAct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.PriceSummaryView;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;
import app.reservations.core.RowValues;
import app.reservations.core.ServantTable;
import app.reservations.core.ThemeUtils;
import app.reservations.core.UserTable;

import model.ReservationFilterType;

/**
 * Keeps no fields, so each call reads everything it needs from the database again and instances
 * can be shared or created freely.
 */
public class ReservationViewHelper {
	
	/**
	 * Returns a new list that is empty rather than null when nothing matches. groupId means a
	 * service id for BY_SERVICE, a group row id for BY_GROUP and a person id for BY_USER. Filter
	 * types other than the four handled here leave the query unset and also yield an empty list.
	 */
	public ArrayList<ReservationEntry> loadReservationEntries(long groupId,
			ReservationFilterType filterType, Handler mHandler,
			Activity activity, DatabaseHelper dbHelper,
			ContentValues groupValues, long rangeStart, long rangeEnd,
			String searchQuery) {
		ArrayList<ReservationEntry> result = new ArrayList<ReservationEntry>();
		
		ArrayList<RowValues> rowValuesList = null;
		
		// Only BY_SERVICE passes groupId into the query itself; the other range queries pass -9999
		// in that slot and filter afterwards in the loop.
		if (filterType == ReservationFilterType.BY_SERVICE) {
			rowValuesList = ReservationRepository.queryInRange(
					true,
					-9999,
					groupId,
					activity,
					dbHelper,
					rangeStart,
					rangeEnd,
					(int) activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
		} else if (filterType == ReservationFilterType.BY_USER
				|| filterType == ReservationFilterType.BY_GROUP) {
			// BY_USER and BY_GROUP fetch every row in the range with the given state, so the group
			// or person test below is what narrows the result.
			rowValuesList = ReservationRepository.queryInRange(
					true,
					-9999,
					-9999,
					activity, dbHelper, rangeStart, rangeEnd,
					(int) activity.getResources().getInteger(
							R.integer.APPOINTMENT_STATE_OK));
		}
		else if (filterType == ReservationFilterType.BY_TEXT) {
			// ReservationFilterType.BY_TEXT: searchQuery содержит текст для поиска
			if (searchQuery == null || searchQuery.isEmpty()) {
				// An empty or null search text returns before any database access, so BY_TEXT
				// never lists all reservations.
				return result;
			}
			// Экранируем символы-шаблоны LIKE
			String pattern = searchQuery.replace("%", "\\%")
					.replace("_", "\\_");
			// LIKE wildcards in the user text get a backslash in front, e.g. "50%_off" becomes
			// "50\%\_off", before the repository receives it.
			rowValuesList = ReservationRepository.searchByTextFiltered(
					true,
					activity, dbHelper, rangeStart, rangeEnd, pattern);
		}
		// A null list from an unhandled filter type and an empty query result both fall through to
		// the empty return.
		if (rowValuesList != null && rowValuesList.size() > 0) {
			// One Calendar is reused for every row; each field that makes up the day is
			// overwritten per row before its time is read.
			Calendar localCal = Calendar.getInstance();
			
			// Both lookup maps are loaded once per call rather than once per row.
			HashMap<Long, String> resourceMap = ResourceTable
					.getShortNameMap(activity, dbHelper);
			HashMap<Long, Integer> groupConstIds = ServantTable.mapServantIdToConstId(activity, dbHelper);
			
			loop: for (RowValues rowValues : rowValuesList) {
				int curGroupId = rowValues.getValues().getAsInteger(
						activity.getString(R.string.tc_rsv_group_dbId));
				
				// groupId is a long and curGroupId an int, so the comparison widens curGroupId;
				// rows from any other group are skipped.
				if ((filterType == ReservationFilterType.BY_GROUP)
						&& (groupId != curGroupId)) {
					continue loop;
				}
				// Keeps the row only when groupId appears among the ids parsed from its persons
				// list; a row with no matching id is skipped.
				if (filterType == ReservationFilterType.BY_USER) {
					boolean personFound = false;
					Iterator<Long> personIds = ReservationRepository.parseIds(
							rowValues.getValues()
									.getAsString(
											activity.getString(
													R.string.tc_rsv_persons_list))).iterator();
					while (personIds.hasNext()) {
						if (personIds.next().longValue() == groupId) {
							personFound = true;
							break;
						}
					}
					if (!personFound) {
						continue loop;
					}
				}
				
				// The stored month goes straight into Calendar.MONTH, which is zero-based, so a
				// stored 0 means January. The hour is fixed at 12:00, so the timestamp carries
				// only the day.
				localCal.set(Calendar.SECOND, 0);
				localCal.set(
						Calendar.YEAR,
						rowValues.getValues().getAsInteger(
								activity.getString(R.string.tc_reservation_year)).intValue());
				localCal
						.set(Calendar.MONTH,
								rowValues
										.getValues()
										.getAsInteger(
												activity.getString(R.string.tc_reservation_month))
										.intValue());
				localCal
						.set(Calendar.DAY_OF_MONTH,
								rowValues
										.getValues()
										.getAsInteger(
												activity.getString(R.string.tc_reservation_day))
										.intValue());
				localCal.set(Calendar.HOUR_OF_DAY, 12);
				localCal.set(Calendar.MINUTE, 0);
				
				long dateTimeLong = localCal.getTimeInMillis();
				
				// The icon follows the group's constant id, mapped from its row id as the grid does.
				// Stays -1 when the group has no constant id among the fifteen SERVANT constants.
				Integer groupConstId = groupConstIds.get((long) curGroupId);
				curGroupId = groupConstId == null ? -1 : groupConstId;
				int iconId = -1;
				// curGroupId now holds the constant id, not the row id. The first matching
				// constant wins, and an unmatched or missing id leaves iconId at -1.
				if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
					iconId = R.drawable.service1_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
					iconId = R.drawable.service2_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
					iconId = R.drawable.service3_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
					iconId = R.drawable.service4_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
					iconId = R.drawable.service5_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
					iconId = R.drawable.service6_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
					iconId = R.drawable.service7_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
					iconId = R.drawable.service8_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
					iconId = R.drawable.service9_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
					iconId = R.drawable.service10_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
					iconId = R.drawable.service11_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
					iconId = R.drawable.service12_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
					iconId = R.drawable.service13_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
					iconId = R.drawable.service14_selector;
				} else if (curGroupId == activity.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
					iconId = R.drawable.service15_selector;
				}
				
				String resourceShortName = resourceMap
						.get(rowValues
								.getValues()
								.getAsLong(
										activity.getString(R.string.tc_reservation_srvc_id)));
				// Rows whose resource id has no short name in the map are dropped from the list
				// entirely, not shown without a name.
				if (resourceShortName == null) {
					continue loop;
				}
				
				String label = "";
				
				// Every entry gets an empty label; only the row id, day timestamp, icon and
				// resource name vary.
				ReservationEntry itemData = new ReservationEntry(
						rowValues.getRowId(), dateTimeLong, iconId,
						resourceShortName,
						label);
				result.add(itemData);
			}
			
		}
		return result;
	}
	
	
	/**
	 * Fills the given layout in place, so each optional section is explicitly set to VISIBLE or
	 * GONE to undo the state a previous reservation left in a reused view. highlightQuery may be
	 * null or empty, which shows title and note without highlighting.
	 */
	public void bindReservationView(final Activity activity,
			final DatabaseHelper dbHelper,
			final LinearLayout rootView, long rowId, String highlightQuery,
			int highlightMode) {
		// highlightMode: 1 = выделить дату начала,
		//                2 = выделить дату окончания,
		//                иначе обе даты показываются без выделения
		
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				activity.getPackageName(), Context.MODE_PRIVATE);
		// All three preferences default to true when never stored.
		boolean highlightFlag = sharedPreferences.getBoolean(
				activity.getString(R.string.appShPref_highlightText), true);
		boolean searchInTitle = sharedPreferences.getBoolean(
				activity.getString(R.string.appShPref_searchInTitle), true);
		boolean searchInDescr = sharedPreferences.getBoolean(
				activity.getString(R.string.appShPref_searchInDescr), true);
		
		ContentValues rsvValues = ReservationRepository.getValuesById(
				rowId, activity, dbHelper);
		// A missing reservation returns before any view is touched, leaving whatever the layout
		// showed before.
		if (rsvValues == null) {
			return;
		}
		
		Calendar reservationDate = Calendar.getInstance();
		// Same rule as in the list: month is zero-based and the time is noon, with seconds set to
		// zero here.
		reservationDate.set(
				rsvValues.getAsInteger(
						activity.getString(R.string.tc_reservation_year)).intValue(),
				rsvValues.getAsInteger(
						activity.getString(R.string.tc_reservation_month)).intValue(),
				rsvValues.getAsInteger(
						activity.getString(R.string.tc_reservation_day)).intValue(),
				12, 0, 0);
		
		ContentValues resourceValues = ResourceTable.loadResourceValues(
				rsvValues.getAsLong(
						activity.getString(R.string.tc_reservation_srvc_id)),
				activity, dbHelper);
		// A reservation whose resource row is missing also leaves the view unchanged, even though
		// the reservation itself was found.
		if (resourceValues == null) {
			return;
		}
		
		TextView resTextView = (TextView) rootView.findViewById(R.id.resource_tv);
		resTextView.setText(resourceValues.getAsString(
				activity.getString(R.string.tc_res_shortName)));
		
		String titleTextString = "";
		CharSequence titleTextCharSeq = "";
		titleTextString = rsvValues.getAsString(
				activity.getString(R.string.tc_reservation_title));
		if (titleTextString == null || titleTextString.isEmpty()) {
			rootView.findViewById(R.id.rsv_title_tv).setVisibility(View.GONE);
		} else {
			if (highlightQuery != null && !highlightQuery.isEmpty()) {
				// Marks are drawn only when both the highlight and search-in-title preferences are
				// on. Even when they are off, the title still passes through highlightSearchText,
				// so line breaks become spaces and a very long title is shortened.
				titleTextCharSeq = highlightSearchText(
						activity, titleTextString, highlightQuery, 10000,
						searchInTitle && highlightFlag);
				((TextView) rootView.findViewById(R.id.rsv_title_tv))
					.setText(titleTextCharSeq);
			} else {
				((TextView) rootView.findViewById(R.id.rsv_title_tv))
					.setText(titleTextString);
			}
			rootView.findViewById(R.id.rsv_title_tv).setVisibility(View.VISIBLE);
		}
		
		// Builds the count followed by the singular unit only for exactly 1, e.g. duration 3 gives
		// "3 " plus the plural unit string.
		String dateDurTextStr = rsvValues.getAsInteger(
				activity.getString(R.string.tc_reservation_duration)) + " ";
		if (rsvValues.getAsLong(
				activity.getString(R.string.tc_reservation_duration)) == 1) {
			dateDurTextStr += activity.getString(R.string.text_dayUnit_day);
		} else {
			dateDurTextStr += activity.getString(R.string.text_dayUnit_days);
		}
		
		((TextView) rootView.findViewById(R.id.rsv_date_dur_tv))
			.setText(dateDurTextStr);
		
		String startDateStr = DateTimeFormatter.formatDate(activity,
				reservationDate);
		((TextView) rootView.findViewById(R.id.rsv_start_date))
			.setText(startDateStr);
		
		// The end date is the start plus duration days, so a duration of 3 shows a day three days
		// after the start. Calendar.add rolls over into the next month or year when needed.
		reservationDate.add(Calendar.DAY_OF_YEAR,
				rsvValues.getAsInteger(
						activity.getString(R.string.tc_reservation_duration)));
		String endDateStr = DateTimeFormatter.formatDate(activity,
				reservationDate);
		((TextView) rootView.findViewById(R.id.rsv_end_date)).setText(endDateStr);
		
		rootView.findViewById(R.id.rsv_date_dur_tv).setVisibility(View.VISIBLE);
		
		// Each branch sets both icons, both colors and both typefaces, so switching modes on a
		// reused view fully restyles the dates. Only modes 1 and 2 clear compound drawables, and
		// no branch puts them back.
		if (highlightMode == 1) {
			((ImageView) rootView.findViewById(R.id.rsv_start_ico))
				.setVisibility(View.VISIBLE);
			((ImageView) rootView.findViewById(R.id.rsv_end_ico))
				.setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.rsv_start_date)).setTextColor(
					ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			((TextView) rootView.findViewById(R.id.rsv_start_date))
				.setTypeface(null, Typeface.BOLD);
			((TextView) rootView.findViewById(R.id.rsv_end_date)).setTextColor(
					ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
			((TextView) rootView.findViewById(R.id.rsv_end_date))
				.setTypeface(null, Typeface.ITALIC);
			((TextView) rootView.findViewById(R.id.rsv_end_date))
				.setCompoundDrawables(null, null, null, null);
		} else if (highlightMode == 2) {
			((ImageView) rootView.findViewById(R.id.rsv_start_ico))
				.setVisibility(View.GONE);
			((ImageView) rootView.findViewById(R.id.rsv_end_ico))
				.setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.rsv_start_date)).setTextColor(
					ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
			((TextView) rootView.findViewById(R.id.rsv_start_date))
				.setTypeface(null, Typeface.ITALIC);
			((TextView) rootView.findViewById(R.id.rsv_start_date))
				.setCompoundDrawables(null, null, null, null);
			((TextView) rootView.findViewById(R.id.rsv_end_date)).setTextColor(
					ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
			((TextView) rootView.findViewById(R.id.rsv_end_date))
				.setTypeface(null, Typeface.BOLD);
		} else {
			((ImageView) rootView.findViewById(R.id.rsv_start_ico))
				.setVisibility(View.VISIBLE);
			((ImageView) rootView.findViewById(R.id.rsv_end_ico))
				.setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.rsv_start_date)).setTextColor(
					ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
			((TextView) rootView.findViewById(R.id.rsv_start_date))
				.setTypeface(null, Typeface.ITALIC);
			((TextView) rootView.findViewById(R.id.rsv_end_date)).setTextColor(
					ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
			((TextView) rootView.findViewById(R.id.rsv_end_date))
				.setTypeface(null, Typeface.ITALIC);
		}
		
		// Поле сотрудника не отображается
		rootView.findViewById(R.id.employee_tv).setVisibility(View.GONE);
		
		// The raw persons list is turned into display names by UserTable; an empty or null result
		// hides the row.
		String participantsStr = UserTable.getDisplayNames(
				activity, dbHelper,
				rsvValues.getAsString(
						activity.getString(R.string.tc_rsv_persons_list)));
		if (participantsStr == null || participantsStr.isEmpty()) {
			rootView.findViewById(R.id.participants_tv).setVisibility(View.GONE);
		} else {
			((TextView) rootView.findViewById(R.id.participants_tv))
					.setText(participantsStr);
			rootView.findViewById(R.id.participants_tv).setVisibility(View.VISIBLE);
		}
		
		String adultsChildrenAmountStr = "";
		// Each count appears only when above zero, e.g. 2 adults and 0 children gives just the
		// adults label, two spaces and "2". With both present the two parts are joined by " / ".
		if (rsvValues.getAsInteger(
				activity.getString(R.string.tc_rsv_adults_cnt)).intValue() > 0) {
			adultsChildrenAmountStr = activity.getString(R.string.text_AdultsC)
					+ "  " +
					rsvValues.getAsString(
							activity.getString(R.string.tc_rsv_adults_cnt));
		}
		if (rsvValues.getAsInteger(
				activity.getString(R.string.tc_rsv_children_cnt)).intValue() > 0) {
			if (!adultsChildrenAmountStr.isEmpty()) {
				adultsChildrenAmountStr += " / ";
			}
			adultsChildrenAmountStr += activity.getString(R.string.text_ChildrenC)
					+ "  " +
					rsvValues.getAsString(
							activity.getString(R.string.tc_rsv_children_cnt));
		}
		if (adultsChildrenAmountStr.isEmpty()) {
			((TextView) rootView.findViewById(R.id.adults_children_tv)).setText("");
			rootView.findViewById(R.id.adults_children_tv).setVisibility(View.GONE);
		} else {
			((TextView) rootView.findViewById(R.id.adults_children_tv))
					.setText(adultsChildrenAmountStr);
			rootView.findViewById(R.id.adults_children_tv).setVisibility(View.VISIBLE);
		}
		
		String servicesTextString = ReservationRepository.getServiceNames(
				rowId,
				rsvValues.getAsString(
						activity.getString(R.string.tc_rsv_srvcs)),
				activity, dbHelper);
		if (servicesTextString == null || servicesTextString.isEmpty()) {
			rootView.findViewById(R.id.rsv_srvcs_tv).setVisibility(View.GONE);
		} else {
			((TextView) rootView.findViewById(R.id.rsv_srvcs_tv))
					.setText(servicesTextString);
			rootView.findViewById(R.id.rsv_srvcs_tv).setVisibility(View.VISIBLE);
		}
		
		// Only total, advance and deposit are checked; a reservation with only a discount still
		// hides the whole payments block.
		if (rsvValues.getAsDouble(
				activity.getString(R.string.tc_rsv_paymentTotal)).doubleValue() == 0
				&&
				rsvValues.getAsDouble(
						activity.getString(R.string.tc_rsv_paymentAdvance)).doubleValue() == 0
				&&
				rsvValues.getAsDouble(
						activity.getString(R.string.tc_rsv_paymentDeposit)).doubleValue() == 0) {
			// Если цены не были указаны, то не надо показывать блок с ценами вообще
			((TextView) rootView.findViewById(R.id.total_price_tv)).setText("");
			((TextView) rootView.findViewById(R.id.pay_advance_tv)).setText("");
			((TextView) rootView.findViewById(R.id.pay_rest_tv)).setText("");
			((TextView) rootView.findViewById(R.id.pay_deposit_tv)).setText("");
			rootView.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
		}
		else {
			// The payments table itself is handed to PriceSummaryView, which writes the labels
			// from unit, total, discount, advance and deposit.
			PriceSummaryView priceSummaryView = new PriceSummaryView();
			priceSummaryView.updatePriceLabels(
					(TableLayout) rootView.findViewById(R.id.payments_fragment),
					rsvValues.getAsString(
							activity.getString(R.string.tc_rsv_paymentUnit)),
					rsvValues.getAsDouble(
							activity.getString(R.string.tc_rsv_paymentTotal)),
					rsvValues.getAsDouble(
							activity.getString(R.string.tc_rsv_paymentDiscount)),
					rsvValues.getAsDouble(
							activity.getString(R.string.tc_rsv_paymentAdvance)),
					rsvValues.getAsDouble(
							activity.getString(R.string.tc_rsv_paymentDeposit))
			);
			rootView.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);
		}
		
		String note = rsvValues.getAsString(
				activity.getString(R.string.tc_reservation_note));
		if (note == null || note.isEmpty()) {
			rootView.findViewById(R.id.rsv_descr_tv).setVisibility(View.GONE);
		} else {
			// The note uses the search-in-description preference instead of the title one;
			// otherwise it follows the same highlight rules as the title.
			CharSequence label = note;
			if (highlightQuery != null && !highlightQuery.isEmpty()) {
				label = highlightSearchText(
						activity, note, highlightQuery, 10000,
						searchInDescr && highlightFlag);
			}
			((TextView) rootView.findViewById(R.id.rsv_descr_tv)).setText(label);
			rootView.findViewById(R.id.rsv_descr_tv).setVisibility(View.VISIBLE);
		}
		
		String rsvProgressNoteTextStr = rsvValues.getAsString(
				activity.getString(R.string.tc_rsv_progress_note));
		// The progress note is never highlighted, even during a search.
		if (rsvProgressNoteTextStr == null || rsvProgressNoteTextStr.isEmpty()) {
			rootView.findViewById(R.id.rsv_progress_tv).setVisibility(View.GONE);
		} else {
			((TextView) rootView.findViewById(R.id.rsv_progress_tv)).setText(
					rsvProgressNoteTextStr);
			rootView.findViewById(R.id.rsv_progress_tv).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns text cut to show the first case-insensitive match of searchText within odRange
	 * characters and, when allowed, colors every match. Without a match the start of the text is
	 * kept; text longer than odRange is cut there with "..." appended.
	 */
	private static SpannableString highlightSearchText(Context context,
			String text,
			String searchText,
			int odRange,
			boolean useHighlight) {
		// Заменяем переносы строк пробелами
		text = text.replace("\n", " ");
		SpannableString contentStr;
		int firstCharacterIndex = SearchTextAct.indexOfIgnoreCase(text, searchText, 0);
		// With odRange 10000 and a first match at index 6000, the text is cut to start at index
		// 1000 and "..." is prepended, so the match moves to index 5003. A match at 5000 or
		// earlier, or no match at all, keeps the start of the text.
		if (firstCharacterIndex > odRange / 2) {
			String subStr = text.substring(SearchTextAct.indexOfIgnoreCase(text, searchText, 0) - (odRange / 2));
			text = "..." + subStr;
		}
		// The length test runs after the prefix is added, so the three leading dots count toward
		// odRange.
		if (text.length() > odRange) {
			text = text.substring(0, odRange) + "...";
		}
		contentStr = new SpannableString(text);
		if (!useHighlight) {
			return contentStr;
		}
		// Убираем возможные пробелы искомого слова и
		//   проверяем на минимальную двухсимвольную длину
		if (searchText.trim().length() < 2) {
			return contentStr;
		}
		int highlightingColor = ThemeUtils.getThemeColor(context,
				R.attr.textGreenColor);
		// Themes with index 4 and above switch the match color from green to red.
		if (ThemeUtils.getThemeIndex(context) >= 4) {
			highlightingColor = ThemeUtils.getThemeColor(context,
					R.attr.textRedColor);
		}
		// Each match gets a fixed background color plus the theme color. The scan restarts one
		// character after each match start, so overlapping matches are all marked, e.g. "aa" in
		// "aaa" at 0 and 1.
		for (int pos = 0; pos < text.length();) {
			int firstPos = SearchTextAct.indexOfIgnoreCase(text, searchText, pos);
			if (firstPos >= 0) {
				contentStr.setSpan(
						new BackgroundColorSpan(0x33BBBBBB),
						firstPos, firstPos + searchText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				contentStr.setSpan(
						new ForegroundColorSpan(highlightingColor),
						firstPos, firstPos + searchText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				pos = firstPos + 1;
			} else {
				// Once no further match exists, jumping pos to the end stops the loop.
				pos = contentStr.length();
			}
		}
		return contentStr;
	}
}
