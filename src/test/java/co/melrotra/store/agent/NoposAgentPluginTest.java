/*
 * Calls the NoposAgent plugin through a Page, the same bridge path the web page uses. Its answers
 * are checked against the agent service's static status and the settings store. Each test resets
 * that status and opens a new page, and tillMode rewrites the saved settings with mode till, which
 * the restart paths need before they touch the engine.
 */
package co.melrotra.store.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import co.melrotra.store.Page;
import com.getcapacitor.JSObject;
import java.io.File;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** NoposAgent as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class NoposAgentPluginTest {
  private static final String RESTART = "co.melrotra.store.agent.RESTART";
  private final Application app = RuntimeEnvironment.getApplication();
  private Page page;

  @Before
  public void open() {
    AgentServiceTest.resetStatus();
    page = new Page();
  }

  private void tillMode() throws Exception {
    // Loads the current settings so other keys survive, then saves them with mode set to till.
    JSONObject settings = AgentSettings.loadSettings(app).put("mode", "till");
    AgentSettings.saveSettings(app, settings);
  }

  @Test
  public void statusAfterTheEngineReports() {
    // A real service is started and its engine fed a start, a status and a failure. Idling the
    // main looper lets those reports land in AgentService's fields before the plugin reads them.
    ServiceController<AgentService> service = Robolectric.buildService(AgentService.class).create().startCommand(0, 1);
    AgentHost.Native engine = AgentServiceTest.nativeSide(service.get());
    engine.started(7101);
    engine.status("{\"paired\":true,\"store\":\"s1\"}");
    engine.failed("printer offline");
    shadowOf(Looper.getMainLooper()).idle();
    JSObject status = page.call("NoposAgent", "status", "{}");
    assertTrue(status.getBool("running"));
    assertEquals(7101, (int) status.getInteger("port"));
    // Settings are not in till mode here, and both bundle names are public with no downloaded
    // bundle set.
    assertFalse(status.getBool("till"));
    assertEquals(1, (int) status.getInteger("bridge"));
    assertEquals("public", status.getJSObject("bundle").getString("ui"));
    assertEquals("public", status.getJSObject("bundle").getString("agent"));
    assertEquals("printer offline", status.getString("error"));
    assertEquals("s1", status.getJSObject("status").getString("store"));
  }

  @Test
  public void settingsGetNamedThenMergedAndChecked() throws Exception {
    // The first getSettings makes up a device name of till- plus five characters matching the
    // pattern, and the second call returns the same one.
    String device = page.call("NoposAgent", "getSettings", "{}").getString("device");
    assertTrue(device, device.matches("till-[a-km-np-z2-9]{5}"));
    assertEquals(device, page.call("NoposAgent", "getSettings", "{}").getString("device"));
    File file = new File(app.getNoBackupFilesDir(), "nopos/settings.json");
    assertFalse(EncryptedFileStore.readFile(file).contains(device));  // kept encrypted
    JSObject merged = page.call("NoposAgent", "setSettings", "{\"store\":\"s1\",\"port\":7200}");
    assertEquals(device, merged.getString("device"));
    assertEquals("s1", merged.getString("store"));
    // A device name outside that pattern fails the whole setSettings call, so store stays s1 as
    // well.
    assertFalse(page.ok("NoposAgent", "setSettings", "{\"store\":\"s2\",\"device\":\"Till-1\"}"));
    JSObject after = page.call("NoposAgent", "getSettings", "{}");
    assertEquals("s1", after.getString("store"));
    assertEquals(device, after.getString("device"));
  }

  @Test
  public void startStopAndRestart() throws Exception {
    assertTrue(page.ok("NoposAgent", "start", "{}"));
    assertEquals(AgentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue(page.ok("NoposAgent", "stop", "{}"));
    assertEquals(AgentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // not the till: the engine is left alone, the activity is still recreated
    assertTrue(page.ok("NoposAgent", "restart", "{}"));
    assertNull(shadowOf(app).getNextStartedService());
    tillMode();
    // In till mode, restart also sends the RESTART action to the service.
    assertTrue(page.ok("NoposAgent", "restart", "{}"));
    assertEquals(RESTART, shadowOf(app).getNextStartedService().getAction());
    // The activity is recreated 2500 ms after restart: alive at 2499 ms, destroyed one ms later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2499));
    assertFalse(page.activity.isDestroyed());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertTrue(page.activity.isDestroyed());
  }

  @Test
  public void matchBundleRestartsOnlyATillEngineOnAnotherBundle() throws Exception {
    // Only the last of these four cases restarts: till mode, running, and an engine bundle, ui-41,
    // that differs from the UI's public. Not till, not running, or the same bundle each answer
    // false and start nothing.
    AgentService.running = true;
    AgentService.agentBundle = "ui-41";
    assertFalse(page.call("NoposAgent", "matchBundle", "{}").getBool("restarted"));
    tillMode();
    AgentService.running = false;
    assertFalse(page.call("NoposAgent", "matchBundle", "{}").getBool("restarted"));
    AgentService.running = true;
    AgentService.agentBundle = "public";
    assertFalse(page.call("NoposAgent", "matchBundle", "{}").getBool("restarted"));
    assertNull(shadowOf(app).getNextStartedService());
    AgentService.agentBundle = "ui-41";
    assertTrue(page.call("NoposAgent", "matchBundle", "{}").getBool("restarted"));
    Intent restart = shadowOf(app).getNextStartedService();
    assertEquals(RESTART, restart.getAction());
  }
}
