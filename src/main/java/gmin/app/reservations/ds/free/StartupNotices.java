package gmin.app.reservations.ds.free;

import android.app.Activity;

import app.reservations.core.ExpiryTracker;
import app.reservations.core.NotificationHelper;
import app.reservations.core.RemoteConfigLoader;

/**
 * Notices shown when the main screen is created: while a promotion from the stored remote config
 * runs and no paid licence is stored, a notification offers the purchase screen.
 */
public class StartupNotices {

	public static void show(Activity activity) {
		if (!new RemoteConfigLoader().isPromoActive(activity) || ExpiryTracker.hasActiveLicense(activity))
			return;
		NotificationHelper.showPurchaseNotification(activity,
				activity.getString(R.string.text_NC_ID_FCM_GIMIN_stbar), activity.getString(R.string.app_name),
				activity.getString(R.string.main_promo), R.drawable.notify_ico_rsv, 7013, true, false);
	}
}
