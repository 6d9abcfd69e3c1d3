package gmin.app.reservations.ds.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ds.free.DatePickerAct;
import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.ReservationRowBuilder;
import gmin.app.reservations.ds.free.TimePickerDlgAct;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import util.WakeLockHelper;

import app.reminder.ReminderScheduler;

import app.reservations.core.AdLoader;
import app.reservations.core.SettingsStore;
import app.reservations.core.ConfirmDialogs;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.ExpiryTracker;
import app.reservations.core.FooterAnimator;
import app.reservations.core.PermissionHelper;
import app.reservations.core.ReminderHelper;
import app.reservations.core.SyncTriggers;
import app.reservations.core.ThemeUtils;
import app.reservations.core.TodoTaskDao;

public class CreateTaskActivity extends Activity {

    private AdView adView;
    private Activity context=this;
    SettingsStore settingsStore =null;
    DatabaseHelper database=null;
    Handler handler=null;
    /**
     * Due time in epoch milliseconds, -1 until loadTask fills it.
     */
    long dueTime=-1;
    /**
     * Row id from extra td, -1 for a new task.
     */
    long taskId;
    /**
     * From extra rd; when set, title and description are not written on save and the delete button
     * is hidden.
     */
    long reminderId;
    /**
     * From extra sd; when set, due time and reminder mode are saved even if reminderId is set.
     */
    long sourceId;

    private FooterAnimator footerAnimator;

    /**
     * Any id that does not return early reaches the shared tail, so a delete also marks the data
     * updated, reschedules reminders and finishes the screen.
     */
    private void handleButton(int vid){
        if (vid==R.id.delete_btn){
            TodoTaskDao.deleteTask(taskId,context,database);
        }


        //save the note
        if(vid==R.id.ok_btn) {
            // Reminder mode -1 means no reminder, so the permission and battery checks below run
            // only when a reminder is set.
            if (reminderMode != -1) {//otherwise no reminder needed
                if (Build.VERSION.SDK_INT >= 33) {
                    // On API 33 and later, a true result from requestPermissionsFor with code 6
                    // stops the save here and hides the spinner; nothing in this class resumes the
                    // save afterwards.
                    if (true == PermissionHelper.requestPermissionsFor(CreateTaskActivity.this,
                            handler, 6)) {
                            try {
                                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                            } catch (Exception er) {//no running circle!?!
                            }
                            return;
                    }
                }

                //notifications permissions (on save also!)
                if (!NotificationManagerCompat.from(CreateTaskActivity.this.context).areNotificationsEnabled()) {
                    try{
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    }catch (Exception er){//no running circle!?!
                    }
                    // Opens the app's notification settings with code 9999. onActivityResult has
                    // no branch for that code, so the save does not resume on return.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                    startActivityForResult(intent,9999);
                    return;
                }





                //battery optimisers
                WakeLockHelper util = new WakeLockHelper();
                // Without an exemption from battery optimisation the save also stops; the hint's
                // callback asks for the exemption.
                if (!util.isIgnoringBatteryOptimizations(context)){
                    ThemeUtils.showUsageHint(this, getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            util.requestIgnoreBatteryOptimizations(CreateTaskActivity.this.context);
                            return false;
                        }
                    });

                    try{
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    }catch (Exception er){//no running circle!?!
                    }
                    return;
                }
            }
            ContentValues updateValues = new ContentValues();
            updateValues.clear();

            String title=((EditText) findViewById(R.id.title_et)).getText().toString();
            // Only a fully empty title is rejected. Spaces pass this check and are trimmed away
            // when stored.
            if (title==null || title.isEmpty()){
                ThemeUtils.showMessageDialog(context, getString(R.string.text_Title).replace(":", ""));
                return;
            }

            // Title and description are written only when no rd id was given, so a task opened
            // with one keeps its stored text.
            if(reminderId==-1) {
                updateValues.put(this.context.getString(R.string.tc_todotask_desc), ((EditText) findViewById(R.id.desc_text)).getText().toString().trim());
                updateValues.put(this.context.getString(R.string.tc_todotask_title), ((EditText) findViewById(R.id.title_et)).getText().toString().trim());
            }
            // Due time and reminder mode are written for plain tasks and for tasks opened with an
            // sd id.
            if (reminderId==-1 || sourceId!=-1){
                updateValues.put(this.context.getString(R.string.tc_todotask_due_ts), this.dueTime);
                updateValues.put(getResources().getString(R.string.tc_todotask_reminder_mode), this.reminderMode);
            }

