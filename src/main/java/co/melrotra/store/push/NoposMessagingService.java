package co.melrotra.store.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;


import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Receives FCM callbacks. A message goes either to JS or to the notification tray, depending on
 * the foreground flag kept by the plugin.
 */
public class NoposMessagingService extends FirebaseMessagingService {

  /** True while the app is resumed. Written by {@link NoposPushPlugin}. */
  static volatile boolean foreground = false;

  /** A new device token: stored, then forwarded to JS. */
  @Override
  public void onNewToken(String token) {
    saveToken(this, token);
    JSObject data = new JSObject();
    data.put("token", token);
    NoposPushPlugin.emit("token", data);
  }

  /**
   * While the app is in the foreground the message goes to JS; otherwise
   * it is shown as a notification.
   */
  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Data-payload fields take precedence; the notification block is only a fallback for a missing
    // title or body.
    Map<String, String> d = message.getData();
    String title = d.get("title");
    if (title == null && message.getNotification() != null) {
      title = message.getNotification().getTitle();
    }
    String body = d.get("body");
    if (body == null && message.getNotification() != null) {
      body = message.getNotification().getBody();
    }
    // A title is required. A missing body is sent as "" on both paths below.
    if (title == null) return; // no title: nothing to show

    String url = d.get("url");
    String tag = d.get("tag");
    // The fallback "alerts" is also the default channel id in NoposPushPlugin.register().
    String channel = d.get("channel") != null ? d.get("channel") : "alerts";

    // Read on the service's thread and written from the plugin's lifecycle callbacks, which is why
    // the field is volatile.
    if (NoposMessagingService.foreground) {
      JSObject payload = new JSObject();
      payload.put("title", title);
      payload.put("body", body != null ? body : "");
      if (url != null) payload.put("url", url);
      if (tag != null) payload.put("tag", tag);
      payload.put("channel", channel);
      NoposPushPlugin.emit("received", payload);
    } else {
      showNotification(this, title, body != null ? body : "", url, tag, channel);
    }
  }

  /**
   * apply() writes asynchronously, so a read straight after this may not see the new token yet.
   */
  static void saveToken(Context context, String token) {
    context
        .getSharedPreferences(NoposPushPlugin.PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("token", token)
        .apply();
  }

  /** The stored token, or "" if none has been saved. */
  public static String loadToken(Context context) {
    return context
        .getSharedPreferences(NoposPushPlugin.PREFS, Context.MODE_PRIVATE)
        .getString("token", "");
  }

  /**
   * Shows a notification whose tap opens the app with the url in the
   * nopos_push_url extra. The channel is created here if it does not
   * exist yet.
   */
  static void showNotification(
      Context context, String title, String body, String url, String tag, String channelId) {
    // Channels exist only from Android O on. A push that names a channel not set up by register()
    // gets one here, named "Notifications", with high importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = context.getSystemService(NotificationManager.class);
      if (nm.getNotificationChannel(channelId) == null) {
        NotificationChannel nc = new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(nc);
      }
    }

    // Request code and notification id: the same tag gives the same code,
    // so a re-push replaces in place; no tag gives a time-based code.
    int reqCode = tag != null ? tag.hashCode() : (int) (System.currentTimeMillis() & 0x7fffffff);

    // Separate request codes keep pending intents for different tags apart. FLAG_UPDATE_CURRENT
    // replaces the url extra when the same tag is pushed again.
    PendingIntent contentIntent = null;
    // Without a launch intent the notification is still shown, but tapping it does nothing.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (launch != null) {
      // SINGLE_TOP sends a tap to the running activity through onNewIntent, which reaches
      // NoposPushPlugin.handleOnNewIntent.
      launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      if (url != null) launch.putExtra(NoposPushPlugin.EXTRA_URL, url);
      contentIntent = PendingIntent.getActivity(
          context, reqCode, launch,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    NotificationCompat.Builder nb = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true);
    if (contentIntent != null) nb.setContentIntent(contentIntent);

    try {
      NotificationManagerCompat.from(context).notify(reqCode, nb.build());
    } catch (SecurityException e) {
      // Notification permission not granted: nothing is shown.
    }
  }
}
