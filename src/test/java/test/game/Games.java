package test.game;

import android.app.IProcessObserver;
import android.content.Intent;
import android.os.SystemProperties;

import app.config.ConfigManager;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.game.GameSceneManager;
import host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Shared test steps of the game area: the scene bus as a listener sees it, and process events as the activity manager sends them. */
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
            Host.waitFor(() -> find(match) != null, 5000);
            return find(match);
        }
    }

    /** Installs the game's package under uid and connects it to the server as pid; returns once the app holds it. */
    static GamePeer connect(String server, String pkg, int pid, int uid) throws Exception {
        Host.installPackage(pkg, uid);
        GamePeer peer = new GamePeer(server, pkg, pid, uid);
        if (!Host.waitFor(() -> GameSceneManager.getInstance().isGameProcessRunning(pid), 5000)) {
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
     * Hands a config file from src/test/resources/game to the listener the program registered for
     * it, as the config manager does when the archive carries that file.
     */
    static void deliverConfig(ConfigManager.ConfigListener listener, String name) {
        listener.onConfigLoaded(name, 0, Games.class.getResourceAsStream("/game/" + name));
        Host.idle();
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
        }, 5000);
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

    /** The observer the program registered with the activity manager. */
    private static IProcessObserver observer() throws Exception {
        Class<?> manager = Class.forName("app.listener.ProcessEventListener$ProcessListenerManager");
        Method getInstance = manager.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Object instance = getInstance.invoke(null);
        Field field = manager.getDeclaredField("processObserver");
        field.setAccessible(true);
        return (IProcessObserver) field.get(instance);
    }

    /** The activity manager reports that pid of uid has (or no longer has) foreground activities. */
    static void foreground(int pid, int uid, boolean foreground) throws Exception {
        observer().onForegroundActivitiesChanged(pid, uid, foreground);
        Host.idle();
    }

    /** The activity manager reports the death of pid of uid. */
    static void died(int pid, int uid) throws Exception {
        observer().onProcessDied(pid, uid);
        Host.idle();
    }
}
