/*
 * Handles the reply to the account restore request, taking the first response entry as the path of
 * a downloaded file. An empty or missing file is reported as invalid account information.
 * Otherwise the file is copied into the backup directory as backup_auto, and
 * BackupManager.startRestore runs with confirmation required and no listener. Errors, including a
 * failed copy, are posted as a toast on AccountRestore's handler.
 */
package com.obtevio.cadrebible.legacy;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.ResponseCallback;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;

class RestoreCallback implements ResponseCallback {
    @Override
    public void onProgress(float progress) {
        // Ignore this
    }

    @Override
    public void onError(Exception exc) {
        AccountRestore.handler.post(new RestoreErrorToast(this, exc));
    }

    @Override
    public void onResponseReceived(String[] responses) {
        File source = new File(responses[0]);

        if (source.length() == 0) {
            Exception e = new Exception(AccountRestore.context.getString(R.string.account_info_invalid));
            onError(e);
        } else {
            // backup_auto is the name getBackupFile prefers, so the copied file is the one the
            // restore will use.
            String dest = BackupManager.getBackupDirectory() + File.separator + "backup_auto";
            File target = new File(dest);

            try {
                Utils.copyFile(source, target);

                BackupManager.startRestore(AccountRestore.context, AccountRestore.handler, false, null);
                AccountRestore.handler.post(new RestoreSuccessToast());
            } catch (Exception e) {
                onError(e);
            }
        }
    }
}
