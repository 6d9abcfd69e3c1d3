/*
 * Handles a tap on one day button of the date bar. It stores that date as the activity's selected
 * date, then waits 50 ms on the shared handler and rebuilds the date bar and reservation rows from
 * that date through DelayedRefresh.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.util.HashMap;

import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;

/**
 * The listener keeps every argument that refreshDayView needs, so the delayed refresh can be
 * rebuilt from the listener alone.
 */
class DayClickListener implements View.OnClickListener {
    final Activity activity;
    final int year;
    final int month;
    final int day;
    final Handler handler;
    final DatabaseHelper dbHelper;
    final SettingsStore settings;
    final HashMap map;

    DayClickListener(Activity activity, int year, int month, int day, Handler handler, DatabaseHelper dbHelper, SettingsStore settings, HashMap<Long, Integer> map) {
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.handler = handler;
        this.dbHelper=dbHelper;
        this.settings=settings;
        this.map=map;
    }

    @Override
    public void onClick(View v) {
        ((CsAppMl22Activity) activity).setSelectedDate(year, month, day);
        // The refresh is posted rather than run inline, so the click returns first. DelayedRefresh
        // reads this listener's fields when the handler runs it.
        handler.postDelayed(new DelayedRefresh(DayClickListener.this), 50);
    }
}