            // The progress note is saved in every case.
            updateValues.put(this.context.getString(R.string.tc_todotask_progress), ((EditText) findViewById(R.id.progress_note)).getText().toString().trim());


            //update
            if (taskId!=-1){
                TodoTaskDao.updateTask(taskId,updateValues, this.context,database);
            } else if (taskId == -1) {
                // A new row starts not done, with done time -1 and the current time as its
                // creation time.
                updateValues.put(this.context.getString(R.string.tc_todotask_done),0);
                updateValues.put(this.context.getString(R.string.tc_todotask_done_ts),-1);

                updateValues.put(this.context.getString(R.string.tc_create_ts), System.currentTimeMillis());
                TodoTaskDao.insertTask(updateValues,this.context,database);
            }
        }

        // Runs after both delete and save. It flags the data as changed for sync, then reschedules
        // every reminder from the database so the saved due time and mode take effect.
        SyncTriggers.markUpdated(context, database);
        new ReminderScheduler().rescheduleAll(this.context,database);

        //choice made, return.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    /**
     * -2 means not chosen yet. onCreate sets -1 or the configured default for new tasks, loadTask
     * reads the stored mode for existing ones, and the reminder popup overwrites it.
     */
    int reminderMode=-2;

    /**
     * A missing row returns early, skipping showDateTime, so the date and time buttons keep their
     * layout text.
     */
    private void loadTask(){
        if(taskId!=-1){
            ContentValues val = TodoTaskDao.loadTaskValues(taskId, context,database);

            if(val==null){
                return;
            }

            dueTime=val.getAsLong(context.getString(R.string.tc_todotask_due_ts));
            ((EditText)findViewById(R.id.title_et)).setText(val.getAsString(context.getString(R.string.tc_todotask_title)));
            ((EditText)findViewById(R.id.desc_text)).setText(val.getAsString(context.getString(R.string.tc_todotask_desc)));
            ((EditText)findViewById(R.id.progress_note)).setText(val.getAsString(context.getString(R.string.tc_todotask_progress)));

            // The stored mode is taken only while the field is still -2, so a mode picked in the
            // popup before this runs is kept.
            if(reminderMode==-2){
                reminderMode = val.getAsInteger(getResources().getString(R.string.tc_todotask_reminder_mode));
            }
            ((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderHelper.reminderLabel(context,this.reminderMode));
            showReminderIcon();
        }else {
            // Rounds down to a 5-minute mark and adds 5 minutes: 10:07:30 becomes 10:05 and then
            // 10:10, and exactly 10:05:00 also becomes 10:10.
            this.dueTime=(System.currentTimeMillis()/(1000*60*5)) * (1000*60*5) +(1000*60*5);//next 5 mins
        }

        showDateTime();
    }

    private void showDateTime(){
        Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(dueTime);

        // Day of month, short month name and four-digit year in the default locale.
        String dueDate=String.format(Locale.getDefault(),"%te %tb %tY",cal,cal,cal);
        ((Button)findViewById(R.id.date_btn)).setText(dueDate);
        String dueTime=ReservationRowBuilder.formatHourMinute(this.context,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        ((Button)findViewById(R.id.time_btn)).setText(dueTime);
    }

    private void showReminderIcon(){
        ((ImageView)findViewById(R.id.rsv_rmdmins_btn_ico)).setImageResource(ReminderHelper.reminderIconId(context, reminderMode));
    }

    //Handle picker result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or a result without the svi extra, changes nothing.
        if(resultCode!=RESULT_OK){
            return;
        }
        if(!data.hasExtra("svi")){
            return;
        }
        int val;
        if(requestCode==13926){

            // The date is refused when any part is missing or the year falls outside 1971 to 2100.
            if(data.getIntExtra("y",-1)==-1 || data.getIntExtra("m",-1)==-1 ||
                    data.getIntExtra("d",-1)==-1 || data.getIntExtra("y",-1)<1971 ||
                    data.getIntExtra("y",-1)>2100){
                return;//no day selected
            }
            val=data.getIntExtra("svi",-1);
            if(val==R.id.date_btn){
                Calendar ca=Calendar.getInstance();
                // Only the date fields change and the time of day is kept. m is a zero-based
                // Calendar month, as the date button sends it.
                ca.setTimeInMillis(dueTime);
                ca.set(Calendar.YEAR,data.getIntExtra("y",-1));
                ca.set(Calendar.MONTH,data.getIntExtra("m",-1));
                ca.set(Calendar.DAY_OF_MONTH,data.getIntExtra("d",-1));
                dueTime=ca.getTimeInMillis();


                String dueDate=String.format(Locale.getDefault(),"%te %tb %tY",ca,ca,ca);
                 ((Button)findViewById(R.id.date_btn)).setText(dueDate);
            }
        }
        if(requestCode==12763){
            if(data.getIntExtra("h",-1)==-1 || data.getIntExtra("m",-1)==-1){
                return;//no hour selected
            }
            val=data.getIntExtra("svi",-1);
            if(val==R.id.time_btn){
                Calendar ca=Calendar.getInstance();
                ca.setTimeInMillis(dueTime);
                // Seconds are zeroed and the date is kept while the hour and minute are replaced.
                ca.set(Calendar.SECOND,0);
                ca.set(Calendar.HOUR_OF_DAY,data.getIntExtra("h",-1));
                ca.set(Calendar.MINUTE,data.getIntExtra("m",-1));
                dueTime=ca.getTimeInMillis();

                String dueTime = ReservationRowBuilder.formatTime(context, ca);
                ((Button)findViewById(R.id.time_btn)).setText(dueTime);
            }
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply the theme BEFORE rendering
        ThemeUtils.applyTheme(context);
        // requestWindowFeature must run before setContentView, and the theme is applied before
        // both.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_task_act);

        // Controlled ad initialization
        if (!ExpiryTracker.needsRenewal(context)) {
            // Ads are shown and loaded only while ExpiryTracker.needsRenewal is false.
            findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            new AdLoader().loadAd(context, (LinearLayout) findViewById(R.id.adViewContainer));
        } else {
            findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        }

        // Each id defaults to -1 when its extra is missing.
        taskId=getIntent().getLongExtra("td",-1);//task data
        reminderId=getIntent().getLongExtra("rd",-1);
        sourceId=getIntent().getLongExtra("sd",-1);//source;

        settingsStore=new SettingsStore(getApplicationContext());
        database=new DatabaseHelper(getApplicationContext());
        handler=new Handler();

        ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        // Delete is hidden for a new task and for one opened with an rd id.
        if(taskId==-1 || reminderId!=-1){
            ((ImageButton)findViewById(R.id.delete_btn)).setVisibility(View.GONE);
        }
        ((Button)findViewById(R.id.date_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal=Calendar.getInstance();
                cal.setTimeInMillis(dueTime);
                Intent intent=new Intent(getApplicationContext(),DatePickerAct.class);
                intent.putExtra("svi",R.id.date_btn);
                intent.putExtra("y",cal.get(Calendar.YEAR));
                intent.putExtra("m",cal.get(Calendar.MONTH));
                intent.putExtra("d",cal.get(Calendar.DAY_OF_MONTH));
                // The picker starts from dueTime's date, and 13926 routes its result to the date
                // branch of onActivityResult.
                startActivityForResult(intent,13926);
            }
        });
        ((Button)findViewById(R.id.time_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal=Calendar.getInstance();
                cal.setTimeInMillis(dueTime);
                Intent intent=new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h",cal.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("m",cal.get(Calendar.MINUTE));
                intent.putExtra("mg",5);
                intent.putExtra("svi",R.id.time_btn);
                intent.putExtra("tt","");
                // 12763 routes the result to the time branch, and svi echoes back the button id
                // that onActivityResult checks.
                startActivityForResult(intent,12763);
            }
        });
        ((ImageView)findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends a dashed separator line to the description; the ico_hrsep2 handler does
                // the same for the progress note.
                String seperator="\n"+"------"+"\n";
                ((EditText)CreateTaskActivity.this.findViewById(R.id.desc_text)).append(seperator);
            }
        });
        ((ImageView)findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the current date and time, in the device's date and time formats,
                // between asterisks.
                java.text.DateFormat dateFormat= android.text.format.DateFormat.getDateFormat(CreateTaskActivity.this.context.getApplicationContext());
                java.text.DateFormat timeFormat= android.text.format.DateFormat.getTimeFormat(CreateTaskActivity.this.context.getApplicationContext());
                ((EditText)CreateTaskActivity.this.findViewById(R.id.desc_text)).append(" * "+dateFormat.format(new Date())+"  "+timeFormat.format(new Date())+" *  " );
            }
        });
        ((ImageView)findViewById(R.id.ico_hrsep2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String seperator="\n"+"------"+"\n";
                ((EditText)CreateTaskActivity.this.findViewById(R.id.progress_note)).append(seperator);
            }
        });
        ((ImageView)findViewById(R.id.ico_dt2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                java.text.DateFormat dateFormat= android.text.format.DateFormat.getDateFormat(CreateTaskActivity.this.context.getApplicationContext());
                java.text.DateFormat timeFormat= android.text.format.DateFormat.getTimeFormat(CreateTaskActivity.this.context.getApplicationContext());
                ((EditText)CreateTaskActivity.this.findViewById(R.id.progress_note)).append(" * "+dateFormat.format(new Date())+"  "+timeFormat.format(new Date())+" *  " );
            }
        });


        // A new task starts with no reminder (-1) and takes the configured default if it parses as
        // an integer; a missing or bad value keeps -1.
        if(taskId==-1 ){
            reminderMode= -1;
            //set custom default reminder
            try{
                reminderMode=Integer.parseInt(SettingsStore.readConfigValue(this.context,getString(R.string.appCfg_defaultRsvRmd)));
            }catch (Exception er){}
            ((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderHelper.reminderLabel(context,this.reminderMode));
            showReminderIcon();
        }

        findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup offers the listed mode buttons and reports the choice to
                // reminderCallback.
                ReminderHelper.showReminderPopup(CreateTaskActivity.this.context,v, CreateTaskActivity.this.context.getString(R.string.text_Remind), R.layout.sel_rmd_dlg,
                        new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8,R.id.rmd_1d11,R.id.rmd_1d16,R.id.rmd_1d19},
                        reminderCallback,1);

            }
        });

        ((ImageButton)findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The task is deleted only after confirmation, through deleteCallback.
                ConfirmDialogs.showConfirmDeleteDialog(v,"?",getString(R.string.text_DeleteTaskQ),deleteCallback,false);
            }
        });

        ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton(v.getId());
            }
        });

        this.footerAnimator=new FooterAnimator();
        footerAnimator.setupFooterMenu(this.context);
    }

    @Override
    protected void onDestroy() {
        if (this.adView !=null){
            this.adView.destroy();
        }
        // The DatabaseHelper opened in onCreate is closed with the screen.
        if(database!=null){
            database.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        if (this.adView !=null){
            this.adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result of 0 from the helper ends handling here.
        int perRes= PermissionHelper.handlePermissionResult(CreateTaskActivity.this, new Handler(),requestCode, permissions, grantResults);
        if(perRes==0){
            return;
        }

        // For request 3894 on API 33 and later, the app's notification settings open next with
        // code 9999, as in the OK path.
        if (requestCode== 3894) {
            if (Build.VERSION.SDK_INT >= 33) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivityForResult(intent, 9999);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView !=null){
            this.adView.resume();
        }
    }

    /**
     * Takes the reminder popup's choice: arg1 is the new mode and obj its label. A message without
     * a label is ignored.
     */
    class ThisHandlerCallback implements Handler.Callback{
        @Override
        public boolean handleMessage(Message tempMsg) {
            if(tempMsg.obj==null){
                return true;
            }
            reminderMode =tempMsg.arg1;
            ((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText((String)tempMsg.obj);
            showReminderIcon();
            return true;
        }
    }

    private boolean taskLoaded=false;

    @Override
    protected void onStart() {
        super.onStart();
        // The row is loaded only on the first start, so picked values and edits are kept when
        // returning from a picker or the settings screen.
        if(!taskLoaded){
            taskLoaded=true;
            loadTask();
        }
    }

    Handler.Callback reminderCallback = new ThisHandlerCallback();
    /**
     * Runs the delete only when the confirm dialog reports the OK button id in arg1.
     */
    Handler.Callback deleteCallback= new Handler.Callback() {
        @Override
        public boolean handleMessage(Message tempMsg) {
            if(tempMsg.arg1!=R.id.ok_btn){
                return false;
            }
            // Passes the delete button's id, so handleButton deletes the row and then closes the
            // screen.
            handleButton(((ImageButton)findViewById(R.id.delete_btn)).getId());
            return false;
        }
    };
}
