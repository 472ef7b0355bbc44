/*
 * Records every script a WebView evaluates in one static list before passing it to the normal
 * shadow, so a test can read all replies and events, not just the latest.
 */
package co.melrotra.store;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that the bridge evaluates, so replies and events are not overwritten. */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    /**
     * Copy-on-write so a test can iterate while another thread appends.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Resetter
    public static void clear() {
        SCRIPTS.clear();
    }
}
