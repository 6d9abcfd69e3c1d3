/*
 * Sends an automatic SMS to each person on a reservation when it is created (reason 1) or
 * cancelled (reason 2), by filling a configured template and handing the batch to an external SMS
 * library service. sendAutoConfirmation returns early and sends nothing unless the device can send
 * SMS, the useGsm setting is "Y" and the library service resolves; for reasons 1 and 2 the
 * matching auto-SMS setting must also be "1". It then loads the reservation, drops dates before
 * today and builds three index-aligned lists (display name, phone, text). It starts the library
 * service once with all of them.
 */
package app.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.ReservationRowBuilder;

import java.util.ArrayList;
import java.util.Calendar;

import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.PhoneIntents;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;
import app.reservations.core.UserTable;

public class SmsConfirmationSender {
    
    public static void sendAutoConfirmation(long reservation_id, int reason, Context context, DatabaseHelper dbh){
  
        if(!PhoneIntents.isSmsCapable(context))return;
   
        String useGsm =  SettingsStore.readConfigValue(context, context.getString(R.string.app_cfg_param_useGsm)).trim();
        // The trimmed value must be exactly "Y", so any other value, including lowercase "y",
        // turns automatic SMS off.
        if(!useGsm.equals("Y")) return;
        
        if(!SmsReminders.isSmsServiceAvailable(context)) return;
        
        // Any other reason value passes these checks. It then stops in the loop below at the first
        // person with a usable phone number, so nothing is sent.
        if( reason== 1){  
            //reason = 1 - create reservation
            if(!SettingsStore.readConfigValue(context, 
                    context.getString(R.string.appCfg_autoSmsOnRsvCreated)).trim().equals("1")) return;  
        }else {
            //reason = 2 cancel reservation
            if(reason==2){
             if(!SettingsStore.readConfigValue(context, 
                    context.getString(R.string.appCfg_autoSmsOnRsvCancelled)).trim().equals("1")) return;     
            }
        }
        
        ContentValues reservationValues = ReservationRepository.getValuesById(reservation_id, context, dbh);
        if(reservationValues==null || reservationValues.size()==0) return;
        
        ArrayList<String> cellNumber, channelName, message;
        cellNumber = new ArrayList<String>();
        channelName = new ArrayList<String>();
        message = new ArrayList<String>();
        cellNumber.clear(); channelName.clear(); message.clear();
        
        Calendar cal = Calendar.getInstance();        
        cal.set(Calendar.SECOND, 0);		
        cal.set(Calendar.MINUTE, 1);		
        // set(y, m, d) leaves the hour at the current hour, with minute 1 and second 0. Example:
        // at 14:30 a reservation for today becomes 14:01 today. The check below compares against
        // the start of today, so a reservation for today still gets its SMS.
        cal.set(        
         reservationValues.getAsInteger(context.getString(R.string.tc_reservation_year)),
         reservationValues.getAsInteger(context.getString(R.string.tc_reservation_month)),
         reservationValues.getAsInteger(context.getString(R.string.tc_reservation_day))
        );        
        // Set to midnight of the current day with milliseconds cleared. A reservation dated today
        // or later passes, and an earlier date returns without sending.
        Calendar startOfToday = Calendar.getInstance();
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
        if(cal.getTimeInMillis()<startOfToday.getTimeInMillis()) return;
        cal.getTimeInMillis();
        
        // Starts at -1 and is incremented before each add, so it always equals the index being
        // filled and ends at list size minus one. With two recipients it becomes 0 and then 1,
        // while -1 after the loop means nobody qualified.
        int messageCount = -1;
        
        ContentValues userValues;
        String uName, uTel, msg;
       
       ArrayList<Long>uList = ReservationRepository.parseIds(reservationValues.getAsString(context.getString(R.string.tc_rsv_persons_list)));
        
        if(uList.size()==0) return;  // no persons assigned to the reservation
        
        for(long uId: uList){
            userValues = UserTable.getValuesById(uId, context, dbh);
            if(userValues==null) continue;
            
            uName = UserTable.getDisplayName(context, dbh, uId, 2);
            uTel = userValues.getAsString(context.getString(R.string.tc_user_tel_no));
            // Numbers shorter than four characters after trimming count as missing, so a value
            // like "123" skips that person.
            if(uTel.trim().length()<4) continue;
            if(reason==1)
              msg = "" + SettingsStore.readConfigValue(context, context.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));    
            else
                if(reason==2)
                    msg = "" +SettingsStore.readConfigValue(context, context.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
            else 
                    return; 
            
           // String.replace substitutes every occurrence of a placeholder and leaves the text
           // unchanged when the placeholder is absent. The date comes from the calendar built
           // above, and the duration is rendered in day units.
           msg = msg.
                   replace(context.getString(R.string.smsPattern_date),
                           ReservationRowBuilder.formatDate(context, cal)).
                   replace(context.getString(R.string.smsPattern_duration),
                           DateTimeFormatter.formatDayUnit(context,
                                                      reservationValues.getAsInteger(context.getString(R.string.tc_reservation_duration))
                                                  ));
// and now replace the resource placeholder
          ContentValues resValues = ResourceTable.loadResourceValues
              (reservationValues.getAsLong(context.getString(R.string.tc_reservation_srvc_id)), context, dbh);
          // When the resource row cannot be loaded, the resource placeholder stays in the message
          // as literal text.
          if(resValues!=null && resValues.size()>0 ) 
              msg = msg.replace(context.getString(R.string.smsPattern_resource), 
                      resValues.getAsString(context.getString(R.string.tc_res_note)));     
           msg = msg.replace(context.getString(R.string.smsPattern_fname), 
                   UserTable.getDisplayName(context, dbh, uId, 0)).
               replace(context.getString(R.string.smsPattern_name), 
                       UserTable.getDisplayName(context, dbh, uId, 1)).
               replace(context.getString(R.string.smsPattern_signature),
                       SettingsStore.readConfigValue(context, context.getString(R.string.app_cfg_param_sms_sign)));   
            
            messageCount++;
            // Entry i of each list belongs to the same person, with the display name (mode 2)
            // going into cellNumber and the phone number into channelName.
            cellNumber.add(messageCount, uName);
            channelName.add(messageCount, uTel);
            message.add(messageCount, msg);  
        }
        
        if(messageCount > -1){
           if(!SmsReminders.isSmsServiceAvailable(context)) return;
            
            Intent msgService = new Intent();
                msgService.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                
                msgService.putExtra("an", context.getString(R.string.app_name));
                msgService.putExtra("cn", cellNumber);
                msgService.putExtra("tn", channelName);
                msgService.putExtra("ts", message);
		msgService.setAction("RUN");
                // Before API 26 a plain startService is enough. From API 26 background service
                // starts are restricted, so ContextCompat.startForegroundService is used, and the
                // started service must then call startForeground promptly.
                if(Build.VERSION.SDK_INT < 26 )
                  context.startService(msgService);
                else
                  ContextCompat.startForegroundService(context, msgService);
                
            
        }
        
        
    }

}
