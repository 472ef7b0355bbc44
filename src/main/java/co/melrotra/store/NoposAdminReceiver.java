/*
 * The app's device-admin component. When the app becomes device owner, or when provisioning
 * completes, the kiosk policy is applied; provisioning's admin extras are stored first.
 */
package co.melrotra.store;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

public class NoposAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {
        DeviceOwnerPolicy.applyPolicy(context);
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        DeviceOwnerPolicy.storeProvisioning(context, (PersistableBundle)
            intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE));
        DeviceOwnerPolicy.applyPolicy(context);
    }
}
