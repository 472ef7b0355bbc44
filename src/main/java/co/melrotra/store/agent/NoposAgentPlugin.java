/*
 * Exposes the service to the web page as Capacitor methods. The status and settings calls read
 * AgentService's static fields and the stored settings. start, stop and restart only send intents
 * to the service and resolve at once. matchBundle and restart act on the service only in till
 * mode, so on other devices they leave the engine alone.
 */
package co.melrotra.store.agent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The web UI's handle on the engine. */
@CapacitorPlugin(name = "NoposAgent")
public class NoposAgentPlugin extends Plugin {
  @PluginMethod
  public void status(PluginCall call) {
    JSObject out = new JSObject();
    out.put("running", AgentService.running);
    out.put("port", AgentService.port);
    out.put("till", AgentSettings.isTillMode(getContext()));
    out.put("bridge", 1);
    // Which UI bundle is loaded vs which the engine reports.
    JSObject bundle = new JSObject();
    bundle.put("ui", uiBundle());
    String engineBundle = AgentService.agentBundle;
    // An engine that has not reported its bundle yet shows as an empty string.
    bundle.put("agent", engineBundle == null ? "" : engineBundle);
    out.put("bundle", bundle);
    if (AgentService.error != null) out.put("error", AgentService.error);
    if (AgentService.status != null) {
      try {
        // Malformed status text is dropped rather than failing the whole call.
        out.put("status", new JSONObject(AgentService.status));
      } catch (JSONException ignored) {}
    }
    call.resolve(out);
  }

  /** Restarts the engine when the loaded UI bundle differs from the engine's. */
  @PluginMethod
  public void matchBundle(PluginCall call) {
    // A null engine bundle never equals the UI bundle, so it counts as a mismatch; nothing
    // restarts unless the engine is running.
    boolean restarted = AgentSettings.isTillMode(getContext())
        && AgentService.running
        && !uiBundle().equals(AgentService.agentBundle);
    if (restarted)
      AgentService.restart(getContext());
    JSObject out = new JSObject();
    out.put("restarted", restarted);
    call.resolve(out);
  }

  /** Restarts the engine when this is the till, then recreates the Activity. */
  @PluginMethod
  public void restart(PluginCall call) {
    if (AgentSettings.isTillMode(getContext()))
      AgentService.restart(getContext());
    // The call is resolved before the Activity is torn down; the 2500 ms delay is longer than the
    // service's 1000 ms restart gap.
    call.resolve();
    Activity activity = getActivity();
    if (activity == null) return;
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      // Skipped if the Activity has gone away during the delay.
      if (!activity.isFinishing() && !activity.isDestroyed())
        activity.recreate();
    }, 2500);
  }

  /** Merge the page's patch into the settings. The device name may only
   *  hold lowercase letters, digits and dashes. */
  @PluginMethod
  public void setSettings(PluginCall call) {
    try {
      JSONObject current = AgentSettings.loadSettings(getContext());
      JSONObject patch = call.getData();
      Iterator<String> keys = patch.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Validation happens inside the merge loop; a rejected patch returns before saveSettings,
        // so nothing from it is stored. The pattern allows 1 to 40 characters.
        if (key.equals("device")
                && !patch.getString(key).matches("[a-z0-9-]{1,40}")) {
          call.reject("Device name: lowercase letters, digits and dashes only");
          return;
        }
        // Keys are replaced whole: a nested object in the patch overwrites the stored one rather
        // than merging into it.
        current.put(key, patch.get(key));
      }
      AgentSettings.saveSettings(getContext(), current);
      call.resolve(toJs(current));
    } catch (JSONException e) {
      call.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void getSettings(PluginCall call) {
    call.resolve(toJs(AgentSettings.loadSettings(getContext())));
  }

  /**
   * A conversion failure yields an empty object instead of rejecting the call.
   */
  private static JSObject toJs(JSONObject json) {
    try {
      return JSObject.fromJSONObject(json);
    } catch (JSONException e) {
      return new JSObject();
    }
  }

  /** The UI bundle the bridge has loaded. */
  private String uiBundle() {
    return AgentPaths.bundleNameOf(getBridge().getServerBasePath());
  }

  @PluginMethod
  public void start(PluginCall call) {
    AgentService.start(getContext());
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    AgentService.stop(getContext());
    call.resolve();
  }
}
