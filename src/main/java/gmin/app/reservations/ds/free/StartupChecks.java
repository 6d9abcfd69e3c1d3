package gmin.app.reservations.ds.free;

import android.app.Activity;

import app.reminder.ReminderScheduler;
import app.reservations.core.DatabaseHelper;

/**
 * Checks run once when the main screen is created: the reminder alarms are set again from the
 * stored reservations, so reminders survive an update or a cleared alarm list.
 */
public class StartupChecks {

	public static void run(Activity activity) {
		DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());
		try {
			new ReminderScheduler().rescheduleAll(activity.getApplicationContext(), db);
		} finally {
			db.close();
		}
	}
}
