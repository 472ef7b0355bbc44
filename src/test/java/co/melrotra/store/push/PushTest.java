/*
 * Robolectric tests that drive the NoposPush plugin through a Page harness and deliver tokens and
 * pushes to NoposMessagingService the way the push stub does, with an intent per event. Page.call
 * and Page.ok get a reply at once, Page.send returns a call id that Page.await resolves later, and
 * Page.listen returns a listener id whose events Page.await or Page.replies read. The permission
 * prompt is answered by polling the shadow activity. The static NoposMessagingService.foreground
 * flag is shared across tests, so it is reset before each one.
 */
package co.melrotra.store.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import co.melrotra.store.Page;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** NoposPush as the page calls it; pushes handed to the service as the push service does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  @Before
  public void reset() {
    // The flag is static, so it outlives each test in the same JVM; clearing it here means no test
    // inherits foreground routing from an earlier one.
    NoposMessagingService.foreground = false;
  }

  /** The build's manifest sets no push config; this one does. */
  private void configurePush() {
    Bundle meta = new Bundle();
    // Sender ids in the application metadata are what make the plugin report configured true;
    // tests that skip this expect configured false.
    meta.putString("co.melrotra.store.push.SENDER_IDS", "1234567890");
    // The metadata goes on the shadow's live PackageInfo, so later metadata lookups by the plugin
    // see it without reinstalling.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
  }

  /** Answers the permission request, once it is up, as the user would. */
  private static void answer(Page page, boolean grant) throws InterruptedException {
    // The request is made asynchronously after register, so this polls up to 500 times at 10 ms,
    // about 5 s, idling the main looper each pass; if it never appears, request stays null and the
    // next line fails with a NullPointerException.
    ShadowActivity.PermissionsRequest request = null;
    for (int i = 0; i < 500 && request == null; i++) {
      Thread.sleep(10);
      shadowOf(android.os.Looper.getMainLooper()).idle();
      request = shadowOf(page.activity).getLastRequestedPermission();
    }
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    // The grant goes into the shadow application before the result callback runs, so a status read
    // inside or after the callback sees granted.
    if (grant) shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Replays the captured request code and permissions so the activity routes the result back to
    // the pending register call.
    page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
  }

  private static void push(Bundle message) {
    // startCommand(0, 1) passes flags 0 and start id 1; the stub's onStartCommand then calls
    // onMessageReceived with these extras as the message data.
    Robolectric.buildService(NoposMessagingService.class)
        .withIntent(new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtras(message)).create().startCommand(0, 1);
  }

  private static Bundle message(String title, String tag, String channel) {
    Bundle m = new Bundle();
    // Title and tag are optional so tests can send a push with nothing to show; body and url are
    // the same for every message.
    if (title != null) m.putString("gcm.notification.title", title);
    m.putString("gcm.notification.body", "Table 4 is ready");
    m.putString("url", "/orders/4");
    if (tag != null) m.putString("tag", tag);
    if (channel != null) m.putString("channel", channel);
    return m;
  }

  @Test
  public void registerAsksAndReportsWithoutConfig() throws Exception {
    // With notifications disabled and nothing asked yet, status reports display "prompt".
    shadowOf(nm).setNotificationsEnabled(false);
    Page page = new Page();
    assertEquals("prompt", page.call("NoposPush", "status", "{}").getString("display"));
    String id = page.send("NoposPush", "register",
        "{\"channels\":[{\"id\":\"orders\",\"name\":\"Orders\"},{\"id\":\"news\",\"name\":\"News\",\"importance\":\"default\"}]}");
    answer(page, false);
    // The channels exist even though the permission is refused, so they are created before or
    // regardless of the answer.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("orders").getImportance());
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("news").getImportance());
    JSObject reply = Page.await(id).getJSObject("data");
    assertEquals("denied", reply.getString("display"));
    assertFalse(reply.getBool("configured"));
    assertEquals("denied", page.call("NoposPush", "status", "{}").getString("display"));
  }

  @Test
  public void registerUnregisterWithConfig() throws Exception {
    configurePush();
    Page page = new Page();
    // send does not block, because register only replies after the permission prompt is answered.
    String id = page.send("NoposPush", "register", "{}");
    answer(page, true);
    JSObject reply = Page.await(id).getJSObject("data");
    assertTrue(reply.getBool("configured"));
    assertEquals("granted", reply.getString("display"));
    String token = reply.getString("token");
    JSObject status = page.call("NoposPush", "status", "{}");
    assertTrue(status.getBool("configured"));
    assertEquals(token, status.getString("token"));
    assertEquals("co.melrotra.store", status.getString("app"));
    // Unregister clears the stored token, which status then reports as an empty string.
    assertTrue(page.ok("NoposPush", "unregister", "{}"));
    assertEquals("", page.call("NoposPush", "status", "{}").getString("token"));
    // the old token was deleted: the next one differs
    assertNotEquals(token, page.call("NoposPush", "register", "{\"ask\":false}").getString("token"));
  }

  @Test
  public void newTokenIsStoredAndSentToThePage() {
    Page page = new Page();
    String listener = page.listen("NoposPush", "token");
    page.call("NoposPush", "status", "{}");  // the listener is in place
    // A NEW_TOKEN intent with a "token" extra reaches onNewToken in the service.
    Robolectric.buildService(NoposMessagingService.class)
        .withIntent(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "t-42")).create().startCommand(0, 1);
    // The token is persisted where loadToken reads it, independent of the page.
    assertEquals("t-42", NoposMessagingService.loadToken(app));
    assertEquals("t-42", Page.await(listener).getJSObject("data").getString("token"));
  }

  @Test
  public void messageInTheForegroundGoesToThePage() {
    Page page = new Page();
    String listener = page.listen("NoposPush", "received");
    page.call("NoposPush", "status", "{}");  // the listener is in place
    // No channel is given, yet the event below reports "alerts", the channel used when a push
    // names none.
    push(message("Order ready", "order-4", null));
    JSObject event = Page.await(listener).getJSObject("data");
    assertEquals("Order ready", event.getString("title"));
    assertEquals("Table 4 is ready", event.getString("body"));
    assertEquals("/orders/4", event.getString("url"));
    assertEquals("order-4", event.getString("tag"));
    assertEquals("alerts", event.getString("channel"));
    // While the page is in the foreground, the push goes only to the page and no notification is
    // posted.
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
  }

  @Test
  public void messageInTheBackgroundIsANotificationWhoseTapOpens() {
    Page page = new Page();
    // Pausing the activity takes the page out of the foreground, so pushes become notifications.
    page.controller.pause();
    push(message(null, "order-4", "kitchen"));  // no title: nothing to show
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    // Both pushes share the tag "order-4": the second replaces the first, which leaves one
    // notification with the later title.
    push(message("Order ready", "order-4", "kitchen"));
    push(message("Order ready again", "order-4", "kitchen"));
    List<Notification> shown = shadowOf(nm).getAllNotifications();
    assertEquals(1, shown.size());
    assertEquals("Order ready again", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("kitchen", shown.get(0).getChannelId());
    // "kitchen" was never registered by the page, so a channel is created for it with the name
    // "Notifications".
    assertEquals("Notifications", nm.getNotificationChannel("kitchen").getName().toString());

    // The saved intent is what the notification's PendingIntent would launch on a tap.
    Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
    // Delivering the tap as a new intent and then resuming is the order a running activity sees on
    // a tap.
    page.controller.newIntent(tap).resume();
    assertOpenedOnce(page, "/orders/4");
  }

  /** One retained "opened" event: the first listener gets it, a later one does not. */
  private static void assertOpenedOnce(Page page, String url) {
    // The listener is added after the open happened, so this passes only if the "opened" event was
    // retained for the first listener.
    assertEquals(url, Page.await(page.listen("NoposPush", "opened")).getJSObject("data").getString("url"));
    String later = page.listen("NoposPush", "opened");
    page.call("NoposPush", "status", "{}");  // runs after the listener is added
    // The status round trip has finished, so an event for this second listener would already be in
    // its replies.
    assertTrue(Page.replies(later).isEmpty());
  }

  @Test
  public void launchByATapOpens() {
    // A launch intent carrying EXTRA_URL stands for a tap that starts the app cold rather than
    // reaching a running activity.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        .putExtra(NoposPushPlugin.EXTRA_URL, "/orders/7");
    Page page = new Page(launch);
    assertOpenedOnce(page, "/orders/7");
    // The extra is removed once handled, so the same intent is not turned into a second open.
    assertNull(page.activity.getIntent().getStringExtra(NoposPushPlugin.EXTRA_URL));
  }
}
