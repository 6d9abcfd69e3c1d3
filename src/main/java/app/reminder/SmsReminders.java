/*
 * Helpers around an external SMS library: they check that its service is installed and its
 * permissions granted, point the user to it, and send reservation reminder texts through it.
 * sendReminders loads a reservation and fills the reminder template for every assigned person with
 * a usable phone number. When consent is given it also logs an analytics event. It then starts the
 * library's reminder service once with index-aligned lists of names, numbers and texts.
 */
package app.reminder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.reservations.core.AdConsentHelper;
import app.todolist.DialogHelper;
import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.ReservationRepository;
import app.reservations.core.ResourceTable;
import app.reservations.core.UserTable;

public class SmsReminders{
    
    /**
     * Builds an explicit intent from the package and class names held in resources and asks
     * PackageManager for matching services. The result is true when at least one service resolves.
     */
    public static boolean isSmsServiceAvailable(Context context){
        
        Intent msgService = new Intent();
        msgService.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcD));  
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> lst = pm.queryIntentServices(msgService, 0);
        boolean rslt = lst.size() > 0;
        for(ResolveInfo ri: lst){
            
        }
       return rslt;
     
    }
    
    
    // Checks that the SMS library has been granted the phone state, SMS and wake lock permissions it requests.
    public static boolean hasSmsPermissions(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            // GET_PERMISSIONS fills requestedPermissions together with the parallel
            // requestedPermissionsFlags array. If the package is not installed,
            // NameNotFoundException is thrown and caught below.
            PackageInfo  rp = pm.getPackageInfo(context.getString(R.string.libsms_pkg), PackageManager.GET_PERMISSIONS);
            // A library that requests no permissions counts as fully permitted.
            if(rp.requestedPermissions == null) return true;
            boolean allPermission = true;
            for(int pn=0, lnn = rp.requestedPermissions.length; pn<lnn; pn++){
                // Only the three listed permissions affect the result, and one that the library
                // does not request leaves it unchanged. Example: with SEND_SMS granted and
                // WAKE_LOCK denied, the result is true && true && false = false.
                if(rp.requestedPermissions[pn] != null && !rp.requestedPermissions[pn].isEmpty())
                  if(
                          rp.requestedPermissions[pn].equals("android.permission.READ_PHONE_STATE")||
                          rp.requestedPermissions[pn].equals("android.permission.SEND_SMS")||
                          rp.requestedPermissions[pn].equals("android.permission.WAKE_LOCK")

                          )
                      allPermission = allPermission && ((rp.requestedPermissionsFlags[pn]& PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0);

            };
            return allPermission;
            
        }catch(Exception ex){
            // Any failure, including the package not being installed, reports the permissions as
            // missing.
            return false;
        }
      
    }
    
    
    public static void  showSmsLibRequired(Activity activity){
        DialogHelper.showInfoDialog(activity, "!", activity.getString(R.string.text_SmsLibRequired),
                "http://www.app-vendor.example/apps/SMSlib");
    }
    
    /**
     * This is an instance method, unlike the static helpers, so callers need a SmsReminders
     * object. It returns silently when the reservation cannot be loaded.
     */
    public void sendReminders(Context context, DatabaseHelper dbh,  long reservatin_id){
        ContentValues reservationValues = ReservationRepository.getValuesById(reservatin_id, context, dbh);
        if(reservationValues==null || reservationValues.size()==0) return;
        ArrayList<String> cellNumber, channelName, message;
        cellNumber = new ArrayList<String>();
        channelName = new ArrayList<String>();
        message = new ArrayList<String>();
        cellNumber.clear(); channelName.clear(); message.clear();
        
        // One Calendar is reused for every person and set to the reservation date at 12:00:00
        // inside the loop, so every message shows the same date and time.
        Calendar cal = Calendar.getInstance();
        int messageCount = -1;
        
        ContentValues userValues;
        String uName, uTel, msg;
        ArrayList<Long>uList = ReservationRepository.parseIds(reservationValues.getAsString(context.getString(R.string.tc_rsv_persons_list)));
        for(long uId: uList){
            userValues = UserTable.getValuesById(uId, context, dbh);
            if(userValues==null||userValues.size()==0) continue;
            uName = UserTable.getDisplayName(context, dbh, uId, 2);
            uTel = userValues.getAsString(context.getString(R.string.tc_user_tel_no));
            if(uTel.trim().length()<4) continue;
            cal.set(Calendar.YEAR, reservationValues.getAsInteger(context.getString(R.string.tc_reservation_year)));
            // The stored month is used as it is, and Calendar.MONTH counts January as 0.
            cal.set(Calendar.MONTH, reservationValues.getAsInteger(context.getString(R.string.tc_reservation_month)));
            cal.set(Calendar.DAY_OF_MONTH, reservationValues.getAsInteger(context.getString(R.string.tc_reservation_day)));
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND,0);
            
           // formatDateTime is used here, so the date placeholder becomes both the date and the
           // fixed noon time. The duration is rendered in day units.
           msg = SettingsStore.readConfigValue(context, context.getString(R.string.appCfg_msgRmdTemplate)).
                   replace(context.getString(R.string.smsPattern_date),
                           DateTimeFormatter.formatDateTime(context, cal)).
                   replace(context.getString(R.string.smsPattern_duration),
                           DateTimeFormatter.formatDayUnit(context,
                                                      reservationValues.getAsInteger(context.getString(R.string.tc_reservation_duration))
                                                  ));
                   
           // and now replace the resource placeholder
          ContentValues resValues = ResourceTable.loadResourceValues
              (reservationValues.getAsLong(context.getString(R.string.tc_reservation_srvc_id)), context, dbh);
          // When the resource row is not found, the resource placeholder is left in the text.
          if(resValues!=null && resValues.size()>0 )msg = msg.replace(context.getString(R.string.smsPattern_resource), resValues.getAsString(context.getString(R.string.tc_res_note)));
                   
           msg = 
            msg.replace(context.getString(R.string.smsPattern_fname), UserTable.getDisplayName(context, dbh, uId, 0)).
              replace(context.getString(R.string.smsPattern_name), UserTable.getDisplayName(context, dbh, uId, 1)).
              replace(context.getString(R.string.smsPattern_signature), SettingsStore.readConfigValue(context, context.getString(R.string.app_cfg_param_sms_sign)));
            
            messageCount++;
            cellNumber.add(messageCount, uName);
            channelName.add(messageCount, uTel);
            message.add(messageCount, msg);
            
        }
        
        // Nothing is sent when no person had a usable phone number.
        if(messageCount > -1){
           
            if(!isSmsServiceAvailable(context)) return;
            
            // The analytics event is logged only when consent is reported. Any exception while
            // logging is swallowed, so the reminder SMS is still sent.
            if(new AdConsentHelper().hasConsentSetA(context)){
                
                try{
                    
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID,"SMS-R-hr2-free");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME,"SMS_r_hr2_free");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"sms_r_cnt");
                firebaseAnalytics.logEvent("select_content", params);
                
                }catch(Exception ex){
                    
                };
                
                
        }                    
            
                Intent msgService = new Intent();
                // Targets the reminder service class named by libsms_sms_srvcR, passing the app
                // name, the three parallel lists and the "RUN" action.
                msgService.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcR));
                
                msgService.putExtra("an", context.getString(R.string.app_name));
                msgService.putExtra("cn", cellNumber);
                msgService.putExtra("tn", channelName);
                msgService.putExtra("ts", message);
		msgService.setAction("RUN");
                // The same API 26 split as for confirmations applies: from API 26 on, the service
                // must be started as a foreground service.
                if(Build.VERSION.SDK_INT < 26 )
                  context.startService(msgService);
                else
                  ContextCompat.startForegroundService(context, msgService);
                
            
        }
        
    }
    
}
