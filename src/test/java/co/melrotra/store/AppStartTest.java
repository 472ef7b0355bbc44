/*
 * Robolectric tests that start MainActivity through the Page helper and reach its plugins as the
 * web page does. One checks that each of the five registered plugins answers status with success
 * and that no service starts without settings. One writes a till-mode settings file first and
 * expects the activity alone to start AgentService. One checks that losing and then regaining
 * window focus settles a pending screen pin.
 */
package co.melrotra.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import co.melrotra.store.agent.AgentService;
import com.getcapacitor.JSObject;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start example (README): MainActivity as the app starts it, each plugin's status as the page asks. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void fivePluginsAnswerStatus() {
        Page page = new Page();
        for (String plugin : new String[] {"NoposAgent", "NoposKiosk", "NoposPrinter", "NoposPush", "NoposUpdate"}) {
            // The reply carries a success flag and the plugin's answer under data.
            JSObject reply = Page.await(page.send(plugin, "status", "{}"));
            System.out.println(plugin + ".status -> " + reply.getJSObject("data"));
            assertTrue(plugin, reply.getBool("success"));
        }
        Application app = RuntimeEnvironment.getApplication();
        // With no settings file the app is not in till mode, so the activity must start no
        // service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tillModeStartsTheEngineService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // settings in plain text, as a build before their encryption left them
        File settings = new File(app.getNoBackupFilesDir(), "nopos/settings.json");
        settings.getParentFile().mkdirs();
        // The file must exist before new Page() below, because the till-mode check runs in the
        // activity's onCreate.
        Files.write(settings.toPath(), "{\"device\":\"till-abcde\",\"mode\":\"till\"}".getBytes("UTF-8"));
        new Page();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(AgentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void focusChangesSettleAPendingPin() {
        Page page = new Page();
        KioskController.startKiosk(page.activity);
        assertTrue(KioskController.lockTaskPending);
        page.activity.onWindowFocusChanged(false);   // the pin dialog is up
        page.activity.onWindowFocusChanged(true);    // and answered
        assertFalse(KioskController.lockTaskPending);
        assertFalse(KioskController.lockTaskFailed);  // the task is in lock-task mode now
    }
}
