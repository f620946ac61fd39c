package com.obtevio.cadrebible.legacy;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.obtevio.cadrebible.util.RequestCallback;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;

/**
 * Restores user data from a Legacy backup file.
 */
public class BackupManager {
    /**
     * Uses "/bible" on external storage if it exists, otherwise "/cadrebible", even when that
     * folder does not exist either.
     */
    public static String getBackupDirectory() {
        String dir = Environment.getExternalStorageDirectory() + "/bible";

        try {
            if (!new File(dir).exists())
                dir = Environment.getExternalStorageDirectory() + "/cadrebible";
        } catch (Exception e2) {
            // Just in case
        }

        return dir;
    }

    /**
     * Starts a restore from the backup file if one exists.
     * @param context Context used for the dialogs
     * @param handler Handler that runs the dialogs and the restore task
     * @param hasBackupFile If true, the restore starts without confirmation and a missing file is reported
     * @param listener Notified when the restore starts or is finished; may be null
     */
    public static void startRestore(Context context, Handler handler, boolean hasBackupFile, RequestCallback listener) {
        // Never null here; getBackupFile always returns a File.
        File backupFile = getBackupFile();

        if (backupFile == null || !backupFile.exists()) {
            if (listener != null) {
                // Without a file the listener is told the work is complete right away.
                listener.onComplete();
            }
            if (hasBackupFile) {
                // A missing file is reported only when the caller expected one.
                handler.post(new NoBackupDialog(context));
            }
        } else {
            if (hasBackupFile) {
                // The restore starts at once, without the confirmation dialogs.
                handler.post(new RestoreTaskStarter(context, handler, listener));
            } else {
                handler.post(new RestoreConfirmDialog(context, handler, listener));
            }
        }
    }

    /**
     * Prefers "backup_auto" and falls back to "backup". The fallback is returned even if it does
     * not exist.
     */
    public static File getBackupFile() {
        String dir = getBackupDirectory();

        File backupFile = new File(dir + "/backup_auto");
        if (backupFile == null || !backupFile.exists()) {
            backupFile = new File(dir + "/backup");
        }

        return backupFile;
    }

    /**
     * If the path does not exist, keeps only its file name and looks for it in the library
     * directory.
     */
    static String resolvePath(String backupPath) {
        try {
            File start = new File(backupPath);

            if (!start.exists()) {
                backupPath = Utils.getLibraryDirectory() + File.separator + backupPath.substring(backupPath.lastIndexOf(File.separator) + 1);
            }
        } catch (Exception e) {
            // Just in case
        }

        return backupPath;
    }
}
