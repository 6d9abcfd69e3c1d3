/*
 * Drives the reminder jobs end to end against a fresh database seeded with one resource and one
 * customer. It covers arming an alarm from the reservation form and firing it into a notification
 * with sound that dismissing stops. It also covers rescheduling, re-arming after boot, the SMS
 * confirmation setting, cancelling alarms and storing the alarm volume. Scheduled alarms are read
 * from the shadow AlarmManager. Firing is simulated by building the receiver named in a pending
 * intent and calling onReceive directly. Notification permission, exact-alarm scheduling and the
 * battery-optimisation exemption are all granted in setUp, before any test schedules.
 */
package app.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.db.DbUpgrader;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.ReminderHelper;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;
import app.reservations.core.SettingsStore;
import app.reservations.core.UserTable;
import gmin.app.reservations.ds.free.AddReservationActivity;
import gmin.app.reservations.ds.free.AppConfigActivity;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.rmd.AlarmAudioService;
import gmin.app.reservations.ds.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.ds.free.rmd.ReminderReceiver2;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

	private Application app;
	private Activity act;
	private DatabaseHelper db;
	/**
	 * Shadow of the system AlarmManager, through which every test lists what the code under test
	 * has scheduled.
	 */
	private ShadowAlarmManager alarms;
	private long customerId;
	private long resourceId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		act = Robolectric.buildActivity(Activity.class).setup().get();
		// The settings store is initialised before the helper is opened and the schema is
		// upgraded, the same order the report and backup tests use.
		new SettingsStore(act).initDatabase("");
		db = new DatabaseHelper(act);
		new DbUpgrader().upgradeSchema(act, db);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ContentValues res = new ContentValues();
		res.put(act.getString(R.string.tc_res_shortName), "Room 1");
		res.put(act.getString(R.string.tc_res_note), "Room 1 upstairs");
		res.put(act.getString(R.string.tc_res_available), 1);
		// The resource and customer ids are kept so that reservation() can attach every booking to
		// them.
		resourceId = ResourceTable.insertResource(res, act, db);
		ContentValues cu = new ContentValues();
		cu.put(act.getString(R.string.tc_user_surname), "Novak");
		cu.put(act.getString(R.string.tc_user_name), "Jan");
		cu.put(act.getString(R.string.tc_user_tel_no), "+421900111222");
		customerId = UserTable.insertUser(cu, act, db);
	}

	@After
	public void tearDown() {
		// Releases the helper opened in setUp, so each test starts on its own database.
		db.close();
	}

	/** A booked reservation for the customer, days ahead, with the given reminder modes (-1 = none). */
	private long reservation(int daysAhead, int reminderMode, int smsMode) {
		Calendar day = Calendar.getInstance();
		// Only the year, month and day are stored, with a duration of 2. noonIn with the same
		// offset gives the reference time the tests expect reminder times to be computed from.
		day.add(Calendar.DAY_OF_MONTH, daysAhead);
		ContentValues cv = new ContentValues();
		cv.put(act.getString(R.string.tc_reservation_year), day.get(Calendar.YEAR));
		cv.put(act.getString(R.string.tc_reservation_month), day.get(Calendar.MONTH));
		cv.put(act.getString(R.string.tc_reservation_day), day.get(Calendar.DAY_OF_MONTH));
		cv.put(act.getString(R.string.tc_reservation_duration), 2);
		cv.put(act.getString(R.string.tc_reservation_srvc_id), resourceId);
		// The state is the OK appointment state, so the reservation counts as booked.
		cv.put(act.getString(R.string.tc_reservation_state), act.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
		cv.put(act.getString(R.string.tc_reservation_title), "");
		// The persons list is the customer id as text, naming a single person.
		cv.put(act.getString(R.string.tc_rsv_persons_list), "" + customerId);
		cv.put(act.getString(R.string.tc_reminder_mode), reminderMode);
		cv.put(act.getString(R.string.tc_sms_reminder_mode), smsMode);
		return ReservationRepository.insertReservation(cv, act, db);
	}

	/**
	 * Same day offset as reservation(), with the time fixed at exactly 12:00:00.000. This lets the
	 * expected trigger times be compared to the millisecond.
	 */
	private static Calendar noonIn(int daysAhead) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysAhead);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
		List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			// Keeps only alarms whose saved intent has action "AT" and targets ReminderReceiver2.
			// Any other alarm the app schedules is not counted.
			if ("AT".equals(i.getAction()) && i.getComponent().getClassName().equals(ReminderReceiver2.class.getName())) out.add(a);
		}
		return out;
	}

	/** Hands a pending broadcast to the receiver its intent names, as the system does when it fires. */
	private void deliver(PendingIntent pending) throws Exception {
		// The receiver class named in the intent is built through its no-argument constructor. Its
		// onReceive runs synchronously with the application context.
		Intent intent = shadowOf(pending).getSavedIntent();
		((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
				.onReceive(app, intent);
	}

	@Test
	public void reminderAlarmFiresNotificationAndSoundWhichDismissStops() throws Exception {
		// Reminder and SMS modes are both -1, so the only alarm can come from the form below.
		long id = reservation(3, -1, -1);
		// on the reservation form the reminder "8:00 the day before" is chosen and saved
		AddReservationActivity form = Robolectric.buildActivity(AddReservationActivity.class,
				new Intent(app, AddReservationActivity.class).putExtra("appointment_db_id", id)).setup().get();
		form.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
		// The assertion on the trigger time expects reminder mode 4, the mode this popup option is
		// expected to save.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rmd_1d8).performClick();
		// Lets UI work posted by the click run before the form is saved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		form.findViewById(R.id.ok_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		List<ShadowAlarmManager.ScheduledAlarm> armed = reminderAlarms();
		assertEquals(1, armed.size());
		ShadowAlarmManager.ScheduledAlarm alarm = armed.get(0);
		assertEquals(ReminderHelper.computeReminderTime(4, noonIn(3).getTimeInMillis()), alarm.triggerAtTime);
		// The alarm must wake the device and use an exact window, not an inexact batch.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

		// the clock reaches the reminder time: the stored reminder is now due
		db.getWritableDatabase().execSQL("UPDATE " + act.getString(R.string.tbl_reminder) + " SET "
				+ act.getString(R.string.tc_rmd_ts) + " = ?", new Object[]{System.currentTimeMillis() - 1000});
		deliver(alarm.operation);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		String text = posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
		assertTrue(text, text.contains("Novak Jan"));
		// The title starts with the reservation's date and time formatted at noon, then contains
		// the customer's surname and name.
		assertTrue(text, text.startsWith(DateTimeFormatter.formatDateTime(act, noonIn(3))));
		// This preference flag is set to true by firing and cleared by dismissing.
		assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("alen", false));
		// Firing started the sound service, which the dismiss must stop.
		Intent sound = shadowOf(app).getNextStartedService();
		assertEquals(AlarmAudioService.class.getName(), sound.getComponent().getClassName());

		// dismissing the notification silences the alarm
		deliver(posted.get(0).deleteIntent);
		// The default here is true, so reading false proves the flag was written false and not
		// merely removed.
		assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("alen", true));
		assertEquals(AlarmAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void reservationWithoutReminderArmsNothing() {
		// With both modes -1, rescheduling finds nothing to arm.
		reservation(3, -1, -1);
		new ReminderScheduler().rescheduleAll(act, db);
		assertTrue(reminderAlarms().isEmpty());
	}

	@Test
	public void rescheduleReplacesTheEarlierAlarm() {
		// Mode 4 arms one alarm at the first rescheduling.
		long id = reservation(3, 4, -1);
		new ReminderScheduler().rescheduleAll(act, db);
		// the reservation is moved two days later and saved again
		Calendar later = noonIn(5);
		ContentValues upd = new ContentValues();
		upd.put(act.getString(R.string.tc_reservation_day), later.get(Calendar.DAY_OF_MONTH));
		upd.put(act.getString(R.string.tc_reservation_month), later.get(Calendar.MONTH));
		upd.put(act.getString(R.string.tc_reservation_year), later.get(Calendar.YEAR));
		// Only the date columns change; the reminder mode stays 4.
		ReservationRepository.updateById(id, upd, act, db);
		new ReminderScheduler().rescheduleAll(act, db);

		List<ShadowAlarmManager.ScheduledAlarm> armed = reminderAlarms();
		// Still one alarm, now at the later time, so the second rescheduling replaced the first
		// alarm rather than adding another.
		assertEquals(1, armed.size());
		assertEquals(ReminderHelper.computeReminderTime(4, later.getTimeInMillis()), armed.get(0).triggerAtTime);
	}

	@Test
	public void afterBootTheRemindersAreArmedAgain() {
		reservation(3, 4, -1);
		// Inserting the reservation alone arms nothing, so the one alarm after boot comes from the
		// boot receiver.
		assertTrue(reminderAlarms().isEmpty());
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, reminderAlarms().size());
	}

	private void smsLibraryInstalled() {
		// Marks the device as SMS-capable and registers the SMS library's service component, so
		// the SMS path finds the library installed.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(
				new ComponentName(act.getString(R.string.libsms_pkg), act.getString(R.string.libsms_sms_srvcD)));
	}

	@Test
	public void smsConfirmationNotSentWhenSettingOff() {
		smsLibraryInstalled();
		// GSM use is on but automatic confirmation is off. Any SMS would therefore have to come
		// from the auto-confirmation path that the setting should block.
		SettingsStore.writeConfigValue(act, act.getString(R.string.app_cfg_param_useGsm), "Y");
		SettingsStore.writeConfigValue(act, act.getString(R.string.appCfg_autoSmsOnRsvCreated), "0");
		long id = reservation(3, -1, -1);

		SmsConfirmationSender.sendAutoConfirmation(id, 1, act, db);

		// No service was started, so nothing was handed to the SMS library.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancellingAReservationsAlarmsAlsoCancelsItsSmsAlarm() {
		// Only an SMS mode is set. The single alarm after scheduling is counted across all alarms,
		// not through the reminder filter.
		long id = reservation(3, -1, 4);
		ReminderService.scheduleAlarms(act, id);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ReminderService.cancelAlarms(act, id);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void volumeDialogStoresTheVolumeTheAlarmPlaysAt() {
		AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
		settings.findViewById(R.id.cfg_rmd_volume_btn).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		((SeekBar) popup.getContentView().findViewById(R.id.vol_sb)).setProgress(8);
		// stored as it changes, in the setting the alarm sound reads its volume from
		assertEquals("8", SettingsStore.readConfigValue(act, act.getString(R.string.appCfg_rmdVolume)));
		// After the popup is dismissed and the looper idled, the stored value is still 8. Closing
		// the dialog neither reverts nor overwrites it.
		popup.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("8", SettingsStore.readConfigValue(act, act.getString(R.string.appCfg_rmdVolume)));
	}
}
