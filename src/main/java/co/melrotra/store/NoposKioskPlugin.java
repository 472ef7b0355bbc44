/*
 * Hands the kiosk and device-owner calls to the web UI. Each method only reads its arguments,
 * calls KioskController or DeviceOwnerPolicy, and resolves or rejects.
 */
package co.melrotra.store;

import android.app.Activity;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method answers only through its PluginCall, resolving with a JSObject or rejecting with a
 * message the page can show.
 */
@CapacitorPlugin(name = "NoposKiosk")
public class NoposKioskPlugin extends Plugin {
    /**
     * Request code sent with the home-role intent in requestHome; the call resolves without
     * waiting for that screen, so the page reads the outcome later from status's homeRole.
     */
    private static final int REQUEST_HOME = 7201;

    /**
     * If copying into a JSObject throws, an empty JSObject comes back, so the caller still
     * resolves, only with fewer keys.
     */
    private static JSObject toJs(JSONObject json) {
        try {
            return JSObject.fromJSONObject(json);
        } catch (JSONException e) {
            return new JSObject();
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Starts from the policy's own status keys; the puts below add to them or overwrite any of
        // the same name.
        JSObject out = toJs(DeviceOwnerPolicy.getStatusJson(getContext()));
        out.put("lockTask", KioskController.getLockStateName(getContext()));
        out.put("pinFailed", KioskController.lockTaskFailed);
        out.put("homeRole", KioskController.isHomeRoleHeld(getContext()));
        out.put("homeAlias", KioskController.isHomeAliasEnabled(getContext()));
        out.put("localNetwork", KioskController.canAccessLocalNetwork(getContext()));
        JSONObject provision = DeviceOwnerPolicy.getProvisionInfo(getContext());
        // provision is put only when stored provisioning info exists, so after clearProvisioning
        // the key is absent rather than null.
        if (provision != null) out.put("provision", toJs(provision));
        call.resolve(out);
    }

    /** A manager's PIN unlocks the kiosk for {minutes}. */
    @PluginMethod
    public void unlock(PluginCall call) {
        String name = DeviceOwnerPolicy.checkManagerPin(getContext(), call.getString("pin"));
        // A null name means no manager matched the PIN; unlockKiosk is then never reached.
        if (name == null) {
            call.reject("Wrong PIN");
            return;
        }
        try {
            // minutes defaults to 5 when absent; the returned state becomes the reply, and an
            // IllegalStateException from unlockKiosk becomes the rejection message.
            call.resolve(toJs(DeviceOwnerPolicy.unlockKiosk(getContext(), call.getInt("minutes", 5), name)));
        } catch (IllegalStateException e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void relock(PluginCall call) {
        try {
            call.resolve(toJs(DeviceOwnerPolicy.relockKiosk(getContext())));
        } catch (IllegalStateException e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void setManagers(PluginCall call) {
        // opt gives null for a missing key, so an absent list leaves the stored managers
        // untouched; a JSON array and a string holding the same JSON text give the same toString,
        // so both are stored alike.
        Object managers = call.getData().opt("managers");
        if (managers != null) DeviceOwnerPolicy.setKioskManagers(getContext(), managers.toString());
        call.resolve();
    }

    @PluginMethod
    public void removeDeviceOwner(PluginCall call) {
        try {
            DeviceOwnerPolicy.removeDeviceOwner(getContext());
            call.resolve();
        } catch (IllegalStateException e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void clearProvisioning(PluginCall call) {
        DeviceOwnerPolicy.clearProvisioning(getContext());
        call.resolve();
    }

    /** Writes the given window-mode switches, then applies them; pin starts or ends a screen pin. */
    @PluginMethod
    public void setOptions(PluginCall call) {
        SharedPreferences.Editor editor = KioskController.getPreferences(getContext()).edit();
        // Only keys present in the call are written, so omitted switches keep their stored values.
        for (String key : new String[] { "keepAwake", "kiosk", "pin" }) {
            if (call.getData().has(key)) editor.putBoolean(key, call.getBoolean(key, false));
        }
        // commit writes synchronously, so the switches are stored before the UI-thread block below
        // runs applyWindowMode.
        editor.commit();
        // pin is three-valued: true starts the kiosk pin, false relocks, and null (key absent)
        // only reapplies the window mode.
        Boolean pin = call.getData().has("pin") ? call.getBoolean("pin") : null;
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            KioskController.applyWindowMode(activity);
            if (Boolean.TRUE.equals(pin)) KioskController.startKiosk(activity);
            else if (Boolean.FALSE.equals(pin)) KioskController.relock(activity);
            // Resolves only after the window mode and the pin step have run on the UI thread.
            call.resolve();
        });
    }

    @PluginMethod
    public void requestHome(PluginCall call) {
        getActivity().startActivityForResult(KioskController.getHomeRoleIntent(getContext()), REQUEST_HOME);
        call.resolve();
    }

    @PluginMethod
    public void recordStart(PluginCall call) {
        JSObject out = new JSObject();
        out.put("loop", DeviceOwnerPolicy.recordKioskStart(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void clearStarts(PluginCall call) {
        DeviceOwnerPolicy.clearKioskStarts(getContext());
        call.resolve();
    }
}
