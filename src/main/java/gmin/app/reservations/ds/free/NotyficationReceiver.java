/*
 * Turns a broadcast whose action is "ConnMonitorSrvc:stop" into a stopService call for
 * ConnMonitorSrvc, and ignores every other action.
 */
package gmin.app.reservations.ds.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * 
 * Receives the request to stop the connection monitor service.
 * 
 * 
 */
public class NotyficationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    
    // Calling equals on the literal means a null action just falls through instead of throwing.
    if ( "ConnMonitorSrvc:stop".equals( intent.getAction() ) ) {
      
      Intent intent2= new Intent(context, ConnMonitorSrvc.class);
      intent2.setAction(intent.getAction());
      intent2.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TASK );
      context.stopService( intent2 );

    }
  }

  

}
