/*
 * Runs a dialog-styled screen where the user sets a report date range and which items a report
 * includes, then starts the report export. Every choice is written straight to the app's private
 * SharedPreferences, so the dialog reopens with the last settings. The range ends are picked in
 * DatePickerAct and come back through onActivityResult, which keeps them in the static
 * fromMillis/toMillis fields and enables OK only while the start is not after the end. The OK
 * button first checks the CloudUploader setup; once it passes, a ReportTask runs the exports off
 * the main thread while the controls stay disabled.
 */
package gmin.app.reservations.ds.free.rpt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.ds.free.DatePickerAct;
import gmin.app.reservations.ds.free.R;

import java.util.Calendar;

import cloud.CloudUploader;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.ThemeUtils;
import app.reservations.core.SettingsStore;
import app.report.ReservationReportExporter;

/**
 * Shows the report options as an activity; the date range and day fields are static, so they are
 * shared by every instance of this screen and outlive a single instance.
 */
public class SelRsvItems4rptDlg extends Activity {
    /**
     * The day used for the daily report: set in onCreate from the launching intent or from today,
     * and read only by ReportTask.doInBackground, not by the range buttons.
     */
    static int year, month, day;
    /**
     * Lets the anonymous listeners and the inner task refer to this activity without the qualified
     * SelRsvItems4rptDlg.this form.
     */
    Activity activity = this;

    /**
     * Disabled controls are dimmed to alpha 0.79 rather than hidden. The loop covers only
     * CheckBoxes that sit directly inside a RelativeLayout that is itself a direct child of
     * html_items_dialog1, so boxes nested any other way keep their state.
     */
    private void setControlsEnabled(boolean enabled) {
        final float alpha = enabled ? 1.0f : 0.79f;
        findViewById(R.id.html_from_btn).setEnabled(enabled);
        findViewById(R.id.html_from_btn).setAlpha(alpha);
        findViewById(R.id.html_to_btn).setEnabled(enabled);
        findViewById(R.id.html_to_btn).setAlpha(alpha);
        findViewById(R.id.dlg_ok_btn).setEnabled(enabled);
        findViewById(R.id.dlg_ok_btn).setAlpha(alpha);
        // Enable or disable all CheckBoxes in html_items_dialog1 LinearLayout
        for (int i = 0; i < ((LinearLayout) findViewById(R.id.html_items_dialog1)).getChildCount(); i++) {
            // Children that are not RelativeLayouts are skipped, so a CheckBox placed straight in
            // the LinearLayout is not toggled by this loop.
            if (((LinearLayout) findViewById(R.id.html_items_dialog1)).getChildAt(i) instanceof RelativeLayout) {
                RelativeLayout rl = (RelativeLayout) ((LinearLayout) findViewById(R.id.html_items_dialog1)).getChildAt(i);
                for (int j = 0; j < rl.getChildCount(); j++) {
                    if (rl.getChildAt(j) instanceof CheckBox) {
                        ((CheckBox) rl.getChildAt(j)).setEnabled(enabled);
                    }
                }
            }
        }
    }

