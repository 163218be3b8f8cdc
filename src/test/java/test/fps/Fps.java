package test.fps;

import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import host.Host;
import test.config.ConfigArchive;
import host.HostServices;
import host.RmsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import app.config.ConfigManager;
import app.game.GameSceneManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * What the system does around the frame-rate part in these tests: the activity manager's process
 * events, the unified-config provider that delivers the config archive, and the passing of time.
 */
final class Fps {
    private static int version = 0;

    private Fps() {
    }

    /** The activity manager reports process pid of uid coming to (or leaving) the front. */
    static void foreground(int uid, int pid, boolean foreground) throws RemoteException {
        Host.processForeground(pid, uid, foreground);
        Host.idle();
    }

    /** A game package of this uid is installed and its process pid comes to the front; its request is made. */
    static void gameInFront(String pkg, int uid, int pid) throws RemoteException {
        Host.installPackage(pkg, uid);
        foreground(uid, pid, true);
        later(600);
    }

    /** An app with a launcher activity is installed (and announced). */
    static void installLauncherApp(String pkg, int uid) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        Host.installPackage(pkg, uid);
    }

    /** The manual-switch package states the program keeps (in device-protected storage). */
    static Set<String> manualStates(String key) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext()
                .getSharedPreferences("user_manual_fps_set_prefs", 0);
        return new TreeSet<>(prefs.getStringSet(key, Set.of()));
    }

    /** The newest bundle the program sent to rms under this key, or null. */
    static Bundle lastBundle(String key) {
        List<Bundle> bundles = HostServices.rms.bundles(key);
        return bundles.isEmpty() ? null : bundles.get(bundles.size() - 1);
    }

    static final Uri MANUAL_FPS = Uri.parse("content://com.vivo.garlavex.fpsprovider/manual_fps_set");

    /** A call on the fps provider's binder interface as the app pkg of uid makes it. */
    interface ProviderCall<T> {
        T call(IContentProvider provider, AttributionSource caller) throws RemoteException;
    }

    static <T> T asCaller(String pkg, int uid, ProviderCall<T> call) throws RemoteException {
        // the caller is an installed app of that uid (quietly, as one present from the start)
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        int own = Binder.getCallingUid();
        ShadowBinder.setCallingUid(uid);
        try (ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(MANUAL_FPS)) {
            IContentProvider provider = client.getLocalContentProvider().getIContentProvider();
            return call.call(provider, new AttributionSource.Builder(uid).setPackageName(pkg).build());
        } finally {
            ShadowBinder.setCallingUid(own);
        }
    }

    static final String MANUAL_ON = "com.example.mf.on";
    static final String MANUAL_GAME = "com.tencent.tmgp.mf";

    /**
     * The per-app switch after its first sync: eleven launcher apps (one listed default-on by the
     * config, one game), then the user unlocks the phone; returns once the sync is done.
     */
    static void manualSwitchSynced() throws Exception {
        installLauncherApp(MANUAL_ON, 10400);
        installLauncherApp(MANUAL_GAME, 10401);
        for (int i = 0; i < 9; i++) {
            installLauncherApp("com.example.mf.n" + i, 10410 + i);
        }
        config("com_vivo_gw_namelist.xml", "<configs><localSettings version=\"{v}\">"
                + "<list name=\"key_manual_fps_default_on_list\"><item name=\"" + MANUAL_ON + "\" value=\"demestic\"/></list>"
                + "</localSettings></configs>");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        later(1100);
        if (!Host.waitFor(Fps::manualProviderEnabled)) {
            throw new AssertionError("manual switch not synced");
        }
    }

    /** Whether the program has enabled its provider of the switch states, the last step of a sync. */
    static boolean manualProviderEnabled() {
        ComponentName provider = new ComponentName(RuntimeEnvironment.getApplication(),
                "com.vivo.garlavex.modules.display.UserManualFpsProvider");
        return RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(provider)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /** A game of this package connects to the game SDK socket "resmon" as process pid of uid. */
    static Socket sdkGame(String pkg, int uid, int pid) throws Exception {
        Host.installPackage(pkg, uid);
        Socket socket = Host.connect("resmon", pid, uid);
        if (!Host.waitFor(() -> GameSceneManager.getInstance().isGameProcessRunning(pid))) {
            throw new AssertionError(pkg + " not connected");
        }
        return socket;
    }

    /** The game sends one SDK message (JSON); wait for its effect with Host.waitFor. */
    static void send(Socket game, String json) throws IOException {
        game.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().flush();
    }

    private static File boardSensor;

    /**
     * The board temperature sensor reads celsius. The host has no thermal zones, so the program's
     * board sensor node is pointed at a file that plays it (millidegrees, as the kernel writes).
     */
    static void boardTemperature(double celsius) throws Exception {
        if (boardSensor == null) {
            boardSensor = File.createTempFile("board_therm", "");
            boardSensor.deleteOnExit();
        }
        Files.write(boardSensor.toPath(), Long.toString(Math.round(celsius * 1000)).getBytes(StandardCharsets.UTF_8));
        Object sensor = ReflectionHelpers.getStaticField(Class.forName("app.device.ThermalSensor"), "INSTANCE");
        ReflectionHelpers.setField(sensor, "boardPath", boardSensor.getPath());
    }

    static void died(int uid, int pid) throws RemoteException {
        Host.processDied(pid, uid);
        Host.idle();
    }

    /** Lets ms of (fake) time pass and runs what fell due. */
    static void later(long ms) {
        Host.idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        Host.idle();
    }

    /** The requests in force for this package tag (as "scene/tag@fps"). */
    static List<String> requests(String tagPart) {
        List<String> out = new ArrayList<>();
        for (RmsService.Request request : HostServices.rms.requests()) {
            if (request.packageName != null && request.packageName.contains(tagPart)) {
                out.add(request.toString());
            }
        }
        return out;
    }

    /**
     * Publishes a config archive holding these files (name, xml, name, xml, ...) through the
     * unified-config provider and sends its update broadcast, as the config daemon does. "{v}"
     * in an xml is replaced by a number higher than any used before in this JVM, so section
     * versions always rise. Returns once the program's config thread has applied the archive.
     */
    static void config(String... namesAndXml) throws IOException {
        version++;
        ConfigArchive archive = new ConfigArchive(1000000 + version);
        for (int i = 0; i < namesAndXml.length; i += 2) {
            archive.add(namesAndXml[i], version, namesAndXml[i + 1].replace("{v}", Integer.toString(version)));
        }
        ConfigArchive.serve(archive.bytes());
        Intent updated = new Intent("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_GarlaVex");
        if (!Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(updated).isEmpty()) {
            RuntimeEnvironment.getApplication().sendBroadcast(updated);
        } else {
            // The program registers that receiver once per process; in a later test of the same
            // JVM it sits on an earlier test's application, so its listener is told directly.
            ConfigManager.getInstance().onGameConfigUpdated();
        }
        // the archive is fetched and applied on the config thread
        try {
            if (!Host.waitFor(archive::applied)) {
                throw new AssertionError("config archive not applied");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Host.idle();
    }
}
