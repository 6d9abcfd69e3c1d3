/*
 * Static helpers that hand a phone number to the system dialer or to an SMS composer. dial and
 * sendSms run the same guards in order: a non-blank number, a caller-ID match key of at least
 * three characters, a telephony capability check through isVoiceCapable or isSmsCapable, and an
 * installed activity that can handle the intent. Any failed guard makes the call return silently.
 * The class is a BroadcastReceiver whose onReceive does nothing.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public class PhoneIntents extends BroadcastReceiver {
	//Launches system dialer app
	public static void dial(Activity activity, String tel) {
		if ((tel == null) || (tel.trim().length() == 0)) return;
		// toCallerIDMinMatch builds the number's caller-ID match key, and a null key ends the call
		// here before the length check on the next line calls it again.
		if (PhoneNumberUtils.toCallerIDMinMatch(tel) == null) return;
		if (PhoneNumberUtils.toCallerIDMinMatch(tel).toString().trim().length() < 3) return;
		if (!isVoiceCapable(activity.getApplicationContext())) return;

		Uri telUri = Uri.parse("tel:" + tel);
		Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
		// Starting the activity only when one resolves keeps startActivity from throwing when no
		// dialer is installed.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		}
	}
	
	public static boolean isVoiceCapable(Context context) {
		// getSystemService can return null on devices without a telephony service, which the next
		// line reports as not capable.
		TelephonyManager Tmanager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (Tmanager == null) return false; //no telephony service available
		else return Tmanager.isVoiceCapable();
	}
	
	public static boolean isSmsCapable(Context context) {
		TelephonyManager Tmanager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (Tmanager == null) return false; //no telephony service available
		else return Tmanager.isSmsCapable();
	}
	
	public static void sendSms(Activity activity, String tel, String text) {
		if ((tel == null) || (tel.trim().length() == 0)) return;
		if (PhoneNumberUtils.toCallerIDMinMatch(tel) == null) return;
		if (PhoneNumberUtils.toCallerIDMinMatch(tel).toString().trim().length() < 3) return;
		if (!isSmsCapable(activity.getApplicationContext())) return;
		
		Uri smsUri = Uri.parse("smsto:" + tel);
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
		// The text is stored under both the "sms_body" key and EXTRA_TEXT, so a messaging app that
		// reads either key gets the text.
		intent.putExtra("sms_body", text);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		}
	}

	//no broadcasts are handled here
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
