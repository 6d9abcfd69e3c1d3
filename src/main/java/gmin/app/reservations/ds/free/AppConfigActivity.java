/*
 * The stored config is read once into a ContentValues snapshot, and each widget is filled from it.
 * Save writes every widget's value back one key at a time through SettingsStore, then finishes
 * with RESULT_OK. Backup packs an encrypted backup file into a zip in the configured folder.
 * Restore unpacks a picked zip and restores each backup file in it. The activity owns one
 * DatabaseHelper, which is shared by the backup, restore, volume and SMS log actions and closed in
 * onDestroy.
 */
package gmin.app.reservations.ds.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.reservations.core.BackupFile;
import app.reservations.core.BackupZipUtil;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.FileActions;
import app.reservations.core.SettingsStore;
import app.reservations.core.SmsLogReader;
import app.reservations.core.ThemeUtils;
import app.reservations.core.VolumeDialog;
import gmin.app.reservations.ds.free.history.ActHistoryLog;
import gmin.app.reservations.ds.free.sync.BTmainActivity;

/**
 * The settings screen of the main menu: writes the config values the other screens read (days on
 * the main view, reservation mode, keep days, GSM use, bar label, backup folder, SMS signature and
 * templates, the automatic confirmations, the web calendar account), the backup password and
 * switches the theme. It also leads to the backup and restore of the data, the backup folder's
 * files, the reminder volume, the history log, the Bluetooth sync, the SMS log and the purchases.
 */
public class AppConfigActivity extends Activity {

	/**
	 * Request code for the document picker; onActivityResult ignores every result that carries
	 * another code.
	 */
	static final int RESTORE_ZIP_REQ = 0x5a1;
	/** keep_days values in the order of the spinner's entries; "" keeps seven days */
	static final String[] KEEP_DAYS = { "DAY", "", "MONTH", "YEAR", "ALWAYS" };

	DatabaseHelper dbHelper;
	/**
	 * Snapshot of the config taken in onCreate; writes made later on this screen don't update it.
	 */
	ContentValues config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		// The no-title feature must be requested before setContentView, which follows it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_config_act);
		dbHelper = new DatabaseHelper(getApplicationContext());
		config = SettingsStore.readAllConfig(getApplicationContext());

		ThemeUtils.setThemeNameButton(this, (Button) findViewById(R.id.cfg_theme_btn));
		findViewById(R.id.cfg_theme_btn).setOnClickListener(v -> ThemeUtils.switchTheme(this));

