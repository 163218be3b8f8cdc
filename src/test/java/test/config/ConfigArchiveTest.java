package test.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.config.ConfigManager;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1: the archive's selection, its delivery to each registered listener, and the reloads. */
@RunWith(RobolectricTestRunner.class)
public class ConfigArchiveTest {

    /** A consumer registered like the program's own: it records status and text of each delivery. */
    static final class Probe implements ConfigManager.ConfigListener {
        final List<Integer> statuses = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        @Override
        public synchronized void onConfigLoaded(String name, int status, InputStream stream) {
            statuses.add(status);
            try {
                texts.add(stream == null ? null : new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                texts.add("unreadable");
            }
        }

        synchronized int count() {
            return statuses.size();
        }

        boolean await(int count) throws InterruptedException {
            return Host.waitFor(() -> count() >= count, 5000);
        }

        synchronized String last() {
            return statuses.get(statuses.size() - 1) + ":" + texts.get(texts.size() - 1);
        }
    }

    /** The unified config service: rows of (version, ..., archive blob) for the program's query. */
    public static final class UnifiedConfigProvider extends ContentProvider {
        static byte[] archive;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"version", "module", "type", "file"});
            if (archive != null && Arrays.equals(args, new String[] {"GarlaVex", "1", "8", "vge"})) {
                cursor.addRow(new Object[] {1, "GarlaVex", "1", archive});
            }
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void removeArchive() {
        ConfigArchive.removeSaved();
        UnifiedConfigProvider.archive = null;
    }

    @Test
    public void placedArchiveIsDeliveredAndEachReloadReportsNewerAndRemovedFiles() throws Exception {
        Probe probe = new Probe();
        Probe other = new Probe();
        ConfigManager.getInstance().register("h3_probe.xml", probe);
        ConfigManager.getInstance().register("h3_other.xml", other);

        new ConfigArchive(1).add("h3_probe.xml", 1, "<probe>a</probe>").add("h3_other.xml", 1, "<o/>").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(probe.await(1));
        assertEquals("0:<probe>a</probe>", probe.last());

        // The update broadcast reloads; only the entry whose version rose is delivered again.
        new ConfigArchive(2).add("h3_probe.xml", 2, "<probe>b</probe>").add("h3_other.xml", 1, "<o/>").place();
        ConfigArchive.updateBroadcast();
        assertTrue(probe.await(2));
        assertEquals("2:<probe>b</probe>", probe.last());

        // A listener registering later gets the current file at once.
        Probe late = new Probe();
        ConfigManager.getInstance().register("h3_probe.xml", late);
        assertTrue(late.await(1));
        assertEquals("0:<probe>b</probe>", late.last());

        new ConfigArchive(3).add("h3_other.xml", 1, "<o/>").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(probe.await(3));
        assertEquals("1:null", probe.last());
        assertEquals(1, other.count());
        assertEquals(1, late.count());
    }

    @Test
    public void highestCommentVersionWinsAndAnInvalidArchiveIsPassedOver() throws Exception {
        Robolectric.setupContentProvider(UnifiedConfigProvider.class, "com.vivo.abe.unifiedconfig.provider");
        Probe probe = new Probe();
        ConfigManager.getInstance().register("h3_pick.xml", probe);

        UnifiedConfigProvider.archive = new ConfigArchive(5).add("h3_pick.xml", 1, "provider").bytes();
        new ConfigArchive(3).add("h3_pick.xml", 1, "saved").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(probe.await(1));
        assertEquals("0:provider", probe.last());

        // The saved archive claims a higher version but one entry lacks its version field.
        UnifiedConfigProvider.archive = new ConfigArchive(5).add("h3_pick.xml", 2, "provider 2").bytes();
        new ConfigArchive(9).add("h3_pick.xml", 3, "saved 3").addUnversioned("h3_extra.xml", "<x/>").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(probe.await(2));
        assertEquals("2:provider 2", probe.last());
    }
}
