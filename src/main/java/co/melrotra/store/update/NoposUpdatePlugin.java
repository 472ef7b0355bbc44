/*
 * Exposes app self-update to the web layer through one of two channels chosen from how this copy
 * was installed: Google Play's in-app update flow, or a JSON manifest and APK fetched from a cloud
 * server. On the server path, "update" reads the latest manifest, streams the APK into the cache,
 * and compares its SHA-256 with the manifest. It also checks that the APK's package name and
 * signer set match the installed app. It then either keeps the file in "staged" for a later
 * "installStaged" call, or writes it into a Package Installer session whose result goes to
 * InstallReceiver. The "working" flag, "staged" and InstallReceiver.failureMessage are shared
 * between these calls and "status", and progress is reported through "progress" and "state"
 * events.
 */
package co.melrotra.store.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import co.melrotra.store.KioskController;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Self-update for the Store app.
 *
 *  - "check"         -> asks Google Play (when it distributed us) or the update server (otherwise).
 *  - "update"        -> Play's own flow, or a verified APK download + Package Installer session.
 *  - "completeUpdate"-> finishes a flexible Play update once the download is done.
 *  - "status"        -> base info + last failure.
 *
 * Progress and state come back as the "progress" and "state" events.
 */
@CapacitorPlugin(name = "NoposUpdate")
public class NoposUpdatePlugin extends Plugin {

    private static final String TAG = "TillpointUpdate";

    /** The verified APK kept back when "update" was called with "stage". */
    private volatile File staged;
    /**
     * Set before the background update thread starts and cleared in its finally block; it blocks a
     * second concurrent "update" and is reported as "busy" by status.
     */
    private volatile boolean working;

    /** Allows either a full URL or a path appended to the cloud base URL. */
    private static String absolute(String cloud, String pathOrUrl) {
        // The prefix test matches both "http" and "https" URLs, so any absolute manifest URL is
        // used unchanged.
        if (pathOrUrl.startsWith("http")) return pathOrUrl;
        String base = cloud.replaceAll("/+$", "");
        return base + pathOrUrl;
    }

