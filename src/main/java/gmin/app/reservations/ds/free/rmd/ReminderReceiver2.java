package gmin.app.reservations.ds.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.reminder.ReminderScheduler;

/**
 * "AT" (a reminder alarm) shows the due reminders and arms the next ones; "BE" (a reminder
 * notification was dismissed) silences the alarm sound.
 */
public class ReminderReceiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("BE".equals(intent.getAction())) {
			SharedPreferences.Editor e = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
			e.putBoolean("alen", false);
			e.commit();
			AlarmAudioService.stopAlarm(context);
			context.stopService(new Intent(context, AlarmAudioService.class));
		} else if ("AT".equals(intent.getAction())) {
			new ReminderScheduler().checkReminders(context.getApplicationContext());
		}
	}
}
