/*
 * Handles the broadcast that PackageInstaller sends for an install session. Final statuses are
 * forwarded to MainActivity.nativeOnInstallResult, and a pending-user-action status instead
 * launches the system confirmation intent that the broadcast carries.
 */
package com.alrimex.npgo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives PackageInstaller results and, when confirmation is needed, launches it. */
public final class InstallResultReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_RESULT = "com.alrimex.npgo.INSTALL_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent == null || !ACTION_INSTALL_RESULT.equals(intent.getAction())) {
            return;
        }
        // A missing status extra is treated as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                MainActivity.nativeOnInstallResult(PackageInstaller.STATUS_FAILURE);
                return;
            }
            // NEW_TASK is required to start an activity from a receiver's non-activity context.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the confirmation screen cannot be shown, report failure
            // instead of leaving the install pending.
            try {
                context.startActivity(confirm);
            } catch (RuntimeException error) {
                MainActivity.nativeOnInstallResult(PackageInstaller.STATUS_FAILURE);
            }
            // Nothing is reported here; the final status comes in a later broadcast once the user
            // answers the confirmation.
            return;
        }
        MainActivity.nativeOnInstallResult(status);
    }
}