    /** The current package's signing-certificate hashes. */
    private List<String> installedSigners() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        // From API 28 the signing-certificate API replaces the legacy signatures field, and it
        // also exposes key-rotation history.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            return SigningHashes.signingHashes(info.signingInfo);
        }
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return certHashes(info.signatures);
    }

    /** Signer hashes of a downloaded APK, refusing a foreign package name. */
    private List<String> apkSigners(File apk) throws Exception {
        PackageManager pm = getContext().getPackageManager();
        // The archive is parsed with the same API-level split as installedSigners, so both hash
        // lists come from the same kind of data and can be compared.
        PackageInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES)
                : pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo returns null when the file cannot be parsed as an APK, for example
        // after a truncated download or an HTML error page.
        if (info == null) throw new Exception("the download isn't a valid Android app");
        // An APK for a different package is refused before its signers are read, so a correctly
        // signed build of another app still fails.
        if (!getContext().getPackageName().equals(info.packageName))
            throw new Exception("the download is for a different app");
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? SigningHashes.signingHashes(info.signingInfo)
                : certHashes(info.signatures);
    }

    /** Compat helper: the legacy `signatures` array -> SHA-256 certificate hashes. */
    private static List<String> certHashes(Signature[] sigs) throws NoSuchAlgorithmException {
        List<String> out = new ArrayList<>();
        // A null array yields an empty list rather than an exception.
        if (sigs == null) return out;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Each certificate is hashed on its own because digest() resets the MessageDigest, so one
        // instance is reused for the whole loop.
        for (Signature s : sigs) out.add(UpdateRules.toHex(md.digest(s.toByteArray())));
        return out;
    }

    /** Which update channel this copy can use, judged by its installer and permissions. */
    private UpdateRules.InstallSource source() {
        // The result picks the branch in check and update: PLAY, NONE, or the server path.
        return UpdateRules.installSourceOf(installer(), declaresInstallPermission());
    }

    /** Base info: what channel this copy can use, where it came from, its version. */
    private JSObject base() {
        String installer = installer();
        JSObject info = new JSObject();
        info.put("appId", getContext().getPackageName());
        info.put("installer", installer == null ? "" : installer);
        // The enum name is lower-cased so the JS side gets strings such as "play" or "none".
        info.put("source", source().name().toLowerCase());
        info.put("versionCode", versionCode());
        // versionName is optional; if the lookup throws, the key is left out rather than failing
        // the whole call.
        try {
            info.put("versionName",
                    getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (Exception ignored) {}
        return info;
    }

    /** Package name of the app that installed this copy, or null when unknown. */
    private String installer() {
        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later the install-source API is used for the installer name; older
                // releases fall back to the getInstallerPackageName call on the next line.
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(packageName);
        } catch (Exception e) {
            // Any failure, including an unknown package, is reported as null, and base() turns
            // that into an empty string.
            return null;
        }
    }

    /** True if this app requests REQUEST_INSTALL_PACKAGES (the self-update path). */
    private boolean declaresInstallPermission() {
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions.
            if (pi.requestedPermissions != null) {
                for (String p : pi.requestedPermissions) {
                    if (android.Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(p)) return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** The installed version code, or 0 when it can't be read. */
    private long versionCode() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // From API 28 the full long version code is read; earlier releases expose only the int
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
            return info.versionCode;
        } catch (Exception e) {
            // A result of 0 makes any positive remote version look newer in check and update.
            return 0L;
        }
    }

    /** Streams the APK to the app's cache, reporting progress as it goes. */
    private File download(String url, long versionCode, long expectedSize) throws Exception {
        File dir = new File(getContext().getCacheDir(), "updates");
        // mkdirs is idempotent, so it is harmless when the folder already exists.
        dir.mkdirs();
        // Clear out earlier downloads.
        File[] old = dir.listFiles();
        // Everything in the folder is deleted first, so at most one APK from this method remains
        // in it; a file held in "staged" is removed too.
        if (old != null) for (File o : old) o.delete();

        // The file name includes the target version, e.g. version 42 gives "<package>-42.apk".
        File out = new File(dir, getContext().getPackageName() + "-" + versionCode + ".apk");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        try {
            // Any status other than 200, including redirects, aborts the download before a file is
            // written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("download answered " + conn.getResponseCode());
            // A Content-Length of -1 (unknown) or 0 falls back to the manifest's size, which may
            // itself be 0.
            long size = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : expectedSize;
            long done = 0;
            long reported = 0;
            state("downloading", null);
            try (InputStream in = conn.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    done += n;
                    // Progress fires once more than 256 KiB has arrived since the last report:
                    // with 64 KiB reads it fires at 320 KiB, then 640 KiB, and also when the byte
                    // count reaches the expected total.
                    if (done - reported > 256 * 1024 || done == size) {
                        reported = done;
                        JSObject p = new JSObject();
                        p.put("downloaded", done);
                        p.put("total", size);
                        notifyListeners("progress", p);
                    }
                }
            }
        } finally {
            // disconnect runs even when the status check or the copy throws, releasing the
            // connection.
            conn.disconnect();
        }
        return out;
    }

    /** Sends a "state" event, with an optional message. */
    private void state(String state, String message) {
        JSObject event = new JSObject();
        event.put("state", state);
        if (message != null) event.put("message", message);
        notifyListeners("state", event);
    }

    /** Play's update manager (created lazily) and the flexible-download listener, attached once. */
    private AppUpdateManager play;
    private InstallStateUpdatedListener playListener;

    /**
     * Builds the check result from Play's answer, overwriting base()'s installed versionCode with
     * the version Play offers.
     */
    private JSObject fromPlay(AppUpdateInfo info) {
        JSObject r = base();
        // An update that has already been downloaded still counts as available, because it is
        // waiting for completeUpdate.
        r.put("available", info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                || info.installStatus() == InstallStatus.DOWNLOADED);
        r.put("downloaded", info.installStatus() == InstallStatus.DOWNLOADED);
        r.put("versionCode", info.availableVersionCode());
        r.put("immediateAllowed", info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
        r.put("flexibleAllowed", info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
        // Play's update priority runs from 0 to 5; a priority of 4 or 5 is reported as critical.
        r.put("critical", info.updatePriority() >= 4);
        return r;
    }

    private void listenToPlay(AppUpdateManager mgr) {
        // Only one listener is ever registered, even if update is called repeatedly with flexible
        // updates.
        if (playListener != null) return;
        // Flexible-download states are turned into the plugin's own "progress" and "state" events;
        // all other install states are ignored.
        playListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADING) {
                JSObject p = new JSObject();
                p.put("downloaded", state.bytesDownloaded());
                p.put("total", state.totalBytesToDownload());
                notifyListeners("progress", p);
            } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
                state("downloaded", null);
            } else if (state.installStatus() == InstallStatus.FAILED) {
                state("failed", "Google Play couldn't download the update");
            }
        };
        mgr.registerListener(playListener);
    }

    private AppUpdateManager playManager() {
        // One manager is kept for the plugin's lifetime so the registered listener and
        // completeUpdate act on the same instance.
        if (play == null) play = AppUpdateManagerFactory.create(getContext());
        return play;
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters the Play listener when the plugin is destroyed, if one was registered.
        if (play != null && playListener != null) play.unregisterListener(playListener);
        super.handleOnDestroy();
    }

    /** Sentinel: the server has no build for this app (plain 404). */
    private static final class UpdateNotFoundException extends Exception {}

    /** GET <cloud>/apps/android/<package>/latest */
    private JSONObject latest(String cloud) throws Exception {
        String base = cloud.replaceAll("/+$", "");
        URL url = new URL(base + "/apps/android/" + getContext().getPackageName() + "/latest");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        try {
            int code = conn.getResponseCode();
            // A 404 is signalled with its own exception type so that callers can treat "nothing
            // published" differently from a server error.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new UpdateNotFoundException();
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("server answered " + code);
            try (InputStream in = conn.getInputStream()) {
                byte[] body = readAll(in);
                // The whole body is buffered and decoded as UTF-8 before JSON parsing.
                return new JSONObject(new String(body, "UTF-8"));
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads the stream to its end into memory; used only for the small manifest response.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Hashes the file in 64 KiB chunks, so the whole APK is never held in memory.
     */
    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return UpdateRules.toHex(md.digest());
    }

    /** Is there something newer? */
    @PluginMethod
    public void check(PluginCall call) {
        // Play copies never contact the cloud server, and a Play query failure still resolves with
        // available false plus an error text.
        UpdateRules.InstallSource source = source();
        if (source == UpdateRules.InstallSource.PLAY) {
            AppUpdateManager mgr = playManager();
            mgr.getAppUpdateInfo()
                    .addOnSuccessListener(info -> call.resolve(fromPlay(info)))
                    .addOnFailureListener(e -> {
                        JSObject r = base();
                        r.put("available", false);
                        r.put("error", "Google Play: " + e.getMessage());
                        call.resolve(r);
                    });
            return;
        }
        // A NONE copy resolves with available false and no error, so the UI simply shows no
        // update.
        if (source == UpdateRules.InstallSource.NONE) {
            // Downloaded/sideloaded: we can't safely update, so say so quietly.
            JSObject r = base();
            r.put("available", false);
            call.resolve(r);
            return;
        }

        // The cloud base URL is needed only on the server path, so it is checked after the Play
        // and NONE branches.
        String cloud = call.getString("cloud");
        if (cloud == null || cloud.isEmpty()) {
            call.reject("cloud url is required");
            return;
        }

        // The network request runs on its own thread, and the PluginCall is resolved or rejected
        // from that thread.
        new Thread(() -> {
            try {
                JSONObject latest = latest(cloud);
                JSObject r = base();
                long remote = latest.getLong("versionCode");
                // The remote version code must be greater than the installed one; an equal or
                // older build is reported as not available.
                r.put("available", UpdateRules.isGreaterThan(remote, versionCode()));
                r.put("versionCode", remote);
                r.put("versionName", latest.optString("versionName"));
                r.put("notes", latest.optString("notes"));
                r.put("critical", latest.optBoolean("critical"));
                r.put("size", latest.optLong("size"));
                call.resolve(r);
            } catch (UpdateNotFoundException e) {
                // No build published yet: that's "not available", not an error.
                JSObject r = base();
                r.put("available", false);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("Couldn't check for updates: " + e.getMessage());
            }
        }, "tillpoint-update-check").start();
    }

    /** Finish a downloaded flexible Play update. */
    @PluginMethod
    public void completeUpdate(PluginCall call) {
        // On non-Play copies this resolves without doing anything.
        if (source() != UpdateRules.InstallSource.PLAY) {
            call.resolve();
            return;
        }
        playManager().completeUpdate();
        call.resolve();
    }

    /** Install the APK that a staged update left behind. */
    @PluginMethod
    public void installStaged(PluginCall call) {
        // The field is read once into a local, so a concurrent change cannot swap the file between
        // the check and the install.
        File apk = staged;
        if (apk == null || !apk.exists()) {
            call.reject("No update is ready to install. Tap Update again.");
            return;
        }
        // The "unattended" option is passed on to install, where it requests that the session need
        // no user action.
        boolean unattended = Boolean.TRUE.equals(call.getBoolean("unattended", false));
        try {
            // staged is cleared before installing, so a second installStaged call is rejected
            // instead of installing the same file twice.
            staged = null;
            state("installing", null);
            install(apk, unattended);
            JSObject r = new JSObject();
            r.put("started", true);
            call.resolve(r);
        } catch (Exception e) {
            Log.w(TAG, "install failed", e);
            state("failed", e.getMessage());
            call.reject("Update failed: " + e.getMessage());
        }
    }

    /** Downloads and, if signers match, hands the APK to Package Installer. */
    @PluginMethod
    public void update(PluginCall call) {
        UpdateRules.InstallSource source = source();
        if (source == UpdateRules.InstallSource.PLAY) {
            // "immediate" selects Play's blocking update flow; the default is a flexible
            // background download.
            boolean immediate = Boolean.TRUE.equals(call.getBoolean("immediate", false));
            AppUpdateManager mgr = playManager();
            mgr.getAppUpdateInfo()
                    .addOnSuccessListener(info -> {
                        // Rejects unless Play reports an update available and allows the requested
                        // update type.
                        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                                || !info.isUpdateTypeAllowed(
                                        immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE)) {
                            call.reject("No update is available from Google Play right now.");
                            return;
                        }
                        // Flexible updates download in the background, so their progress is reported.
                        if (!immediate) listenToPlay(mgr);
                        // Kiosk lock is lifted before Play's update flow starts.
                        KioskController.relock();
                        // startUpdateFlow uses the current activity to show Play's update screen.
                        mgr.startUpdateFlow(info, getActivity(), AppUpdateOptions.newBuilder(
                                immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE).build())
                                .addOnSuccessListener(result -> {
                                    JSObject r = new JSObject();
                                    // started is true only when Play reports RESULT_OK.
                                    r.put("started", result == Activity.RESULT_OK);
                                    call.resolve(r);
                                })
                                .addOnFailureListener(e -> call.reject("Google Play update failed: " + e.getMessage()));
                    })
                    .addOnFailureListener(e -> call.reject("Google Play: " + e.getMessage()));
            return;
        }
        if (source == UpdateRules.InstallSource.NONE) {
            call.reject("This copy can't update itself. Install the update from Google Play or your device manager.");
            return;
        }

        // The rest of the method is the server path; the same cloud URL gives both the manifest
        // endpoint and relative download URLs.
        String cloud = call.getString("cloud");
        if (cloud == null || cloud.isEmpty()) {
            call.reject("cloud url is required");
            return;
        }
        boolean unattended = Boolean.TRUE.equals(call.getBoolean("unattended", false));
        boolean stage = Boolean.TRUE.equals(call.getBoolean("stage", false));

        // Without device owner rights the app needs the unknown-sources permission to install.
        if (!deviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getContext().getPackageManager().canRequestPackageInstalls()) {
            // Unattended calls do not open Settings; they are only rejected with the "PERMISSION"
            // code.
            if (!unattended) {
                // Open the install-unknown-apps settings, lifting kiosk lock first.
                Intent grant = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
                grant.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().runOnUiThread(() -> {
                    KioskController.relock();
                    getContext().startActivity(grant);
                });
            }
            // The second argument is the rejection code that the JS side can match on.
            call.reject("Allow Tillpoint to install updates (Settings \u2192 Install unknown apps), then tap Update again.",
                    "PERMISSION");
            return;
        }

        // This guard is checked on the calling thread before the worker starts.
        if (working) {
            call.reject("An update is already downloading.");
            return;
        }
        working = true;
        // Clears the failure from an earlier install so that status reports only failures from
        // this attempt onwards.
        InstallReceiver.failureMessage = null;

        new Thread(() -> {
            try {
                JSONObject latest = latest(cloud);
                long remote = latest.getLong("versionCode");
                // The version is checked again so that update never installs a build the same as
                // or older than the one installed.
                if (!UpdateRules.isGreaterThan(remote, versionCode())) {
                    throw new Exception("this device already has the newest version");
                }

                // The manifest's "url" may be absolute or relative to the cloud base; its "size"
                // is used only when the response has no length.
                File apk = download(absolute(cloud, latest.getString("url")),
                        remote, latest.optLong("size"));
                state("downloaded", null);

                // The whole downloaded file is hashed and compared with the manifest's "sha256"; a
                // mismatch deletes the file.
                String digest = sha256(apk);
                if (!UpdateRules.isSha256Match(latest.getString("sha256"), digest)) {
                    apk.delete();
                    throw new Exception("the download is damaged (checksum mismatch); try again");
                }

                // The installed app's certificate hashes and the APK's must match as sets, as
                // decided by UpdateRules.sameNormalizedSet; on a mismatch the file is deleted.
                if (!UpdateRules.sameNormalizedSet(installedSigners(), apkSigners(apk))) {
                    apk.delete();
                    throw new Exception("the update isn't signed by Tillpoint for this app; it was not installed");
                }

                // In stage mode the verified file is kept and the call resolves without
                // installing; installStaged finishes it later.
                if (stage) {
                    staged = apk;
                    state("staged", null);
                    JSObject r = new JSObject();
                    r.put("staged", true);
                    call.resolve(r);
                    return;
                }

                // "started" only means the session was committed; the final outcome arrives later
                // at InstallReceiver.
                state("installing", null);
                install(apk, unattended);

                JSObject r = new JSObject();
                r.put("started", true);
                call.resolve(r);
            } catch (UpdateNotFoundException e) {
                call.reject("No update has been published yet.");
            } catch (Exception e) {
                Log.w(TAG, "update failed", e);
                state("failed", e.getMessage());
                call.reject("Update failed: " + e.getMessage());
            } finally {
                // The flag is cleared on success, failure and the stage return, so a later update
                // call can run.
                working = false;
            }
        }, "tillpoint-update").start();
    }

    // On Android 12+ the result intent must explicitly declare mutability
    // (FLAG_MUTABLE); Package Installer fills in the session's status extra.
    private void install(File apk, boolean unattended) throws IOException {
        Context context = getContext();
        // Writes the APK into a Package Installer session and commits it with a broadcast
        // PendingIntent aimed at InstallReceiver.
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Sets the session's app package name to this app's own package.
        params.setAppPackageName(context.getPackageName());
        // USER_ACTION_NOT_REQUIRED exists only from API 31, so older releases keep the default
        // confirmation behaviour.
        if ((unattended || deviceOwner()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        // The session id is later reused as the PendingIntent request code, so each session gets
        // its own PendingIntent.
        int id = installer.createSession(params);
        // try-with-resources closes the session object after commit, or after the copy fails.
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream os = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                // fsync makes sure all bytes are stored before the session is committed.
                session.fsync(os);
            } catch (IOException e) {
                // A failed copy gives the session up, so it does not linger unused.
                session.abandon();
                throw e;
            }

            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take
            // the new intent's extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            // The explicit component and custom action route the install status broadcast only to
            // InstallReceiver.
            PendingIntent result = PendingIntent.getBroadcast(context, id,
                    new Intent(context, InstallReceiver.class).setAction("co.melrotra.store.update.INSTALL_RESULT"),
                    flags);
            // Once committed, the session cannot be written again; the result comes back
            // asynchronously.
            session.commit(result.getIntentSender());
        }
    }

    /** True when Device Owner: session params can demand no-user-action. */
    private boolean deviceOwner() {
        try {
            // When device-owner state cannot be read, the app is treated as not device owner, so
            // installs fall back to the normal permission and confirmation path.
            DevicePolicyManager dpm =
                    (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null && dpm.isDeviceOwnerApp(getContext().getPackageName());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Last failure + base info. */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = base();
        // status reads the shared fields without starting work, so it can be polled while an
        // update thread runs.
        r.put("busy", working);
        // InstallReceiver sets this field, so it shows the latest install failure from any
        // session.
        String lastError = InstallReceiver.failureMessage;
        if (lastError != null) r.put("lastError", lastError);
        call.resolve(r);
    }

    /**
     * Holds the API 28+ SigningInfo handling.
     */
    private abstract static class SigningHashes {
        static List<String> signingHashes(SigningInfo signingInfo) throws NoSuchAlgorithmException {
            // A null SigningInfo gives an empty list.
            if (signingInfo == null) return new ArrayList<>();
            // Several signers: all current ones; a single signer: its rotation history.
            Signature[] sigs = signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
            // For a single signer the whole rotation history is hashed, so the set includes older
            // certificates along with the current one.
            return certHashesFor(sigs);
        }
    }

    /**
     * Package-level wrapper that lets the nested helper reach the private certHashes.
     */
    static List<String> certHashesFor(Signature[] sigs) throws NoSuchAlgorithmException {
        return certHashes(sigs);
    }
}
