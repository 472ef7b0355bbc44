package co.melrotra.store.push;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;


import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PermissionState;
import com.google.firebase.messaging.FirebaseMessaging;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.app.NotificationManagerCompat;

import config.PushConfig;

/**
 * Bridges FCM to JS. It registers channels, requests the notification permission, and reports the
 * token and the tapped-notification url.
 */
@CapacitorPlugin(
    name = "NoposPush",
    permissions = {
      @Permission(strings = {Manifest.permission.POST_NOTIFICATIONS}, alias = "display"),
    })
public class NoposPushPlugin extends Plugin {

  // Preferences file shared with NoposMessagingService; the device token is stored under the key
  // "token".
  static final String PREFS = "nopos.push";

  /** The loaded plugin instance; the messaging service reaches JS through
   *  it via {@link #emit}. */
  private static NoposPushPlugin live;

  /** Extra carrying a push's url from the tapped notification into the
   *  plugin. */
  static final String EXTRA_URL = "nopos_push_url";

  /** Forward a JS event to whichever plugin instance is alive. */
  static void emit(String event, JSObject data) {
    // Copied to a local first so that handleOnDestroy clearing the field cannot cause a null
    // dereference between the check and the call.
    NoposPushPlugin p = live;
    if (p != null) p.notifyListeners(event, data);
  }

  @Override
  public void load() {
    // The most recently loaded instance receives every event from the messaging service.
    live = this;
    // A tap that launched the app arrives in the launch intent.
    Intent launch = getActivity() == null ? null : getActivity().getIntent();
    if (launch != null) opened(launch);
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    NoposMessagingService.foreground = true;
  }

  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    NoposMessagingService.foreground = false;
  }

  @Override
  protected void handleOnDestroy() {
    // Cleared only if no newer instance has already replaced this one.
    if (live == this) live = null;
    NoposMessagingService.foreground = false;
    super.handleOnDestroy();
  }

  /** Taps while the activity is running arrive here. */
  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    opened(intent);
  }

  // Turns a tap's url extra into an "opened" event; an intent without the extra is ignored.
  private void opened(Intent intent) {
    String url = intent.getStringExtra(EXTRA_URL);
    if (url == null) return;
    // Consume it so the same tap is not delivered twice.
    intent.removeExtra(EXTRA_URL);
    JSObject data = new JSObject();
    data.put("url", url);
    // Retained until a listener attaches, so a tap that cold-started the app still reaches JS once
    // it subscribes.
    notifyListeners("opened", data, true);
  }

  /**
   * Creates the requested channels, asks for the notification permission
   * when needed and `ask` allows it (default true), then fetches the token.
   */
  @PluginMethod
  public void register(PluginCall call) {
    // Without "channels" no channel is created here. Entries that are not objects are skipped.
    JSONArray channels = call.getArray("channels", new JSArray());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = getContext().getSystemService(NotificationManager.class);
      for (int i = 0; i < channels.length(); i++) {
        JSONObject c = channels.optJSONObject(i);
        if (c == null) continue;
        // Missing or "high" importance renders high; anything else default.
        int importance =
            "high".equals(c.optString("importance", "high"))
                ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        PushHooks.prepare();
        NotificationChannel nc = new NotificationChannel(
            c.optString("id", "alerts"),
            c.optString("name", "Notifications"),
            importance);
        nc.setDescription(c.optString("description", ""));
        // Creating an existing id updates its name and description, but Android keeps the
        // importance it was first created with.
        nm.createNotificationChannel(nc);
      }
    }

    // Below Android 13 there is no runtime permission to request. With ask=false the current state
    // is only reported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("display") != PermissionState.GRANTED
        && call.getBoolean("ask", true)) {
      // The OS dialog is async; the result lands in permissionCallback.
      requestPermissionForAlias("display", call, "permissionCallback");
      return;
    }
    token(call);
  }

  // Runs whatever the user answered; a refusal shows up as "denied" in the result instead of a
  // rejection.
  @PermissionCallback
  private void permissionCallback(PluginCall call) {
    token(call);
  }

  /** Whether push is set up in this build; token calls need it. */
  private boolean configured() {
    // Any exception while reading the config counts as not configured.
    try {
      return !PushConfig.senderIds(getContext()).isEmpty()
          || PushConfig.credentials(getContext()) != null;
    } catch (Exception e) {
      return false;
    }
  }

  private void token(PluginCall call) {
    // Captured before the async token fetch, so the reported state is the one at call time.
    boolean granted =
        NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

    if (!configured()) {
      // Not configured: report the permission state only.
      JSObject disabled = new JSObject();
      disabled.put("display", granted ? "granted" : "denied");
      disabled.put("configured", false);
      call.resolve(disabled);
      return;
    }

    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      JSObject data = new JSObject();
      data.put("display", granted ? "granted" : "denied");
      data.put("configured", true);
      data.put("app", getContext().getPackageName());
      data.put("platform", "android");
      // Saved under the same key as onNewToken, so status() returns whichever was written last.
      if (task.isSuccessful() && task.getResult() != null) {
        NoposMessagingService.saveToken(getContext(), task.getResult());
        data.put("token", task.getResult());
        call.resolve(data);
      } else {
        call.reject("Could not get a push token"
            + (task.getException() != null ? ": " + task.getException().getMessage() : ""));
      }
    });
  }

  /** The current push state, without prompting. */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject out = new JSObject();
    out.put("configured", configured());
    // "prompt" is possible only on Android 13+, where the permission can still be requested;
    // otherwise disabled means "denied".
    out.put("display",
        NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
            ? "granted"
            : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("display") == PermissionState.PROMPT
              ? "prompt"
              : "denied"));
    // "" when no token has been saved yet.
    out.put("token",
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", ""));
    out.put("app", getContext().getPackageName());
    call.resolve(out);
  }

  /** Forgets the stored token and, when push is set up, deletes the FCM token. */
  @PluginMethod
  public void unregister(PluginCall call) {
    SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The local token is cleared even when push is not configured.
    prefs.edit().remove("token").apply();
    if (!configured()) {
      call.resolve();
      return;
    }
    // Resolves whether or not the delete succeeded.
    FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> call.resolve());
  }
}
