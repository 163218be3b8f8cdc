package test.game;

import android.content.Intent;
import android.os.SystemProperties;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.game.GameSceneManager;
import host.Host;
import test.config.ConfigDelivery;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Shared test steps of the game area: game peers, the scene bus as a listener sees it, configs, broadcasts. */
final class Games {
    private Games() {
    }

    /** One event of the scene bus. */
    static final class Scene {
        final String pkg;
        final int pid;
        final SceneBean bean;

        Scene(String pkg, int pid, SceneBean bean) {
            this.pkg = pkg;
            this.pid = pid;
            this.bean = bean;
        }

        boolean isScene(int scene) {
            return (bean.getFlags() & 1) != 0 && bean.getScene() == scene;
        }
    }

    /** Records what every scene listener receives. */
    static final class SceneRecorder implements SceneListenerManager.SceneListener {
        final List<Scene> events = new ArrayList<>();

        @Override
        public synchronized void onSceneChanged(String pkg, int pid, SceneBean bean) {
            events.add(new Scene(pkg, pid, bean));
        }

        synchronized int count(Predicate<Scene> match) {
            int n = 0;
            for (Scene s : events) {
                if (match.test(s)) {
                    n++;
                }
            }
            return n;
        }

        synchronized Scene find(Predicate<Scene> match) {
            for (Scene s : events) {
                if (match.test(s)) {
                    return s;
                }
            }
            return null;
        }

        Scene await(Predicate<Scene> match) throws InterruptedException {
            Host.waitFor(() -> find(match) != null);
            return find(match);
        }
    }

    /** Installs the game's package under uid and connects it to the server as pid; returns once the app holds it. */
    static GamePeer connect(String server, String pkg, int pid, int uid) throws Exception {
        Host.installPackage(pkg, uid);
        GamePeer peer = new GamePeer(server, pkg, pid, uid);
        if (!Host.waitFor(() -> GameSceneManager.getInstance().isGameProcessRunning(pid))) {
            throw new AssertionError(pkg + " not connected");
        }
        return peer;
    }

    /** The intents of every startService to that class so far, oldest first. */
    static List<Intent> startedServices(String className) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Delivers config files of src/test/resources/game in a vge_configs.zip, as the device's
     * config service does; remove it with ConfigDelivery.remove() when the test ends.
     */
    static void deliverConfigs(String... names) throws Exception {
        String[] pairs = new String[names.length * 2];
        for (int i = 0; i < names.length; i++) {
            try (InputStream in = Games.class.getResourceAsStream("/game/" + names[i])) {
                pairs[2 * i] = names[i];
                pairs[2 * i + 1] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        ConfigDelivery.deliver(1, pairs);
    }

    /** Lets time pass for the app's delayed messages, then runs what is due. */
    static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        Host.idle();
    }

    /**
     * True once the subscene applied by the booster is the one whose proplist sets
     * test.game.subscene to value (see src/test/resources/game/com_vivo_gw_control.xml).
     */
    static boolean subsceneIs(String value) throws InterruptedException {
        return Host.waitFor(() -> {
            advance(20);
            return value.equals(SystemProperties.get("test.game.subscene"));
        });
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Host.idle();
    }

    /** The broadcasts with that action sent so far, oldest first. */
    static List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    static SceneRecorder recordScenes() {
        SceneRecorder recorder = new SceneRecorder();
        SceneListenerManager.getInstance().registerListener(recorder);
        Host.idle();
        return recorder;
    }

}
