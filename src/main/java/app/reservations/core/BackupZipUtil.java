/*
 * Builds and restores backup zips. createBackup writes a timestamp line into info.dat under
 * rootPath, zips each listed path and then info.dat through addToZip, and deletes info.dat again.
 * extractZip reads a zip through a content Uri into a destination folder, either restoring every
 * file entry or pulling out only info.dat. Any entry whose canonical path falls outside the
 * destination is dropped by isWithin. The two MODE values select the extract behaviour.
 */
package app.reservations.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupZipUtil {

    /**
     * extractMode value that writes only the info.dat entry and ends the entry loop right after
     * it.
     */
    public static int MODE_INFO_ONLY = 1;
    /**
     * extractMode value that creates directory entries as folders and writes every file entry.
     */
    public static int MODE_FILES_ONLY = 2;

    /**
     * Directories recurse with their own entry name as the prefix, so a dir "db" holding "a.db"
     * becomes entry "db/a.db". Empty directories add no entry, and null or missing files are
     * skipped. A file that can't be read or written into the zip throws, so the backup fails.
     */
    public static void addToZip(ZipOutputStream zipOut, File file, String path) throws IOException {
        try {
            if (null != file && file.exists()) {
                // A non-empty path turns the name into "path/name", so nesting builds up one level
                // per recursive call.
                String entryName = file.getName();
                if( null != path && !path.isEmpty())
                    entryName = path + "/" + file.getName();
                if (!file.isDirectory()) {
                    // 1 KB copy buffer, reused for every chunk of this file.
                    byte[] input = new byte[1024];
                    FileInputStream fi = new FileInputStream(file);
                    try {
                    ZipEntry ze = new ZipEntry(entryName);
                    // The entry is opened before any bytes are written; closeEntry below ends it
                    // so the next putNextEntry starts cleanly.
                    zipOut.putNextEntry(ze);
                    int len;
                    while ((len = fi.read(input)) > 0) {
                        zipOut.write(input, 0, len);
                    }
                    zipOut.closeEntry();
                    } finally {
                    // Closes the input file even when writing to the zip throws.
                    fi.close();
                    }
                } else {
                    File [] f = file.listFiles();
                    // Each child gets this directory's full entry name as its prefix, so a file x
                    // in "db/sub" becomes "db/sub/x".
                    for(File e:f){
                        String p = entryName;
                        addToZip(zipOut,e,p);
                    }
                }
            }
        } catch (IOException e) {
            // Logs and rethrows, so createBackup's catch still sees the failure and removes the
            // partial zip.
            Log.e("",e.getMessage());
            throw e;
        }
    }

    public static boolean extractZip(Context contxt, Uri zipUri, String zipDest, int extractMode){
        // 16 KB buffer shared by every entry copy in the loop.
        byte[] buf = new byte[16384];
        int size = 0;
        InputStream is = null;
        ZipInputStream zip = null;
        String actualPath = "";
        String actualName = "";
        try {
            File fd = new File(zipDest);
            if( ! fd.exists())
                fd.mkdirs();
            // Canonical form of the destination, used as the base for every containment check
            // below.
            String destRoot = fd.getCanonicalPath();

            is = contxt.getContentResolver().openInputStream(zipUri);

            zip = new ZipInputStream(is);
            ZipEntry ze = null;

            while( (ze = zip.getNextEntry()) != null ){
                // In files-only mode a directory entry only creates a folder, and only inside the
                // destination; it never reaches the file-writing code.
                if( extractMode == MODE_FILES_ONLY && true==ze.isDirectory()){
                    File theDir = new File(zipDest+File.separator+ze.getName());
                    if( isWithin(destRoot, theDir.getCanonicalPath()) )
                        theDir.mkdir();
                    continue;
                }
                String entryName = ze.getName();
                // In info-only mode every entry except info.dat is skipped
                if( extractMode == MODE_INFO_ONLY && !entryName.equals("info.dat"))
                    continue;

                // Canonical resolution collapses "..", so entry "../x" under destination "/data/b"
                // becomes "/data/x", which isWithin rejects.
                String pathName =  new File( zipDest + File.separator + entryName ).getCanonicalPath();
                // The equality check also skips an entry that resolves to the destination folder
                // itself.
                if( !isWithin(destRoot, pathName) || pathName.equals(destRoot) )
                    continue;
                // Name and parent are split on "/", the separator Android uses.
                actualName = pathName.substring(pathName.lastIndexOf("/")+1 );
                actualPath = pathName.substring(0,pathName.lastIndexOf("/")  );

                File path = new File(actualPath);
                path.mkdirs();

                File fileZ = new File(actualPath,actualName);
                // createNewFile leaves an existing file alone; the FileOutputStream below then
                // truncates it, so a restore overwrites old content.
                fileZ.createNewFile();

                FileOutputStream fout = new FileOutputStream(fileZ);
                try {
                // read stops at the end of the current entry, so only this entry's bytes go to the
                // file.
                while( ( size=(zip.read(buf)) ) > 0 )
                    fout.write(buf,0,size);
                } finally {
                fout.close();
                }
                // Once info.dat is written in info-only mode, the loop ends and any later entries
                // are never read.
                if( extractMode == MODE_INFO_ONLY && entryName.equals("info.dat") ){
                    zip.getNextEntry();

                    try {
                        BufferedReader br = new BufferedReader(new FileReader(new File(zipDest + File.separator + entryName)));
                        String line;

                        while ((line = br.readLine()) != null) {
                        }

                        br.close();
                    }catch (IOException ex){}
                    break;
                }
            }

        } catch (Exception ex) {
            // Any failure returns false; files already written before it stay on disk.
            ex.printStackTrace();
            return false;
        } finally {
            try {
                // Closing the ZipInputStream also closes the wrapped stream, so the raw stream is
                // closed only when the zip wrapper was never built.
                if (zip != null) zip.close();
                else if (is != null) is.close();
            } catch (IOException ex) {}
        }
        // Also true when no entry matched, for example an info-only run on a zip with no info.dat.
        return true;
    }

    /**
     * Appending the separator to the base keeps "/data/backup2" from counting as inside
     * "/data/backup"; the base itself counts as inside.
     */
    private static boolean isWithin(String baseCanonical, String pathCanonical) {
        String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
        return pathCanonical.equals(baseCanonical) || pathCanonical.startsWith(prefix);
    }

    /** Returns true once the zip is written whole; on failure the partial zip is deleted and false returned. */
    public static boolean createBackup(String rootPath, String zipFilename, String[] pathComponents){
        FileOutputStream fos = null;
        ZipOutputStream zipOut = null;
        try {
            Date d = new Date();
            String entry = "";
            // Runs once, giving a single line of four-digit year, two-digit month and day, a dash,
            // then hour and minute, ending in a newline.
            for(int i=0;i<1;i++){
                entry+=String.format("%tY%tm%td-%tH%tM", d, d, d, d, d)+"\n";
            }
            // info.dat is written into rootPath itself so it can be added later as a root-level
            // zip entry.
            FileOutputStream fosInfo = new FileOutputStream(rootPath+File.separator+"info.dat");
            try {
            fosInfo.write(entry.getBytes());
            fosInfo.flush();
            } finally {
            fosInfo.close();
            }

            fos = new FileOutputStream(rootPath+File.separator+zipFilename);
            zipOut = new ZipOutputStream(fos);
            // STORED equals 0, so this sets compression level 0 on the stream.
            zipOut.setLevel(ZipOutputStream.STORED);
            for(int i=0;i<pathComponents.length;i++) {
                File file = new File(rootPath+File.separator+pathComponents[i]);
                // An empty prefix puts each component at the zip root under its own name.
                addToZip(zipOut, file, "");
            }
            File f = new File(rootPath+File.separator+"info.dat");
            // info.dat is added last and only then deleted; if an earlier add throws, info.dat
            // stays in rootPath.
            addToZip(zipOut,f,"");
            f.delete();
            zipOut.flush();
            zipOut.close();
            fos.flush();
            fos.close();
            return true;
        }catch(Exception ex){
            // The partial zip is deleted only if its stream was opened; a failure while writing
            // info.dat returns false with no zip to remove.
            if (fos != null) {
                try { if (zipOut != null) zipOut.close(); } catch (IOException e) {}
                try { fos.close(); } catch (IOException e) {}
                new File(rootPath+File.separator+zipFilename).delete();
            }
            Log.e("",ex.getMessage());
            return false;
        }
    }



}
