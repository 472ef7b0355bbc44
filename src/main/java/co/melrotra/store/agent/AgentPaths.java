package co.melrotra.store.agent;

/** Names of the web bundles that the UI and the engine are loaded from. */
abstract class AgentPaths {
  /** The bundle's name: the last segment of its path ("public" for the built-in assets). */
  static String bundleNameOf(String path) {
    String p = path.replaceAll("/+$", "");
    return p.substring(p.lastIndexOf('/') + 1);
  }
}
