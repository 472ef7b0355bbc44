/*
 * Finds the printer that receipts go to: the device's built-in receipt printer, reached through
 * its device file, or else the "log" printer, which writes each job to the app's log so that a
 * print is never lost silently.
 */
package printing;

import android.content.Context;
import android.util.Log;

import co.melrotra.store.update.UpdateRules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class PrinterLocator {
    /** The built-in printer's device file (a USB line printer that takes raw ESC/POS). */
    static final String BUILTIN_DEVICE = "/dev/usb/lp0";

    public static Printer find(Context context) {
        File device = new File(BUILTIN_DEVICE);
        return device.exists() && device.canWrite() ? new BuiltinPrinter(device) : new LogPrinter();
    }

    private static final class BuiltinPrinter implements Printer {
        private final File device;

        BuiltinPrinter(File device) {
            this.device = device;
        }

        @Override public String name() { return "builtin"; }

        @Override public boolean available() { return device.canWrite(); }

        @Override public String note() { return "Built-in receipt printer"; }

        @Override
        public void write(byte[] bytes) throws IOException {
            try (FileOutputStream out = new FileOutputStream(device)) {
                out.write(bytes);
                out.flush();
            }
        }
    }

    private static final class LogPrinter implements Printer {
        @Override public String name() { return "log"; }

        @Override public boolean available() { return true; }

        @Override public String note() { return "No printer was found; print jobs go to the app's log"; }

        @Override
        public void write(byte[] bytes) {
            Log.i("NoposPrinter", UpdateRules.toHex(bytes));
        }
    }
}
