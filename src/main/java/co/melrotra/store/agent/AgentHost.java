/*
 * The engine's native side. The till engine is a web bundle run in a headless WebView; its page
 * reaches this class through one JavaScript interface, which hands it its config, the file store,
 * the event store and the log, and takes its reports (started, failed, status). Reports reach the
 * listener on the main thread.
 */
package co.melrotra.store.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import java.io.File;

import org.json.JSONException;

/** Runs the till engine and reports its state to an {@link AgentListener}. */
class AgentHost {
  /** The engine's page, relative to the web bundle. */
  static final String ENGINE_PAGE = "agent/index.html";
  /** The name under which the engine's page finds the native side. */
  static final String NATIVE_NAME = "NoposNative";

  interface AgentListener {
    void onStarted(int listeningPort);
    void onFailed(String message);
    void onStatus(String statusJson);
    void onRendererGone();
  }

  private final Context context;
  private final AgentListener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final EncryptedFileStore files;
  private EventStore events;
  WebView webView;

  AgentHost(Context context, AgentListener listener) {
    this.context = context;
    this.listener = listener;
    this.files = AgentSettings.openStore(context);
  }

  /**
   * The folder of the bundle that Capacitor serves the UI from: a custom path that Capacitor keeps
   * in its WebView preferences, or null for the built-in assets.
   */
  private String bundlePath() {
    SharedPreferences prefs = context.getSharedPreferences(
        com.getcapacitor.plugin.WebView.WEBVIEW_PREFS_NAME, Context.MODE_PRIVATE);
    String path = prefs.getString(com.getcapacitor.plugin.WebView.CAP_SERVER_PATH, null);
    return path != null && !path.isEmpty() && new File(path).exists() ? path : null;
  }

  String getBundleName() {
    String path = bundlePath();
    return AgentPaths.bundleNameOf(path != null ? path : Bridge.DEFAULT_WEB_ASSET_DIR);
  }

  void startWebView() {
    events = new EventStore(files.resolve("/data"));
    webView = new WebView(context);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowFileAccess(true);
    webView.addJavascriptInterface(new Native(), NATIVE_NAME);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) listener.onFailed("engine page: " + error.getDescription());
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        stop();
        listener.onRendererGone();
        return true;
      }
    });
    String path = bundlePath();
    webView.loadUrl(path != null
        ? "file://" + path.replaceAll("/+$", "") + "/" + ENGINE_PAGE
        : "file:///android_asset/" + Bridge.DEFAULT_WEB_ASSET_DIR + "/" + ENGINE_PAGE);
  }

  void stop() {
    if (webView != null) webView.destroy();
    webView = null;
    if (events != null) events.close();
    events = null;
  }

  /** What the engine's page calls; every method runs on the WebView's JavaBridge thread. */
  class Native {
    @JavascriptInterface
    public String config() {
      return AgentSettings.buildEngineConfig(context, files).toString();
    }

    @JavascriptInterface
    public String readText(String path) {
      return files.readText(path);
    }

    @JavascriptInterface
    public void writeText(String path, String text, boolean encrypt) throws Exception {
      files.writeText(path, text, encrypt);
    }

    @JavascriptInterface
    public boolean exists(String path) {
      return files.exists(path);
    }

    @JavascriptInterface
    public void makeDir(String path) {
      files.makeDir(path);
    }

    @JavascriptInterface
    public void delete(String path) {
      files.delete(path);
    }

    @JavascriptInterface
    public String insertEvents(String eventsJson, long resume) throws JSONException {
      return events.insertEvents(eventsJson, resume);
    }

    @JavascriptInterface
    public String queryJson(String sql, String paramsJson) throws JSONException {
      return events.queryJson(sql, paramsJson);
    }

    @JavascriptInterface
    public String queryRows(String sql, String paramsJson) throws JSONException {
      return events.queryRows(sql, paramsJson);
    }

    @JavascriptInterface
    public String executeBatch(String statementsJson, String mode) throws JSONException {
      return events.executeBatch(statementsJson, mode);
    }

    @JavascriptInterface
    public long lastSeq(String device) {
      return events.lastSeq(device);
    }

    @JavascriptInterface
    public String getAllEvents() {
      return events.getAllEvents();
    }

    @JavascriptInterface
    public String getMeta(String key) {
      return events.getMeta(key);
    }

    @JavascriptInterface
    public void putMeta(String key, String value) {
      events.putMeta(key, value);
    }

    @JavascriptInterface
    public void log(String line) {
      AgentLog.append(files, line);
    }

    @JavascriptInterface
    public void started(int port) {
      main.post(() -> listener.onStarted(port));
    }

    @JavascriptInterface
    public void failed(String message) {
      main.post(() -> listener.onFailed(message));
    }

    @JavascriptInterface
    public void status(String statusJson) {
      main.post(() -> listener.onStatus(statusJson));
    }
  }
}
