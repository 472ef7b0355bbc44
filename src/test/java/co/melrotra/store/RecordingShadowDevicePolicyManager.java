/*
 * Extends Robolectric's device policy shadow so that status-bar, keyguard, global-setting and
 * device-owner-clearing calls are recorded in static fields that tests read after driving the app.
 * The fields are static and shared by every instance, so a test calls clear before it acts.
 */
package co.melrotra.store;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** Robolectric's policy manager, plus a record of the calls that it leaves out. */
@Implements(DevicePolicyManager.class)
public class RecordingShadowDevicePolicyManager extends ShadowDevicePolicyManager {
    /**
     * Boxed so that null means the call never happened, which a false argument would not show.
     */
    public static Boolean statusBarDisabled;
    public static Boolean keyguardDisabled;
    public static String ownerCleared;
    /**
     * Holds only the last value written for each setting name.
     */
    public static final Map<String, String> globalSettings = new HashMap<>();

    public static void clear() {
        statusBarDisabled = null;
        keyguardDisabled = null;
        ownerCleared = null;
        globalSettings.clear();
    }

    @Implementation
    protected boolean setStatusBarDisabled(ComponentName admin, boolean disabled) {
        statusBarDisabled = disabled;
        return true;
    }

    @Implementation
    protected boolean setKeyguardDisabled(ComponentName admin, boolean disabled) {
        keyguardDisabled = disabled;
        return true;
    }

    @Implementation
    protected void setGlobalSetting(ComponentName admin, String setting, String value) {
        globalSettings.put(setting, value);
    }

    @Implementation
    protected void clearDeviceOwnerApp(String packageName) {
        ownerCleared = packageName;
    }
}
