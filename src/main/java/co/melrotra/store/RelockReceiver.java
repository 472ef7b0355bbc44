/*
 * Receives the relock broadcast that the scheduled alarm fires and, only when the action matches,
 * lets the device-owner policy relock the kiosk or reschedule the check.
 */
package co.melrotra.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Fires when a timed kiosk unlock expires.
public class RelockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DeviceOwnerPolicy.RELOCK_ACTION.equals(intent.getAction())) {
            DeviceOwnerPolicy.relockIfDue(context);
        }
    }
}
