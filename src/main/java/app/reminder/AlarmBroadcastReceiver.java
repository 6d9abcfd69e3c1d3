/*
 * Handles two alarm broadcasts by their action string: "BE" stops a playing alarm and "AT" starts
 * the reminder service. Broadcasts with any other action, or with no action, are ignored.
 */
package app.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ds.free.rmd.AlarmAudioService;

public class AlarmBroadcastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        
        Intent startServiceIntent;
      
        // Stores "alen" = false with commit, which writes synchronously, so the flag is saved
        // before the audio is stopped and the service is shut down.
        if(intent.getAction()!=null && intent.getAction().equals("BE")){
            SharedPreferences.Editor e = context.getSharedPreferences(context.getPackageName(), 0).edit();
            e.putBoolean("alen", false);
            e.commit();
            AlarmAudioService.stopAlarm(context);
            
            startServiceIntent = new Intent(context, AlarmAudioService.class);
            context.stopService(startServiceIntent);

	
        } else {
            
     if(intent.getAction()!=null && intent.getAction().equals("AT")){  

        // The wake lock is taken before the service is started, so the device stays awake while
        // the start is handed off.
        ReminderService.acquireWakeLock(context);

       
        startServiceIntent = new Intent(context, ReminderService.class);

        // Copies the five reminder fields unchanged, and any extra missing from the broadcast
        // reaches the service as -1.
        startServiceIntent.putExtra("ry", intent.getIntExtra("ry", -1));
        startServiceIntent.putExtra("rm", intent.getIntExtra("rm", -1));
        startServiceIntent.putExtra("rd", intent.getIntExtra("rd", -1));
        startServiceIntent.putExtra("rh", intent.getIntExtra("rh", -1));
        startServiceIntent.putExtra("rhm", intent.getIntExtra("rhm", -1));

        startServiceIntent.setAction("AT");
        
         ContextCompat.startForegroundService(context, startServiceIntent);
            }      
    }  
 
   }
 
}
