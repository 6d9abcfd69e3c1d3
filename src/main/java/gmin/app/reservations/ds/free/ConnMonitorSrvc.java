package gmin.app.reservations.ds.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * STAND-IN for the service that waits for a network connection and then pushes pending data to
 * the web calendar ("ConnMonitorSrvc:start"). There is no web calendar server here: it enters the
 * foreground as a service started with startForegroundService must, then stops at once;
 * "ConnMonitorSrvc:stop" comes through NotyficationReceiver.
 */
public class ConnMonitorSrvc extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("conn_monitor", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            startForeground(7301, new Notification.Builder(this, "conn_monitor")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
            stopForeground(true);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
