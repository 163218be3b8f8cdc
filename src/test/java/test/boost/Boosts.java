package test.boost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemProperties;

import app.config.ConfigManager;
import app.util.VivoPerfHelper;
import com.vivo.framework.vperf.VivoPerfManager;
import com.vivo.services.daemon.VivoDmServiceProxy;
import app.event.SceneListenerManager;
import app.game.GameSceneManager;
import host.Host;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the system does around the boost part in these tests: the device's build properties, the
 * activity manager's process events, the unified-config provider delivering the namelist, and time.
 */
final class Boosts {
    private static int version = 0;

    private Boosts() {
    }

    /** The device: set before the program first reads it at start (call from @BeforeClass). */
    static void device(String solution, String platform) {
        SystemProperties.set("ro.vivo.product.solution", solution);
        SystemProperties.set("ro.vivo.product.platform", platform);
    }

    /** The activity manager reports process pid of uid coming to (or leaving) the front. */
    static void foreground(int pid, int uid, boolean foreground) throws Exception {
        Host.processForeground(pid, uid, foreground);
    }

    static void died(int pid, int uid) throws Exception {
        Host.processDied(pid, uid);
    }

    /** The resources of the perf lock the program's helper of that tag holds, or null. */
    static int[] held(String tag) {
        VivoPerfManager manager = ReflectionHelpers.getField(VivoPerfHelper.getInstance(tag), "perfObject");
        return manager.held();
    }

    /** The commands the daemon received that contain this text. */
    static List<String> daemon(String part) {
        List<String> found = new ArrayList<>();
        for (String command : VivoDmServiceProxy.commands()) {
            if (command != null && command.contains(part)) {
                found.add(command);
            }
        }
        return found;
    }

    /** A game of that package connected to the resmon socket as pid; returns once the app has it. */
    static Socket game(String pkg, int pid, int uid) throws Exception {
        Host.installPackage(pkg, uid);
        Socket socket = Host.connect("resmon", pid, uid);
        if (!Host.waitFor(() -> GameSceneManager.getInstance().isGameProcessRunning(pid), 5000)) {
            throw new AssertionError(pkg + " not connected");
        }
        return socket;
    }

    /** Records "pid:scene" for every scene event (flag bit 0) on the scene bus from now on. */
    static List<String> recordScenes() {
        List<String> scenes = new CopyOnWriteArrayList<>();
        SceneListenerManager.getInstance().registerListener((pkg, pid, bean) -> {
            if ((bean.getFlags() & 1) != 0) {
                scenes.add(pid + ":" + bean.getScene());
            }
        });
        return scenes;
    }

    /** The game writes one JSON message, e.g. {"2":"7"} (game scene 7: scene 1 on the bus). */
    static void send(Socket game, String json) throws IOException {
        game.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().flush();
    }

    /** Lets time pass in 20 ms steps until the condition holds (at most 5 s of real time). */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        return Host.waitFor(() -> {
            later(20);
            return condition.getAsBoolean();
        }, 5000);
    }

    /** Lets ms of (fake) time pass and runs what fell due. */
    static void later(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        Host.idle();
    }

    /** Publishes com_vivo_gw_namelist.xml holding these sections (see config). */
    static void namelist(String sections) throws IOException {
        config("com_vivo_gw_namelist.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<configs>\n" + sections + "\n</configs>\n");
    }

    /**
     * Publishes a config archive holding this file through the unified-config provider and
     * announces the update, as the config daemon does. "{v}" becomes a number higher than any
     * used before in this JVM, so versions always rise. The update broadcast reaches the
     * program's receiver only in a class's first test (the receiver is registered once per JVM,
     * Robolectric drops it after each test), so the announcement is handed to its listener.
     */
    static void config(String name, String xml) throws IOException {
        version++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setComment("{\"version\":" + (2000000 + version) + "}");
            ZipEntry entry = new ZipEntry(name);
            // extra record 0x0002 of 2 bytes: the entry version, little endian
            entry.setExtra(new byte[] {2, 0, 2, 0, (byte) version, (byte) (version >> 8)});
            zip.putNextEntry(entry);
            zip.write(encode(xml.replace("{v}", Integer.toString(version)).getBytes(StandardCharsets.UTF_8)));
            zip.closeEntry();
        }
        ConfigProvider.archive = bytes.toByteArray();
        ShadowContentResolver.registerProviderInternal("com.vivo.abe.unifiedconfig.provider", new ConfigProvider());
        ConfigManager.getInstance().onGameConfigUpdated();
        Host.idle();
    }

    /** A localSettings section holding one list. */
    static String localList(String listName, String items) {
        return "<localSettings version=\"{v}\"><list name=\"" + listName + "\">" + items + "</list></localSettings>";
    }

    /** The form the config daemon stores: each byte rotated right by its index % 8 (per 4096-byte block), then inverted. */
    private static byte[] encode(byte[] plain) {
        byte[] out = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            int shift = (i % 4096) % 8;
            int b = plain[i] & 0xFF;
            out[i] = (byte) ~((b >>> shift) | (b << (8 - shift)));
        }
        return out;
    }

    /** The unified-config provider: one row, archive bytes in column 3. */
    public static class ConfigProvider extends ContentProvider {
        static byte[] archive;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"version", "module", "type", "data"});
            cursor.addRow(new Object[] {1, "GarlaVex", "1", archive});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