    /**
     * Fills the dialog from SharedPreferences and wires every listener, so it must run after
     * setContentView. Each checkbox defaults to checked when its key was never stored. setChecked
     * is called before the change listeners are attached, so loading does not trigger a write
     * back.
     */
    void loadPreferences() {
        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
        Calendar selectedDate = Calendar.getInstance();
        // A stored value of 0 (the default when the key is absent) means no start was saved yet;
        // any positive value is used unchanged. fromMillis starts at -1 until this line runs.
        fromMillis = appPrefs.getLong(getString(R.string.appShPref_htmlDlg_from), 0L);
        if (fromMillis > 0L) {
            selectedDate.setTimeInMillis(fromMillis);
        } else {
            // Default start is today at 00:00:00. The millisecond field is not reset, so it keeps
            // the current time's milliseconds.
            selectedDate.set(Calendar.SECOND, 0);
            selectedDate.set(Calendar.MINUTE, 0);
            selectedDate.set(Calendar.HOUR_OF_DAY, 0);
            // set preference to the same day
            appPrefsEditor.putLong(getString(R.string.appShPref_htmlDlg_from), selectedDate.getTimeInMillis());
            // commit writes synchronously, so the default is on disk before the button shows it
            // and a later open finds a positive value.
            appPrefsEditor.commit();
            fromMillis = selectedDate.getTimeInMillis();
        }
        ((Button) findViewById(R.id.html_from_btn)).setText(DateTimeFormatter.formatDate(activity, selectedDate));

        // selectedDate still holds the start from above, so when no end is stored the default end
        // is derived from that start: start day D gives day D+30 at 23:59:00.
        toMillis = appPrefs.getLong(getString(R.string.appShPref_htmlDlg_to), 0L);
        if (toMillis > 0L) {
            selectedDate.setTimeInMillis(toMillis);
        } else {
            selectedDate.set(Calendar.SECOND, 0);
            selectedDate.set(Calendar.MINUTE, 59);
            selectedDate.set(Calendar.HOUR_OF_DAY, 23);
            // set preference to 30 days from now
            selectedDate.add(Calendar.DAY_OF_MONTH, 30);
            appPrefsEditor.putLong(getString(R.string.appShPref_htmlDlg_to), selectedDate.getTimeInMillis());
            appPrefsEditor.commit();
            toMillis = selectedDate.getTimeInMillis();
        }
        ((Button) findViewById(R.id.html_to_btn)).setText(DateTimeFormatter.formatDate(activity, selectedDate));


        ((CheckBox) findViewById(R.id.groups_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_groups), true));
        ((CheckBox) findViewById(R.id.customers_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_customers), true)
        );
        ((CheckBox) findViewById(R.id.services_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_srvcs), true)
        );
        ((CheckBox) findViewById(R.id.resources_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_resources), true)
        );
        ((CheckBox) findViewById(R.id.payments_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlDlg_inc_payments), true)
        );
        ((CheckBox) findViewById(R.id.rsv_to_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlRsv_to), true)
        );
        ((CheckBox) findViewById(R.id.rsv_dur_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlRsv_dur), true)
        );
        ((CheckBox) findViewById(R.id.rsv_resource_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlRsv_resource), true)
        );
        ((CheckBox) findViewById(R.id.rsv_title_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlRsv_title), true)
        );
        ((CheckBox) findViewById(R.id.rsv_participants_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlRsv_participants), true)
        );
        ((CheckBox) findViewById(R.id.rsv_srvcs_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlRsv_srvcs), true)
        );
        ((CheckBox) findViewById(R.id.rsv_pricelist_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlRsv_payments), true)
        );
        ((CheckBox) findViewById(R.id.rsv_desc_cb)).setChecked(
                appPrefs.getBoolean(getString(R.string.appShPref_htmlRsv_desc), true)
        );

        ((Button) findViewById(R.id.html_from_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the date picker seeded with the current start, passing the button id as
                // "svi" and the month as Calendar.MONTH (zero-based). Request code 17485 sends the
                // picked day back to the start branch of onActivityResult.
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", v.getId());
                Calendar c = Calendar.getInstance();
                // Reads the static field rather than the preference, so a day picked earlier in
                // this session is used even before the dialog is reopened.
                c.setTimeInMillis(SelRsvItems4rptDlg.fromMillis);
                intent.putExtra("y", c.get(Calendar.YEAR));
                intent.putExtra("m", c.get(Calendar.MONTH));
                intent.putExtra("d", c.get(Calendar.DAY_OF_MONTH));
                ((Activity) activity).startActivityForResult(intent, 17485);
            }
        });
        ((Button) findViewById(R.id.html_to_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start button but seeded from toMillis, with request code 17486
                // routing the result to the end branch.
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", v.getId());
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(SelRsvItems4rptDlg.toMillis);
                intent.putExtra("y", c.get(Calendar.YEAR));
                intent.putExtra("m", c.get(Calendar.MONTH));
                intent.putExtra("d", c.get(Calendar.DAY_OF_MONTH));
                ((Activity) activity).startActivityForResult(intent, 17486);
            }
        });


        ((CheckBox) findViewById(R.id.groups_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle is written at once with commit, so the choice persists even
                        // if the dialog is left without pressing OK.
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_groups), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.customers_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        // Same immediate write as above; each box owns exactly one preference key.
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_customers), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.services_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_srvcs), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.resources_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        // The key strings here must match the ones loadPreferences reads, or a
                        // toggle would not restore on the next open.
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_resources), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );

        ((CheckBox) findViewById(R.id.payments_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlDlg_inc_payments), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );

        // Rsv Settings
        ((CheckBox) findViewById(R.id.rsv_to_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        // From here the boxes store per-reservation detail flags under the
                        // appShPref_htmlRsv_* keys rather than the htmlDlg section keys.
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlRsv_to), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.rsv_dur_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlRsv_dur), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.rsv_resource_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlRsv_resource), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.rsv_title_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlRsv_title), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.rsv_participants_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlRsv_participants), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.rsv_srvcs_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlRsv_srvcs), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.rsv_pricelist_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        // The pricelist box is stored under the htmlRsv_payments key, the same key
                        // loadPreferences reads to restore it.
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlRsv_payments), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );
        ((CheckBox) findViewById(R.id.rsv_desc_cb)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                        appPrefsEditor.putBoolean(getString(R.string.appShPref_htmlRsv_desc), isChecked);
                        appPrefsEditor.commit();
                    }
                }
        );

        // A new CloudUploader is created per click. When isConfigured is false, only requestSetup
        // runs and no report task is started. Otherwise a fresh ReportTask is executed each time.
        findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if cloud uploader is properly configured
                CloudUploader uploader = new CloudUploader();
                // onActivityResult handles request code 17032 by applying the setup result and
                // clicking this button again, so the check here runs a second time after setup.
                if (!uploader.isConfigured(activity)) {
                    // not configured yet: let the user set it up first
                    uploader.requestSetup(activity);
                } else
                    new ReportTask(activity, ("...")).execute();
            }
        });
    }

    ///////////////////////////////////////////////////////
    //  TASK CLASS

    class ReportTask extends AsyncTask<Void, Void, Integer> {
        /** reference to caller activity */
        Activity activity;
        /**
         * The text passed to the constructor is stored here.
         */
        String progressText;
        /**
         * Both results start empty; the catch blocks replace them with the not-saved message,
         * which onPostExecute looks for. An empty string never triggers the error dialog.
         */
        String htmlResult = "";
        String textResult = "";

        /**
         * The activity passed in is the one the task's results and messages use; the outer class's
         * own field is used separately for the uploader calls.
         */
        public ReportTask(final Activity activity, final String progrText) {
            this.activity = activity;
            this.progressText = progrText;
        }

        @Override
        protected void onPreExecute() {
            // With no activity the controls are left enabled. onPostExecute still runs and enables
            // them again either way.
            if (activity == null) {
                return;
            }


            // Runs on the main thread before doInBackground, so the OK button cannot start a
            // second task while this one works.
            setControlsEnabled(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Both helpers are built on the application context for this run only, so they do not
            // keep the dialog activity referenced.
            final DatabaseHelper db = new DatabaseHelper(SelRsvItems4rptDlg.this.getApplicationContext());
            final SettingsStore configDb = new SettingsStore(SelRsvItems4rptDlg.this.getApplicationContext());
            if (activity != null) {
                // Builds the report day from the static year/month/day at 01:00. Minutes, seconds
                // and milliseconds keep their values from the current time. The range in
                // fromMillis/toMillis is not used here.
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(Calendar.YEAR, SelRsvItems4rptDlg.year);
                selectedDate.set(Calendar.MONTH, SelRsvItems4rptDlg.month);
                selectedDate.set(Calendar.DAY_OF_MONTH, SelRsvItems4rptDlg.day);
                selectedDate.set(Calendar.HOUR_OF_DAY, 1);
                long startTime;
                try {
                    // Any exception from the export or from the wait below replaces the result
                    // with the not-saved message.
                    htmlResult = ReservationReportExporter.exportDailyReport(activity, db, configDb, selectedDate, true);
                    ActHtmlViewerCL.requestReload();
                    // Polls the viewer every 50 ms and gives up after 7000 ms, which is at most
                    // about 140 sleeps. An interrupt during sleep lands in the catch and marks the
                    // daily export as failed.
                    startTime = System.currentTimeMillis();
                    // wait for the viewer, at most 7 seconds
                    while (ActHtmlViewerCL.isLoading() && (System.currentTimeMillis() - startTime < 7000))
                        Thread.sleep(50);
                } catch (Exception e) {
                    htmlResult = activity.getString(R.string.text_file_not_saved);
                }
                // A second try block, so a failed daily export does not stop the full export from
                // being attempted.
                try {
                    // Waits 250 ms before the second export.
                    Thread.sleep(250);
                    CloudUploader uploader = new CloudUploader();
                    // Checked again here on the background thread using the outer activity field.
                    // When not configured, textResult stays empty, so this path alone does not
                    // show an error.
                    if (!uploader.isConfigured(SelRsvItems4rptDlg.this.activity)) {
                        uploader.requestSetup(SelRsvItems4rptDlg.this.activity);
                    }
                    else {
                        // The full export's return string is kept only so onPostExecute can
                        // compare it against the failure text.
                        textResult = ReservationReportExporter.exportFullReport(activity, db, true);
                    }
                } catch (Exception e) {
                    textResult = activity.getString(R.string.text_file_not_saved);
                }
            }
            // The constant 1 carries no outcome; the two result strings decide what onPostExecute
            // does.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread after doInBackground and enables the controls that
            // onPreExecute disabled.
            setControlsEnabled(true);

            // If either report failed, show error dialog
            if (activity.getString(R.string.text_file_not_saved).equals(htmlResult) ||
                activity.getString(R.string.text_file_not_saved).equals(textResult)) {
                // A single message is shown even when both exports failed.
                String errorMsg = activity.getString(R.string.text_file_not_saved);
                ReservationReportExporter.showResultDialog(activity, true, errorMsg);
            }

            return;
        }
    }    ///////////////////////////////////////////////////////
    //         APP LIFE CYCLE

    static long fromMillis = -1L, toMillis = -1L;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results return below without touching the range or the OK button state.
        super.onActivityResult(requestCode, resultCode, data);

        // After the uploader setup is done, we update the UI and invoke the export report
        if (resultCode != RESULT_OK) {
            return;
        }
        // Cloud setup result: the setup data is handed to the uploader, and the result is checked
        // again on the application context. Only when it passes is the backup directory relocated
        // and the export restarted through the OK button's own handler.
        if (requestCode == 17032) {
            CloudUploader uploader = new CloudUploader();
            uploader.handleSetupResult(activity, data);
            boolean cloudSetupPassed = uploader.isConfigured(this.getApplicationContext());
            if (cloudSetupPassed) {
                SettingsStore.relocateBackupDir(this.getApplicationContext());
                // The controls are disabled before the simulated click. ReportTask.onPreExecute
                // disables them again and onPostExecute enables them.
                setControlsEnabled(false);

                // after relocating, we need to invoke the text export task
                // using button click event
                findViewById(R.id.dlg_ok_btn).callOnClick();
            }

            // Returns early, so the range check at the end is skipped for this request code.
            return;
        }

        if (requestCode == 17485) {
            // A missing or non-positive year means the picker gave no usable day, so the stored
            // start is left unchanged.
            if (data != null && data.getIntExtra("y", -1) > 0) {

                Calendar selectedDate = Calendar.getInstance();
                // The month is zero-based, matching what the picker was sent. The time is then set
                // to 00:00:00, so the range starts at the beginning of the chosen day.
                selectedDate.set(data.getIntExtra("y", -1), data.getIntExtra("m", -1),
                        data.getIntExtra("d", -1));
                selectedDate.set(Calendar.SECOND, 0);
                selectedDate.set(Calendar.MINUTE, 0);
                selectedDate.set(Calendar.HOUR_OF_DAY, 0);
                fromMillis = selectedDate.getTimeInMillis();
                SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
                appPrefsEditor.putLong(getString(R.string.appShPref_htmlDlg_from), selectedDate.getTimeInMillis());
                appPrefsEditor.commit();
                ((Button) findViewById(R.id.html_from_btn)).setText(DateTimeFormatter.formatDate(activity, selectedDate));
            }
        } else if (requestCode == 17486 && data != null && data.getIntExtra("y", -1) > 0) {
            // End-day branch; it needs the same non-null data and positive-year check as the start
            // branch.
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(data.getIntExtra("y", -1), data.getIntExtra("m", -1),
                    data.getIntExtra("d", -1));
            selectedDate.set(Calendar.SECOND, 0);
            selectedDate.set(Calendar.MINUTE, 59);
            // The end is set to 23:59:00 so the chosen day's bookings up to its last minute fall
            // inside the range.
            selectedDate.set(Calendar.HOUR_OF_DAY, 23);
            // Updating the static field lets the button's next picker launch and the range check
            // below see the new end at once.
            toMillis = selectedDate.getTimeInMillis();
            SharedPreferences appPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
            appPrefsEditor.putLong(getString(R.string.appShPref_htmlDlg_to), selectedDate.getTimeInMillis());
            appPrefsEditor.commit();
            ((Button) findViewById(R.id.html_to_btn)).setText(DateTimeFormatter.formatDate(activity, selectedDate));
        }

        // Runs after either picker result. With start day 10 at 00:00 and end day 9 at 23:59, OK
        // is disabled and drawn with image alpha 100 of 255. Equal days pass, because 00:00 is
        // before 23:59.
        if (fromMillis > toMillis) {
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setEnabled(false);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha(100);
        } else {
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setEnabled(true);
            ((ImageButton) findViewById(R.id.dlg_ok_btn)).setImageAlpha(255);

        }

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before the layout is inflated.
        super.onCreate(savedInstanceState);
        ThemeUtils.applyDialogTheme(activity);

        // requestWindowFeature must come before setContentView; Android rejects it afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.html_rpt_items_dlg);


        // -1 marks the day as unset. The day is taken from the intent only when all three extras
        // are present.
        year = -1;
        month = -1;
        day = -1;
        if (getIntent() != null && getIntent().hasExtra("y") && getIntent().hasExtra("m") && getIntent().hasExtra("d")) {
            year = getIntent().getIntExtra("y", -1);
            month = getIntent().getIntExtra("m", -1);
            day = getIntent().getIntExtra("d", -1);
        }
        // Fallback when not all of y/m/d were given: each missing extra becomes today's value. For
        // example, a lone "y" extra keeps that year with today's month and day.
        if (year == -1) {
            Calendar c = Calendar.getInstance();
            year = getIntent().getIntExtra("y", c.get(Calendar.YEAR));
            month = getIntent().getIntExtra("m", c.get(Calendar.MONTH));
            day = getIntent().getIntExtra("d", c.get(Calendar.DAY_OF_MONTH));

        }

        // Runs last because it looks up views from the inflated layout and starts listening on
        // them.
        loadPreferences();
    }

    /**
     * The lifecycle overrides below only delegate to the superclass; no state is saved or released
     * in them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
