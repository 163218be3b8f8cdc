package test.boost;

import android.os.SystemProperties;

import app.config.ConfigManager;
import app.util.VivoPerfHelper;
import com.vivo.framework.vperf.VivoPerfManager;
import com.vivo.services.daemon.VivoDmServiceProxy;
import app.event.SceneListenerManager;
import app.game.GameSceneManager;
import host.Host;
import test.config.ConfigArchive;

import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
        if (!Host.waitFor(() -> GameSceneManager.getInstance().isGameProcessRunning(pid))) {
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

    /** Lets time pass in 20 ms steps until the condition holds (at most Host.WAIT_MS of real time). */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        return Host.waitFor(() -> {
            later(20);
            return condition.getAsBoolean();
        });
    }

    /** Lets ms of (fake) time pass and runs what fell due. */
    static void later(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        Host.idle();
    }

    /** Publishes com_vivo_gw_namelist.xml holding these sections (see config). */
    static void namelist(String sections) throws Exception {
        config("com_vivo_gw_namelist.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<configs>\n" + sections + "\n</configs>\n");
    }

    /**
     * Publishes a config archive holding this file through the unified-config provider and
     * announces the update, as the config daemon does. "{v}" becomes a number higher than any
     * used before in this JVM, so versions always rise. The update broadcast reaches the
     * program's receiver only in a class's first test (the receiver is registered once per JVM,
     * Robolectric drops it after each test), so the announcement is handed to its listener.
     * Returns once the program's config thread has handed this version of the file on.
     */
    static void config(String name, String xml) throws Exception {
        version++;
        ConfigArchive archive = new ConfigArchive(2000000 + version)
                .add(name, version, xml.replace("{v}", Integer.toString(version)));
        ConfigArchive.serve(archive.bytes());
        ConfigManager.getInstance().onGameConfigUpdated();
        if (!Host.waitFor(archive::applied)) {
            throw new AssertionError(name + " version " + version + " not applied");
        }
    }

    /** The trimmed text of the file name in dir, or null when there is none (or it can't be read). */
    static String read(File dir, String name) {
        File f = new File(dir, name);
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes a temporary directory of files. */
    static void deleteDir(File dir) {
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /** A localSettings section holding one list. */
    static String localList(String listName, String items) {
        return "<localSettings version=\"{v}\"><list name=\"" + listName + "\">" + items + "</list></localSettings>";
    }
}
