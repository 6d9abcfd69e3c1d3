package app.reminder;

import android.content.Context;

import app.reservations.core.SettingsStore;

/**
 * Stores the reminder volume that VolumeDialog sets, as the config row named by the key; the
 * alarm sound reads it from there.
 */
public class VolumePrefs {

	private final Context context;

	public VolumePrefs(Context context) {
		this.context = context;
	}

	public void saveVolume(int volume, String key) {
		SettingsStore.writeConfigValue(context, key, "" + volume);
	}
}
