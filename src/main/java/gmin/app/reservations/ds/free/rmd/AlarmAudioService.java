/*
 * A single static MediaPlayer holds the prepared tone, shared by all calls and guarded by the
 * class lock. prepare builds the player, play starts it and posts a timed stop on the main thread,
 * and stopAlarm releases it. The service only calls play when started and stopAlarm when
 * destroyed, so the tone can outlive the start command until the period ends.
 */
package gmin.app.reservations.ds.free.rmd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import gmin.app.reservations.ds.free.R;

import app.reservations.core.SettingsStore;

/**
 * Plays the reminder tone while the pref "alen" is on: the configured tone (or the default alarm
 * tone) in a loop, at the configured volume, for the configured alert period.
 */
public class AlarmAudioService extends Service {

	private static MediaPlayer player = null;
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One shared Runnable, so removeCallbacks can cancel the pending stop that play posted.
	 */
	private static final Runnable stopper = () -> stopAlarm(null);

	/** Sets up the player with the configured tone and volume, replacing one still playing. */
	public static synchronized void prepare(Context context) {
		// The old player is released first. When preparing fails, player stays null and play does
		// nothing.
		stopAlarm(context);
		String toneStr = SettingsStore.readConfigValue(context, context.getString(R.string.appCfg_rmdToneUriStr));
		Uri tone = (toneStr == null || toneStr.trim().isEmpty())
				? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(toneStr.trim());
		if (tone == null) tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		int volume = 5;
		try {
			volume = Integer.parseInt(SettingsStore.readConfigValue(context, context.getString(R.string.appCfg_rmdVolume)).trim());
		} catch (Exception ignore) { }
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The configured volume is scaled by the media stream's maximum and capped at 1. Volume 5
		// with a maximum of 15 gives about 0.33; a value that is not a number leaves the default
		// 5.
		float level = Math.min(1f, volume / (float) Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			mp.setDataSource(context, tone);
			mp.setLooping(true);
			mp.setVolume(level, level);
			mp.prepare();
			player = mp;
		} catch (Exception e) {
			// The failed player is released here because it was never stored in player.
			mp.release();
		}
	}

	/** Starts the prepared tone while "alen" is on, and stops it after the alert period. */
	static synchronized void play(Context context) {
		// Nothing plays unless the "alen" preference is true; it is false when missing.
		if (!context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", false)) return;
		if (player == null) prepare(context);
		if (player == null) return;
		// The default of 15000 ms is used when the config value is missing or not a number.
		long period = 15000;
		try {
			period = Long.parseLong(SettingsStore.readConfigValue(context, context.getString(R.string.appCfg_alertPeriodMs)).trim());
		} catch (Exception ignore) { }
		player.start();
		// Any earlier pending stop is removed, so a second play restarts the full period.
		handler.removeCallbacks(stopper);
		handler.postDelayed(stopper, period);
	}

	/**
	 * The context is not used, so the stopper can pass null.
	 */
	public static synchronized void stopAlarm(Context context) {
		handler.removeCallbacks(stopper);
		if (player != null) {
			try {
				player.stop();
			} catch (Exception ignore) { }
			player.release();
			player = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		play(this);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopAlarm(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
