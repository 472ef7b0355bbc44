/*
 * Calls the NoposPrinter plugin through a Page and checks the bytes each job sends, as hex read
 * from the last log line under the NoposPrinter tag. The log is cleared after the page opens, so
 * only this test's jobs are seen.
 */
package co.melrotra.store.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.melrotra.store.Page;
import com.getcapacitor.JSObject;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** NoposPrinter as the page calls it; these machines have no receipt printer, so jobs go to the log. */
@RunWith(RobolectricTestRunner.class)
public class NoposPrinterPluginTest {
    private Page page;

    @Before
    public void open() {
        page = new Page();
        ShadowLog.clear();
    }

    /** The hex of each job that reached the log printer. */
    private static String printed() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("NoposPrinter");
        // An empty string means nothing was printed.
        return items.isEmpty() ? "" : items.get(items.size() - 1).msg;
    }

    @Test
    public void statusNamesTheLogPrinter() {
        JSObject status = page.call("NoposPrinter", "status", "{}");
        assertEquals("log", status.getString("printer"));
        assertTrue(status.getBool("available"));
        assertTrue(status.getString("note").contains("No printer was found"));
    }

    @Test
    public void printSendsTheDecodedBytes() {
        // The reply counts the decoded bytes, 5 here, and a call without base64 fails with that
        // message.
        JSObject reply = page.call("NoposPrinter", "print", "{\"base64\":\"G0BoaQo=\"}");
        assertEquals(5, (int) reply.getInteger("bytes"));
        assertEquals("1b4068690a", printed());
        assertEquals("base64 required", page.call("NoposPrinter", "print", "{}").getString("message"));
    }

    @Test
    public void printTextFramesTheText() {
        // Two characters of text come out as 11 bytes, so printText adds 9 bytes of framing.
        assertEquals(11, (int) page.call("NoposPrinter", "printText", "{\"text\":\"hi\"}").getInteger("bytes"));
        assertEquals("1b4068690a0a0a1d564200", printed());
    }

    @Test
    public void openDrawerSendsThePulse() {
        // The drawer pulse goes out as 5 bytes.
        assertEquals(5, (int) page.call("NoposPrinter", "openDrawer", "{}").getInteger("bytes"));
        assertEquals("1b700019fa", printed());
    }
}
