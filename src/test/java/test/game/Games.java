package test.game;

import android.app.IProcessObserver;

import app.event.SceneBean;
import app.event.SceneListenerManager;
import host.Host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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
