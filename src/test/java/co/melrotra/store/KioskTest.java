/*
 * Robolectric tests of the kiosk and device-owner behaviour, driven mostly through the NoposKiosk
 * plugin on a Page and partly through DeviceOwnerPolicy, KioskController, NoposAdminReceiver,
 * RelockReceiver and AgentService directly. Device ownership is set through the
 * DevicePolicyManager shadow, and RecordingShadowDevicePolicyManager's static fields capture the
 * status-bar, keyguard, global-setting and owner-removal calls. That state and KioskController's
 * static flags are reset before every test, and assertLockedPolicy is the shared check after each
 * path that applies the policy.
 */
package co.melrotra.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import co.melrotra.store.agent.AgentService;
import com.getcapacitor.JSObject;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Kiosk and device-owner jobs, through NoposKiosk as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, NoposAdminReceiver.class);

    /**
     * lockTaskPending and lockTaskFailed are static, so a pin left pending by one test would
     * otherwise be seen by the next.
     */
    @Before
    public void reset() {
        RecordingShadowDevicePolicyManager.clear();
        KioskController.lockTaskPending = false;
        KioskController.lockTaskFailed = false;
    }

    private void makeOwner() {
        shadowOf(dpm).setDeviceOwner(admin);
    }

    private boolean restricted(String restriction) {
        return app.getSystemService(UserManager.class).hasUserRestriction(restriction);
    }

    /**
     * Advances the paused main looper by the given time and runs tasks that come due, such as the
     * relock timer; it does not move System.currentTimeMillis.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The full locked policy: factory reset and Wi-Fi config blocked, the app as the only
     * lock-task package, the home alias enabled and set as the persistent HOME handler, status bar
     * and keyguard disabled, stay_on_while_plugged_in at "7" and the camera permission granted.
     */
    private void assertLockedPolicy() {
        assertTrue(restricted(UserManager.DISALLOW_FACTORY_RESET));
        assertTrue(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertEquals("[co.melrotra.store]", java.util.Arrays.toString(dpm.getLockTaskPackages(admin)));
        assertTrue(KioskController.isHomeAliasEnabled(app));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> homes = new ArrayList<>();
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, homes, app.getPackageName());
        assertEquals(KioskController.getHomeAliasComponent(app), homes.get(0));
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Boolean.TRUE, RecordingShadowDevicePolicyManager.statusBarDisabled);
        assertEquals(Boolean.TRUE, RecordingShadowDevicePolicyManager.keyguardDisabled);
        assertEquals("7", RecordingShadowDevicePolicyManager.globalSettings.get("stay_on_while_plugged_in"));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, app.getPackageName(), "android.permission.CAMERA"));
    }

    @Test
    public void policyAppliedWhenTheEngineStarts() {
        Robolectric.buildService(AgentService.class).create().startCommand(0, 1);
        assertFalse(KioskController.isHomeAliasEnabled(app));  // not device owner: nothing applied
        makeOwner();
        // A second service instance is built after makeOwner, so the policy must come from the
        // start path itself, not from the first run.
        Robolectric.buildService(AgentService.class).create().startCommand(0, 1);
        assertLockedPolicy();
    }

    @Test
    public void provisioningStoresTheExtrasAndAppliesThePolicy() {
        makeOwner();
        PersistableBundle extras = new PersistableBundle();
        extras.putString("nopos_cloud", "ftp://cloud.example");
        extras.putString("nopos_code", "AB12-CD34");
        extras.putString("nopos_store", "Main street");
        // The extras go under EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, the key the receiver reads.
        new NoposAdminReceiver().onProfileProvisioningComplete(app,
            new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        assertLockedPolicy();
        Page page = new Page();
        JSObject provision = page.call("NoposKiosk", "status", "{}").getJSObject("provision");
        // Of the three stored extras, status shows code and store under their names without the
        // nopos_ prefix, and cloud is left out.
        assertFalse(provision.has("cloud"));
        assertEquals("AB12-CD34", provision.getString("code"));
        assertEquals("Main street", provision.getString("store"));
        assertTrue(page.ok("NoposKiosk", "clearProvisioning", "{}"));
        assertFalse(page.call("NoposKiosk", "status", "{}").has("provision"));
    }

    @Test
    public void adminEnabledAppliesThePolicy() {
        makeOwner();
        new NoposAdminReceiver().onEnabled(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertLockedPolicy();
    }

    /**
     * PBKDF2-HMAC-SHA256 with 50,000 iterations and a 256-bit key over the UTF-8 salt, then
     * URL-safe Base64 without padding or wrap; unlocking with 5678 succeeds later only if this
     * matches what the app computes.
     */
    private static String pbkdf2(String pin, String salt) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(pin.toCharArray(), salt.getBytes("UTF-8"), 50_000, 256)).getEncoded();
        return Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Test
    public void unlockByManagerPinAndRelockByHand() throws Exception {
        Page page = new Page();
        makeOwner();
        // without a manager list no PIN opens the kiosk
        assertEquals("Wrong PIN", page.call("NoposKiosk", "unlock", "{\"pin\":\"1234\"}").getString("message"));
        // One manager entry of name, salt and hash; the name is what unlock returns as by.
        String managers = "[{\"name\":\"Ana\",\"salt\":\"s4lt\",\"hash\":\"" + pbkdf2("5678", "s4lt") + "\"}]";
        assertTrue(page.ok("NoposKiosk", "setManagers", "{\"managers\":" + managers + "}"));
        assertEquals("Wrong PIN", page.call("NoposKiosk", "unlock", "{\"pin\":\"0000\"}").getString("message"));
        assertFalse(page.ok("NoposKiosk", "unlock", "{\"pin\":\"12a4\"}"));
        long now = System.currentTimeMillis();
        JSObject open = page.call("NoposKiosk", "unlock", "{\"pin\":\"5678\",\"minutes\":90}");
        assertFalse(open.getBool("locked"));
        assertEquals("Ana", open.getString("by"));
        // The test expects minutes held between 1 and 60: 90 gives until = now + 3,600,000 ms, and
        // 0 below gives now + 60,000 ms, each within one second.
        assertEquals(now + 60 * 60_000L, open.getLong("until"), 1000);
        // Unlocking lifts the status-bar block and the Wi-Fi config restriction, and relock
        // restores both.
        assertEquals(Boolean.FALSE, RecordingShadowDevicePolicyManager.statusBarDisabled);
        assertFalse(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertEquals(now + 60_000L,
            page.call("NoposKiosk", "unlock", "{\"pin\":\"5678\",\"minutes\":0}").getLong("until"), 1000);
        // a list sent as text, or no list at all, keeps the managers
        assertTrue(page.ok("NoposKiosk", "setManagers", "{\"managers\":" + JSONObject.quote(managers) + "}"));
        assertTrue(page.ok("NoposKiosk", "setManagers", "{}"));
        assertEquals("Ana", page.call("NoposKiosk", "unlock", "{\"pin\":\"5678\"}").getString("by"));

        JSObject locked = page.call("NoposKiosk", "relock", "{}");
        assertTrue(locked.getBool("locked"));
        assertFalse(locked.has("until"));
        assertEquals(Boolean.TRUE, RecordingShadowDevicePolicyManager.statusBarDisabled);
        assertTrue(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        // With ownership removed the PIN still matches, so the message comes from unlockKiosk's
        // IllegalStateException, passed on by the plugin's catch.
        shadowOf(dpm).setDeviceOwner(null);
        assertEquals("This tablet isn't locked by NoPOS",
            page.call("NoposKiosk", "unlock", "{\"pin\":\"5678\"}").getString("message"));
    }

    /** Moves the unlock deadline to {@code millis} from now (app code reads the real clock). */
    private void deadlineIn(long millis) {
        // Writes kioskUnlockUntil straight into KioskController's preferences, where the test
        // expects DeviceOwnerPolicy to keep the deadline.
        KioskController.getPreferences(app).edit()
            .putLong("kioskUnlockUntil", System.currentTimeMillis() + millis).commit();
    }

    @Test
    public void relockByTheTimerAndByTheAlarm() throws Exception {
        makeOwner();
        // A one-minute unlock; the scheduled alarm must fire at exactly the stored deadline and
        // carry RELOCK_ACTION.
        DeviceOwnerPolicy.unlockKiosk(app, 1, "manager");
        long until = DeviceOwnerPolicy.getUnlockUntil(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(until, alarm.getTriggerAtMs());
        assertEquals(DeviceOwnerPolicy.RELOCK_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());

        // the alarm: early, it only reschedules; another action does nothing; due, it relocks
        RelockReceiver receiver = new RelockReceiver();
        receiver.onReceive(app, new Intent(DeviceOwnerPolicy.RELOCK_ACTION));
        assertTrue(DeviceOwnerPolicy.isUnlocked(app));
        // Puts the deadline 1 ms in the past, so the next RELOCK_ACTION delivery is due.
        deadlineIn(-1);
        receiver.onReceive(app, new Intent("co.melrotra.store.OTHER"));
        assertTrue(DeviceOwnerPolicy.getUnlockUntil(app) > 0);
        receiver.onReceive(app, new Intent(DeviceOwnerPolicy.RELOCK_ACTION));
        assertEquals(0L, DeviceOwnerPolicy.getUnlockUntil(app));
        // A due relock sets the deadline to 0 and leaves no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        // the main-thread timer fires half a second after the deadline
        DeviceOwnerPolicy.unlockKiosk(app, 1, "manager");
        deadlineIn(50);
        // With 50 ms left, relockIfDue sets the main-thread timer; the test expects about 550 ms
        // of looper time, the 50 ms left plus half a second.
        DeviceOwnerPolicy.relockIfDue(app);
        // The real clock must pass the deadline too, because idling the looper does not advance
        // the System.currentTimeMillis that the app reads.
        Thread.sleep(100);
        idle(400);
        // At 400 ms the timer has not fired; 200 ms more passes 550 and the deadline is cleared.
        assertTrue(DeviceOwnerPolicy.getUnlockUntil(app) > 0);
        idle(200);
        assertEquals(0L, DeviceOwnerPolicy.getUnlockUntil(app));
    }

    @Test
    public void removeDeviceOwnerClearsThePolicy() {
        makeOwner();
        // The policy is applied first, so the removal below has a full lock to undo, starting from
        // the locked state.
        DeviceOwnerPolicy.applyPolicy(app);
        Page page = new Page();
        assertEquals("locked", KioskController.getLockStateName(app));
        assertTrue(page.ok("NoposKiosk", "removeDeviceOwner", "{}"));
        // Runs tasks already queued on the main looper, so any clearing posted by the removal has
        // happened before the checks.
        idle(0);
        assertFalse(restricted(UserManager.DISALLOW_FACTORY_RESET));
        assertFalse(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(KioskController.isHomeAliasEnabled(app));
        assertEquals(Boolean.FALSE, RecordingShadowDevicePolicyManager.statusBarDisabled);
        assertEquals(Boolean.FALSE, RecordingShadowDevicePolicyManager.keyguardDisabled);
        assertEquals("0", RecordingShadowDevicePolicyManager.globalSettings.get("stay_on_while_plugged_in"));
        assertEquals("none", KioskController.getLockStateName(app));
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        assertEquals(app.getPackageName(), RecordingShadowDevicePolicyManager.ownerCleared);
    }

    @Test
    public void screenPinWithoutDeviceOwner() {
        Page page = new Page();
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // keepAwake false must leave FLAG_KEEP_SCREEN_ON clear while pin true asks for a screen
        // pin without ownership.
        assertTrue(page.ok("NoposKiosk", "setOptions", "{\"pin\":true,\"keepAwake\":false}"));
        assertTrue(KioskController.isPinEnabled(app));
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // the pin dialog takes focus and is declined
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        page.activity.onWindowFocusChanged(false);
        page.activity.onWindowFocusChanged(true);
        assertTrue(page.call("NoposKiosk", "status", "{}").getBool("pinFailed"));
        // asked again and accepted
        assertTrue(page.ok("NoposKiosk", "setOptions", "{\"keepAwake\":true,\"pin\":true}"));
        // This time the state is PINNED when focus returns, so pinFailed clears, lockTask reads
        // pinned, and keepAwake true sets FLAG_KEEP_SCREEN_ON.
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        page.activity.onWindowFocusChanged(false);
        page.activity.onWindowFocusChanged(true);
        JSObject status = page.call("NoposKiosk", "status", "{}");
        assertFalse(status.getBool("pinFailed"));
        assertEquals("pinned", status.getString("lockTask"));
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // relock ends a pin, never a device-owner lock
        assertTrue(page.ok("NoposKiosk", "setOptions", "{\"pin\":false}"));
        assertEquals("none", KioskController.getLockStateName(app));
        // With the state set to LOCKED, as under device ownership, relock must leave it locked.
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        KioskController.relock();
        assertEquals("locked", KioskController.getLockStateName(app));
    }

    @Test
    public void homeRoleRestartsAndLocalNetwork() {
        Page page = new Page();
        // Before ROLE_HOME is available, the home-role intent opens the home settings screen.
        assertEquals(Settings.ACTION_HOME_SETTINGS, KioskController.getHomeRoleIntent(app).getAction());
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        assertTrue(page.ok("NoposKiosk", "requestHome", "{}"));
        // Once the role is available, requestHome launches the role request, read back as the next
        // activity started for a result.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE,
            shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(page.call("NoposKiosk", "status", "{}").getBool("homeRole"));
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        JSObject status = page.call("NoposKiosk", "status", "{}");
        assertTrue(status.getBool("homeRole"));
        assertTrue(status.getBool("localNetwork"));  // no such permission below API 37
        assertEquals(Settings.ACTION_HOME_SETTINGS, KioskController.getHomeRoleIntent(app).getAction());

        assertFalse(page.call("NoposKiosk", "recordStart", "{}").getBool("loop"));  // not owner: not counted
        makeOwner();
        // As owner, three recent starts report no loop and the fourth does.
        for (int i = 0; i < 3; i++) assertFalse(page.call("NoposKiosk", "recordStart", "{}").getBool("loop"));
        assertTrue(page.call("NoposKiosk", "recordStart", "{}").getBool("loop"));
        // starts three minutes old no longer count
        long old = System.currentTimeMillis() - 180_000;
        // kioskStarts holds start times as comma-separated epoch millis; three entries 180,000 ms
        // old fall outside the counted window, so the next start counts as the first.
        KioskController.getPreferences(app).edit().putString("kioskStarts", old + "," + old + "," + old).commit();
        assertFalse(page.call("NoposKiosk", "recordStart", "{}").getBool("loop"));
        // Two more starts make three recent ones; clearStarts empties the list, so the next start
        // is again the first and reports no loop.
        for (int i = 0; i < 2; i++) page.call("NoposKiosk", "recordStart", "{}");
        assertTrue(page.ok("NoposKiosk", "clearStarts", "{}"));
        assertFalse(page.call("NoposKiosk", "recordStart", "{}").getBool("loop"));
    }
}
