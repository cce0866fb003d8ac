/*
 * Fixes three locations when constructed: the app's data dir, and the SeasonHit/Data folder and
 * zip on external storage. The last two need the storage permissions that PermissionHelper checks.
 * backupData empties the folder, copies each given file into it and streams each copy into a new
 * zip. restoreData reads that same folder and sorts the files back by extension, so a restore
 * works from the folder, not from the zip; unzip can refill the folder from a zip first. Backup
 * and restore log their errors and carry on, while unzip throws them.
 */
package com.obvenia.xakerd.seasonhit.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Local backup on external storage: the database and the preferences file are copied into
 * SeasonHit/Data and zipped to SeasonHit/DataBackup.zip (the file the Drive backup uploads); a
 * restore copies SeasonHit/Data back into the app's data dir.
 */
public class BackupUtils {
    private final Context context;
    private final File dataDir;
    private final File backupDir;
    private final File backupZip;

    public BackupUtils(Context context) {
        this.context = context;
        // This is the parent of databases and shared_prefs, which restoreData writes into.
        this.dataDir = new File(context.getApplicationInfo().dataDir);
        File folder = new File(Environment.getExternalStorageDirectory(), "SeasonHit");
        this.backupDir = new File(folder, "Data");
        this.backupZip = new File(folder, "DataBackup.zip");
    }

    /**
     * Both paths are relative to the app's data dir. A file that does not exist yet is left out;
     * what an earlier backup left in SeasonHit/Data is removed first.
     */
    public void backupData(String dbPath, String prefsPath) {
        try {
            backupDir.mkdirs();
            File[] old = backupDir.listFiles();
            // listFiles gives null when the folder cannot be read, and the loop then treats it as
            // empty. delete removes plain files; a subfolder with files in it stays.
            for (int i = 0; old != null && i < old.length; i++) {
                old[i].delete();
            }
            // Opening the zip cuts the old archive to nothing, so it holds only this backup's
            // files.
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backupZip));
            try {
                for (String path : new String[]{dbPath, prefsPath}) {
                    File source = new File(dataDir, path);
                    if (source.exists()) {
                        // Only the file name is kept, so both folder and zip are flat. Two paths
                        // ending in the same name would overwrite each other.
                        File copy = new File(backupDir, source.getName());
                        copyFile(source, copy);
                        // The entry is written from the fresh copy, so the folder and the zip hold
                        // the same bytes.
                        zip.putNextEntry(new ZipEntry(copy.getName()));
                        InputStream in = new FileInputStream(copy);
                        try {
                            copy(in, zip);
                        } finally {
                            in.close();
                        }
                        zip.closeEntry();
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            // A failure ends the backup at that point. The caller gets no signal, and the folder
            // or zip may hold only some of the files.
            Log.e("BackupUtils", "backup failed", e);
        }
    }

    /** Extracts every entry of zip (a backup's flat list of files) into dir. */
    public void unzip(File zip, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Each entry is written in full: ZipInputStream reads only up to the end of the
                // current entry, and write creates any folders the name contains.
                write(in, new File(dir, entry.getName()));
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies SeasonHit/Data back: preferences files (.xml) into shared_prefs, only when
     * withPreferences, and the database into databases. True when at least one file was restored.
     */
    public boolean restoreData(boolean withPreferences) {
        boolean restored = false;
        File[] files = backupDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            // The extension picks the target: MyPreferences.xml goes to shared_prefs, and any
            // other file, such as the database, goes to databases.
            boolean preferences = name.endsWith(".xml");
            if (preferences && !withPreferences) {
                continue;
            }
            File target = new File(dataDir, (preferences ? "shared_prefs/" : "databases/") + name);
            try {
                copyFile(files[i], target);
                restored = true;
                if (preferences) {
                    // Reloads the cached preferences from the restored file, so that the next
                    // write does not put the old values back.
                    context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_MULTI_PROCESS);
                } else {
                    // A journal of the replaced database must not be applied to the restored one.
                    new File(target.getPath() + "-journal").delete();
                    new File(target.getPath() + "-wal").delete();
                    new File(target.getPath() + "-shm").delete();
                }
            } catch (IOException e) {
                // A file that fails is skipped and the rest are still tried. The result is true if
                // any file succeeded.
                Log.e("BackupUtils", "restore of " + name + " failed", e);
            }
        }
        return restored;
    }

    private static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            write(in, target);
        } finally {
            in.close();
        }
    }

    /** Writes what is left of in to target, making its folder when missing. */
    private static void write(InputStream in, File target) throws IOException {
        // The target must have a parent folder, and every path built in this class has one.
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        // Stops at -1, the end of the stream. read returns 0 only for a zero-length buffer, which
        // this 4096-byte one never is.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
