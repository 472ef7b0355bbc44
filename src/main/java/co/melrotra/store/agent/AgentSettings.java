/*
 * Keeps the device's settings as one JSON document in an encrypted file under the no-backup
 * directory, and turns them into the engine's config. Every read goes through loadSettings. On the
 * first read, or after the file fails to parse, it assigns a random device name and writes it
 * back, so later reads return the same name. buildEngineConfig combines those settings with fixed
 * engine options and the printer that PrinterLocator detects.
 */
package co.melrotra.store.agent;

import android.content.Context;

import printing.PrinterLocator;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local settings of the device, the engine config derived from them and
 * the first-boot device name.
 */
public abstract class AgentSettings {
  /**
   * Stations given to the built-in printer when the settings hold no builtinStations list.
   */
  private static final String[] DEFAULT_STATIONS = {"make", "oven", "fryer", "grill", "bar", "dispatch", "pass"};

  static EncryptedFileStore openStore(Context context) {
    return new EncryptedFileStore(new File(context.getNoBackupFilesDir(), "nopos"));
  }

  /** Whether this device runs as the till (mode "till"; default "screen"). */
  public static boolean isTillMode(Context context) {
    // The mode check goes through loadSettings, so even this call may write the file on first use.
    return "till".equals(loadSettings(context).optString("mode", "screen"));
  }

  /** Load the settings; on first load generate the device name
   *  `till-<5 random chars>` and save it. */
  public static JSONObject loadSettings(Context context) {
    EncryptedFileStore store = openStore(context);
    JSONObject settings;
    try {
      String text = store.readText("/settings.json");
      // A missing file gives an empty object, the same as unparsable text.
      settings = text == null ? new JSONObject() : new JSONObject(text);
    } catch (JSONException e) {
      settings = new JSONObject();
    }
    try {
      if (!settings.has("device")) {
        settings.put("device", "till-" + randomCode(5));
        // A write failure here surfaces as the RuntimeException from saveSettings, not as a
        // JSONException.
        saveSettings(context, settings);
      }
    } catch (JSONException ignored) {}
    return settings;
  }

  public static void saveSettings(Context context, JSONObject settings) {
    try {
      // Any failure is rethrown unchecked, so callers that catch only JSONException do not handle
      // it.
      openStore(context).writeText("/settings.json", settings.toString(), true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static String randomCode(int length) {
    // The alphabet has 32 characters and omits l, o, 0 and 1; five picks give 32^5 = 33,554,432
    // possible names.
    String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
    Random random = new SecureRandom();
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < length; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return out.toString();
  }

  /**
   * The engine config derived from local settings and the detected
   * printer.
   */
  static JSONObject buildEngineConfig(Context context, EncryptedFileStore store) {
    JSONObject settings = loadSettings(context);
    JSONObject config = new JSONObject();
    try {
      config.put("device", settings.optString("device"));
      config.put("role", settings.optString("role", "till"));
      JSONObject create = settings.optJSONObject("createStore");
      // With createStore present, the store name comes from it and createStore is set to true; for
      // example {"createStore":{"store":"s1"}} gives store "s1". Otherwise the plain store setting
      // is used, defaulting to empty.
      config.put("store", create != null ? create.optString("store", "") : settings.optString("store", ""));
      if (create != null) config.put("createStore", true);
      config.put("security", "ed25519");
      config.put("keysDir", "/keys");
      config.put("dataDir", "/data");
      config.put("port", settings.optInt("port", 7101));
      config.put("tillIndex", 1);
      config.put("tillCount", 9);
      config.put("mdns", true);
      config.put("staff", "till");

      // The built-in printer, unless the detected printer is the log
      // printer, plus any network printers the settings define.
      JSONArray printers = new JSONArray();
      // Only the detected printer's name is compared; any printer other than "log" adds the
      // built-in entry.
      if (!"log".equals(PrinterLocator.find(context).name())) {
        JSONObject builtin = new JSONObject();
        builtin.put("id", "builtin");
        builtin.put("kind", "builtin");
        JSONArray builtinStations = settings.optJSONArray("builtinStations");
        if (builtinStations == null) {
          builtinStations = new JSONArray();
          for (String s : DEFAULT_STATIONS)
            builtinStations.put(s);
        }
        builtin.put("stations", builtinStations);
        builtin.put("receipt", true);
        printers.put(builtin);
      }
      JSONArray configured = settings.optJSONArray("printers");
      if (configured != null) {
        for (int i = 0; i < configured.length(); i++) {
          // Copied through its text so that setting kind does not change the loaded settings; any
          // kind it already had is overwritten with network.
          JSONObject p = new JSONObject(configured.getJSONObject(i).toString());
          p.put("kind", "network");
          printers.put(p);
        }
      }
      config.put("printers", printers);

      JSONObject cloud = settings.optJSONObject("cloud");
      // A cloud block without a non-empty url is left out entirely.
      if (cloud != null && !cloud.optString("url").isEmpty()) config.put("cloud", cloud);
    } catch (JSONException ignored) {}
    return config;
  }
}
