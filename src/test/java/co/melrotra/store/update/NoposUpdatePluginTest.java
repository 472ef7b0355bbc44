/*
 * Robolectric tests that call the NoposUpdate plugin through Page against a local HttpServer. The
 * server answers from a routes map of path to {status, body}, and a CountDownLatch can hold every
 * response open. Each test starts with the app signed by "aa01" and a fresh Page. publish() puts a
 * version 2 manifest and APK on the server and tells the shadow PackageManager which package and
 * signer the downloaded file has; the tests then check the update sources, the download and
 * install flow with its refusals, the install-permission path and InstallReceiver.
 */
package co.melrotra.store.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import co.melrotra.store.Page;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** NoposUpdate as the page calls it, against an update server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NoposUpdatePluginTest {
  /**
   * The manifest path the plugin requests under the cloud url; checkDirect shows a cloud url with
   * a trailing slash reaches the same path.
   */
  private static final String LATEST = "/apps/android/co.melrotra.store/latest";
  private final Application app = RuntimeEnvironment.getApplication();
  private final PackageManager pm = app.getPackageManager();
  /**
   * The APK size is what the manifest's size, the first progress total and the last downloaded
   * count must all equal: 300 × 1024 = 307200 bytes.
   */
  private final byte[] apk = new byte[300 * 1024];
  /**
   * Concurrent because the server thread reads routes while the test thread changes them.
   */
  private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
  /**
   * A count of 0 lets responses through at once; a test swaps in a latch of 1 to keep a download
   * pending, and volatile makes the server thread see the new latch.
   */
  private volatile CountDownLatch hold = new CountDownLatch(0);
  private HttpServer server;
  private String cloud;
  private Page page;

  @Before
  public void serve() throws Exception {
    // The failure message is static and survives between tests, so it is cleared before each one.
    InstallReceiver.failureMessage = null;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      Object[] route = routes.get(exchange.getRequestURI().getPath());
      // An unknown path answers 404 with an empty body.
      byte[] body = route == null ? new byte[0] : (byte[]) route[1];
      try { hold.await(); } catch (InterruptedException ignored) { }
      // A length of -1 tells HttpServer to send no body at all, so an empty body becomes -1 rather
      // than 0, which would mean chunked.
      exchange.sendResponseHeaders(route == null ? 404 : (int) route[0], body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
    cloud = "http://127.0.0.1:" + server.getAddress().getPort();
    // Signature parses its text as hex, so publishing with "AA01" gives the same signer bytes as
    // this "aa01".
    shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy("aa01");
    page = new Page();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private static SigningInfo signedBy(String cert) {
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(cert)});
    return info;
  }

  /** Publishes version 2 as an APK of {@code packageName} signed by {@code cert}. */
  private void publish(String packageName, String cert, boolean goodChecksum) throws Exception {
    // Fills the APK with bytes that repeat every 256, so its SHA-256 is the same in every run.
    for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
    String sha = UpdateRules.toHex(MessageDigest.getInstance("SHA-256").digest(apk));
    // The good checksum is sent in upper case, so matching it requires a case-insensitive
    // comparison; the bad one swaps each 'a' for 'b'.
    routes.put(LATEST, new Object[] {200, ("{\"versionCode\":2,\"versionName\":\"0.2.0\",\"notes\":\"Faster\","
        + "\"critical\":true,\"size\":" + apk.length + ",\"url\":\"/apk/2\",\"sha256\":\""
        + (goodChecksum ? sha.toUpperCase() : sha.replace('a', 'b')) + "\"}").getBytes()});
    routes.put("/apk/2", new Object[] {200, apk});
    PackageInfo parsed = new PackageInfo();
    parsed.packageName = packageName;
    parsed.signingInfo = signedBy(cert);
    // Archive info is keyed by the exact path the plugin downloads to, so whatever package and
    // signer are set here are what it sees when it inspects the file.
    shadowOf(pm).setPackageArchiveInfo(downloaded().getPath(), parsed);
  }

  private File downloaded() {
    // The download path is built from the package name and version code 2.
    return new File(app.getCacheDir(), "updates/co.melrotra.store-2.apk");
  }

  private String update(String options) {
    // Options are spliced in after the cloud field, so each must begin with a comma, as in
    // ",\"stage\":true".
    return page.send("NoposUpdate", "update", "{\"cloud\":\"" + cloud + "\"" + options + "}");
  }

  private static String error(String callId) {
    return Page.await(callId).getJSObject("error").getString("message");
  }

  @Test
  public void checkDirect() {
    routes.put(LATEST, new Object[] {200, "{\"versionCode\":2,\"versionName\":\"0.2.0\",\"notes\":\"Faster\",\"critical\":true,\"size\":9}".getBytes()});
    JSObject check = page.call("NoposUpdate", "check", "{\"cloud\":\"" + cloud + "/\"}");
    assertEquals("direct", check.getString("source"));
    assertTrue(check.getBool("available"));
    assertEquals("0.2.0", check.getString("versionName"));
    assertEquals("Faster", check.getString("notes"));
    assertTrue(check.getBool("critical"));
    assertEquals(9, (int) check.getInteger("size"));
    // versionCode 1 is not newer than the installed version, so nothing is available.
    routes.put(LATEST, new Object[] {200, "{\"versionCode\":1}".getBytes()});
    assertFalse(page.call("NoposUpdate", "check", "{\"cloud\":\"" + cloud + "\"}").getBool("available"));
    // A missing manifest (404) counts as nothing available, with no error.
    routes.remove(LATEST);
    assertFalse(page.call("NoposUpdate", "check", "{\"cloud\":\"" + cloud + "\"}").getBool("available"));
    // A 500 gives a message naming the status code instead.
    routes.put(LATEST, new Object[] {500, new byte[0]});
    assertEquals("Couldn't check for updates: server answered 500",
        page.call("NoposUpdate", "check", "{\"cloud\":\"" + cloud + "\"}").getString("message"));
    assertEquals("cloud url is required", page.call("NoposUpdate", "check", "{}").getString("message"));
  }

  @Test
  public void playAndUnknownCopies() {
    // An installer of com.android.vending makes the source "play": check reports an error with the
    // "Google Play: " prefix instead of a version, and update replies with the same prefix.
    shadowOf(pm).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
    JSObject check = page.call("NoposUpdate", "check", "{}");
    assertEquals("play", check.getString("source"));
    assertFalse(check.getBool("available"));
    assertTrue(check.getString("error"), check.getString("error").startsWith("Google Play: "));
    assertTrue(page.call("NoposUpdate", "update", "{}").getString("message").startsWith("Google Play: "));
    assertTrue(page.ok("NoposUpdate", "completeUpdate", "{}"));

    // With no installer recorded and no requested permissions, the copy counts as unable to update
    // itself: source "none", no error from check, and update refused.
    shadowOf(pm).setInstallSourceInfo(app.getPackageName(), null, null);
    shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
    check = page.call("NoposUpdate", "check", "{\"cloud\":\"" + cloud + "\"}");
    assertEquals("none", check.getString("source"));
    assertFalse(check.getBool("available"));
    assertFalse(check.has("error"));
    assertTrue(error(update("")).startsWith("This copy can't update itself"));
  }

  @Test
  public void updateDirectDownloadsChecksAndInstalls() throws Exception {
    shadowOf(pm).setCanRequestPackageInstalls(true);
    publish("co.melrotra.store", "AA01", true);
    String states = page.listen("NoposUpdate", "state");
    String progress = page.listen("NoposUpdate", "progress");
    // The latch holds the server's responses, and the 200 ms sleep lets the first update start, so
    // the second call finds a download in progress.
    hold = new CountDownLatch(1);
    String first = update("");
    Thread.sleep(200);
    assertEquals("An update is already downloading.", error(update("")));
    hold.countDown();
    // Releasing the latch lets the first update finish and reply started.
    assertTrue(Page.await(first).getJSObject("data").getBool("started"));
    StringBuilder seen = new StringBuilder();
    for (JSObject s : Page.replies(states)) seen.append(s.getJSObject("data").getString("state")).append(' ');
    // One state event per stage, in this order, and none after installing.
    assertEquals("downloading downloaded installing ", seen.toString());
    List<JSObject> steps = Page.replies(progress);
    assertEquals(apk.length, (int) steps.get(steps.size() - 1).getJSObject("data").getInteger("downloaded"));
    assertEquals(apk.length, (int) steps.get(0).getJSObject("data").getInteger("total"));
    PackageInstaller installer = pm.getPackageInstaller();
    // The install session is opened for the app's own package.
    assertEquals("co.melrotra.store", installer.getAllSessions().get(0).getAppPackageName());
    // busy is false again once the install has started.
    assertFalse(page.call("NoposUpdate", "status", "{}").getBool("busy"));

    // staged, then installed on request, once
    assertTrue(Page.await(update(",\"stage\":true")).getJSObject("data").getBool("staged"));
    // The staged APK installs on the first request; the second finds nothing staged.
    assertTrue(page.call("NoposUpdate", "installStaged", "{}").getBool("started"));
    assertEquals("No update is ready to install. Tap Update again.",
        page.call("NoposUpdate", "installStaged", "{}").getString("message"));
    // Two sessions in all: one from the direct update and one from the staged install.
    assertEquals(2, installer.getAllSessions().size());
  }

  @Test
  public void updateRefusesBadDownloads() throws Exception {
    shadowOf(pm).setCanRequestPackageInstalls(true);
    publish("co.melrotra.store", "aa01", false);
    assertTrue(error(update("")).contains("checksum mismatch"));
    assertFalse(downloaded().exists());
    // The right checksum but another package name is refused.
    publish("com.example.other", "aa01", true);
    assertTrue(error(update("")).contains("for a different app"));
    // A signer other than the installed "aa01" is refused, and the file is deleted again.
    publish("co.melrotra.store", "bb02", true);
    assertTrue(error(update("")).contains("isn't signed by Tillpoint"));
    assertFalse(downloaded().exists());
    // A manifest that is not newer is refused even though it has a url.
    routes.put(LATEST, new Object[] {200, "{\"versionCode\":1,\"url\":\"/apk/2\"}".getBytes()});
    assertTrue(error(update("")).contains("already has the newest version"));
    // None of the refused downloads opened an install session.
    assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
  }

  @Test
  public void updateWithoutInstallPermission() {
    shadowOf(pm).setCanRequestPackageInstalls(false);
    // Unattended, a missing install permission is only reported as code PERMISSION; idling the
    // looper confirms that no settings screen was started.
    JSObject unattended = Page.await(update(",\"unattended\":true")).getJSObject("error");
    assertEquals("PERMISSION", unattended.getString("code"));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(page.activity).getNextStartedActivity());
    ActivityManager am = app.getSystemService(ActivityManager.class);
    // Attended while the task is pinned, the plugin opens the unknown-sources settings and leaves
    // lock task mode so that screen can show.
    shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
    assertEquals("PERMISSION", Page.await(update("")).getJSObject("error").getString("code"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(page.activity).getNextStartedActivity().getAction());
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
  }

  @Test
  public void installReceiverConfirmsOrKeepsTheFailure() {
    ActivityManager am = app.getSystemService(ActivityManager.class);
    shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // PENDING_USER_ACTION makes the receiver leave lock task mode and start the confirmation
    // intent taken from EXTRA_INTENT.
    new InstallReceiver().onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
    assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    // A failure status is stored and later reported by status as lastError with its number;
    // STATUS_FAILURE_CONFLICT gives 5.
    new InstallReceiver().onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT));
    assertEquals("Android didn't install the update (status 5)",
        page.call("NoposUpdate", "status", "{}").getString("lastError"));
  }
}
