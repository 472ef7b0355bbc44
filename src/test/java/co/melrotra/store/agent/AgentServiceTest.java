/*
 * Starts AgentService through Robolectric and checks what it exposes: notification 7101, the
 * static status fields, the engine it holds and the locks it takes. Tests read private fields by
 * reflection and call the engine's native side directly. They then idle the main looper so the
 * service's posted work runs. Because status lives in static fields, each test resets them first;
 * the plugin test reuses these helpers.
 */
package co.melrotra.store.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<AgentService> controller;

  /**
   * AgentService keeps its status in static fields that outlive a single test, so they are zeroed
   * before each start.
   */
  static void resetStatus() {
    AgentService.running = false;
    AgentService.port = 0;
    AgentService.error = null;
    AgentService.status = null;
    AgentService.agentBundle = null;
  }

  /**
   * Reads a private field of the exact runtime class by name; a missing field fails the test.
   */
  static Object field(Object owner, String name) {
    try {
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Null while the service is between engines, as in the restart tests.
   */
  static AgentHost engine(AgentService service) {
    return (AgentHost) field(service, "engine");
  }

  /** The object that the engine's page reaches as its native side. */
  static AgentHost.Native nativeSide(AgentService service) {
    return (AgentHost.Native) shadowOf(engine(service).webView).getJavascriptInterface(AgentHost.NATIVE_NAME);
  }

  @Before
  public void startService() {
    resetStatus();
    // Start id 1 runs onStartCommand, which builds the first engine and shows Starting….
    controller = Robolectric.buildService(AgentService.class).create().startCommand(0, 1);
  }

  private String text() {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // Reads the text of notification 7101 as last posted.
    return shadowOf(nm).getNotification(7101).extras.getString(Notification.EXTRA_TEXT);
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void notificationFollowsTheEngine() {
    assertEquals("Starting…", text());
    assertEquals("public", AgentService.agentBundle);
    AgentHost.Native engine = nativeSide(controller.get());
    engine.started(7101);
    idle(0);
    assertEquals("Running on port 7101", text());
    assertTrue(AgentService.running);
    assertEquals(7101, AgentService.port);
    // Two peers with one online, plus this device, give devices 2/3, and outbox 3 gives 3 to sync.
    // An empty status falls back to not paired, 1/1 and 0.
    engine.status("{\"paired\":true,\"store\":\"s1\",\"outbox\":3,\"peers\":[{\"online\":true},{\"online\":false}]}");
    idle(0);
    assertEquals("Store s1 · devices 2/3 · 3 to sync", text());
    engine.status("{}");
    idle(0);
    assertEquals("Not paired yet · devices 1/1 · 0 to sync", text());
    // The notification keeps only the first line of the failure, while error keeps all of it.
    engine.failed("disk full\nat line 3");
    idle(0);
    assertEquals("Problem: disk full", text());
    assertEquals("disk full\nat line 3", AgentService.error);
  }

  @Test
  public void rendererLossRestartsWithBackOff() {
    AgentService service = controller.get();
    nativeSide(service).started(7101);
    idle(0);
    // Each renderer loss waits double the previous delay, starting at 1000 ms and capped at 30000.
    // The engine is still gone 1 ms before the delay ends and is back exactly at it.
    for (long delay : new long[] {1000, 2000, 4000, 8000, 16000, 30000, 30000}) {
      WebView view = engine(service).webView;
      shadowOf(view).getWebViewClient().onRenderProcessGone(view, null);
      assertFalse(AgentService.running);
      assertEquals(0, AgentService.port);
      assertEquals("Restarting…", text());
      idle(delay - 1);
      assertNull(engine(service));
      idle(1);
      assertNotNull(engine(service));
    }
    // a start resets the back-off
    nativeSide(service).started(7101);
    idle(0);
    WebView view = engine(service).webView;
    shadowOf(view).getWebViewClient().onRenderProcessGone(view, null);
    idle(1000);
    assertNotNull(engine(service));
  }

  @Test
  public void restartActionStopsTheEngineAndStartsAnotherAfterASecond() {
    AgentService service = controller.get();
    AgentHost old = engine(service);
    WebView view = old.webView;
    // The restart action destroys the current WebView at once and shows Restarting… while the next
    // engine waits one second.
    controller.withIntent(new Intent(app, AgentService.class).setAction("co.melrotra.store.agent.RESTART"))
        .startCommand(0, 2);
    assertTrue(shadowOf(view).wasDestroyCalled());
    assertEquals("Restarting…", text());
    // a plain start during the gap makes no second engine
    controller.withIntent(new Intent(app, AgentService.class)).startCommand(0, 3);
    assertNull(engine(service));
    idle(1000);
    assertNotNull(engine(service));
    assertNotSame(old, engine(service));
    // a restart still pending when the service stops starts nothing
    controller.withIntent(new Intent(app, AgentService.class).setAction("co.melrotra.store.agent.RESTART"))
        .startCommand(0, 4).destroy();
    idle(1000);
    assertNull(engine(service));
  }

  @Test
  public void destroyStopsTheEngineAndReleasesBothLocks() {
    AgentService service = controller.get();
    // The wake lock is the latest one PowerManager created; the wifi lock is read from the
    // service's wifiLock field.
    PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
    WifiManager.WifiLock wifi = (WifiManager.WifiLock) field(service, "wifiLock");
    assertTrue(wake.isHeld());
    assertTrue(wifi.isHeld());
    WebView view = engine(service).webView;
    nativeSide(service).started(7101);
    idle(0);
    controller.destroy();
    assertTrue(shadowOf(view).wasDestroyCalled());
    assertFalse(wake.isHeld());
    assertFalse(wifi.isHeld());
    assertFalse(AgentService.running);
    assertEquals(0, AgentService.port);
  }
}
