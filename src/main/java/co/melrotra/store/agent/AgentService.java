/*
 * Runs the engine inside a foreground service that keeps the process alive and publishes its state
 * through static volatile fields, which the plugin reads from other threads. Callers use the
 * static start, stop and restart helpers, which send intents to onStartCommand. That method
 * promotes the service, takes a partial wake lock and a Wi-Fi lock once, and creates an AgentHost
 * unless one exists or a restart is pending. The AgentHost listener fills the fields and rewrites
 * the ongoing notification. When the renderer dies, it schedules a new engine on the main-thread
 * handler with growing delays, and onDestroy stops the engine and releases both locks.
 */
package co.melrotra.store.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import co.melrotra.store.DeviceOwnerPolicy;
import co.melrotra.store.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The till engine as an Android foreground service.
 */
public class AgentService extends Service {
  /** Live status, read by the plugin's `status` call. */
  public static volatile boolean running;
  /**
   * Zero whenever no engine is running; set from onStarted.
   */
  public static volatile int port;
  public static volatile String error;
  public static volatile String status; // JSON from the engine
  /**
   * Wall-clock milliseconds of the last time status was replaced.
   */
  public static volatile long statusTime;
  public static volatile String agentBundle; // engine's bundle name

  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Null while no engine exists; every start path checks this so only one engine is created at a
   * time.
   */
  private AgentHost engine;
  /**
   * Renderer losses since the last successful start; it drives the back-off delay and returns to
   * zero in onStarted.
   */
  private int restartCount = 0;
  /**
   * True during the one-second gap of an in-place restart, so a start command arriving then does
   * not create a second engine.
   */
  private boolean restarting = false;

  public static void start(Context context) {
    context.startService(new Intent(context, AgentService.class));
  }

  /**
   * From API 26 the service is started as a foreground service.
   */
  public static void startInForeground(Context context) {
    Intent intent = new Intent(context, AgentService.class);
    // startForegroundService obliges the service to call startForeground soon after, which
    // onCreate does at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
    else context.startService(intent);
  }

  public static void stop(Context context) {
    context.stopService(new Intent(context, AgentService.class));
  }

  /** Restart the engine in place. */
  public static void restart(Context context) {
    // The RESTART action only restarts when an engine exists; otherwise onStartCommand treats it
    // as an ordinary start.
    context.startService(
        new Intent(context, AgentService.class).setAction("co.melrotra.store.agent.RESTART"));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Promote to foreground immediately.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Id 7101 is reused by updateNotification, so each new status text replaces this foreground
      // notification instead of adding another.
      ServiceCompat.startForeground(
          this, 7101, buildNotification("Starting…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      ServiceCompat.startForeground(this, 7101, buildNotification("Starting…"), 0);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // STOP ends the service without touching the locks here; onDestroy releases them.
    if (intent != null && "co.melrotra.store.agent.STOP".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (intent != null && "co.melrotra.store.agent.RESTART".equals(intent.getAction())
        && engine != null) {
      // Stop the old engine, then start a new one after a short delay.
      engine.stop();
      engine = null;
      running = false;
      port = 0;
      updateNotification("Restarting…");
      restarting = true;
      // The delayed task clears the flag and starts an engine only if nothing else created one in
      // the meantime.
      handler.postDelayed(() -> { restarting = false; if (engine == null) startEngine(); }, 1000);
      return START_STICKY;
    }
    // Repeated on every start command because onCreate runs only once per service instance, while
    // startForegroundService may be called again.
    ServiceCompat.startForeground(this, 7101, buildNotification("Starting…"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
    if (wakeLock == null) {
      PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
      // One lock for the service lifetime.
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nopos:agent");
      // Not reference counted, so the single release in onDestroy frees it whatever happened
      // before.
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    }
    if (wifiLock == null) {
      WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (wifi != null) {
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "nopos:agent");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
      }
    }
    if (engine == null && !restarting) startEngine();
    // Applied on every start command, including repeats while the engine is already running.
    DeviceOwnerPolicy.applyPolicy(this);
    return START_STICKY;
  }

  private void startEngine() {
    engine = new AgentHost(
        this,
        new AgentHost.AgentListener() {
          @Override
          public void onStarted(int listeningPort) {
            running = true;
            port = listeningPort;
            error = null;
            restartCount = 0;
            updateNotification("Running on port " + listeningPort);
          }

          @Override
          public void onFailed(String message) {
            error = message;
            // Only the first line of the message goes into the notification; the full text stays
            // in error for the status call.
            updateNotification("Problem: " + message.split("\n")[0]);
          }

          @Override
          public void onStatus(String statusJson) {
            // The raw text is stored before parsing, so malformed status still reaches the plugin,
            // which then leaves it out.
            status = statusJson;
            statusTime = System.currentTimeMillis();
            try {
              JSONObject s = new JSONObject(statusJson);
              JSONArray peers = s.optJSONArray("peers");
              int total = peers == null ? 0 : peers.length();
              int online = 0;
              for (int i = 0; i < total; i++) if (peers.getJSONObject(i).optBoolean("online")) online++;
              // Both device counts get one added. Example: paired store "s1", two peers with one
              // online and outbox 3 gives "Store s1 · devices 2/3 · 3 to sync".
              updateNotification(
                  (s.optBoolean("paired") ? "Store " + s.optString("store") : "Not paired yet")
                      + " · devices " + (online + 1) + "/" + (total + 1) + " · "
                      + s.optInt("outbox") + " to sync");
            } catch (Exception ignore) {}
          }

          @Override
          public void onRendererGone() {
            running = false;
            port = 0;
            engine = null;
            // n is the count before this loss, so delays run 1 s, 2 s, 4 s, 8 s, 16 s, then 1000
            // << 5 = 32 s is capped to 30 s for every later loss until onStarted resets the count.
            int n = restartCount++;
            // Exponential back-off, capped at 30 seconds.
            long delay = Math.min(30000L, 1000L << Math.min(n, 5));
            updateNotification("Restarting…");
            handler.postDelayed(() -> { if (engine == null) startEngine(); }, delay);
          }
        });
    // The bundle name is published before the WebView starts, so status and matchBundle can
    // compare it as soon as the engine reports running.
    agentBundle = engine.getBundleName();
    engine.startWebView();
  }

  private Notification buildNotification(String text) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel is created only when missing, so later builds reuse it at low importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel("nopos-agent") == null) {
      manager.createNotificationChannel(
          new NotificationChannel("nopos-agent", "NoPOS Till", NotificationManager.IMPORTANCE_LOW));
    }
    Intent openApp = new Intent(this, MainActivity.class);
    PendingIntent contentIntent =
        PendingIntent.getActivity(
            this, 0, openApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Builder(this, "nopos-agent")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("NoPOS Till is keeping the store's sales")
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(contentIntent)
        .build();
  }

  private void updateNotification(String text) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) manager.notify(7101, buildNotification(text));
  }

  @Override
  public void onDestroy() {
    // Clearing running and port first makes status report the service as down while the engine is
    // being stopped.
    running = false;
    port = 0;
    // A pending restart must not start an engine on the destroyed service.
    handler.removeCallbacksAndMessages(null);
    if (engine != null) engine.stop();
    engine = null;
    // isHeld skips a lock that was never taken, as when the only command received was STOP.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    super.onDestroy();
  }
}
