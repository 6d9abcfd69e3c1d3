package cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Storage access for saved reports. The user grants a folder through the storage access
 * framework (result under request code 17032); the grant is kept across restarts. Saved files
 * are handed to viewers as provider URIs.
 */
public class CloudUploader {

	public static final int REQUEST_CODE = 17032;

	public boolean isConfigured(Context context) {
		for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
			if (p.isWritePermission()) return true;
		}
		return false;
	}

	public void requestSetup(Activity activity) {
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE);
	}

	public void handleSetupResult(Activity activity, Intent data) {
		if (data == null || data.getData() == null) return;
		activity.getContentResolver().takePersistableUriPermission(data.getData(),
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/** A FileProvider URI, or a file URI when no provider path covers the file. */
	public Uri getFileUri(Context context, String dir, String fileName) {
		File file = new File(dir, fileName);
		try {
			return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
		} catch (Exception e) {
			return Uri.fromFile(file);
		}
	}
}
