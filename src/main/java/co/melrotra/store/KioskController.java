/*
 * Runs the kiosk side of the app's activity: window flags and system bars driven by the shared
 * "nopos" preferences, lock-task pinning, and the home alias and home role. startKiosk asks for
 * lock-task mode and arms static flags, and onWindowFocusChanged settles them later by watching
 * the confirmation dialog take and then return focus. onActivityCreate must run for each new
 * activity, because it records the weak reference that relock and DeviceOwnerPolicy use, then
 * either defers to device-owner policy or re-arms a pin from preferences. All state is static,
 * shared by every activity and unsynchronized.
 */
package co.melrotra.store;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.ref.WeakReference;

public abstract class KioskController {

    // Set when startLockTask() is requested; cleared when the pin settles or fails.
    static boolean lockTaskPending = false;

    // True when the window loses focus while a pin request is pending — the
    // lock-task confirmation dialog is up. Focus returning is how we learn the
    // dialog resolved.
    private static boolean confirmDialogShown = false;

    // True when the pin failed: startLockTask() threw, or the task was still
    // not in lock-task mode once the confirmation dialog closed.
    static boolean lockTaskFailed = false;

    // The most recently created activity, held weakly.
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    // Keeps the screen on and hides the system bars according to preferences.
    static void applyWindowMode(Activity activity) {
        // Both switches default to true, so until preferences say otherwise a fresh install keeps
        // the screen on and hides the system bars.
        SharedPreferences preferences = getPreferences(activity);
        if (preferences.getBoolean("keepAwake", true)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // In kiosk mode the bars stay hidden but a swipe shows them briefly; the early return
        // skips the show call below.
        if (preferences.getBoolean("kiosk", true)) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
            return;
        }
        controller.show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Only requests the lock; whether it took effect is learned later through
     * onWindowFocusChanged, or right away in lockTaskFailed if the call throws.
     */
    static void startKiosk(Activity activity) {
        // Nothing to do when a lock task is already active.
        if (getLockTaskState(activity) != ActivityManager.LOCK_TASK_MODE_NONE) return;
        // The flags are reset before the request, because focus loss is only counted as the dialog
        // opening while lockTaskPending is true.
        lockTaskPending  = true;
        confirmDialogShown = false;
        lockTaskFailed   = false;
        try {
            activity.startLockTask();
        } catch (RuntimeException e) {
            // No dialog will open, so the pending state must not linger.
            lockTaskPending = false;
            lockTaskFailed  = true;
        }
    }

    /**
     * Acts on whichever activity onActivityCreate recorded last, and does nothing if none was
     * recorded or it has been garbage-collected.
     */
    public static void relock() {
        Activity activity = currentActivity();
        if (activity != null) relock(activity);
    }

    static Activity currentActivity() {
        return activityRef.get();
    }

    static void relock(Activity activity) {
        // Clearing the pending flag first keeps a later focus change from being read as the dialog
        // closing. Only a screen pin is stopped: a device-owner LOCKED task and no lock at all
        // both return early.
        lockTaskPending = false;
        if (getLockTaskState(activity) != ActivityManager.LOCK_TASK_MODE_PINNED) return;
        try { activity.stopLockTask(); } catch (RuntimeException e) { /* already unlocked */ }
    }

    // Tracks the lock-task confirmation dialog through focus changes: losing
    // focus while a pin is pending means the dialog is up, regaining it means
    // the dialog was answered.
    static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        // Example: pin requested, dialog opens and focus is lost, so confirmDialogShown becomes
        // true; focus returns and the state is read. PINNED gives lockTaskFailed false, NONE
        // (declined) gives true. Focus regained with no earlier loss is ignored.
        if (!lockTaskPending) return;
        if (!hasFocus) { confirmDialogShown = true; return; }
        if (!confirmDialogShown) return;

        lockTaskPending = false;
        lockTaskFailed = getLockTaskState(activity) == ActivityManager.LOCK_TASK_MODE_NONE;
    }

    static boolean isPinEnabled(Context ctx) {
        return getPreferences(ctx).getBoolean("pin", false);
    }

    /**
     * DeviceOwnerPolicy reads and writes the same "nopos" file through this method.
     */
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("nopos", Context.MODE_PRIVATE);
    }

    static int getLockTaskState(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service reads as no lock, so callers such as startKiosk will try to start one.
        if (am == null) return ActivityManager.LOCK_TASK_MODE_NONE;
        return am.getLockTaskModeState();
    }

    static void onActivityCreate(Activity activity) {
        // Recorded before anything else so relock, relockKiosk and removeDeviceOwner can reach
        // this activity later.
        activityRef = new WeakReference<>(activity);
        if (DeviceOwnerPolicy.isDeviceOwner(activity)) {
            // relockIfDue runs first so an expired unlock window is enforced before syncLockTask
            // decides whether to start or stop lock task.
            DeviceOwnerPolicy.relockIfDue(activity);
            DeviceOwnerPolicy.syncLockTask(activity);
            return;
        }
        // Without device ownership, a pin is re-armed from preferences.
        if (isPinEnabled(activity)) startKiosk(activity);
    }

    /**
     * LOCKED is device-owner lock task, PINNED is screen pinning; any other state, including an
     * unavailable service, reads as "none".
     */
    static String getLockStateName(Context ctx) {
        int s = getLockTaskState(ctx);
        if (s == ActivityManager.LOCK_TASK_MODE_LOCKED) return "locked";
        if (s == ActivityManager.LOCK_TASK_MODE_PINNED) return "pinned";
        return "none";
    }

    static ComponentName getHomeAliasComponent(Context context) {
        // The class name is built from this class's Java package, while the ComponentName takes
        // its package from the context.
        return new ComponentName(context, KioskController.class.getPackage().getName() + ".HomeAlias");
    }

    static void setHomeAliasEnabled(Context context, boolean enabled) {
        // DONT_KILL_APP keeps the running process alive while the alias is toggled, since
        // applyPolicy and removeDeviceOwner call this from inside the app.
        context.getPackageManager().setComponentEnabledSetting(
            getHomeAliasComponent(context),
            enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
    }

    static boolean isHomeAliasEnabled(Context context) {
        return context.getPackageManager().getComponentEnabledSetting(getHomeAliasComponent(context))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    static Intent getHomeRoleIntent(Context context) {
        // A role request is returned only on API 29+ when the role exists and is not yet held;
        // every other case, including already holding it, opens home settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = context.getSystemService(RoleManager.class);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)
                && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                return rm.createRequestRoleIntent(RoleManager.ROLE_HOME);
            }
        }
        return new Intent(Settings.ACTION_HOME_SETTINGS);
    }

    static boolean isHomeRoleHeld(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = context.getSystemService(RoleManager.class);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                return rm.isRoleHeld(RoleManager.ROLE_HOME);
            }
        }
        // Without the role API, check which package the HOME intent resolves to.
        Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY picks the activity a plain HOME intent would start; a null result or
        // foreign package means the role is not held.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(
            probe, PackageManager.MATCH_DEFAULT_ONLY);
        return resolved != null && resolved.activityInfo != null
            && context.getPackageName().equals(resolved.activityInfo.packageName);
    }

    // Below API 37 no local-network permission is checked.
    static boolean canAccessLocalNetwork(Context context) {
        if (Build.VERSION.SDK_INT < 37) return true;
        return context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK")
            == PackageManager.PERMISSION_GRANTED;
    }
}
