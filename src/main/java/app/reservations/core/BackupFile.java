/*
 * Writes and restores an encrypted, line-based export of the app's database tables. createBackup
 * gets an AES/CFB8 cipher from createCipher. It streams a Base64 header line and then each table's
 * exported strings through a CipherOutputStream into a timestamped .dsb file, and then removes the
 * folder's other .dsb files. restoreBackup reads the same format with the same key and IV inside
 * one database transaction: it clears the tables, skips the header, parses each line's section
 * name and record id, and hands the fields to restoreSection. The transaction commits only when
 * reading reaches end of file, and reminders and sync times are refreshed afterwards in either
 * case.
 */
package app.reservations.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.reminder.ReminderScheduler;

import gmin.app.reservations.ds.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupFile {

    /**
     * restoreBackup calls restoreSection only when its operation argument equals MODE_DECRYPT; any
     * other value still parses and checks each line but inserts no rows.
     */
    public static int MODE_ENCRYPT = 1;
    public static int MODE_DECRYPT = 2;

    /**
     * Fixed 16-byte IV, the block size AES needs, shared by encryption and decryption, so a backup
     * reads back only with this same IV and the same key.
     */
    private static final byte[] iv = new byte[]{-11,-74,-83,105,-19,81,-72,-61,-32,120,-102,-104,-58,33,-33,-47};

    /**
     * The header is one Base64 line with NO_WRAP, so it holds no newline; restoreBackup drops the
     * first line unread. A failed write here is swallowed, and a later write would then fail.
     */
    private static void writeHeader(CipherOutputStream fos){
        try {
            fos.write((base64Encode( "dsflb")+"\n").getBytes());
        } catch(Exception e){}
    }

    /**
     * Writes one line per non-null string; a null list or null entry is skipped. An embedded
     * newline would split a record on restore, because restore reads line by line. Write errors
     * become IllegalStateException, which createBackup catches so that it deletes the partial
     * file.
     */
    private static void writeLines(CipherOutputStream fos, ArrayList<String> values){
        if (values != null) {
            for (String k : values) {
                if (k != null) {
                    try {
                        fos.write((k + "\n").getBytes());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }


    public static String base64Decode(String s)
    {
        // Bytes are decoded without line wrapping and turned into a String with the platform
        // default charset.
        return new String(Base64.decode(s.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Empties every table that restoreSection can fill. restoreBackup calls it inside its
     * transaction, so these deletions roll back unless the whole file is read to end.
     */
    private static void refreshSections(Activity callerActivity, DatabaseHelper db, boolean deleteAllBeforeInsert){

        UserTable.deleteAll(callerActivity, db);
        ServantTable.deleteAllServants(callerActivity, db);
        ResourceTable.prepareForRestore(callerActivity, db);
        CuPhotoStore.deleteAll(callerActivity, db);
        TodoTaskDao.deleteAllTasks(callerActivity, db);
        ServiceDao.deleteAllServices(callerActivity, db );
        ResourcePriceDao.deleteAll(callerActivity, db);
        ReservationRepository.deleteAll(callerActivity, db);
        HistoryRepository.clearHistory(callerActivity, db);
        ServiceHistoryTable.clearAll(callerActivity, db);
        CuHistoryTable.clearAll(callerActivity, db);
        TimelineDao.clearAll(callerActivity, db);
    }

    /**
     * Returns the full path of the new backup, or null if the cipher, the file or any write fails.
     */
    public static String createBackup(String backupFolder, Activity callerActivity, DatabaseHelper db) {

        String backupName="bcp-%tY%tm%td-%tH%tM";
        callerActivity.getResources();
        Calendar cal = Calendar.getInstance();

        // Each of the five %t conversions takes the same Calendar, giving a name shaped like
        // bcp-YYYYMMDD-HHMM.dsb. A second backup in the same minute therefore gets the same name
        // and replaces the first.
        backupName = String.format(Locale.getDefault(), backupName, cal,cal,cal,cal,cal)+".dsb";
        String fullBckFilenamePath = backupFolder+"/"+backupName;
        File f=new File(fullBckFilenamePath);
        if(f.exists())
            f.delete();

        FileOutputStream fos;
        CipherOutputStream fos_c = null;
        Cipher cipher = null;
        try {
            cipher = createCipher(callerActivity,Cipher.ENCRYPT_MODE);
            fos = new FileOutputStream(fullBckFilenamePath, false);
            fos_c = new CipherOutputStream(fos, cipher);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        // Sections go out in a fixed order, but restore picks each line's table from the section
        // name inside the line, not from its position.
        try {
        writeHeader(fos_c);
        writeLines(fos_c, ConfigStore.exportConfig(callerActivity, db));
        writeLines(fos_c, ServantTable.exportServants(callerActivity, db));
        writeLines(fos_c, ResourceTable.buildResourceStrings(callerActivity, db));
        writeLines(fos_c, ResourcePriceDao.listFormattedPrices(callerActivity, db));
        writeLines(fos_c, ServiceDao.exportServiceList(callerActivity, db));
        writeLines(fos_c, UserTable.serializeAll(callerActivity, db));
        writeLines(fos_c, ReservationRepository.serializeAll(callerActivity, db));
        writeLines(fos_c, CuPhotoStore.loadAllAsStrings(callerActivity, db));
        writeLines(fos_c, TodoTaskDao.exportTasks(callerActivity, db));
        writeLines(fos_c, HistoryRepository.exportHistory(callerActivity, db));
        writeLines(fos_c, ServiceHistoryTable.listAll(callerActivity, db));
        writeLines(fos_c, CuHistoryTable.listAll(callerActivity, db));
        writeLines(fos_c, TimelineDao.exportEntries(callerActivity, db));


            // Closing the cipher stream pushes out the last encrypted bytes. On any failure the
            // partial file is deleted so that no unreadable backup remains.
            fos_c.flush();
            fos_c.close();
        } catch(Exception e){
            e.printStackTrace();
            try {
                fos_c.close();
            } catch(Exception ex){}
            f.delete();
            return null;
        }

        // Delete backup files with different names
        try {
            // Keeps only the backup just written. If the folder cannot be listed, list() returns
            // null, the loop throws into the empty catch, and older files stay in place.
            String[] files = new File(backupFolder).list();
            for(String n:files) {
                if(n.endsWith(".dsb") && !n.endsWith(backupName)) {
                    File ff = new File(backupFolder+"/"+n);
                    ff.delete();
                }
            }
        } catch(Exception e){}

        return fullBckFilenamePath;
    }

    /**
     * Returns an AES/CFB8/NoPadding cipher, or null if setup throws. CFB8 works byte by byte, so
     * the output is as long as the input and needs no padding.
     */
    private static Cipher createCipher(Context c, int chiper_mode){

        String defaultKey="bVL_ij=86_8hKdl_l==Vh%9Vv=d8DdGK";

        byte[] key=defaultKey.getBytes();
        SecretKeySpec skeySpec;
        Cipher cipher = null;

        try {
            SharedPreferences pref = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
            String passkey = pref.getString( c.getString(R.string.appBackupPass_shPrefName), "");
            // A stored backup password overwrites the start of the default key with its UTF-8
            // bytes, capped at the key length. For example, a 6-byte password replaces bytes 0 to
            // 5 and keeps the rest. The key size never changes, and an empty password leaves the
            // default key.
            if(!passkey.isEmpty()){
                byte[] _pass = passkey.getBytes("UTF-8");
                System.arraycopy(_pass, 0, key, 0, (_pass.length<key.length)?_pass.length:key.length);
            }
            skeySpec= new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(chiper_mode, skeySpec, ivSpec);
        }catch (Exception e){
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * Matches the section name against string resources and calls that table's importer. A name
     * that matches none is ignored, so that line adds nothing.
     */
    private static void restoreSection(Activity callerActivity, DatabaseHelper db, String _a_name, long _rid, String[] vals, boolean deleteAllBeforeInsert){

        if(_a_name.equals(callerActivity.getResources().getString(R.string.a0f)))
            ConfigStore.importConfig(callerActivity, db, vals);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a1f)))
            ResourceTable.importRecord(callerActivity, db, _rid, vals, deleteAllBeforeInsert);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a22f)))
            ResourcePriceDao.parseAndInsert(callerActivity, db, _rid , vals, deleteAllBeforeInsert);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a21f)))
            ServiceDao.restoreServiceFields(callerActivity, db, _rid, vals, deleteAllBeforeInsert);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a2f)))
            ServantTable.importServant(callerActivity, db, _rid, vals, deleteAllBeforeInsert);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a3f)))
            UserTable.restoreUser(callerActivity, db, _rid, vals, deleteAllBeforeInsert);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a15f)))
            ReservationRepository.saveFromStrings(callerActivity, db, _rid, vals, deleteAllBeforeInsert);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a16f)))
            CuPhotoStore.saveFromStrings(callerActivity, db, _rid, vals, deleteAllBeforeInsert);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a17f)))
            TodoTaskDao.importTask(callerActivity, db, _rid, vals, deleteAllBeforeInsert);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a40f)))
            HistoryRepository.importHistory(callerActivity, db, _rid, vals);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a42f)))
            TimelineDao.importEntry(callerActivity, db, _rid, vals);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a44f)))
            ServiceHistoryTable.updateRow(callerActivity, db, _rid, vals);
        else if(_a_name.equals(callerActivity.getResources().getString(R.string.a45f)))
            CuHistoryTable.updateRow(callerActivity, db, _rid, vals);
    }

    /**
     * Returns true only if every line was processed and the transaction committed. Any early stop,
     * parse error or exception rolls back all changes, including the table clearing.
     */
    public static boolean restoreBackup(boolean deleteAllBeforeInsert, int operation, String fullBckFileName, Activity callerActivity, DatabaseHelper db){

        FileInputStream fis = null;
        CipherInputStream cis=null;

        try {
            File f1 = new File(fullBckFileName);
            // An unreadable file returns false before anything changes; an exception thrown by the
            // check itself is ignored and the restore goes on.
            if(!f1.canRead())
                return false;
        }catch(Exception e){
        }

        try {
            db.getWritableDatabase().beginTransaction();
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        boolean isEof=false;

        try {
            Cipher cipher = createCipher(callerActivity,Cipher.DECRYPT_MODE);
            fis = new FileInputStream(fullBckFileName);
            cis = new CipherInputStream(fis, cipher);
            BufferedReader br = new BufferedReader(new InputStreamReader(cis));

            String line="";

            // Tables are cleared inside the transaction and before the first record, so a restore
            // that fails leaves the old data intact.
            refreshSections(callerActivity, db, deleteAllBeforeInsert);

            String a_name = null;
            br.readLine();// header skip
            while ((line=br.readLine())!=null){
                // A line that starts with <t> sets the current section; later lines without it
                // keep the last one. The name must be "a", a number from 0 to 49, then "f". Any
                // other name breaks out of the loop with line still non-null, so nothing is
                // committed.
                if(line.startsWith("<t>")){
                    a_name = line.substring(line.indexOf("<t>")+3,line.indexOf("</t>"));
                    boolean a_exist=false;
                    for(int i=0;i<50;i++)
                        if(a_name.equals("a"+i+"f")) {
                            a_exist = true;
                            break;
                        }
                    // Unknown section: stop without committing
                    if(!a_exist)
                        break;
                }
                String listSeparator="<f0>";
                // For "<dr=12><f0>x</f0>" the id runs from just after "<dr=" to one character
                // before "<f0>", giving "12". A line lacking either marker throws, which rolls
                // back the whole restore.
                String recordID = line.substring(line.indexOf("<dr=")+4, line.indexOf(listSeparator)-1);
                String recordDetails_str=line.substring(line.indexOf(listSeparator), line.length());
                Long rid_l=null;
                try {
                    rid_l=Long.parseLong(recordID);
                }catch(Exception e){
                }
                // Invalid record id: stop without committing
                if(rid_l==null)
                    break;
                // Splitting on the closing tags leaves each piece with its opening tag. For
                // example, "<f0>x</f0><f1>y</f1></dr>" yields "<f0>x" and "<f1>y", and the
                // trailing empty piece is dropped by split.
                String regExSeparators = "</t>|</f[0-9]+>|</dr>";
                Pattern p = Pattern.compile(regExSeparators);
                for(String s:p.split(recordDetails_str)){
                }
                if(operation==MODE_DECRYPT)
                    if(a_name!=null && !a_name.equals(""))
                        restoreSection(callerActivity, db, a_name, rid_l, p.split(recordDetails_str), deleteAllBeforeInsert);
            }//while
            // line is null only when readLine reached end of file; a break leaves the offending
            // line in it.
            isEof = line==null;
            if(isEof)
                db.getWritableDatabase().setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
            isEof=false;
        }finally{
            // endTransaction rolls back unless setTransactionSuccessful ran, so this finally is
            // what undoes a failed restore.
            db.getWritableDatabase().endTransaction();
        }

        try {
            // Reminders are rebuilt from whatever the database now holds, whether the restore
            // committed or rolled back.
            ReminderScheduler rs = new ReminderScheduler();
            rs.rescheduleAll(callerActivity, db);
        } catch(Exception e){
            e.printStackTrace();
        }

        try {
            // Both sync slots, 1 and 2, get the current time as their last update.
            WebCalSyncTimes ra = new WebCalSyncTimes();
            ra.saveLastUpdateTime(
                    callerActivity,
                    System.currentTimeMillis(),
                    1
            );
            ra.saveLastUpdateTime(
                    callerActivity,
                    System.currentTimeMillis(),
                    2
            );
        } catch(Exception e){
            e.printStackTrace();
        }

        try {
            // The streams are closed only after the transaction ends; close errors are ignored.
            if(cis!=null)
                cis.close();
            if(fis!=null)
                fis.close();
        }catch(Exception ex){}

        return isEof;
    }

    public static String base64Encode(String s) {
        // NO_WRAP keeps the output on one line, which the header line needs.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

}
