/*
 * Turns stored reminder rows into system alarms and fires the reminders that are due.
 * checkReminders walks the due rows, posts notifications or sends SMS for each one, starts alarm
 * audio once, and stamps each handled row with the time it fired. It then calls rescheduleAll,
 * which rebuilds the reminder table from reservations and to-do tasks and hands off to
 * scheduleNext. scheduleNext first cancels the alarms armed on the previous pass, using the
 * request codes saved under the "rmdc" preference. It then arms exact alarms for the earliest
 * rows, saves their codes and arms a daily wake-up alarm.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;
import androidx.work.Data;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.rmd.AlarmAudioService;
import gmin.app.reservations.ds.free.rmd.BgWorkerAudio;
import gmin.app.reservations.ds.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.ds.free.rmd.ReminderReceiver2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.NotificationHelper;
import app.reservations.core.ReminderStore;
import app.reservations.core.ReservationRepository;
import app.reservations.core.RowValues;
import app.reservations.core.ServantTable;
import app.reservations.core.SyncTriggers;
import app.reservations.core.TodoTaskDao;
import app.reservations.core.UserTable;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class ReminderScheduler {

	/**
	 * Alarm candidate built by scheduleNext: dbId is the reminder row id, parentId is the
	 * reservation or task id, and timestamp is the wall-clock alarm time in epoch milliseconds, as
	 * used with RTC_WAKEUP.
	 */
	class AlarmEntry implements Comparable<AlarmEntry> {
		long dbId;
		long parentId;
		long timestamp;
		int alarmType;

		public AlarmEntry(long dbId, long parentId, long timestamp, int alarmType) {
			this.dbId = dbId;
			this.parentId = parentId;
			this.timestamp = timestamp;
			this.alarmType = alarmType;
		}

		/**
		 * Orders by timestamp only, ascending. Equal times compare as 0, and the stable List.sort
		 * in scheduleNext keeps such entries in the order they were loaded.
		 */
		@Override
		public int compareTo(AlarmEntry a) {
			if (timestamp < a.timestamp) {
				return -1;
			}
			if (timestamp > a.timestamp) {
				return 1;
			}
			return 0;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public int getAlarmType() {
			return alarmType;
		}

		@Override
		public String toString() {
			return "rmd_ts: " + timestamp + " rtcAlarmType: " + alarmType + "  dbID: " + dbId;
		}
	}

	/**
	 * Builds the text shown after the date in a reservation notification. It returns an empty
	 * string for a negative id, a null context or a missing reservation. Otherwise the configured
	 * label option picks the title, the person names or the servant surname and name, then falls
	 * back to the servant and finally to " ...", so the result is not blank. Integer.parseInt
	 * throws if the stored label option is not numeric.
	 */
	private String buildLabel(long dbId, Context context, DatabaseHelper databaseHelper) {

		String label = "";

		if (dbId < 0 || context == null) {
			return label;
		}

		ContentValues values = ReservationRepository.getValuesById(dbId, context, databaseHelper);

		if (values == null) {
			return label;
		}

		// The reservation's group id selects the servant row, which is used both by the group
		// option and by the final fallback.
		long serventId = values.getAsLong(context.getResources().getString(R.string.tc_rsv_group_dbId));

		ContentValues servantValues = ServantTable.getServantValues(serventId, context, databaseHelper);

		int labelType;
		labelType = Integer.parseInt(SettingsStore.readConfigValue(context, context.getResources().getString(R.string.app_cfg_param_use_as_label)));

		if (labelType == context.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
			// reservation title used as label

			label = values.getAsString(context.getString(R.string.tc_reservation_title));

			if (label.trim().length() == 0) {
				// if tile hasn't content then uses surname/name as label
				ArrayList<Long> ids = ReservationRepository.parseIds(values.getAsString(context.getString(R.string.tc_rsv_persons_list)));

				if (ids.size() > 0) {
					label = "";
					// Person ids come from the reservation's persons list, in the order parseIds
					// returns them.
					for (Long id : ids) {
						ContentValues pval = UserTable.getValuesById(id, context, databaseHelper);
						// Ids with no matching user row are skipped without adding a separator.
						if (pval == null) continue;

						// ne pripoj medzeru ak je oldstring prazdny
						if (label.length() > 0) {
							label += ", ";
						}
						// pridaj sufix aj prefix meno len vtedy ak je dlhsie ako 0
						if (pval.getAsString(context.getString(R.string.tc_user_surname)).length() > 0) {
							label += pval.getAsString(context.getString(R.string.tc_user_surname));
							if (!pval.getAsString(context.getString(R.string.tc_user_name)).isEmpty()) {
								label += " ";
							}
						}
						label += pval.getAsString(context.getString(R.string.tc_user_name));
					}
				}
			} // end if title is empty

		} // end if use title

		else if (labelType == context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
			// used persons name/surname for lable
			ArrayList<Long> ids = ReservationRepository.parseIds(values.getAsString(context.getString(R.string.tc_rsv_persons_list)));

			// Same joining rule as the title fallback above, applied whatever the title holds.
			if (ids.size() > 0) {
				for (Long id : ids) {
					ContentValues pval = UserTable.getValuesById(id, context, databaseHelper);
					if (pval == null) continue;

					// ne pripoj medzeru ak je oldstring prazdny
					if (label.length() > 0) {
						label += ", ";
					}
					// pridaj sufix aj prefix meno len vtedy ak je dlhsie ako 0
					if (pval.getAsString(context.getString(R.string.tc_user_surname)).length() > 0) {
						label += pval.getAsString(context.getString(R.string.tc_user_surname));
						if (!pval.getAsString(context.getString(R.string.tc_user_name)).isEmpty()) {
							label += " ";
						}
					}
					label += pval.getAsString(context.getString(R.string.tc_user_name));
				}
			}
		} else {
			// used group name for label
			if (servantValues != null) {
				// Surname and name are concatenated with no separator between them.
				label = servantValues.getAsString(context.getResources().getString(R.string.tc_servant_surname))
					+ servantValues.getAsString(context.getResources().getString(R.string.tc_servant_name));
			}
		} // end if use group as label

		// FIN. If no label then uses group name/surname
		if (label.trim().length() == 0 && servantValues != null) {
			// Reached when every earlier branch left the label blank, for example a title option
			// with an empty title and no known persons.
			label = servantValues.getAsString(context.getResources().getString(R.string.tc_servant_surname))
				+ servantValues.getAsString(context.getResources().getString(R.string.tc_servant_name));
		}

		// Final placeholder, so a label for an existing reservation is never blank.
		if (label.trim().length() == 0) {
			label = " ...";
		}

		return label;
	}


	/**
	 * Zrusi vsetky alarmy
	 */
	private void cancelAlarms(Context context) {
		// Cancelling works by rebuilding each armed PendingIntent with the same receiver, action,
		// data URI and request code that scheduleAlarm used, because only a matching intent
		// reaches the armed alarm. The codes come from the "rmdc" set saved by the previous
		// scheduleNext; if no set is stored, there is nothing to cancel.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent;
		PendingIntent pendingIntent;

		// cancel the intents for Rmd: the codes armed by the last scheduleNext
		for (String code : context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getStringSet("rmdc", new HashSet<>())) {
			intent = new Intent(context, ReminderReceiver2.class);
			intent.setAction("AT");
			intent.setData(Uri.parse("myalarms://" + code));

			// Stored codes are decimal ints written by scheduleNext, so Integer.parseInt yields
			// the original request code.
			pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(code), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
			if (pendingIntent != null) {
				// A failed cancel is ignored, so the remaining codes are still processed.
				try {
					am.cancel(pendingIntent);
				} catch (Exception ignore) {
				}
			}
		}

		// cancel the intent for vypoctovy
		intent = new Intent(context, BootCompleteReceiver.class);
		// Matches the daily alarm from scheduleDailyAlarm with request code 2, so it is removed
		// before scheduleNext arms it again.
		intent.setAction("dsf938uk9fd5");
		intent.setData(Uri.parse("myalarms://" + 2));
		pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		if (pendingIntent != null) {
			try {
				am.cancel(pendingIntent);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Show notification
	 */
	private void showNotification(Context context, DatabaseHelper databaseHelper, long dbId, String dateTime, int typeOfReminder, int mNotificationID) {
		// a test if exist reservation in DB
		ContentValues values = null;

		// Types 0 to 2 need an existing reservation and type 3 needs an existing task; a missing
		// row returns without posting. Only types 0 and 3 build a message below, so any other type
		// posts nothing.
		if (typeOfReminder == 0 || typeOfReminder == 1 || typeOfReminder == 2) { // o rsv details
			values = ReservationRepository.getValuesById(dbId, context, databaseHelper);
			if (values == null || values.size() == 0) return;
		} else if (typeOfReminder == 3) { // o event details
			values = TodoTaskDao.loadTaskValues(dbId, context, databaseHelper);
			if (values == null || values.size() == 0) return;
		}

		String message;

		if (typeOfReminder == 0) { // o rsv details
			String label = buildLabel(dbId, context, databaseHelper);
			if (label.trim().length() == 0) label = " ...";
			// The message is the formatted date-time, two spaces, then the label, posted under the
			// id chosen by checkReminders.
			message = dateTime + "  " + label;
			NotificationHelper.showCsAppNotification(context,
				context.getString(R.string.text_NC_ID_Notifications_stbar),
				context.getString(R.string.text_NCname_Notifications_stbar),
				mNotificationID,
				message,
				R.drawable.notify_ico_rsv);
			return;
		} else if (typeOfReminder == 3) { // o event details
			// A blank task title becomes " ...", the same placeholder used for reservation labels.
			if (values != null && values.size() != 0) {
				String title = values.getAsString(context.getString(R.string.tc_todotask_title));
				if (title.trim().length() == 0) {
					title = " ...";
				}
				message = dateTime + "  " + title;

				NotificationHelper.showCsAppNotification(context,
					context.getString(R.string.text_NC_ID_Notifications_stbar),
					context.getString(R.string.text_NCname_Notifications_stbar),
					mNotificationID,
					message,
					R.drawable.task_noty_ico);
			}
		}
	}


	/**
	 * Delegates to AlarmEntry.compareTo for the sort in scheduleNext.
	 */
	private static int compareAlarms(AlarmEntry a, AlarmEntry b) {
		return a.compareTo(b);
	}

	/**
	 * Schedules an alarm at 00:00:12 of the next day
	 */
	private void scheduleDailyAlarm(Context context, int intentId) {
		// DAY_OF_YEAR is added after the clock is reset to midnight, so a call at 00:00:05 targets
		// the next day's 00:00:12 rather than the same day's, and so does a call at 15:30.
		// setAndAllowWhileIdle is inexact. The action, data URI and request code must stay equal
		// to those rebuilt in cancelAlarms.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, BootCompleteReceiver.class);
		intent.setAction("dsf938uk9fd5");
		intent.setData(Uri.parse("myalarms://" + intentId));

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intentId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar alarmCdr = Calendar.getInstance();

		alarmCdr.set(Calendar.MILLISECOND, 0);
		alarmCdr.set(Calendar.SECOND, 12);
		alarmCdr.set(Calendar.MINUTE, 0);
		alarmCdr.set(Calendar.HOUR_OF_DAY, 0);
		alarmCdr.add(Calendar.DAY_OF_YEAR, 1); // ADD ONE DAY TO FIRE ALARM


		AlarmManagerCompat.setAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, alarmCdr.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Set a normal alarm
	 */
	private void scheduleAlarm(Context context, AlarmEntry entry, int intentId, boolean addServantShift) {
		// Each handled type, 0 to 3, broadcasts to ReminderReceiver2 with action "AT". The data
		// URI carries the request code, so intents for different codes stay distinct, and the
		// alarm type travels in the "at" extra. The alarm is exact, may fire while the device is
		// idle, and uses entry.timestamp as wall-clock time.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = null;
		int alarmType;

		alarmType = entry.getAlarmType();

		switch (alarmType) {
			case 0: // notification
			case 1: // sms
			case 2:
			case 3: // To do task
				intent = new Intent(context, ReminderReceiver2.class);
				intent.setAction("AT");
				break;
		}

		intent.setData(Uri.parse("myalarms://" + intentId));
		intent.putExtra("at", entry.getAlarmType());

		// FLAG_CANCEL_CURRENT drops any existing PendingIntent with the same code and matching
		// intent before the new one is created.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intentId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

		switch (alarmType) {
			case 0: // notification
			case 1: // sms
			case 2:
			case 3: // To do task
				AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, entry.getTimestamp(), pendingIntent);
				break;
		}
	}

	/**
	 * Stores the "alen" flag with commit, which writes synchronously, before preparing and
	 * starting AlarmAudioService. If startService throws, a one-time WorkManager request for
	 * BgWorkerAudio is enqueued instead, with input "act" set to "BB".
	 */
	private void startAlarmAudio(Context context) {
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("alen", true);
		editor.commit();
		AlarmAudioService.prepare(context);
		Intent serviceIntent = new Intent(context, AlarmAudioService.class);
		try {
			context.startService(serviceIntent);
		} catch (Exception ee) {
			Data.Builder data = new Data.Builder();
			data.putString("act", "BB");
			OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(BgWorkerAudio.class).setInputData(data.build());
			WorkManager.getInstance(context).enqueue(request.build());
		}
	}

	/**
	 * Fires each due reminder row and then rebuilds all alarms. Sync triggers are switched off for
	 * the whole pass and switched back on before the helper is closed, so the lastfired updates
	 * and the table rebuild both run with triggers disabled.
	 */
	public void checkReminders(Context context) {
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();

		//TODO doplnit typy rmd podla konstant class

		DatabaseHelper databaseHelper = new DatabaseHelper(context);

		SyncTriggers.setTriggersEnabled(context, databaseHelper, 0);

		int rsvdbId;
		SharedPreferences sPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Notification ids continue from the last pass, starting at 10 by default, and wrap within
		// 10..200. Example: id 200 is used, becomes 201, and resets to 10.
		rsvdbId = sPref.getInt(context.getString(R.string.shPref_lastUsedRsvNotyficationID), 10);

		ContentValues updateV = new ContentValues();

		boolean noSmsLib = false;
		boolean smsIsNotPermited = false;

		int mNotificationID = rsvdbId;
		boolean soundWasStarted = false;

		ReminderStore.deleteExpiredReminders(context, databaseHelper);

		List<RowValues> rmdValuesList = ReminderStore.loadReminders(context, databaseHelper, 0);

		for (RowValues rmdVals : rmdValuesList) {
			long parentId = rmdVals.getValues().getAsLong(context.getString(R.string.tc_rmd_parent_id));
			int type = rmdVals.getValues().getAsInteger(context.getString(R.string.tc_rmd_type));
			ContentValues dbValues;
			long timestamp = 0;
			String dateTime = "";

			if (type == 0 || type == 1 || type == 2) { // o rsv details
				dbValues = ReservationRepository.getValuesById(parentId, context, databaseHelper);
				if (dbValues == null || dbValues.size() == 0) continue;
				// Only reservations whose state equals APPOINTMENT_STATE_OK fire; the others are
				// skipped and keep their old lastfired value.
				if (dbValues.getAsInteger(context.getString(R.string.tc_reservation_state)) != context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))
					continue;

				cal.set(Calendar.MILLISECOND, 0);
				cal.set(Calendar.SECOND, 0);
				// Reservation reminders use noon on the reservation's date as their time. The
				// stored year, month and day go straight into Calendar.set, whose month field is
				// zero-based.
				cal.set(dbValues.getAsInteger(context.getString(R.string.tc_reservation_year)),
					dbValues.getAsInteger(context.getString(R.string.tc_reservation_month)),
					dbValues.getAsInteger(context.getString(R.string.tc_reservation_day)),
					12, 0, 0);
				timestamp = cal.getTimeInMillis();
				dateTime = DateTimeFormatter.formatDateTime(context, cal);
			} else if (type == 3) { // o event details
				dbValues = TodoTaskDao.loadTaskValues(parentId, context, databaseHelper);
				if (dbValues == null || dbValues.size() == 0) continue;
				// A task fires only while its done timestamp is -1, and its due timestamp becomes
				// the displayed time.
				if (dbValues.getAsInteger(context.getString(R.string.tc_todotask_done_ts)) != -1)
					continue; // is done/dismissed
				// dbValues isn't null
				cal.setTimeInMillis(dbValues.getAsLong(context.getString(R.string.tc_todotask_due_ts)));
				timestamp = cal.getTimeInMillis();
				dateTime = DateTimeFormatter.formatDateTime(context, cal);
			}

			// Example: an SMS reminder whose noon time is 30 s away gives 30000 < 60000 and is
			// skipped. A time already past gives a negative difference and is skipped as well.
			if (type == 1 && timestamp - now < 60000) {
				continue; // SMS reminders due in less than a minute are skipped
			}

			boolean ch = false;
			SmsReminders smsReminders = new SmsReminders();

			// Types 0, 2 and 3 take the notification path, and each one uses a notification id,
			// even though showNotification posts nothing for type 2. The alarm audio starts at
			// most once per pass.
			switch (type) {
				case 0: // notification
				case 3:
				case 2:
					ch = true;
					showNotification(context, databaseHelper, parentId, dateTime, type, mNotificationID);
					mNotificationID++;
					if (mNotificationID > 200) mNotificationID = 10;
					if (!soundWasStarted) {
						startAlarmAudio(context);
						soundWasStarted = true;
					}
					break;

				case 1: // sms alarm
					// An SMS reminder counts as handled only when the SMS service exists and
					// permission is granted. Otherwise a flag records why, so that one summary
					// notification is shown after the loop.
					if (SmsReminders.isSmsServiceAvailable(context)) {
						if (SmsReminders.hasSmsPermissions(context)) {
							smsReminders.sendReminders(context, databaseHelper, parentId);
							ch = true;
						} else {
							smsIsNotPermited = true;
						}
					} else {
						noSmsLib = true;
					}
					break;
			}

			// Only handled rows get lastfired set to the current time. updateV is reused across
			// rows, so it is cleared first.
			if (ch) {
				updateV.clear();
				updateV.put(context.getString(R.string.tc_rmd_lastfired_ts), Long.valueOf(System.currentTimeMillis()));

				ReminderStore.updateReminder(rmdVals.getRowId(), updateV, context, databaseHelper);
			}

		} // END - loop by all RMD from DB

		// When both flags are set, the permission message overwrites the missing-library one, and
		// only the permission case passes readyForPermission as true. The current id is used
		// without being advanced.
		if (noSmsLib || smsIsNotPermited) {
			String message = "";
			boolean readyForPermission = false;
			if (noSmsLib) message = context.getString(R.string.text_Err_SmsLibNotInstalled);
			if (smsIsNotPermited) {
				message = context.getString(R.string.text_Err_SmsLibNotPermited);
				readyForPermission = true;
			}
			NotificationHelper.showMessageNotification(context,
				context.getString(R.string.text_NC_ID_Notifications_stbar),
				context.getString(R.string.text_NCname_Notifications_stbar),
				mNotificationID,
				message,
				R.drawable.ic_stbar_autosms_error,
				readyForPermission);
		}

		// The next id is persisted with commit so the following pass continues the sequence.
		SharedPreferences.Editor editor = sPref.edit();
		editor.putInt(context.getString(R.string.shPref_lastUsedRsvNotyficationID), mNotificationID);
		editor.commit();

		// Rebuilding and re-arming happen after all reminders have fired, while triggers are still
		// off.
		rescheduleAll(context, databaseHelper);

		SyncTriggers.setTriggersEnabled(context, databaseHelper, 1);

		databaseHelper.close();

	}

	/**
	 * Replaces the whole reminder table: rows are cleared, regenerated from reservations and then
	 * from to-do tasks, and scheduleNext arms alarms from the new rows. The helper must be open;
	 * checkReminders closes its own helper only after this returns.
	 */
	public void rescheduleAll(Context context, DatabaseHelper databaseHelper) {

		ReminderStore.clearReminders(context, databaseHelper);

		List<ContentValues> toAdd = ReservationRepository.buildReminderRows(context, databaseHelper);
		for (ContentValues add : toAdd) {
			ReminderStore.insertReminder(add, context, databaseHelper);
		}

		List<ContentValues> todoReminders = TodoTaskDao.buildReminders(context, databaseHelper);
		for (ContentValues add : todoReminders) {
			ReminderStore.insertReminder(add, context, databaseHelper);
		}

		scheduleNext(context, databaseHelper);
	}

	/**
	 * Rows whose reservation or task no longer exists are skipped. Each remaining row's stored
	 * reminder time becomes its alarm time.
	 */
	public void scheduleNext(Context context, DatabaseHelper databaseHelper) {
		/**
		 * Naplanuje najskorsie reminderi
		 */
		int rmdAlarmType;
		long parentId;
		long now = System.currentTimeMillis(); // get now time
		Calendar cal = Calendar.getInstance();
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		ArrayList<AlarmEntry> workReminders = new ArrayList<>(); // pomocny ist na ulozenie udalosti ktore budu musiet byť naplánované
		Set<String> armedCodes = new HashSet<>();

		SharedPreferences sCfg = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		// Must run before the "rmdc" set is overwritten below, because it reads the codes armed by
		// the previous pass.
		cancelAlarms(context); // canceling alarms service

		cal = Calendar.getInstance();   // vyprazdnenie kalendara

		ContentValues arg = new ContentValues();

		List<RowValues> rowValuesList = ReminderStore.loadReminders(context, databaseHelper, 1);

		for (RowValues rowValues : rowValuesList) {
			parentId = rowValues.getValues().getAsLong(context.getString(R.string.tc_rmd_parent_id));     // 0 id rsv or podujatia
			rmdAlarmType = rowValues.getValues().getAsInteger(context.getString(R.string.tc_rmd_type));     // 2 typ behu

			ContentValues values = null;

			if (rmdAlarmType == 0 || rmdAlarmType == 1 || rmdAlarmType == 2) {
				values = ReservationRepository.getValuesById(parentId, context, databaseHelper);
				if (values == null || values.size() == 0) continue;
				cal.setTimeInMillis(rowValues.getValues().getAsLong(context.getString(R.string.tc_rmd_ts)));
			} else if (rmdAlarmType == 3) { // o event details
				values = TodoTaskDao.loadTaskValues(parentId, context, databaseHelper);
				if (values == null || values.size() == 0) continue;
			}

			// natrafene udalosti pridaj do pomocneho zoznamu
			workReminders.add(new AlarmEntry(rowValues.getRowId(), parentId, rowValues.getValues().getAsLong(context.getString(R.string.tc_rmd_ts)), rmdAlarmType));

		}

		if (workReminders.size() > 0) {
			// na fronte tohoto zoznamu je prva nutna udalost. Potom druha a tak dalej.
			// reminders objekty v poli sa dalej spracuvaju
			workReminders.sort((a, b) -> compareAlarms(a, b));
			// naplanuj prve rmd v poli
			for (int i = 0; i < workReminders.size(); i++) {
				AlarmEntry tempRmdEntry = workReminders.get(i);
				// The request code is the number of whole minutes after the constant, kept in int
				// range by % Integer.MAX_VALUE. Example: a timestamp 150000 ms after the constant
				// gives 150000 / 60000 = 2, so code 2. Two reminders in the same minute get the
				// same code.
				int code = (int) (((tempRmdEntry.timestamp - 1672531201000L) / 60000L) % Integer.MAX_VALUE); // create code for intent
				// naplanuj
				scheduleAlarm(context, tempRmdEntry, code, false);
				armedCodes.add("" + code);

				// The break comes after scheduling, so indices 0 to 10 are armed: at most 11
				// alarms, earliest first.
				if (i >= 10) break;
			}
		}

		// The stored set holds exactly the codes armed here, and is empty when nothing was armed,
		// so the next cancelAlarms finds every one of them.
		sCfg.edit().putStringSet("rmdc", armedCodes).commit();
		// The daily alarm is re-armed on every pass, even when there are no reminders.
		scheduleDailyAlarm(context, 2);

	}
}
