/*
 * Applies and removes device-owner restrictions for the kiosk and runs a timed unlock window,
 * stored as an absolute deadline in the shared "nopos" preferences. unlockKiosk writes the
 * deadline and relockKiosk removes it; both reapply the whole policy, which sets Wi-Fi and
 * Bluetooth configuration and the status bar by unlock state and ends in scheduleRelock.
 * scheduleRelock arms a main-thread delayed runnable and an RTC wakeup alarm, and either one calls
 * relockIfDue, which relocks once the deadline has passed and otherwise reschedules. The class
 * also stores provisioning extras, checks manager PINs against salted PBKDF2 hashes and counts
 * rapid kiosk restarts.
 */
package co.melrotra.store;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

// Device-owner policy for the kiosk. Each restriction is applied on its own;
// failures are logged and skipped.
public abstract class DeviceOwnerPolicy {
    private static final String TAG = "NoposDeviceOwner";
    public static final String RELOCK_ACTION = "co.melrotra.store.RELOCK";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Application context used by relockRunnable; set by applyPolicy and scheduleRelock, and null
     * until one of them runs, which relockIfDue tolerates.
     */
    private static Context appContext;

    public static ComponentName getAdminComponent(Context context) {
        return new ComponentName(context, NoposAdminReceiver.class);
    }

    public static boolean isDeviceOwner(Context context) {
        // Any runtime failure, or a missing service, reads as not being device owner.
        try {
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            if (dpm != null && dpm.isDeviceOwnerApp(context.getPackageName())) {
                return true;
            }
        } catch (RuntimeException e) {
            // Treat a DPM failure as "not provisioned".
        }
        return false;
    }

    public static boolean isKioskLocked(Context context) {
        // Non-owners are neither locked nor unlocked; an owner is locked whenever no unlock window
        // is active.
        return isDeviceOwner(context) && !isUnlocked(context);
    }

    public static boolean isUnlocked(Context context) {
        // The deadline is exclusive, and a missing deadline (0) never counts as unlocked.
        return isDeviceOwner(context)
            && System.currentTimeMillis() < getUnlockUntil(context);
    }

    public static long getUnlockUntil(Context context) {
        return getPreferences(context).getLong("kioskUnlockUntil", 0L);
    }

