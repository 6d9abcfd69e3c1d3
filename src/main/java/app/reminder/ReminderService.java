/*
 * Schedules, cancels and delivers reservation reminders from an IntentService. "ST" and "RM"
 * intents go through dispatchAction, which reschedules or cancels the alarms of every pending
 * reservation. scheduleAlarms sets exact alarms whose broadcasts, addressed to
 * AlarmBroadcastReceiver, carry the "AT" action and the reminder's year, month, day, hour and
 * minute, which are the extras the "AT" branch of onHandleIntent reads. That branch starts a
 * ReminderThread to match reservations to that minute, post notifications, hand SMS texts to an
 * external service and start alarm audio. A static wake lock is shared by acquireWakeLock,
 * releaseWakeLock and onDestroy and is held while onHandleIntent waits for the thread.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.LinearLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.ReservationRowBuilder;
import gmin.app.reservations.ds.free.rmd.AlarmAudioService;

import util.WakeLockHelper;
import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.NotificationHelper;
import app.reservations.core.ReminderHelper;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;
import app.reservations.core.RowValues;
import app.reservations.core.ServantTable;
import app.reservations.core.UserTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * IntentService runs onHandleIntent for one intent at a time on its own worker thread, so while
 * the "AT" branch waits for its ReminderThread, later intents queue behind it.
 */
public class ReminderService extends IntentService {
    /**
     * Shared by every call in the process; it is null or not held whenever no reminder run is
     * active, and is set by acquireWakeLock and cleared by releaseWakeLock and onDestroy.
     */
    private static PowerManager.WakeLock wakeLock = null;

    public ReminderService() {
        // IntentService uses this name for its worker thread.
        super("XTRH");
        // The filter field's initializer runs before this constructor body even though it is
        // declared further down, so filter is not null here.
        filter.addAction("ST");
        filter.addAction("RM");
    }

    /**
     * Only the "ST" and "RM" actions match, and onHandleIntent routes exactly those through
     * dispatchAction.
     */
    private IntentFilter filter = new IntentFilter();

