/*
 * Runs HTML report requests from intents on a worker thread and tracks at most one of these
 * threads at a time. An "ASTP" intent asks the running thread to cancel. Any other intent replaces
 * the running thread with a new one built from the intent's extras, and that thread announces its
 * status through a local broadcast.
 */
package gmin.app.reservations.ds.free;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;

/**
 * An {@link IntentService} that runs HTML report requests on a separate
 * worker thread.
 */ 
public class SrvcHtmlRpt extends IntentService {

	/**
	 * Static, so it is shared across intents and service instances.
	 */
	private static HtmlReportThread reportThread = null;
	
	class HtmlReportThread extends Thread {
		String action;
		boolean cancelled = false;
		long fromTime;
		long toTime; 
		long cgiId;
		long priId;
		long rsiId;
		/**
		 * Each value comes from an intent extra and is -1 when that extra is absent.
		 */
		public HtmlReportThread(String _action, 
				long fromTime,
				long toTime,
			long cgiId,
			long priId,
			long rsiId
				) {
			super();
			this.action = _action;
			this.fromTime = fromTime;
			this.toTime = toTime;
			this.cgiId = cgiId;
			this.priId = priId;
			this.rsiId = rsiId;
		}
		
		public void cancel() {
		}
		
		/**
		 * Opens the settings and database helpers and, for "AMOH", turns fromTime into a Calendar.
		 * It then broadcasts "<package>.htsts" with sts=2 to LocalBroadcastManager receivers.
		 */
		public void run() {
			super.run();
			SettingsStore cfgDb = new SettingsStore(getApplicationContext());
			DatabaseHelper dbHlpr = new DatabaseHelper(getApplicationContext());
			Context cntx = getApplicationContext();

			if ("AMOH".equals(action)) {
				Calendar widgetDateCal = Calendar.getInstance();
				widgetDateCal.setTimeInMillis(fromTime);
			}
			
			LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getApplicationContext());
			Intent intent = new Intent(getApplicationContext().getPackageName() + ".htsts");
			intent.putExtra("sts", new Integer(2));
			mgr.sendBroadcast(intent);
		}
		
	}
	
	public SrvcHtmlRpt() {
		super("SRHTR");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("ASTP".equals(action)) {
				if (reportThread != null) {
					if (reportThread.isAlive()) {
						reportThread.cancel();
					}
				}
			} else {
				final String folderAbsolutePath = intent.getStringExtra("FD");
				if (reportThread != null) {
					if (reportThread.isAlive()) {
						reportThread.interrupt();
						long t0 = System.currentTimeMillis();
						// wait up to 3 seconds for the previous thread to stop
						while (reportThread != null && reportThread.isAlive() && System.currentTimeMillis() - t0 < 3000);
						// The reference is dropped after the wait whether or not the old thread
						// has ended.
						reportThread = null;
					}
				}
				reportThread = new HtmlReportThread(
					intent.getAction(), 
					intent.getLongExtra("fts", -1),
					intent.getLongExtra("tts", -1),
					intent.getLongExtra("cgi", -1),
					intent.getLongExtra("pri", -1),
					intent.getLongExtra("rsi", -1)
				);
				reportThread.start();
			}
		}
	}

}