		text(R.id.cfg_days_et).setText(value(R.string.app_cfg_param_numDaysOnMainView));
		// The stored mode is compared with the resource integer as text; any other value, an empty
		// one included, checks the half-day button.
		boolean entireDay = value(R.string.app_cfg_param_reservMode)
				.equals("" + getResources().getInteger(R.integer.R_MODE_ENTIRE_DAY));
		((RadioButton) findViewById(entireDay ? R.id.cfg_mode_day_rb : R.id.cfg_mode_half_rb)).setChecked(true);
		// An unknown stored value gives index -1 and selects the last entry, "ALWAYS"; a stored ""
		// matches index 1.
		int keep = Arrays.asList(KEEP_DAYS).indexOf(value(R.string.app_cfg_param_keep_days));
		((Spinner) findViewById(R.id.cfg_keep_sp)).setSelection(keep < 0 ? KEEP_DAYS.length - 1 : keep);
		((CheckBox) findViewById(R.id.cfg_gsm_cb)).setChecked(value(R.string.app_cfg_param_useGsm).equals("Y"));
		boolean byName = value(R.string.app_cfg_param_use_as_label)
				.equals("" + getResources().getInteger(R.integer.OPT_LABEL_USE_NAME));
		((RadioButton) findViewById(byName ? R.id.cfg_label_name_rb : R.id.cfg_label_title_rb)).setChecked(true);
		text(R.id.cfg_bcp_et).setText(value(R.string.app_cfg_param_bcp_path));
		text(R.id.cfg_sms_sign_et).setText(value(R.string.app_cfg_param_sms_sign));
		text(R.id.cfg_tpl_simple_et).setText(value(R.string.appCfg_msgSimpleTemplate));
		text(R.id.cfg_tpl_ext_et).setText(value(R.string.appCfg_msgExtTemplate));
		text(R.id.cfg_tpl_rmd_et).setText(value(R.string.appCfg_msgRmdTemplate));
		((CheckBox) findViewById(R.id.cfg_sms_created_cb)).setChecked(value(R.string.appCfg_autoSmsOnRsvCreated).equals("1"));
		text(R.id.cfg_tpl_created_et).setText(value(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
		((CheckBox) findViewById(R.id.cfg_sms_cancelled_cb)).setChecked(value(R.string.appCfg_autoSmsOnRsvCancelled).equals("1"));
		text(R.id.cfg_tpl_cancelled_et).setText(value(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
		// The backup password lives in the app's shared preferences, not in the config table that
		// value() reads.
		text(R.id.cfg_bcp_pass_et).setText(getSharedPreferences(getPackageName(), MODE_PRIVATE)
				.getString(getString(R.string.appBackupPass_shPrefName), ""));
		text(R.id.cfg_webcal_order_et).setText(value(R.string.appCfg_webCal_orderNo));
		text(R.id.cfg_webcal_pass_et).setText(value(R.string.appCfg_webCal_pass));

		// Every value is saved before the result is set, so the caller sees the new config when it
		// gets RESULT_OK.
		findViewById(R.id.cfg_save_btn).setOnClickListener(v -> {
			save();
			setResult(RESULT_OK);
			finish();
		});
		findViewById(R.id.cfg_backup_btn).setOnClickListener(v -> backup());
		findViewById(R.id.cfg_restore_btn).setOnClickListener(v -> startActivityForResult(
				new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"),
				RESTORE_ZIP_REQ));
		findViewById(R.id.cfg_files_btn).setOnClickListener(v -> showBackupFiles());
		// The dialog starts from the snapshot's volume, or 5 when that value is not a number; the
		// picked level arrives in msg.arg1.
		findViewById(R.id.cfg_rmd_volume_btn).setOnClickListener(v -> VolumeDialog.show(this, v, dbHelper,
				parseInt(value(R.string.appCfg_rmdVolume), 5), getString(R.string.appCfg_rmdVolume), msg -> {
					SettingsStore.writeConfigValue(this, getString(R.string.appCfg_rmdVolume), "" + msg.arg1);
					return true;
				}));
		findViewById(R.id.cfg_history_btn).setOnClickListener(v -> startActivity(new Intent(this, ActHistoryLog.class)));
		findViewById(R.id.cfg_bt_sync_btn).setOnClickListener(v -> startActivity(new Intent(this, BTmainActivity.class)));
		findViewById(R.id.cfg_purchases_btn).setOnClickListener(v -> startActivity(new Intent(this, PurchaseProdAct.class)));
		// The SMS log text is read in full on the UI thread each time the button is tapped.
		findViewById(R.id.cfg_sms_log_btn).setOnClickListener(v -> new AlertDialog.Builder(this)
				.setTitle(R.string.main_sms_log)
				.setMessage(SmsLogReader.readSmsLog(this, new SettingsStore(this), dbHelper))
				.setPositiveButton(R.string.main_ok, null).show());
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}

	EditText text(int id) {
		return (EditText) findViewById(id);
	}

	/**
	 * Missing keys read as "", so the equals checks in onCreate never meet null.
	 */
	String value(int paramName) {
		String v = config.getAsString(getString(paramName));
		return v == null ? "" : v;
	}

	/**
	 * Trims before parsing, so " 7 " gives 7; null, "" or "x" end in the catch and return the
	 * fallback.
	 */
	static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	void write(int paramName, String value) {
		SettingsStore.writeConfigValue(this, getString(paramName), value);
	}

	void save() {
		int days = parseInt(text(R.id.cfg_days_et).getText().toString(), 0);
		// Zero, a negative number or text that is not a number leaves the stored day count
		// unchanged.
		if (days > 0)
			write(R.string.app_cfg_param_numDaysOnMainView, "" + days);
		write(R.string.app_cfg_param_reservMode, "" + getResources().getInteger(
				((RadioButton) findViewById(R.id.cfg_mode_day_rb)).isChecked()
						? R.integer.R_MODE_ENTIRE_DAY : R.integer.R_MODE_FROM_HALF_DAY));
		// The spinner position indexes KEEP_DAYS directly, so the spinner's entries must stay in
		// the same order as that array.
		write(R.string.app_cfg_param_keep_days,
				KEEP_DAYS[((Spinner) findViewById(R.id.cfg_keep_sp)).getSelectedItemPosition()]);
		write(R.string.app_cfg_param_useGsm, ((CheckBox) findViewById(R.id.cfg_gsm_cb)).isChecked() ? "Y" : "N");
		write(R.string.app_cfg_param_use_as_label, "" + getResources().getInteger(
				((RadioButton) findViewById(R.id.cfg_label_name_rb)).isChecked()
						? R.integer.OPT_LABEL_USE_NAME : R.integer.OPT_LABEL_USE_TITLE));
		String path = text(R.id.cfg_bcp_et).getText().toString().trim();
		// An empty path keeps the stored folder. The result of mkdirs is not checked, so the path
		// is saved even when the folder could not be made.
		if (!path.isEmpty()) {
			new File(path).mkdirs();
			write(R.string.app_cfg_param_bcp_path, path);
		}
		write(R.string.app_cfg_param_sms_sign, text(R.id.cfg_sms_sign_et).getText().toString());
		write(R.string.appCfg_msgSimpleTemplate, text(R.id.cfg_tpl_simple_et).getText().toString());
		write(R.string.appCfg_msgExtTemplate, text(R.id.cfg_tpl_ext_et).getText().toString());
		write(R.string.appCfg_msgRmdTemplate, text(R.id.cfg_tpl_rmd_et).getText().toString());
		write(R.string.appCfg_autoSmsOnRsvCreated, ((CheckBox) findViewById(R.id.cfg_sms_created_cb)).isChecked() ? "1" : "0");
		write(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate, text(R.id.cfg_tpl_created_et).getText().toString());
		write(R.string.appCfg_autoSmsOnRsvCancelled, ((CheckBox) findViewById(R.id.cfg_sms_cancelled_cb)).isChecked() ? "1" : "0");
		write(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate, text(R.id.cfg_tpl_cancelled_et).getText().toString());
		// BackupFile keys its cipher with this value; empty keeps the built-in key
		getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
				.putString(getString(R.string.appBackupPass_shPrefName), text(R.id.cfg_bcp_pass_et).getText().toString()).apply();
		write(R.string.appCfg_webCal_orderNo, text(R.id.cfg_webcal_order_et).getText().toString().trim());
		write(R.string.appCfg_webCal_pass, text(R.id.cfg_webcal_pass_et).getText().toString());
	}

	/** The data go to an encrypted backup file, which is then packed into a zip in the backup folder. */
	void backup() {
		// With no folder configured, or when either step returns nothing, the failure toast is
		// shown. For a file "x.dsb" the zip is "x.zip" in the same folder and holds only that one
		// file.
		String folder = SettingsStore.readConfigValue(this, getString(R.string.app_cfg_param_bcp_path));
		String file = folder == null ? null : BackupFile.createBackup(folder, this, dbHelper);
		String name = file == null ? null : new File(file).getName();
		if (name == null || !BackupZipUtil.createBackup(folder, name.replace(".dsb", ".zip"), new String[] { name })) {
			Toast.makeText(this, R.string.main_failed, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.main_backup_done, name.replace(".dsb", ".zip")), Toast.LENGTH_LONG).show();
	}

	/** Lists the files under the backup folder, its subfolders included; a picked one gets the file menu. */
	void showBackupFiles() {
		String folder = SettingsStore.readConfigValue(this, getString(R.string.app_cfg_param_bcp_path));
		List<File> files = new ArrayList<>();
		if (folder != null)
			addFiles(new File(folder), files);
		String[] names = new String[files.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = files.get(i).getPath().substring(folder.length()).replaceFirst("^/", "");
		new AlertDialog.Builder(this).setTitle(R.string.main_backup_files)
				.setItems(names, (d, which) -> FileActions.showFileMenu(this, files.get(which), msg -> {
					// 1 after a delete: the list shows what is left
					if (msg.arg1 == 1)
						showBackupFiles();
					return true;
				}))
				.show();
	}

	/**
	 * Walks the tree depth first. Each folder's entries are sorted by path, and a subfolder's
	 * files are inserted where the subfolder sorts. A path that is not a readable folder gives
	 * null from listFiles and adds nothing.
	 */
	static void addFiles(File dir, List<File> out) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		for (File f : list)
			if (f.isDirectory())
				addFiles(f, out);
			else
				out.add(f);
	}

	/** A chosen backup zip is unpacked into the emptied restore folder and the backup file in it restored. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request code or a result without a URI does nothing.
		if (requestCode != RESTORE_ZIP_REQ || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		restore(data.getData());
	}

	boolean restore(Uri zip) {
		// The unpacked files go to a "restore" subfolder of the backup folder.
		File dest = new File(SettingsStore.readConfigValue(this, getString(R.string.app_cfg_param_bcp_path)), "restore");
		// Only the direct entries are deleted. File.delete removes only empty folders, so a
		// subfolder with files in it stays.
		File[] earlier = dest.listFiles();
		if (earlier != null)
			for (File f : earlier)
				f.delete();
		boolean ok = BackupZipUtil.extractZip(this, zip, dest.getPath(), BackupZipUtil.MODE_FILES_ONLY);
		// Only ".dsb" files at the top of the restore folder are restored. A zip with none of them
		// counts as a failure.
		File[] files = dest.listFiles((dir, n) -> n.endsWith(".dsb"));
		ok = ok && files != null && files.length > 0;
		if (ok)
			for (File f : files)
				ok &= BackupFile.restoreBackup(true, BackupFile.MODE_DECRYPT, f.getPath(), this, dbHelper);
		Toast.makeText(this, ok ? R.string.main_ok : R.string.main_failed, Toast.LENGTH_LONG).show();
		return ok;
	}
}
