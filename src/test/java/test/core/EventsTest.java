/*
 * Process events given to Host must reach a custom ProcessEventListener with the package name
 * resolved from the installed uid, in the listener's own argument order. Scene beans dispatched on
 * the scene bus must reach every registered listener once, even a listener registered twice.
 */
package test.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs 4 and 6 of the platform layer: process events from the activity manager, and the scene bus. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void processObserverEventsReachCustomListeners() throws Exception {
        // Installing under uid 10401 gives the program the package name that both callbacks must
        // carry.
        Host.installPackage("com.test.events.game", 10401);
        List<String> seen = new ArrayList<>();
        ListenerRegistry.addCustomListener(new ProcessEventListener() {
            @Override
            public void onProcessGone(int uid, int pid, String packageName) {
                seen.add("gone " + uid + " " + pid + " " + packageName);
            }

            @Override
            public void onProcessForegroundChanged(int uid, boolean foreground, int pid, String packageName) {
                seen.add("fg " + uid + " " + foreground + " " + pid + " " + packageName);
            }
        });
        // The activity manager's argument order: (pid, uid, ...).
        Host.processForeground(4401, 10401, true);
        Host.processDied(4401, 10401);

        List<String> expected = new ArrayList<>();
        expected.add("fg 10401 true 4401 com.test.events.game");
        expected.add("gone 10401 4401 com.test.events.game");
        // Waits for two lines, then compares exactly, so an extra or reordered callback fails.
        assertTrue(Host.waitFor(() -> seen.size() >= expected.size()));
        assertEquals(expected, seen);
    }

    @Test
    public void sceneBeanReachesEveryRegisteredListenerOnce() throws Exception {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        SceneListenerManager.SceneListener one = (pkg, pid, bean) -> first.add(pkg + " " + pid + " " + bean.getScene());
        SceneListenerManager bus = SceneListenerManager.getInstance();
        bus.registerListener(one);
        // The same listener object is registered twice; the first list must still hold exactly one
        // entry.
        bus.registerListener(one);
        // This second listener records getFlags, which must read 33 after only setScene(3) and
        // setFps(60) are called on the bean.
        bus.registerListener((pkg, pid, bean) -> second.add(pkg + " " + pid + " " + bean.getFlags()));

        SceneBean bean = new SceneBean();
        bean.setScene(3);
        bean.setFps(60);
        bus.dispatchSceneChanged("com.test.scene.game", 4402, bean);
        assertTrue(Host.waitFor(() -> !first.isEmpty() && !second.isEmpty()));

        assertEquals(List.of("com.test.scene.game 4402 3"), first);
        assertEquals(List.of("com.test.scene.game 4402 33"), second);
    }
}
