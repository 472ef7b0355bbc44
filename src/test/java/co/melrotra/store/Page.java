package co.melrotra.store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import co.melrotra.store.testing.AndroidKeyStoreProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web page: starts MainActivity and calls plugins through Capacitor's androidBridge. */
public class Page {
    private static final String PREFIX = "window.Capacitor.fromNative(";
    private static final AtomicInteger ids = new AtomicInteger(100);
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final MessageHandler handler;

    public Page() {
        this(null);
    }

    /** Starts the app with a launch intent (null: the launcher's). */
    public Page(android.content.Intent launch) {
        AndroidKeyStoreProvider.install();
        // Robolectric reports no WebView package; Capacitor reads its version
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        assertNotNull("bridge", activity.getBridge());
        handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Sends a call as the page's JavaScript does; returns its callback id. */
    public String send(String plugin, String method, String optionsJson) {
        String id = String.valueOf(ids.incrementAndGet());
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + optionsJson + "}");
        return id;
    }

    /** Every reply so far for a callback id (a listener gets one per event). */
    public static List<JSObject> replies(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSObject> out = new ArrayList<>();
        for (String js : RecordingShadowWebView.SCRIPTS) {
            if (!js.startsWith(PREFIX)) continue;
            try {
                JSObject reply = new JSObject(js.substring(PREFIX.length(), js.length() - 1));
                if (id.equals(reply.getString("callbackId"))) out.add(reply);
            } catch (Exception e) {
                throw new AssertionError(js, e);
            }
        }
        return out;
    }

    /** Waits for the first reply (plugins run on Capacitor's own thread). */
    public static JSObject await(String id) {
        for (int i = 0; i < 1000; i++) {
            List<JSObject> got = replies(id);
            if (!got.isEmpty()) return got.get(0);
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        fail("no reply to call " + id);
        return null;
    }

    /** Calls and waits; the reply's data on success, else its error. */
    public JSObject call(String plugin, String method, String optionsJson) {
        JSObject reply = await(send(plugin, method, optionsJson));
        return reply.getBool("success") ? reply.getJSObject("data") : reply.getJSObject("error");
    }

    public boolean ok(String plugin, String method, String optionsJson) {
        return await(send(plugin, method, optionsJson)).getBool("success");
    }

    /** Adds a listener as the page does; events arrive as replies to the returned id. */
    public String listen(String plugin, String event) {
        return send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }
}