    public static void applyPolicy(Context context) {
        // appContext is recorded even for non-owners, before the early return.
        appContext = context.getApplicationContext();
        if (!isDeviceOwner(context)) return;

        DevicePolicyManager dpm = getDevicePolicyManager(context);
        ComponentName admin = getAdminComponent(context);
        String packageName = context.getPackageName();
        // Read once, so every lambda below applies the policy for the same moment.
        boolean unlocked = isUnlocked(context);

        // Only this package may enter device-owner lock task mode.
        runSafely("lock task packages", () ->
            dpm.setLockTaskPackages(admin, new String[] { packageName }));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Setting the features to only global actions keeps the power menu available and every
            // other lock-task feature off.
            runSafely("lock task features", () ->
                dpm.setLockTaskFeatures(admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS));
        }
        // The alias is enabled before it is made the persistent preferred HOME activity, so the
        // home key leads into this app.
        runSafely("home", () -> {
            KioskController.setHomeAliasEnabled(context, true);
            IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addCategory(Intent.CATEGORY_DEFAULT);
            dpm.addPersistentPreferredActivity(admin, home,
                KioskController.getHomeAliasComponent(context));
        });
        for (String restriction : RESTRICTIONS) {
            // Debuggable builds skip the debugging restriction, so debugging stays available on
            // them.
            if (UserManager.DISALLOW_DEBUGGING_FEATURES.equals(restriction)
                && isDebuggable(context)) continue;
            runSafely(restriction, () ->
                dpm.addUserRestriction(admin, restriction));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runSafely("unknown sources", () -> dpm.addUserRestriction(admin,
                UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY));
        }
        // Unlocked clears the Wi-Fi and Bluetooth configuration restrictions so settings can be
        // changed; locked adds them back.
        for (String restriction : NETWORK_RESTRICTIONS) {
            runSafely(restriction, () -> {
                if (unlocked) dpm.clearUserRestriction(admin, restriction);
                else dpm.addUserRestriction(admin, restriction);
            });
        }
        // The status bar is disabled only while locked, but the keyguard is disabled in both
        // states.
        runSafely("status bar", () ->
            dpm.setStatusBarDisabled(admin, !unlocked));
        runSafely("keyguard", () -> dpm.setKeyguardDisabled(admin, true));
        // The OR of the three plug types keeps the screen on with any charger; turning keepAwake
        // off does not reset it here, only removeDeviceOwner writes "0".
        if (getPreferences(context).getBoolean("keepAwake", true)) {
            runSafely("stay on", () -> dpm.setGlobalSetting(admin,
                "stay_on_while_plugged_in", String.valueOf(
                    BatteryManager.BATTERY_PLUGGED_AC
                        | BatteryManager.BATTERY_PLUGGED_USB
                        | BatteryManager.BATTERY_PLUGGED_WIRELESS)));
        }
        grantPermission(context, dpm, admin, "android.permission.CAMERA");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            grantPermission(context, dpm, admin,
                "android.permission.POST_NOTIFICATIONS");
        }
        if (Build.VERSION.SDK_INT >= 37) {
            // On API 37+ the local-network permission is put back to its default grant state
            // rather than granted, leaving it to the normal permission flow.
            runSafely("local network", () ->
                dpm.setPermissionGrantState(admin, context.getPackageName(),
                    "android.permission.ACCESS_LOCAL_NETWORK",
                    DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT));
        }
        // Runs last, so the relock timers match the deadline just stored, or are cancelled when
        // there is none.
        scheduleRelock(context);
    }

    public static JSONObject unlockKiosk(Context context, int minutes, String by) {
        if (!isDeviceOwner(context)) {
            throw new IllegalStateException("This tablet isn't locked by NoPOS");
        }
        // The duration is clamped to 1–60 minutes: 0 becomes 1, 90 becomes 60, and 5 sets the
        // deadline to now plus 300000 ms.
        int safeMinutes = Math.max(1, Math.min(60, minutes));
        // commit blocks until the deadline and the unlocking name are written; a null name is
        // stored as an empty string.
        getPreferences(context).edit()
            .putLong("kioskUnlockUntil",
                System.currentTimeMillis() + safeMinutes * 60_000L)
            .putString("kioskUnlockBy", by == null ? "" : by)
            .commit();
        applyPolicy(context);
        // refreshActivityLock posts to the main thread, so this method may be called from any
        // thread.
        refreshActivityLock();
        return getStatusJson(context);
    }

    public static JSONObject relockKiosk(Context context) {
        if (!isDeviceOwner(context)) {
            throw new IllegalStateException("This tablet isn't locked by NoPOS");
        }
        // With both keys removed getUnlockUntil returns 0, which isUnlocked reads as locked and
        // scheduleRelock reads as no window, cancelling the alarm.
        getPreferences(context).edit()
            .remove("kioskUnlockUntil")
            .remove("kioskUnlockBy")
            .commit();
        applyPolicy(context);
        refreshActivityLock();
        // Brings the app back in front after the policy and lock task are reapplied.
        bringToFront(context);
        return getStatusJson(context);
    }

    /**
     * Example: an unlocked owner gives owner true, locked false, plus until and by; a non-owner
     * gives only owner false. A failing put leaves the object partly filled.
     */
    public static JSONObject getStatusJson(Context context) {
        JSONObject result = new JSONObject();
        boolean owner = isDeviceOwner(context);
        try {
            result.put("owner", owner);
            if (owner) {
                boolean unlocked = isUnlocked(context);
                result.put("locked", !unlocked);
                if (unlocked) {
                    result.put("until", getUnlockUntil(context));
                    result.put("by", getPreferences(context)
                        .getString("kioskUnlockBy", ""));
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    // Clears every policy, then gives up device ownership on the main thread.
    public static void removeDeviceOwner(Context context) {
        // Preferences and timers are cleared first, so a relock firing during removal finds no
        // deadline and cannot reapply the policy.
        if (!isDeviceOwner(context)) {
            throw new IllegalStateException("This tablet isn't locked by NoPOS");
        }
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        ComponentName admin = getAdminComponent(context);
        String packageName = context.getPackageName();
        getPreferences(context).edit()
            .remove("kioskUnlockUntil").remove("kioskUnlockBy").remove("kioskManagers")
            .commit();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) alarms.cancel(getRelockIntent(context));
        mainHandler.removeCallbacks(relockRunnable);
        // Every restriction applyPolicy can add is cleared, whatever the current unlock state.
        for (String restriction : RESTRICTIONS) {
            runSafely("clear " + restriction, () ->
                dpm.clearUserRestriction(admin, restriction));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runSafely(
            "clear unknown sources", () -> dpm.clearUserRestriction(admin,
                UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY));
        for (String restriction : NETWORK_RESTRICTIONS) {
            runSafely("clear " + restriction, () ->
                dpm.clearUserRestriction(admin, restriction));
        }
        runSafely("status bar", () -> dpm.setStatusBarDisabled(admin, false));
        runSafely("keyguard", () -> dpm.setKeyguardDisabled(admin, false));
        runSafely("stay on", () -> dpm.setGlobalSetting(
            admin, "stay_on_while_plugged_in", "0"));
        runSafely("home", () ->
            dpm.clearPackagePersistentPreferredActivities(admin, packageName));
        runSafely("home alias", () -> KioskController.setHomeAliasEnabled(context, false));

        // Stopping lock task and emptying the lock-task packages come before giving up ownership,
        // because both need the admin rights that clearDeviceOwnerApp ends.
        Runnable clear = () -> {
            Activity activity = KioskController.currentActivity();
            if (activity != null && KioskController.getLockTaskState(activity)
                != ActivityManager.LOCK_TASK_MODE_NONE) {
                runSafely("stop lock task", activity::stopLockTask);
            }
            runSafely("lock task packages", () ->
                dpm.setLockTaskPackages(admin, new String[0]));
            runSafely("clear device owner", () -> dpm.clearDeviceOwnerApp(packageName));
        };
        // Runs at once on the main thread, otherwise it is posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) clear.run();
        else mainHandler.post(clear);
    }

    static JSONObject getProvisionInfo(Context context) {
        SharedPreferences p = getPreferences(context);
        // Returns null only when neither cloud nor code is stored; a stored store name alone does
        // not count.
        if (!p.contains("provisionCloud") && !p.contains("provisionCode")) return null;
        JSONObject info = new JSONObject();
        try {
            if (p.contains("provisionCloud")) info.put("cloud", p.getString("provisionCloud", ""));
            if (p.contains("provisionCode")) info.put("code", p.getString("provisionCode", ""));
            if (p.contains("provisionStore")) info.put("store", p.getString("provisionStore", ""));
        } catch (Exception ignored) {}
        return info;
    }

    static void clearProvisioning(Context context) {
        getPreferences(context)
            .edit()
            .remove("provisionCloud")
            .remove("provisionCode")
            .remove("provisionStore")
            .apply();
    }

    // Stores the provisioning extras, keeping only values that pass validation.
    static void storeProvisioning(Context context, PersistableBundle managed) {
        // A rejected value is skipped and leaves any earlier stored value in place. The cloud must
        // be http or https with 1–200 non-space characters; the code is two groups of four letters
        // or digits with an optional hyphen, e.g. "AB12-CD34"; the store is any text up to 80
        // characters.
        if (managed == null) return;
        SharedPreferences.Editor editor = getPreferences(context).edit();
        String cloud = managed.getString("nopos_cloud");
        String code = managed.getString("nopos_code");
        String store = managed.getString("nopos_store");
        if (cloud != null && cloud.matches("^https?://[^\\s]{1,200}$")) {
            editor.putString("provisionCloud", cloud);
        }
        if (code != null && code.matches("^[A-Za-z0-9]{4}-?[A-Za-z0-9]{4}$")) {
            editor.putString("provisionCode", code);
        }
        if (store != null && store.length() <= 80) {
            editor.putString("provisionStore", store);
        }
        editor.commit();
    }

    // Brings MainActivity to the front, in a new task or by reordering it.
    public static void bringToFront(Context context) {
        // A failed launch is logged by runSafely instead of thrown.
        runSafely("bring to front", () -> context.startActivity(
            new Intent(context, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
    }

    public static void bringToFrontIfLockTaskMissing(Context context) {
        // Only brings the app to the front when the kiosk should be locked but no lock task is
        // active; it does not start lock task itself.
        if (isKioskLocked(context)
            && KioskController.getLockTaskState(context)
                == ActivityManager.LOCK_TASK_MODE_NONE) {
            bringToFront(context);
        }
    }

    // Stores the manager list if it parses as a JSON array.
    public static void setKioskManagers(Context context, String json) {
        if (!isDeviceOwner(context)) return;
        // The text is checked only as a JSON array; entry fields are not validated until
        // checkManagerPin reads them.
        try { new JSONArray(json); } catch (Exception e) { return; }
        getPreferences(context).edit().putString("kioskManagers", json).apply();
    }

    static String checkManagerPin(Context context, String pin) {
        // Anything other than 4 to 8 digits is rejected without reading preferences.
        if (pin == null || !pin.matches("^\\d{4,8}$")) return null;
        try {
            JSONArray managers = new JSONArray(
                getPreferences(context).getString("kioskManagers", "[]"));
            if (managers.length() == 0) {
                // Without configured managers no PIN is accepted.
                return null;
            }
            // An entry matches when its digits (default 4) equal the PIN length and the derived
            // hash equals its stored hash; the first match returns its name, default "manager". A
            // malformed entry throws, is logged, and ends the search with null, so later entries
            // are not tried.
            for (int index = 0; index < managers.length(); ++index) {
                JSONObject manager = managers.getJSONObject(index);
                if (manager.optInt("digits", 4) == pin.length()
                    && derivePinHash(pin, manager.getString("salt"))
                        .equals(manager.getString("hash"))) {
                    return manager.optString("name", "manager");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "manager PIN check: " + e);
        }
        return null;
    }

    // Records a kiosk start; true when this is at least the fourth start
    // within three minutes.
    static boolean recordKioskStart(Context context) {
        // Non-owners never record a start and always get false.
        if (!isDeviceOwner(context)) return false;
        long now = System.currentTimeMillis();
        StringBuilder stored = new StringBuilder();
        int recent = 0;
        // An empty list splits into one empty item that fails to parse and is skipped; entries
        // 180000 ms or older are dropped and not written back.
        for (String item : getPreferences(context)
            .getString("kioskStarts", "").split(",")) {
            try {
                long started = Long.parseLong(item);
                if (now - started < 180_000) {
                    stored.append(started).append(',');
                    ++recent;
                }
            } catch (NumberFormatException ignored) {}
        }
        stored.append(now);
        getPreferences(context).edit()
            .putString("kioskStarts", stored.toString()).commit();
        // Example: stored "100000,200000" with now 250000 keeps both, so recent is 2 and 3 >= 4 is
        // false; one more start within the window returns true.
        return recent + 1 >= 4;
    }

    static void clearKioskStarts(Context context) {
        getPreferences(context).edit().remove("kioskStarts").apply();
    }

    // PBKDF2-HMAC-SHA256, one block, 50000 iterations, URL-safe Base64.
    static String derivePinHash(String pin, String salt)
        throws InvalidKeyException, NoSuchAlgorithmException {
        // The PIN is the HMAC key and the salt is the message, as in PBKDF2.
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(pin.getBytes(StandardCharsets.UTF_8),
            "HmacSHA256"));
        hmac.update(salt.getBytes(StandardCharsets.UTF_8));
        // The first block is HMAC(salt followed by block index 1); doFinal resets the Mac with its
        // key, so each later doFinal hashes only the previous block.
        byte[] block = hmac.doFinal(new byte[] { 0, 0, 0, 1 });
        byte[] derived = block.clone();
        for (int iteration = 1; iteration < 50_000; ++iteration) {
            block = hmac.doFinal(block);
            for (int index = 0; index < derived.length; ++index) {
                // XOR of all 50000 blocks forms the 32-byte result.
                derived[index] ^= block[index];
            }
        }
        // 32 bytes encode to 43 characters without padding or line breaks.
        return Base64.encodeToString(derived, Base64.URL_SAFE | Base64.NO_PADDING
            | Base64.NO_WRAP);
    }

    private static void grantPermission(Context context,
                                        DevicePolicyManager dpm,
                                        ComponentName admin,
                                        String permission) {
        runSafely("grant " + permission, () -> {
            // A false return means the grant was refused; it is logged, while a thrown error is
            // logged by runSafely.
            if (!dpm.setPermissionGrantState(
                admin, context.getPackageName(), permission,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                Log.w(TAG, "grant " + permission +
                    ": Android refused (NoPOS asks for it on screen instead)");
            }
        });
    }

    /**
     * Added by every applyPolicy call regardless of unlock state, and cleared only by
     * removeDeviceOwner.
     */
    private static final String[] RESTRICTIONS = {
        UserManager.DISALLOW_FACTORY_RESET,
        UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_ADD_USER,
        UserManager.DISALLOW_USB_FILE_TRANSFER,
        UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        UserManager.DISALLOW_DEBUGGING_FEATURES
    };
    /**
     * Added while locked and cleared while unlocked by applyPolicy.
     */
    private static final String[] NETWORK_RESTRICTIONS = {
        UserManager.DISALLOW_CONFIG_WIFI,
        UserManager.DISALLOW_CONFIG_BLUETOOTH
    };

    /**
     * Uses appContext, since no context is at hand when the handler fires.
     */
    private static final Runnable relockRunnable = () -> relockIfDue(appContext);

    private static SharedPreferences getPreferences(Context context) {
        return KioskController.getPreferences(context);
    }

    static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private static PendingIntent getRelockIntent(Context context) {
        // The same request code, component and action give the same PendingIntent each time, so
        // FLAG_UPDATE_CURRENT reuses it and cancel finds the one already set.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, RelockReceiver.class)
                .setAction(RELOCK_ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void scheduleRelock(Context context) {
        appContext = context.getApplicationContext();
        // Any earlier runnable is removed first, so only one delayed relock is pending at a time.
        mainHandler.removeCallbacks(relockRunnable);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long until = getUnlockUntil(context);
        // No deadline or no ownership cancels the alarm and leaves no runnable.
        if (until == 0L || !isDeviceOwner(context)) {
            if (alarms != null) alarms.cancel(getRelockIntent(context));
            return;
        }
        // A past deadline gives delay 0; the extra 500 ms keeps the runnable from checking a
        // moment before the deadline, which would only reschedule.
        long delay = Math.max(0L, until - System.currentTimeMillis());
        mainHandler.postDelayed(relockRunnable, delay + 500L);
        if (alarms != null) {
            // The alarm backs up the handler: RTC_WAKEUP wakes the device, and the 60000 ms window
            // lets delivery fall up to a minute after the deadline.
            runSafely("relock alarm", () -> alarms.setWindow(
                AlarmManager.RTC_WAKEUP, until, 60_000L, getRelockIntent(context)));
        }
    }

    public static void relockIfDue(Context context) {
        if (context == null || !isDeviceOwner(context)) return;
        long until = getUnlockUntil(context);
        // Example: a deadline of 0 or one still ahead only reschedules, and one already passed
        // relocks, which removes the deadline and so cancels the timers.
        if (until != 0L && System.currentTimeMillis() >= until) {
            relockKiosk(context);
        } else {
            scheduleRelock(context);
        }
    }

    public static void syncLockTask(Activity activity) {
        if (!isDeviceOwner(activity)) return;
        int state = KioskController.getLockTaskState(activity);
        // Starts lock task while locked and stops it while unlocked, touching it only when the
        // current state differs.
        if (isKioskLocked(activity)) {
            if (state == ActivityManager.LOCK_TASK_MODE_NONE) {
                runSafely("start lock task", activity::startLockTask);
            }
        } else if (state != ActivityManager.LOCK_TASK_MODE_NONE) {
            runSafely("stop lock task", activity::stopLockTask);
        }
    }

    private static void refreshActivityLock() {
        // Posted to the main thread so callers on other threads can use it; a finishing or
        // collected activity is skipped.
        mainHandler.post(() -> {
            Activity activity = KioskController.currentActivity();
            if (activity != null && !activity.isFinishing()) syncLockTask(activity);
        });
    }

    private static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private interface SafeAction {
        void run();
    }

    private static void runSafely(String label, SafeAction action) {
        try {
            // Catching Throwable keeps even errors from one action from stopping the steps after
            // it.
            action.run();
        } catch (Throwable t) {
            Log.w(TAG, label + ": " + t);
        }
    }
}
