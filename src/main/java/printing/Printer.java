package printing;

import java.io.IOException;

/** A receipt printer that takes raw ESC/POS bytes. */
public interface Printer {
    /** Short name; "log" for the fallback that writes to the app's log. */
    String name();

    boolean available();

    /** A line for the user about this printer. */
    String note();

    void write(byte[] bytes) throws IOException;
}
