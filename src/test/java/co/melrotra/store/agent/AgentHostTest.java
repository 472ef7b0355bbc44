/*
 * Calls the agent host's native interface the way the engine page does. Before each test a fresh
 * AgentHost starts its WebView with a listener that turns every callback into a string in a list.
 * The test then fetches the object registered under the native name, and the host is stopped after
 * each test. Tests cover report delivery, page-load failure, bundle naming, config from saved
 * settings, the event store, SQL batches, files and log rotation.
 */
package co.melrotra.store.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import co.melrotra.store.testing.AndroidKeyStoreProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's native side, called as the engine's page calls it. */
@RunWith(RobolectricTestRunner.class)
public class AgentHostTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> reports = new ArrayList<>();
  private AgentHost host;
  private AgentHost.Native engine;

  @Before
  public void startEngine() {
    AndroidKeyStoreProvider.install();
    // Each callback becomes a string such as "started 7101", so assertions can compare the whole
    // sequence in order.
    host = new AgentHost(app, new AgentHost.AgentListener() {
      @Override public void onStarted(int port) { reports.add("started " + port); }
      @Override public void onFailed(String message) { reports.add("failed " + message); }
      @Override public void onStatus(String json) { reports.add("status " + json); }
      @Override public void onRendererGone() { reports.add("gone"); }
    });
    host.startWebView();
    engine = (AgentHost.Native) shadowOf(host.webView).getJavascriptInterface(AgentHost.NATIVE_NAME);
  }

  @After
  public void stopEngine() {
    host.stop();
  }

  @Test
  public void loadsTheEnginePageAndReportsOnTheMainThread() {
    assertEquals("file:///android_asset/public/agent/index.html", shadowOf(host.webView).getLastLoadedUrl());
    assertEquals("public", host.getBundleName());
    engine.started(7101);
    engine.status("{\"paired\":false}");
    engine.failed("boom");
    // The host posts each report to the main looper instead of calling the listener at once, so
    // nothing is recorded until that looper runs.
    assertTrue(reports.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("started 7101", "status {\"paired\":false}", "failed boom"), reports);
    // the engine's page does not load
    WebResourceRequest page = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame"));
    // The proxy fakes a main-frame request by answering true only to isForMainFrame. Paired with
    // this file-not-found error, the client adds a fourth report prefixed "failed engine page:".
    WebResourceError error = new WebResourceError() {
      @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND; }
      @Override public CharSequence getDescription() { return "net::ERR_FILE_NOT_FOUND"; }
    };
    shadowOf(host.webView).getWebViewClient().onReceivedError(host.webView, page, error);
    assertEquals("failed engine page: net::ERR_FILE_NOT_FOUND", reports.get(3));
  }

  @Test
  public void bundleFromCapacitorsServerPath() {
    // Saving this directory as Capacitor's server path makes its last segment, ui-42, the reported
    // bundle name instead of public; a trailing slash gives the same name.
    File bundle = new File(app.getFilesDir(), "bundles/ui-42");
    bundle.mkdirs();
    app.getSharedPreferences(com.getcapacitor.plugin.WebView.WEBVIEW_PREFS_NAME, 0).edit()
        .putString(com.getcapacitor.plugin.WebView.CAP_SERVER_PATH, bundle.getPath()).commit();
    assertEquals("ui-42", host.getBundleName());
    assertEquals("ui-42", AgentPaths.bundleNameOf(bundle.getPath() + "/"));
  }

  @Test
  public void configFromSettings() throws Exception {
    // First case: createStore's store is copied up into store with createStore true, a blank cloud
    // url leaves no cloud key, and the usb printer comes out with kind network.
    AgentSettings.saveSettings(app, new JSONObject("{\"device\":\"till-abcde\",\"port\":7200,"
        + "\"createStore\":{\"store\":\"s1\"},\"cloud\":{\"url\":\"\"},"
        + "\"printers\":[{\"id\":\"kitchen\",\"kind\":\"usb\",\"host\":\"10.0.0.9\"}]}"));
    JSONObject config = new JSONObject(engine.config());
    assertEquals("till-abcde", config.getString("device"));
    assertEquals("s1", config.getString("store"));
    assertTrue(config.getBoolean("createStore"));
    assertEquals(7200, config.getInt("port"));
    assertEquals("/data", config.getString("dataDir"));
    // the log printer adds no builtin entry; configured printers become network printers
    JSONArray printers = config.getJSONArray("printers");
    assertEquals(1, printers.length());
    assertEquals("kitchen", printers.getJSONObject(0).getString("id"));
    assertEquals("network", printers.getJSONObject(0).getString("kind"));
    assertFalse(config.has("cloud"));

    // Second case: a top-level store with no createStore block emits no createStore flag, and a
    // non-empty cloud url is passed through.
    AgentSettings.saveSettings(app, new JSONObject("{\"device\":\"till-abcde\",\"store\":\"s2\","
        + "\"cloud\":{\"url\":\"https://cloud.example\"}}"));
    config = new JSONObject(engine.config());
    assertEquals("s2", config.getString("store"));
    assertFalse(config.has("createStore"));
    assertEquals("https://cloud.example", config.getJSONObject("cloud").getString("url"));
  }

  @Test
  public void eventsAreStoredOnceAndQueriedTyped() throws Exception {
    String d2 = "{\"id\":\"c\",\"device\":\"d2\",\"seq\":1,\"type\":\"sale\",\"total\":5}";
    String a = "{\"id\":\"a\",\"device\":\"d1\",\"seq\":1,\"type\":\"sale\",\"total\":2.5}";
    String b = "{\"id\":\"b\",\"device\":\"d1\",\"seq\":2,\"type\":\"void\"}";
    // insertEvents answers with the ids it stored, in input order; 57 is the sequence value passed
    // with the batch.
    assertEquals("[\"c\",\"a\",\"b\"]", engine.insertEvents("[" + d2 + "," + a + "," + b + "]", 57));
    // the same id, or the same device and seq under another id: ignored
    assertEquals("[]", engine.insertEvents("[" + a + ",{\"id\":\"x\",\"device\":\"d1\",\"seq\":2,\"type\":\"sale\"}]", -1));
    assertEquals(57, engine.lastSeq("d1"));
    assertEquals(57, engine.lastSeq("nobody"));
    // a malformed event rolls the whole batch back
    try {
      // Event z has no device, seq or type, so the call throws and y, stored first in the same
      // call, is undone too; the count below shows no d3 rows.
      engine.insertEvents("[{\"id\":\"y\",\"device\":\"d3\",\"seq\":1,\"type\":\"sale\"},{\"id\":\"z\"}]", 90);
      fail();
    } catch (Exception expected) { }
    assertEquals("[[0]]", engine.queryRows("SELECT COUNT(*) FROM events WHERE device = ?", "[\"d3\"]"));

    // Each row comes back as a JSON array, keeping SQL NULL as null and a real as 1.5; parameters
    // are a JSON array string.
    assertEquals("[[1,\"sale\",null,1.5],[2,\"void\",null,1.5]]", engine.queryRows(
        "SELECT seq, type, NULL, 1.5 FROM events WHERE device = ? ORDER BY seq", "[\"d1\"]"));
    JSONArray sales = new JSONArray(engine.queryJson(
        "SELECT json FROM events WHERE type = ? AND seq >= ? ORDER BY device", "[\"sale\",1]"));
    assertEquals(2, sales.length());
    assertEquals(2.5, sales.getJSONObject(0).getDouble("total"), 0);
    // export order is (device, seq), whatever the insert order
    JSONArray all = new JSONArray(engine.getAllEvents());
    // a and b are d1 seq 1 and 2 and c is d2 seq 1, so c lands last though inserted first.
    assertEquals("a", all.getJSONObject(0).getString("id"));
    assertEquals("c", all.getJSONObject(2).getString("id"));

    engine.putMeta("backfill", "{\"at\":3}");
    assertEquals("{\"at\":3}", engine.getMeta("backfill"));
    assertNull(engine.getMeta("missing"));
  }

  @Test
  public void batchModes() throws Exception {
    engine.executeBatch("[[\"CREATE TABLE t (k TEXT PRIMARY KEY, v INTEGER)\"]]", "none");
    // The answer lists rows changed per statement, and a JSON boolean is accepted as a parameter.
    assertEquals("[1,1]", engine.executeBatch(
        "[[\"INSERT INTO t VALUES (?, ?)\",[\"a\",1]],[\"INSERT INTO t VALUES (?, ?)\",[\"b\",true]]]", "full"));
    assertEquals("[2]", engine.executeBatch("[[\"UPDATE t SET v = v + ?\",[10]]]", "normal"));
    // c inserts, then a clashes with the primary key already holding a, so this batch fails at its
    // second statement.
    String failing = "[[\"INSERT INTO t VALUES ('c', 3)\"],[\"INSERT INTO t VALUES ('a', 4)\"]]";
    try { engine.executeBatch(failing, "full"); fail(); } catch (Exception expected) { }
    assertEquals("[[2]]", engine.queryRows("SELECT COUNT(*) FROM t", "[]"));  // rolled back
    try { engine.executeBatch(failing, "none"); fail(); } catch (Exception expected) { }
    assertEquals("[[3]]", engine.queryRows("SELECT COUNT(*) FROM t", "[]"));  // the first one stays
  }

  @Test
  public void filesPlainAndEncrypted() throws Exception {
    engine.writeText("/notes/plain.txt", "hello", false);
    assertEquals("hello", engine.readText("/notes/plain.txt"));
    // true stores the text encrypted. The raw file, found through the store's own path resolution,
    // must carry the nopos-enc1: prefix and no plaintext key.
    engine.writeText("/keys/secret.json", "{\"key\":\"k1\"}", true);
    File onDisk = AgentSettings.openStore(app).resolve("/keys/secret.json");
    String raw = EncryptedFileStore.readFile(onDisk);
    assertTrue(raw.startsWith("nopos-enc1:"));
    assertFalse(raw.contains("\"key\""));
    assertEquals("{\"key\":\"k1\"}", engine.readText("/keys/secret.json"));
    // one flipped character in the ciphertext fails the GCM tag
    char last = raw.charAt(raw.length() - 2);
    try (FileOutputStream out = new FileOutputStream(onDisk)) {
      out.write((raw.substring(0, raw.length() - 2) + (last == 'A' ? 'B' : 'A') + raw.charAt(raw.length() - 1)).getBytes());
    }
    assertNull(engine.readText("/keys/secret.json"));

    try { engine.readText("/notes/../../escape"); fail(); } catch (IllegalArgumentException expected) { }
    engine.makeDir("/a/b");
    assertTrue(engine.exists("/a/b"));
    engine.delete("/notes/plain.txt");
    assertFalse(engine.exists("/notes/plain.txt"));
    assertNull(engine.readText("/notes/plain.txt"));
  }

  @Test
  public void logRotatesPast512KB() throws Exception {
    // 600 KB of x in one line exceeds 512 KB, so once "after" is logged the big line sits in
    // agent.log.1 and agent.log ends with the new line.
    char[] big = new char[600 * 1024];
    java.util.Arrays.fill(big, 'x');
    engine.log(new String(big));
    engine.log("after");
    EncryptedFileStore files = AgentSettings.openStore(app);
    assertTrue(files.resolve("/agent.log.1").length() > 512 * 1024);
    assertTrue(EncryptedFileStore.readFile(files.resolve("/agent.log")).endsWith(" after\n"));
  }
}
