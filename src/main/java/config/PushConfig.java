/*
 * The push set-up of this build, read from the application's manifest meta-data. This build sets
 * neither value, so push reports itself as not configured.
 */
package config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class PushConfig {
    /** Comma-separated sender ids. */
    static final String SENDER_IDS = "co.melrotra.store.push.SENDER_IDS";
    static final String CREDENTIALS = "co.melrotra.store.push.CREDENTIALS";

    private static Bundle metaData(Context context) throws PackageManager.NameNotFoundException {
        Bundle meta = context.getPackageManager()
            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        return meta != null ? meta : new Bundle();
    }

    /** The sender ids this build is set up with; empty when none. */
    public static List<String> senderIds(Context context) throws PackageManager.NameNotFoundException {
        List<String> ids = new ArrayList<>();
        for (String id : metaData(context).getString(SENDER_IDS, "").split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        return ids;
    }

    /** The build's push credentials, or null when it has none. */
    public static String credentials(Context context) throws PackageManager.NameNotFoundException {
        return metaData(context).getString(CREDENTIALS);
    }
}
