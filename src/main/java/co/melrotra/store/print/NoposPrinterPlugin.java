package co.melrotra.store.print;

import android.util.Base64;

import printing.Printer;
import printing.PrinterLocator;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;

/**
 * The native receipt printer. Raw ESC/POS bytes, plain text and the cash
 * drawer pulse all go out through {@link Printer}.
 */
@CapacitorPlugin(name = "NoposPrinter")
public class NoposPrinterPlugin extends Plugin {

    /**
     * Looked up once in load() and shared by every call; each method reaches the device only
     * through this field.
     */
    private Printer printer;

    @Override
    public void load() {
        printer = PrinterLocator.find(getContext());
    }

    /** ESC/POS "open cash drawer" pulse. */
    @PluginMethod
    public void openDrawer(PluginCall call) {
        send(call, new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA});
    }

    /** Raw ESC/POS bytes, passed in as base64. */
    @PluginMethod
    public void print(PluginCall call) {
        String b64 = call.getString("base64");
        if (b64 == null) {
            call.reject("base64 required");
            return;
        }
        send(call, Base64.decode(b64, Base64.DEFAULT));
    }

    /**
     * Plain text: an ESC @ reset, the text, three feed lines, then a
     * feed and partial cut.
     */
    @PluginMethod
    public void printText(PluginCall call) {
        String text = call.getString("text", "");
        // Encoded as US-ASCII, so any character outside ASCII is sent as '?'. For "hi" the body is
        // 5 bytes: 2 characters plus 3 newlines.
        byte[] body = (text + "\n\n\n").getBytes(StandardCharsets.US_ASCII);
        byte[] reset = new byte[]{0x1B, 0x40};            // ESC @
        byte[] cut = new byte[]{0x1D, 0x56, 0x42, 0x00};  // GS V B 0 — feed+cut
        // Reset + body + cut: for "hi" this is 2 + 5 + 4 = 11 bytes, filled in that order by the
        // three copies below.
        byte[] bytes = new byte[reset.length + body.length + cut.length];
        System.arraycopy(reset, 0, bytes, 0, reset.length);
        System.arraycopy(body, 0, bytes, reset.length, body.length);
        System.arraycopy(cut, 0, bytes, reset.length + body.length, cut.length);
        send(call, bytes);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        // Only reads the printer's state; nothing is written, so a status check never prints.
        out.put("printer", printer.name());
        out.put("available", printer.available());
        out.put("note", printer.note());
        call.resolve(out);
    }

    /**
     * Every output path ends here. On success it resolves with the printer name and the byte
     * count. Any exception from write() rejects the call, with the printer name in front of the
     * message.
     */
    private void send(PluginCall call, byte[] bytes) {
        try {
            printer.write(bytes);
            JSObject out = new JSObject();
            out.put("printer", printer.name());
            out.put("bytes", bytes.length);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(printer.name() + ": " + e.getMessage(), e);
        }
    }
}
