package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

import app.reservations.core.DatabaseHelper;
import app.reservations.core.SettingsStore;

/**
 * The grid's background render: ReservationGrid.startDateLoad runs one per date change, and it
 * draws the reservations of the shown days through ReservationGrid.renderReservations. Views are
 * added on the UI thread through the passed handler.
 */
public class RenderTask extends AsyncTask<Void, Void, Void> {

	private final Activity activity;
	private final DatabaseHelper db;
	private final SettingsStore config;
	private final Handler handler;
	private final HashMap<Long, Integer> results;
	private final int y, m, d;

	public RenderTask(int kind, Activity activity, DatabaseHelper db, SettingsStore config, Handler handler,
			HashMap<Long, Integer> results, int y, int m, int d) {
		this.activity = activity;
		this.db = db;
		this.config = config;
		this.handler = handler;
		this.results = results;
		this.y = y;
		this.m = m;
		this.d = d;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!isCancelled())
			ReservationGrid.renderReservations(activity, db, config, handler, results, y, m, d);
		return null;
	}
}
