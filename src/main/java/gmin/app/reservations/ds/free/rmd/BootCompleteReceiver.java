package gmin.app.reservations.ds.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.reminder.ReminderScheduler;
import app.reservations.core.DatabaseHelper;

/**
 * After boot, and on the daily alarm that ReminderScheduler arms, the reminders are rebuilt and
 * armed again.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !"dsf938uk9fd5".equals(intent.getAction())) return;
		DatabaseHelper db = new DatabaseHelper(context);
		new ReminderScheduler().rescheduleAll(context.getApplicationContext(), db);
		db.close();
	}
}
