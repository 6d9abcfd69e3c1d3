/*
 * Shows a popup with a seek bar for choosing an audio volume. Each change is saved under a key the
 * caller supplies, and the last value goes back to the caller when the popup closes. show puts the
 * activity, key, starting volume and preferences into static fields that the shared listener
 * reads, so only one dialog's state is held at a time.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import ui.PopupDialog;
import app.reminder.VolumePrefs;

import gmin.app.reservations.ds.free.R;

public class VolumeDialog {

    private static PopupDialog dialog;
    static VolumeSeekListener seekListener = new VolumeSeekListener();
    private static View  dialogView;
    static Activity activity;
    static DatabaseHelper db;
    /**
     * Latest chosen volume in music-stream units; the listener updates it and sendVolumeMessage
     * reports it.
     */
    static int volume;
    static String volumeKey;
    static VolumePrefs volumePrefs;

    /**
     * The Handler binds to the calling thread's Looper, so the callback runs on that thread with
     * the volume in arg1.
     */
    public static boolean sendVolumeMessage(Handler.Callback callback){
        Handler handler = new Handler(callback);
        Message m = new Message();
        m.arg1 = volume;
        handler.sendMessage(m);
        return true;
    }


    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Each move is saved at once, so the new volume persists even if the dismiss message
            // is not handled.
            volume = i;
            volumePrefs.saveVolume(volume, volumeKey);
            // Integer percent of the maximum; for example, progress 7 of 15 shows 46 %.
            dialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + (volume * 100 / seekBar.getMax()) + " %");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    public static void show(Activity _activity, View v, DatabaseHelper _db, int _volume, String _volumeKey, Handler.Callback callback) {

        activity = _activity;
        db = _db;
        volume = _volume;
        volumeKey = _volumeKey;
        volumePrefs = new VolumePrefs(_activity);

        dialog = new PopupDialog();
        dialog.create(_activity, R.layout.audio_cfg_dlg);
        dialogView = dialog.getContentView();
        PopupWindow popupView = dialog.getPopupWindow();

        AudioManager audioManager = (AudioManager) _activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.vol_sb);
        // The bar's range matches the music stream's maximum, so progress values can be used
        // directly as stream volumes.
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(_volume);
        seekBar.setOnSeekBarChangeListener(seekListener);

        dialog.setTitle(_activity.getString(R.string.text_audioVolume) + "   " + (_volume * 100 / seekBar.getMax()) + " %");

        // Dismissing the popup sends the last chosen volume to the caller's callback.
        popupView.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                sendVolumeMessage(callback);
            }
        });

        dialog.show(_activity, v, ThemeUtils.getThemeIndex(_activity));
    }


}
