/*
 * Start screen that shows the app version, then does its start-up work on a background thread.
 * That thread initialises settings, runs the schema upgrade, requests consent unless
 * ExpiryTracker.needsRenewal is true, and hands off to CsAppMl22Activity with the start_lang
 * extra. The thread is built in onCreate but started only in onStart, or in
 * onRequestPermissionsResult when a permission prompt is pending. consentState ties the two paths
 * together: requestConsent sets stepInit, and the thread then leaves opening the next screen to
 * the consent callbacks, each of which ends in openNextScreen or a new form load.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import app.reservations.core.AdConsentHelper;
import app.reservations.core.SettingsStore;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.ExpiryTracker;
import app.reservations.core.PermissionHelper;
import app.db.DbUpgrader;

public class CsAppStartActivity extends Activity {

	SettingsStore appSettings = null;
	DatabaseHelper database = null;
	/**
	 * The one-time block in the runnable runs only while this is 0, so running the same runnable
	 * again skips the settings and schema work.
	 */
	int launchCount = 0;
	Runnable startRunnable = null;
	/**
	 * A Thread can be started only once, which is why every start below first checks its state.
	 */
	Thread startThread = null;
	Handler handler = new Handler();
	String startLang = null;
	/**
	 * An alias for this, used inside anonymous classes where this would mean the inner object.
	 */
	Activity hostActivity = this;
	/**
	 * While this is true, onStart leaves the thread alone and onRequestPermissionsResult starts it
	 * instead.
	 */
	private boolean permissionsPending = false;

	ConsentInformation consentInfo;
	ConsentForm consentForm;

	/**
	 * This stays 0 until requestConsent runs; it is compared with the step constants below.
	 */
	int consentState = 0;

	final int stepInit = 1, stepLoad = 2, stepDone = 3;


	/**
	 * Sets stepInit first so the start thread does not open the next screen itself. It then
	 * fetches fresh consent information: on success it loads a form if one is available, otherwise
	 * it moves on. Both failure branches also move on, so a failed update never blocks start-up.
	 */
	private void requestConsent(final Activity activity) {
		consentState = stepInit;
		// Consent is requested with the user marked as not under the age of consent.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
		consentInfo = UserMessagingPlatform.getConsentInformation(activity);
		consentInfo.requestConsentInfoUpdate(activity, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
			@Override
			public void onConsentInfoUpdateSuccess() {
				// The consent information state was updated.
				// You are now ready to check if a form is available.
				if (consentInfo.isConsentFormAvailable()) {
					loadConsentForm(activity);
				} else {
					openNextScreen(activity, "onConsentInfoUpdateSuccess() no form");
				}
			}
		}, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
			@Override
			public void onConsentInfoUpdateFailure(FormError error) {
				// Handle the error.
				if (error.getErrorCode() == FormError.ErrorCode.INTERNET_ERROR) {
					openNextScreen(activity, "onConsentInfoUpdateFailure() INTERNET_ERROR");
				} else {
					openNextScreen(activity, "onConsentInfoUpdateFailure()");
				}
			}
		});

	}

	/**
	 * The string parameter is not read in the body; callers pass a label naming where they come
	 * from. NEW_TASK and REORDER_TO_FRONT let an already running CsAppMl22Activity be brought
	 * forward, and finish() removes this screen from the back stack.
	 */
	final void openNextScreen(Activity activity, String packageName) {
		Intent nextScreen = new Intent(hostActivity, CsAppMl22Activity.class)
				.putExtra("start_lang", startLang)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(nextScreen);
		activity.finish();
	}


	/**
	 * Loads the consent form. The load process fetches the required assets
	 * needed to render the form.
	 */
	public void loadConsentForm(final Activity activity) {
		final AdConsentHelper adHelper = new AdConsentHelper();

		// A successful load continues in ConsentLoadCallback; a failed load sends the user on
		// without any form.
		UserMessagingPlatform.loadConsentForm(activity, new ConsentLoadCallback (this,activity), new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
			@Override
			public void onConsentFormLoadFailure(FormError formError) {
				// Handle the error
				openNextScreen(activity, "onConsentFormLoadFailure()");
			}
		});
	}



	/**
	 * Upgrades the schema through the helper created in onCreate and always returns true. It is
	 * called only from the start thread, off the main thread.
	 */
	public boolean prepareData() {
		DbUpgrader dbUpgrader = new DbUpgrader();

		dbUpgrader.upgradeSchema(getApplicationContext(), database);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result delivered to this screen ends it.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent passed_intent = getIntent();
		// This may be null. The start thread turns null into an empty string before initDatabase,
		// and the value is passed on to the next screen.
		startLang = passed_intent.getStringExtra("start_lang");

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_start_activity);



		final PackageManager packageManager = hostActivity.getPackageManager();
		if (packageManager != null) {
			// If the package is not found, the version label keeps its layout text.
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						hostActivity.getPackageName(), 0);

				TextView pkgInfoView = (TextView) findViewById(R.id.label2);
				pkgInfoView.setText("v" + packageInfo.versionName);

			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		appSettings = new SettingsStore(getApplicationContext());
		database = new DatabaseHelper(hostActivity);

		// The runnable is created once and is shared by the thread built below.
		if (startRunnable == null) {
			startRunnable = new Runnable() {

				@Override
				public void run() {

					// Consent is requested only when no renewal is needed. requestConsent returns
					// at once, and its results arrive later through callbacks.
					if (false == ExpiryTracker.needsRenewal(hostActivity)) {requestConsent(hostActivity);}

					long now = System.currentTimeMillis();

					// one-time initialisation on the first run
					if (launchCount == 0) {

						if (startLang == null)
							startLang = "";
						appSettings.initDatabase(startLang);
						prepareData();
						launchCount++;
					}

					// The helper is closed once start-up work is done; onDestroy closes it again
					// if it is set.
					database.close();

					// When requestConsent ran, it set stepInit and the consent callbacks open the
					// next screen. When the renewal check skipped consent, the state is still 0
					// and the thread opens the next screen here.
					if (consentState != stepInit)
						// the consent flow was not started, continue to the next screen
						openNextScreen(hostActivity, "onCreate()");

				}

			};
		}

			if (startThread == null)
				startThread = new Thread(startRunnable);

			// This is true when a permission prompt was raised; the thread then waits for the
			// prompt's result.
			permissionsPending = PermissionHelper.requestPermissionsFor(this, handler, 0);
	}

	@Override
	protected void onDestroy() {
		if (null != database)
			database.close();
		super.onDestroy();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// A helper result of 1 ends the activity. Any other value starts the thread unless it is
		// already running. Both NEW and TERMINATED pass the state check; starting a TERMINATED
		// thread throws IllegalThreadStateException, which the catch turns into finish().
		if (1 == PermissionHelper.handlePermissionResult(this, handler,
				requestCode, permissions, grantResults)) {
			// if permission not granted, exit and don't permit run ...
			finish();
		} else {
			if (!(startThread.getState() == Thread.State.RUNNABLE
					|| startThread.getState() == Thread.State.WAITING
					|| startThread.getState() == Thread.State.TIMED_WAITING
					|| startThread.getState() == Thread.State.BLOCKED
			)
			) {
				try {
					startThread.start();
				} catch (Exception runEx) {
					finish();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// This uses the same state check as onRequestPermissionsResult. Coming back here after the
		// thread has ended reaches the TERMINATED case and finishes the activity.
		if ( ! permissionsPending) {
			// check it only after user responded to "permissions request" popup
			if (!(startThread.getState() == Thread.State.RUNNABLE
					|| startThread.getState() == Thread.State.WAITING
					|| startThread.getState() == Thread.State.TIMED_WAITING
					|| startThread.getState() == Thread.State.BLOCKED
			)
			) {
				try {
					startThread.start();
				} catch (Exception runEx) {
					finish();
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

}
