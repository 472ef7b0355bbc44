package co.melrotra.store.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import co.melrotra.store.KioskController;

/**
 * Receives the PackageInstaller session status.
 *
 *  - STATUS_PENDING_USER_ACTION carries the system confirm-install prompt;
 *    it is launched from here after the kiosk lock is released.
 *  - Any other non-success status is logged and kept in
 *    {@link #failureMessage}.
 */
public class InstallReceiver extends BroadcastReceiver {

    /** Why the last install failed; null until a failure is reported. */
    static volatile String failureMessage = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without a status is treated as a failure.
        int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        );

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The typed overload exists only from Android 13 on; older versions use the untyped
            // call.
            Intent confirm =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirm intent nothing is launched and the kiosk lock stays on.
            if (confirm == null) return;
            // Release the kiosk lock before showing the system prompt.
            KioskController.relock();
            // Required to start an activity from a receiver's non-activity context.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirm);
            return;
        }

        // Success does not clear failureMessage, so a stale message from an earlier failure
        // survives.
        if (status != PackageInstaller.STATUS_SUCCESS) {
            String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // A null or empty system message becomes e.g. "Android didn't install the update
            // (status 1)".
            failureMessage = (statusMessage != null && !statusMessage.isEmpty())
                ? statusMessage
                : "Android didn't install the update (status " + status + ")";
            Log.w("NoposUpdate", "install failed: " + failureMessage);
        }
    }
}
