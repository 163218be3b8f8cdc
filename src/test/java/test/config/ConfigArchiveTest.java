/*
 * Checks how ConfigManager picks an archive and delivers its files to listeners registered by file
 * name. Each test registers Probe listeners, builds archives with ConfigArchive, then places one
 * and fires the close-write event, or fires the update broadcast. Each Probe records the status
 * and text of every delivery. An archive served by the provider competes with the saved one. After
 * each test the saved file is removed and the provider stops serving, so no archive carries over
 * to the next test.
 */
package test.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import app.config.ConfigManager;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Job 1: the archive's selection, its delivery to each registered listener, and the reloads. */
@RunWith(RobolectricTestRunner.class)
public class ConfigArchiveTest {

    /** A consumer registered like the program's own: it records status and text of each delivery. */
    static final class Probe implements ConfigManager.ConfigListener {
        /**
         * The two lists grow together, one entry per delivery, so equal indexes describe the same
         * delivery.
         */
        final List<Integer> statuses = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        /**
         * The methods are synchronized because deliveries arrive on the program's config thread
         * while the test thread polls count() and last().
         */
        @Override
        public synchronized void onConfigLoaded(String name, int status, InputStream stream) {
            statuses.add(status);
            try {
                // A null stream is recorded as null, so last() reads "status:null" for a file that
                // left the archive.
                texts.add(stream == null ? null : new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                texts.add("unreadable");
            }
        }

        synchronized int count() {
            return statuses.size();
        }

        boolean await(int count) throws InterruptedException {
            // Uses >= so a count that is reached and passed still succeeds; exact counts are
            // checked through count().
            return Host.waitFor(() -> count() >= count);
        }

        /**
         * Throws on an empty list, so callers first await at least one delivery.
         */
        synchronized String last() {
            return statuses.get(statuses.size() - 1) + ":" + texts.get(texts.size() - 1);
        }
    }

    @After
    public void removeArchive() {
        // Removing the saved file and the provider's archive keeps them out of the next test's
        // selection.
        ConfigArchive.removeSaved();
        ConfigArchive.serve(null);
    }

    @Test
    public void placedArchiveIsDeliveredAndEachReloadReportsNewerAndRemovedFiles() throws Exception {
        Probe probe = new Probe();
        Probe other = new Probe();
        ConfigManager.getInstance().register("h3_probe.xml", probe);
        ConfigManager.getInstance().register("h3_other.xml", other);

        // All entries are at version 1, so this first delivery gives the probe status 0.
        new ConfigArchive(1).add("h3_probe.xml", 1, "<probe>a</probe>").add("h3_other.xml", 1, "<o/>").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(probe.await(1));
        assertEquals("0:<probe>a</probe>", probe.last());

        // The update broadcast reloads; only the entry whose version rose is delivered again.
        new ConfigArchive(2).add("h3_probe.xml", 2, "<probe>b</probe>").add("h3_other.xml", 1, "<o/>").place();
        // Status 2 is expected because h3_probe.xml went from version 1 to 2. h3_other.xml stays
        // at version 1 and is not delivered again.
        ConfigArchive.updateBroadcast();
        assertTrue(probe.await(2));
        assertEquals("2:<probe>b</probe>", probe.last());

        // A listener registering later gets the current file at once.
        Probe late = new Probe();
        // The late listener gets status 0 with the current text "<probe>b</probe>", not the first
        // version.
        ConfigManager.getInstance().register("h3_probe.xml", late);
        assertTrue(late.await(1));
        assertEquals("0:<probe>b</probe>", late.last());

        // h3_probe.xml is missing from this archive, so the probe gets status 1 with a null
        // stream.
        new ConfigArchive(3).add("h3_other.xml", 1, "<o/>").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(probe.await(3));
        assertEquals("1:null", probe.last());
        // The other listener's file never changed version, so it still has its single first
        // delivery; the late one also has only one.
        assertEquals(1, other.count());
        assertEquals(1, late.count());
    }

    @Test
    public void highestCommentVersionWinsAndAnInvalidArchiveIsPassedOver() throws Exception {
        Probe probe = new Probe();
        ConfigManager.getInstance().register("h3_pick.xml", probe);

        // The provider's comment version 5 beats the saved archive's 3, so the probe gets
        // "provider".
        ConfigArchive.serve(new ConfigArchive(5).add("h3_pick.xml", 1, "provider").bytes());
        new ConfigArchive(3).add("h3_pick.xml", 1, "saved").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(probe.await(1));
        assertEquals("0:provider", probe.last());

        // The saved archive claims a higher version but one entry lacks its version field.
        ConfigArchive.serve(new ConfigArchive(5).add("h3_pick.xml", 2, "provider 2").bytes());
        // Comment version 9 would win, but the unversioned entry rejects the whole saved archive.
        // The provider's version 5 archive is used instead, and its entry at version 2 is
        // delivered with status 2.
        new ConfigArchive(9).add("h3_pick.xml", 3, "saved 3").addUnversioned("h3_extra.xml", "<x/>").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(probe.await(2));
        assertEquals("2:provider 2", probe.last());
    }

    @Test
    public void providerArchiveIsDeliveredWhenTheSavedOneHasNoComment() throws Exception {
        Probe probe = new Probe();
        ConfigManager.getInstance().register("h3_bare.xml", probe);

        ConfigArchive.serve(new ConfigArchive(5).add("h3_bare.xml", 1, "provider").bytes());
        // The saved archive has no comment, so the provider's archive is taken even though the
        // entry versions are equal.
        new ConfigArchive(0).withoutComment().add("h3_bare.xml", 1, "saved").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(probe.await(1));
        assertEquals("0:provider", probe.last());
    }
}
