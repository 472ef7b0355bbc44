/*
 * Appends timestamped UTF-8 lines to agent.log under the store's root, rotating to agent.log.1
 * past the size limit; the class lock serializes callers and failures are swallowed.
 */
package co.melrotra.store.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class AgentLog {
  private static final long MAX_BYTES = 512 * 1024;

  /** Append a single diagnostic line to <data>/agent.log (rotated at 512KB). */
  static synchronized void append(EncryptedFileStore files, String line) {
    try {
      File f = files.resolve("/agent.log");
      // Checked before writing, so the log may exceed 524288 bytes by one line; a missing file
      // reports length 0.
      if (f.length() > MAX_BYTES) {
        File old = files.resolve("/agent.log.1");
        //noinspection ResultOfMethodCallIgnored
        old.delete();
        //noinspection ResultOfMethodCallIgnored
        f.renameTo(old);
      }
      String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
      // Append mode creates the file after rotation, and bytes go out unencrypted.
      try (FileOutputStream o = new FileOutputStream(f, true)) {
        o.write((ts + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception ignored) { /* logging failures are ignored */ }
  }

}