    // Reschedules ("ST") or cancels ("RM") the alarms of all pending reservations
    public static void dispatchAction(Context ctx, String action, String notificationId) {
        // Runs before the database query, so the fixed next-day alarms are cancelled even when no
        // reservation is pending or the query fails.
        cancelDailyAlarms(ctx);
        DatabaseHelper dbH=new DatabaseHelper(ctx);
        ArrayList<RowValues> result=null;
        try{
            // Pending reminders are read with the current time as the cutoff; an exception is
            // printed and then treated like an empty result.
            result = ReservationRepository.getPendingReminders(ctx, dbH, System.currentTimeMillis());
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // The helper is closed on this early return as well, since nothing below runs.
        if (result == null || result.size() == 0) {
            dbH.close();
            return;
        }
        // Each pending row is handled by its id; an action other than "ST" or "RM" touches no
        // reservation alarm.
        for (RowValues rw: result) {
            if ("ST".equals(action)) {
                // scheduleAlarms and cancelAlarms open and close their own DatabaseHelper for
                // every row, separate from dbH.
                scheduleAlarms(ctx, rw.getRowId());
            } else {
                if ("RM".equals(action)) {
                    cancelAlarms(ctx, rw.getRowId());
                }
            }
        }
        dbH.close();
    }

    /**
     * Returns "" when the id is negative, ctx or cfgDb is null, or the row is missing; otherwise
     * the result is never blank, since the last fallback is " ...".
     */
    private String buildRecipientLabel(long rowId, Context ctx, DatabaseHelper dbH, SettingsStore cfgDb){
        String result="";
        ContentValues vls;
        if(rowId<0 || ctx==null || cfgDb==null){
            return result;
        }
        vls=ReservationRepository.getValuesById(rowId, ctx, dbH);
        if(vls==null){
            return result;
        }
        // The servant linked through the reservation's group id is read once and used by the
        // servant mode and as the fallback after every mode.
        ContentValues orgWho=ServantTable.getServantValues(vls.getAsLong(ctx.getResources().getString(R.string.tc_rsv_group_dbId)), ctx, dbH);
        // Reservation caption
        String rcStr="";
        // The label mode is read from settings and parsed with Integer.parseInt, so a non-numeric
        // stored value throws NumberFormatException out of this method.
        int cpt = Integer.parseInt(cfgDb.getConfigValue(ctx.getResources().getString(R.string.app_cfg_param_use_as_label)));
        // Title mode uses the reservation title and only falls back to participant names when the
        // title is blank.
        if(cpt== ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)){
            rcStr=vls.getAsString(ctx.getString(R.string.tc_reservation_title));
            // A blank title is replaced by the participant list built the same way as in the name
            // mode below.
            if(rcStr.trim().length()==0){
                ArrayList<Long> resParticipants = ReservationRepository.parseIds(vls.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
                if(resParticipants.size()>0){
                    rcStr="";
                    // Each participant becomes "surname name", with the space added only when both
                    // parts are present, and entries are joined with ", ": surnames Doe and Roe
                    // with names Ann and Bo give "Doe Ann, Roe Bo", and missing users are skipped.
                    for(long p:resParticipants){
                        ContentValues prs=UserTable.getValuesById(p, ctx, dbH);
                        if(prs==null){continue;}
                        if(rcStr.length()>0){rcStr+=", ";}
                        if(prs.getAsString(ctx.getString(R.string.tc_user_surname)).length()>0){
                            rcStr+=prs.getAsString(ctx.getString(R.string.tc_user_surname));
                            if(!prs.getAsString(ctx.getString(R.string.tc_user_name)).isEmpty()){rcStr+=" ";}
                        }
                        rcStr+=prs.getAsString(ctx.getString(R.string.tc_user_name));
                    }
                }else{
                    // With no participants the blank title is kept, so the servant fallback below
                    // takes over.
                    rcStr=vls.getAsString(ctx.getString(R.string.tc_reservation_title));
                }
            }
        }
        else if(cpt==ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)){
            // Name mode lists participants only; with none the label stays empty and the servant
            // fallback applies.
            ArrayList<Long> resParticipants = ReservationRepository.parseIds(vls.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
            if(resParticipants.size()>0){
                for(long p:resParticipants){
                    ContentValues prs=UserTable.getValuesById(p, ctx, dbH);
                    if(prs==null){continue;}
                    if(rcStr.length()>0){rcStr+=", ";}
                    if(prs.getAsString(ctx.getString(R.string.tc_user_surname)).length()>0){
                        rcStr+=prs.getAsString(ctx.getString(R.string.tc_user_surname));
                        if(!prs.getAsString(ctx.getString(R.string.tc_user_name)).isEmpty()){rcStr+=" ";}
                    }
                    rcStr+=prs.getAsString(ctx.getString(R.string.tc_user_name));
                }
            }
        } // End [else if(cpt==]
        else{
            if(orgWho!=null){
                rcStr=orgWho.getAsString(ctx.getResources().getString(R.string.tc_servant_surname));
                rcStr+=orgWho.getAsString(ctx.getResources().getString(R.string.tc_servant_name));
            }
        }
        // A label that is still blank after any mode falls back to the servant's surname and name.
        if(rcStr.trim().length()==0 && orgWho!=null){
            rcStr=orgWho.getAsString(ctx.getResources().getString(R.string.tc_servant_surname));
            rcStr+=orgWho.getAsString(ctx.getResources().getString(R.string.tc_servant_name));
        }
        // If everything else fails
        if(rcStr.trim().length()==0){
            // Used when there is neither a label nor a servant, so callers never get an empty
            // string from a found row.
            rcStr=" ...";
        }
        result=rcStr;
        return result;
    }

    /**
     * Tag passed to WakeLockHelper by acquireWakeLock.
     */
    public static String getWakeLockTag(){
        return "ds:lt:WL7A43k93aU";
    }

    /**
     * Returns true when the package manager resolves at least one service for the explicit
     * component named by the libsms_pkg and libsms_sms_srvcD resources; ReminderThread then starts
     * the libsms_sms_srvcR component of the same package.
     */
    public static boolean hasSmsService(Context c){
        boolean res=false;
        Intent srvcInt = new Intent();
        srvcInt.setClassName(c.getString(R.string.libsms_pkg), c.getString(R.string.libsms_sms_srvcD));
        PackageManager pkgMngr = c.getPackageManager();
        List<ResolveInfo> qryRes = pkgMngr.queryIntentServices(srvcInt, 0);
        if (qryRes.size() > 0) // Service was found
            res = true;
        for(@SuppressWarnings("unused") ResolveInfo ri:qryRes){
        }
        return res;
    } // End [hasSmsService()]

    /**
     * Releases only a held lock and then drops the reference; a non-null lock that is no longer
     * held is left in place and replaced by the next acquireWakeLock.
     */
    public static void releaseWakeLock(Context ctx){
        if(wakeLock!=null && wakeLock.isHeld()){
            new WakeLockHelper().releaseLock(ctx, wakeLock);
            wakeLock=null;
        }
    } // end [releaseWakeLock()]

    /**
     * Rebuilds the same intents scheduleAlarms would have built for this row and cancels them;
     * AlarmManager matches on component, action, data URI and request code, not on the extras.
     */
    public static void cancelAlarms(Context ctx, long rowId) {
        int reqCode=0;
        AlarmManager alrmMgr = (AlarmManager)ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        ContentValues rsv=null;
        DatabaseHelper dbH=new DatabaseHelper(ctx);
        rsv=ReservationRepository.getValuesById(rowId, ctx, dbH);
        // With no row there is no date to derive the alarm time from, so nothing is cancelled.
        if(rsv==null){dbH.close(); return;} // Something went definitely wrong!
        Calendar cal=Calendar.getInstance();

        Intent iWr=new Intent(ctx, AlarmBroadcastReceiver.class);

        // A reminder mode above -1 means the on-screen reminder is on; -1 means off.
        if(rsv.getAsInteger(ctx.getString(R.string.tc_reminder_mode))>-1){
            //1. Compute alarm time
            cal.set(Calendar.SECOND, 0);
            // The reservation's year, month and day go straight into Calendar.set, so the stored
            // month is read as Calendar's zero-based month; the time is fixed at noon.
            cal.set(
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_year)),
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_month)),
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_day)),
                    12, 0, 0
                    );
            long seTime=cal.getTimeInMillis(); // Appointment day, noon
            // cal now holds the reminder time derived from the mode and the noon base, the same
            // value scheduleAlarms computes, so the request code below matches.
            cal.setTimeInMillis(ReminderHelper.computeReminderTime(rsv.getAsInteger(ctx.getString(R.string.tc_reminder_mode)), seTime));
            iWr.setAction("AT");
            iWr.putExtra("id", rowId);
            iWr.putExtra("ry", cal.get(Calendar.YEAR));
            iWr.putExtra("rm", cal.get(Calendar.MONTH));
            iWr.putExtra("rd", cal.get(Calendar.DATE));
            iWr.putExtra("rh", cal.get(Calendar.HOUR_OF_DAY));
            iWr.putExtra("rhm", cal.get(Calendar.MINUTE));

            // For example, day of year 45 at 09:30 gives 45*3600 + 9*60 + 30 = 162570; hour*60 +
            // minute stays below 1440 < 3600, so different minutes of one year never share a code.
            reqCode=(cal.get(Calendar.DAY_OF_YEAR)*3600)+(cal.get(Calendar.HOUR_OF_DAY)*60)+cal.get(Calendar.MINUTE);

            // The code is also put into the data URI, which makes intents for different minutes
            // distinct for AlarmManager matching.
            iWr.setData(Uri.parse("myalarms://" + reqCode));
            alrmMgr.cancel(
                    PendingIntent.getBroadcast(ctx, reqCode, iWr, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            );
        }
        // :::::::::::::::::::::::::      SMS NOTIFICATION      ::::::::::::::::::
        if(rsv.getAsInteger(ctx.getString(R.string.tc_sms_reminder_mode))>-1){
            //1. Compute alarm time
            cal.set(Calendar.SECOND, 0);
            cal.set(
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_year)),
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_month)),
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_day)),
                    12, 0, 0
                    );
            long nextTime=cal.getTimeInMillis();
            cal.setTimeInMillis(ReminderHelper.computeReminderTime(rsv.getAsInteger(ctx.getString(R.string.tc_sms_reminder_mode)), nextTime));
            iWr.setAction("AT");
            iWr.putExtra("id", rowId);
            iWr.putExtra("ry", cal.get(Calendar.YEAR));
            iWr.putExtra("rm", cal.get(Calendar.MONTH));
            iWr.putExtra("rd", cal.get(Calendar.DATE));
            iWr.putExtra("rh", cal.get(Calendar.HOUR_OF_DAY));
            iWr.putExtra("rhm", cal.get(Calendar.MINUTE));
            reqCode=(cal.get(Calendar.DAY_OF_YEAR)*3600)+(cal.get(Calendar.HOUR_OF_DAY)*60)+cal.get(Calendar.MINUTE);

            iWr.setData(Uri.parse("myalarms://" + reqCode));
            alrmMgr.cancel(
                    PendingIntent.getBroadcast(ctx, reqCode, iWr, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            );
        }
        if(dbH!=null){dbH.close();}

    } // End [cancelAlarms()]

    public static void cancelDailyAlarms(Context ctx) {
        int cnt = 0;
        long nowMillis = 0;

        int[] utcH = {0, 0};
        int[] utcM = {0, 3};
        int[] utcS = {16, 16};

        Intent iWr;
        Calendar cal = Calendar.getInstance();
        AlarmManager alrmMgr;
        PendingIntent prIntent;
        for (cnt = 0; cnt < utcH.length; cnt++) {
            try {
                alrmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                cal = Calendar.getInstance();
                nowMillis = System.currentTimeMillis();
                cal.setTimeInMillis(nowMillis);

                // Hour, minute and second for this pass come from the parallel arrays at the same
                // index: 00:00:16, then 00:03:16.
                cal.set(Calendar.HOUR_OF_DAY, utcH[cnt]);
                cal.set(Calendar.MINUTE, utcM[cnt]);
                cal.set(Calendar.SECOND, utcS[cnt]);

                // Moves to the following day, so the extras name tomorrow's date.
                cal.add(Calendar.DAY_OF_MONTH, 1);

                iWr = new Intent(ctx, AlarmBroadcastReceiver.class);

                iWr.setAction("AT");
                iWr.putExtra("ry", cal.get(Calendar.YEAR));
                iWr.putExtra("rm", cal.get(Calendar.MONTH));
                iWr.putExtra("rd", cal.get(Calendar.DATE));

                iWr.putExtra("rh", cal.get(Calendar.HOUR_OF_DAY));
                iWr.putExtra("rhm", cal.get(Calendar.MINUTE));

                // Don't use FLAG_ONE_SHOT!
                prIntent = PendingIntent.getBroadcast(ctx, 0, iWr, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alrmMgr.cancel(prIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } // End for()
    } // End [cancelDailyAlarms()]

    /**
     * Sets the reminder alarms of a reservation
     */
    @SuppressWarnings("deprecation")
    public static void scheduleAlarms(Context ctx, long rowId) {
        // Each enabled mode gets at most one exact alarm, and only when its reminder time is still
        // in the future; rows with both modes at -1 get none.
        ContentValues rsv=null;
        AlarmManager alrmMgr = (AlarmManager)ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        DatabaseHelper dbH=new DatabaseHelper(ctx);
        int reqCode = 0; // alarms request code
        rsv=ReservationRepository.getValuesById(rowId, ctx, dbH);
        if(rsv==null){dbH.close(); return;} // Something went definitely wrong!
        Calendar cal=Calendar.getInstance();
        // Taken before cal is moved to the reservation date and used as the cutoff for both modes.
        long nowMillis=cal.getTimeInMillis();
        Intent iWr=new Intent(ctx, AlarmBroadcastReceiver.class);


        if(rsv.getAsInteger(ctx.getString(R.string.tc_reminder_mode))>-1){
            //1. Compute alarm time
            cal.set(Calendar.SECOND, 0);
            cal.set(
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_year)),
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_month)),
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_day)),
                    12, 0, 0
                    );
            long seTime=cal.getTimeInMillis();
            long reTime=ReminderHelper.computeReminderTime(rsv.getAsInteger(ctx.getString(R.string.tc_reminder_mode)), seTime);
            // A reminder time at or before now is not scheduled, so rescheduling after an alarm
            // fires does not set that alarm again.
            if(reTime>nowMillis){
                cal.setTimeInMillis(reTime);
                iWr.setAction("AT");
                iWr.putExtra("id", rowId);
                iWr.putExtra("ry", cal.get(Calendar.YEAR));
                iWr.putExtra("rm", cal.get(Calendar.MONTH));
                iWr.putExtra("rd", cal.get(Calendar.DATE));
                iWr.putExtra("rh", cal.get(Calendar.HOUR_OF_DAY));
                iWr.putExtra("rhm", cal.get(Calendar.MINUTE));
                // Same request code formula as in cancelAlarms; the two must stay identical or
                // cancellation stops matching.
                reqCode=(cal.get(Calendar.DAY_OF_YEAR)*3600)+(cal.get(Calendar.HOUR_OF_DAY)*60)+cal.get(Calendar.MINUTE);

                iWr.setData(Uri.parse("myalarms://" + reqCode));

                // RTC_WAKEUP with exact-while-idle fires at the wall-clock time even when the
                // device is idle; FLAG_UPDATE_CURRENT refreshes the extras of a matching existing
                // PendingIntent.
                AlarmManagerCompat.setExactAndAllowWhileIdle(
                        alrmMgr, AlarmManager.RTC_WAKEUP, reTime,
                        PendingIntent.getBroadcast(ctx, reqCode, iWr, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                )
                 );
            }
        }
        // :::::::::::::::::::::::::      SMS NOTIFICATION      ::::::::::::::::::
        if(rsv.getAsInteger(ctx.getString(R.string.tc_sms_reminder_mode))>-1){
            //1. Compute alarm time
            cal.set(Calendar.SECOND, 0);
            cal.set(
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_year)),
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_month)),
                    rsv.getAsInteger(ctx.getString(R.string.tc_reservation_day)),
                    12, 0, 0
                    );
            long nextTime=cal.getTimeInMillis();
            long reTime=ReminderHelper.computeReminderTime(rsv.getAsInteger(ctx.getString(R.string.tc_sms_reminder_mode)), nextTime);
            // Same future-only rule as for the on-screen reminder.
            if(reTime>nowMillis){
                cal.setTimeInMillis(reTime);
                iWr.setAction("AT");
                iWr.putExtra("id", rowId);
                iWr.putExtra("ry", cal.get(Calendar.YEAR));
                iWr.putExtra("rm", cal.get(Calendar.MONTH));
                iWr.putExtra("rd", cal.get(Calendar.DATE));
                iWr.putExtra("rh", cal.get(Calendar.HOUR_OF_DAY));
                iWr.putExtra("rhm", cal.get(Calendar.MINUTE));
                reqCode=(cal.get(Calendar.DAY_OF_YEAR)*3600)+(cal.get(Calendar.HOUR_OF_DAY)*60)+cal.get(Calendar.MINUTE);

                iWr.setData(Uri.parse("myalarms://" + reqCode));

                AlarmManagerCompat.setExactAndAllowWhileIdle(
                        alrmMgr, AlarmManager.RTC_WAKEUP, reTime,
                        PendingIntent.getBroadcast(ctx, reqCode, iWr, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                )
                        );

            }
        }
        if(dbH!=null){dbH.close();}

    }

    /**
     * A new lock is taken only when none is held, so repeated "AT" intents do not stack locks.
     */
    public static void acquireWakeLock(Context ctx){
        if(wakeLock==null || !wakeLock.isHeld()) {
            wakeLock = new WakeLockHelper().acquireLock(ctx, ReminderService.getWakeLockTag());
        }
    } // end [acquireWakeLock()]

    /**
     * Sets the "alen" flag in the package-named preferences with a synchronous commit before
     * starting AlarmAudioService; ReminderThread reads this flag before calling here.
     */
    private void playAlarmSound() {
        SharedPreferences.Editor ed = ReminderService.this.getApplicationContext().
                getSharedPreferences(getApplicationContext().getPackageName(), 0).edit();
        ed.putBoolean("alen", true);
        ed.commit();
        AlarmAudioService.prepare(getApplicationContext());
        startService(new Intent(getApplicationContext(),AlarmAudioService.class));
    } // End [playAlarmSound()]

    @Override
    public void onCreate() {
        super.onCreate();
    } // End [onCreate()]

    @Override
    public void onDestroy() {
        // Releases the shared lock if a run is still holding it when the service is destroyed.
        if(wakeLock!=null && wakeLock.isHeld()) {
            new WakeLockHelper().releaseLock(getApplicationContext(), wakeLock);
            wakeLock=null;
        }
        super.onDestroy();
    } // End [onDestroy()]

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action decides the branch below; "ST" and "RM" are tested first through the filter.
        String action = intent.getAction();
        int nId;
        // Passed on to dispatchAction.
        String notificationId = intent.getStringExtra("notificationId");
        {// Start notification
            String channelId = ReminderService.this.getString(R.string.text_NC_ID_BgProcessing);

            // NOTE! Android O is API26, Build.VERSION_CODES.O is 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nId = 100;
                // IMPORTANCE_NONE and a null sound keep the background-work channel silent and
                // hidden; creating a channel that already exists with this id does not add a
                // second one.
                NotificationChannel chan = new NotificationChannel(
                        channelId,
                        getString(R.string.text_NCname_BgProcessing),
                        NotificationManager.IMPORTANCE_NONE
                        );
                chan.setShowBadge(false);
                chan.setSound(
                        null,
                        (new AudioAttributes.Builder()).
                                setUsage(AudioAttributes.USAGE_NOTIFICATION).
                                setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).
                                build()
                        );

                NotificationManagerCompat.from(getApplicationContext()).createNotificationChannel(chan);
                Notification notification = null;
                NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this.getApplicationContext(), channelId);
                notBuilder.setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.drawable.stbar_bgtask)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
                        .setSound(null, AudioManager.STREAM_NOTIFICATION)
                        .setPriority(-2)
                        .setAutoCancel(true)
                        .setContentText(getString(R.string.text_dataPreparation).replace(":", ""))
                        ;
                notification = notBuilder.build();
                startForeground(nId, notification);
            } // End [if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)]
        }// End NOTIFICATION

        // Reschedule or cancel requests are handled synchronously on the worker thread.
        if (filter.matchAction(action)) {
            dispatchAction(getApplicationContext(), action, notificationId);
        }
        else{
            // "BT" and any other unknown action do nothing beyond the foreground notification.
            if(action.equals("BT")){
                // No action needed
            }
            else
            if (action.equals("AT")) {


                // The lock keeps the CPU awake while the thread works; a missing date extra
                // arrives as -1 and then matches no reservation.
                acquireWakeLock(getApplicationContext());
                reminderThread=new ReminderThread(
                        getApplicationContext(),
                        intent.getIntExtra("ry", -1),
                        intent.getIntExtra("rm", -1),
                        intent.getIntExtra("rd", -1),
                        intent.getIntExtra("rh", -1),
                        intent.getIntExtra("rhm", -1)
                );
                reminderThread.start();
                long nowMTS=System.currentTimeMillis();
                // Checks until the thread has ended or 300000 ms (5 minutes) have passed;
                // returning earlier would let the IntentService stop and release the lock mid-run.
                do{
                    if(!reminderThread.isAlive()){break;}
                    if((System.currentTimeMillis()-nowMTS)>=(1000*60*5)){break;} // Max 5 min. waiting for thread to finish!
                }while(true);
                releaseWakeLock(getApplicationContext());



            }
        }
    } // End [onHandleIntent()]

    /**
     * Holds the thread of the latest "AT" run; each run replaces it.
     */
    ReminderThread reminderThread;

    /**
     * Inner class, so it uses the enclosing service for strings, preferences, buildRecipientLabel
     * and playAlarmSound.
     */
    class ReminderThread extends Thread {
        /**
         * Opened in the constructor and closed on both exit paths of run.
         */
        DatabaseHelper database=null;
        Context context=null;
        Handler handler = null;
        int year;
        int month;
        int day;
        int hour;
        int minute;

        public ReminderThread(Context ctx, int year, int month, int day, int hour, int minute) {
            super();
            this.context = ctx;
            this.database = new DatabaseHelper(this.context);
            this.year=year;
            this.month=month;
            this.day=day;
            this.hour=hour;
            this.minute=minute;
        }// End [ReminderThread.constructor]

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            // Getting current alarm to process
            super.run();
            // Only year, month, day, hour and minute come from the alarm; seconds and milliseconds
            // keep their current values, and the result is the cutoff for pending reservations.
            Calendar cal=Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);

           final SettingsStore cfgDb = new SettingsStore(this.context);
            // ----------------------------------------
            ArrayList<String> dateList = new ArrayList<>();
            ArrayList<String> textList = new ArrayList<>();
            dateList.clear();
            textList.clear();
            // ----------------------------------------
            ArrayList<String> smsRecipientName=new ArrayList<>();
            ArrayList<String> smsTelNum=new ArrayList<>();
            ArrayList<String> smsSignature=new ArrayList<>();
            smsRecipientName.clear();
            smsTelNum.clear();
            smsSignature.clear();

            Calendar calRmdr=Calendar.getInstance();
            long alrmAt=calRmdr.getTimeInMillis();

            // **************************************************
            // ***  Retrieve reservations to remind             *
            ArrayList<RowValues> result = ReservationRepository.getPendingReminders(this.context, this.database, cal.getTimeInMillis());
            // With no pending reservation nothing is rescheduled, notified or played.
            if (result == null || result.size() == 0) {
                if(database!=null){database.close();}
                return;
            }
                // Rescheduling all pending alarms first restores later reminders; the one that
                // just fired is skipped because its time is no longer in the future.
                ReminderService.dispatchAction(this.context, "ST", "");
                calRmdr.set(Calendar.HOUR_OF_DAY, 0);
                calRmdr.set(Calendar.MINUTE, 0);
                calRmdr.set(Calendar.SECOND, 0);
                LinearLayout.LayoutParams layoutParams;
                layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin=5;

                String appName;
                appName = ReminderService.this.getString(R.string.app_name);

                // Each counter is the index of the last item added, so add(index, ...) always
                // appends; a value above -1 means at least one recipient.
                int smsRcpCount=-1; // Starting with (-1)!
                int notRcpCount=-1; // Starting with (-1)!

                for(RowValues rw: result){
                    // Reservations in the cache state never produce reminders.
                    if(rw.getValues().getAsInteger(this.context.getString(R.string.tc_reservation_state))==this.context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)){continue;}
                    if (
                            rw.getValues().getAsInteger(this.context.getString(R.string.tc_reminder_mode))==-1 &&
                            rw.getValues().getAsInteger(this.context.getString(R.string.tc_sms_reminder_mode))==-1
                            ){continue;}
                    // Each row's noon date is the base for both reminder times and for the date
                    // shown in texts.
                    calRmdr.set(
                            rw.getValues().getAsInteger(this.context.getString(R.string.tc_reservation_year)),
                            rw.getValues().getAsInteger(this.context.getString(R.string.tc_reservation_month)),
                            rw.getValues().getAsInteger(this.context.getString(R.string.tc_reservation_day)),
                            12, 0, 0
                            );
                    long nextTime=calRmdr.getTimeInMillis();
                    //..... SMS notification .........................
                    if(rw.getValues().getAsInteger(this.context.getString(R.string.tc_sms_reminder_mode))>-1){
                        calRmdr.setTimeInMillis(ReminderHelper.computeReminderTime(
                                rw.getValues().getAsInteger(this.context.getString(R.string.tc_sms_reminder_mode)),
                                nextTime
                                ));
                        if(
                                this.year==calRmdr.get(Calendar.YEAR) &&
                                this.month==calRmdr.get(Calendar.MONTH) &&
                                this.day==calRmdr.get(Calendar.DAY_OF_MONTH) &&
                                this.hour==calRmdr.get(Calendar.HOUR_OF_DAY) &&
                                this.minute==calRmdr.get(Calendar.MINUTE)
                           ){

                            ContentValues dbRow;
                            // The comma-separated participant ids of the reservation are turned
                            // into a list of user ids.
                            ArrayList<Long> reservationContactList=ReservationRepository.parseIds(
                                    rw.getValues().getAsString(this.context.getString(R.string.tc_rsv_persons_list))
                                    )
                            ;

                           for(long coId:reservationContactList){
                               dbRow=UserTable.getValuesById(coId, this.context, this.database);
                               if (dbRow == null) {
                                   continue;
                               }
                               // Display-name style 2 is what goes into the recipient list; styles
                               // 0 and 1 fill the template.
                               String contName = UserTable.getDisplayName(this.context, this.database, coId, 2);
                               //1.) Compile text
                               String contTel = dbRow.getAsString(this.context.getString(R.string.tc_user_tel_no));
                               // Numbers shorter than 4 characters after trimming are skipped, so
                               // "123" gets no SMS.
                               if(contTel.trim().length()<4){
                                   continue;
                               }
                               // Reset to the reservation's noon so the date placeholder shows the
                               // appointment date, not the reminder time.
                               calRmdr.setTimeInMillis(nextTime);
                               // Placeholders in the configured template are replaced with
                               // String.replace, which swaps every literal occurrence.
                               String lbl = cfgDb.getConfigValue(this.context.getString(R.string.appCfg_msgRmdTemplate));
                               lbl = lbl.replace(
                                       this.context.getString(R.string.smsPattern_date),
                                       ReservationRowBuilder.formatDate(this.context, calRmdr));
                               ContentValues serviceData;

                               lbl = lbl.replace(
                                       this.context.getString(R.string.smsPattern_duration),
                                       DateTimeFormatter.formatDayUnit(this.context, rw.getValues().getAsInteger(context.getString(R.string.tc_reservation_duration)))
                               );
                               serviceData = ResourceTable.loadResourceValues(rw.getValues().getAsLong(context.getString(R.string.tc_reservation_srvc_id)), context, this.database);
                               // The resource placeholder is filled only when the resource row is
                               // found; otherwise it stays in the text.
                               if (serviceData != null && serviceData.size() > 0) {
                                   lbl = lbl.replace(
                                           ReminderService.this.getApplicationContext().getString(R.string.smsPattern_resource),
                                           (serviceData.getAsString(ReminderService.this.getApplicationContext().getString(R.string.tc_res_note)))
                                   );
                               }

                               lbl = lbl.replace(this.context.getString(R.string.smsPattern_fname), UserTable.getDisplayName(this.context, this.database, coId, 0));
                               lbl = lbl.replace(this.context.getString(R.string.smsPattern_name), UserTable.getDisplayName(this.context, this.database, coId, 1));
                               lbl = lbl.replace(this.context.getString(R.string.smsPattern_signature), cfgDb.getConfigValue(this.context.getString(R.string.app_cfg_param_sms_sign)));
                               // The three lists stay parallel: one index per recipient, with
                               // name, number and finished text.
                               smsRcpCount++;
                               smsRecipientName.add(smsRcpCount, contName);
                               smsTelNum.add(smsRcpCount, contTel);
                               smsSignature.add(smsRcpCount, lbl);
                           } // End [for(coId)]
                        } // End [if(year==calRmdr.get(Calendar.YEAR) && ...)]
                    } // End SMS notification
                    //...............................................
                    if(rw.getValues().getAsInteger(this.context.getString(R.string.tc_reminder_mode))>-1){
                        calRmdr.setTimeInMillis(ReminderHelper.computeReminderTime(
                                rw.getValues().getAsInteger(this.context.getString(R.string.tc_reminder_mode)),
                                nextTime
                                ));
                        if(
                                this.year==calRmdr.get(Calendar.YEAR) &&
                                this.month==calRmdr.get(Calendar.MONTH) &&
                                this.day==calRmdr.get(Calendar.DAY_OF_MONTH) &&
                                this.hour==calRmdr.get(Calendar.HOUR_OF_DAY) &&
                                this.minute==calRmdr.get(Calendar.MINUTE)
                           ){
                            if(notRcpCount==-1){
                                // Note this moment for `alarm at`
                                alrmAt=calRmdr.getTimeInMillis();
                            }
                            // buildRecipientLabel returns "" only on its early exits, which this
                            // fallback covers.
                            String lblLeft = ReminderService.this.buildRecipientLabel(rw.getRowId(), context, database, cfgDb);
                            if(lblLeft.trim().length()==0){
                                lblLeft=new String("...");
                            }
                            // The reminder time was in calRmdr, so it is reset to the
                            // appointment's noon before formatting the date.
                            calRmdr.setTimeInMillis(nextTime);
                            calRmdr.setTimeInMillis(nextTime);
                            notRcpCount++;
                            dateList.add(notRcpCount,
                                    DateTimeFormatter.formatDate(this.context, calRmdr)
                            );
                            textList.add(notRcpCount, lblLeft);

                            {
                                // The row id modulo Integer.MAX_VALUE fits an int: row 2147483650
                                // gives id 3, so each reservation has its own notification id.
                                int nId=Long.valueOf(rw.getRowId() % Integer.MAX_VALUE).intValue();
                                String nText=DateTimeFormatter.formatDate(this.context, calRmdr) + "  " + lblLeft;
                                NotificationHelper.showCsAppNotification(
                                        this.context,
                                        ReminderService.this.getString(R.string.text_NC_ID_Notifications_stbar),
                                        ReminderService.this.getString(R.string.text_NCname_Notifications_stbar),
                                        nId,
                                        nText,
                                        R.drawable.notify_ico_rsv
                                        );

                            }

                        }
                    } // End [if(rw.getValues().getAsInteger(ctx.getString(R.string.tc_reminder_mode))>-1)]
                } // End [for(RowValues rw: result)]
                // SMS texts are handed over only when at least one was built and the external
                // service resolves; otherwise they are dropped.
                if(smsRcpCount>-1){
                    if(ReminderService.hasSmsService(this.context)){
                        // .... Invoking SMS service .....
                        Intent iWr = new Intent();
                        iWr.setClassName(this.context.getString(R.string.libsms_pkg), this.context.getString(R.string.libsms_sms_srvcR));
                        iWr.putExtra("an", this.context.getString(R.string.app_name));
                        iWr.putExtra("cn", smsRecipientName);
                        iWr.putExtra("tn", smsTelNum);
                        iWr.putExtra("ts", smsSignature);
                        iWr.setAction("RUN");
                        // Below API 26 a plain start is used; from 26 startForegroundService
                        // requires the target service to go to the foreground.
                        if(Build.VERSION.SDK_INT<26){
                            this.context.startService(iWr);
                        }
                        else{
                            ContextCompat.startForegroundService(this.context, iWr);
                        }
                    }
                }
                // When on-screen reminders matched, their date and text lists are broadcast
                // locally only if "alen" was already set by an earlier playAlarmSound; then the
                // sound starts and sets the flag.
                if(notRcpCount>-1){
                    SharedPreferences sp = ReminderService.this.getSharedPreferences(
                                        ReminderService.this.getApplicationContext().getPackageName(),
                                        Context.MODE_PRIVATE
                            );
                    boolean alenMonopoly=false;
                    alenMonopoly=(true==sp.getBoolean("alen", false));
                    if(alenMonopoly) {
                        Intent i = new Intent(context.getPackageName() + ".adu");
                        i.putExtra("dta", dateList);
                        i.putExtra("ita", textList);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                    playAlarmSound();
                }
            // Closes the thread's own helper after all rows and hand-offs are done.
            if(database!=null){database.close();}
        } // End [run()]
    } // End [class ReminderThread]
}
