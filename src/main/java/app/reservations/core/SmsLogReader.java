/*
 * Returns text for display: a "File:" header naming the SMS log file under the backup path,
 * followed by the file's lines with each tab widened to six spaces. A missing configuration or
 * path returns an empty string, and an unreadable file returns the header alone.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.ds.free.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class SmsLogReader
{

public static String readSmsLog(Activity activity, SettingsStore configDb, DatabaseHelper dbHelper)
  {
    String fData = "";
    ContentValues config = SettingsStore.readAllConfig(activity);
    if (config == null) return fData;
    String bakupPath = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
    if (bakupPath == null) return fData;
    // Removes every backslash-"mnt" sequence from the displayed path only; the file is still
    // opened with the full path.
    fData = activity.getResources().getString(R.string.text_File) + ":  " +
        bakupPath.replace("\\mnt", "") + "/" +
        activity.getResources().getString(R.string.text_smsLogFileName) + "\n\n";
    try
      {
      FileInputStream fis = new FileInputStream(bakupPath + "/" + activity.getResources().getString(R.string.text_smsLogFileName));
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
      String line;
      while ((line = reader.readLine()) != null)
        fData += line.replace("\t", "      ") + "\n";
      reader.close();
      fis.close();
      } catch (Exception ex) {}
    return fData;
  }

}
