/*
 * Checks that the manual per-app switch lists survive a phone migration through the transfer
 * service. After a sync, a game is switched on through the provider. The service's binder then
 * backs the states up into a file, which the test reads back in 64-byte chunks. The game is
 * switched off again, and the same binder restores the file, which turns it back on. `Progress`
 * turns each transfer callback into a text event that the assertions read. `restore()` writes the
 * file, starts the restore and waits for its finish. A last restore of a truncated file must leave
 * both stored lists unchanged.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import com.vivo.easytransfer.binder.EasyTransferBinder;
import com.vivo.easytransfer.binder.RemoteProgressCallBack;
import com.vivo.garlavex.modules.easytransfer.OneFileService;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** F21: phone migration of the manual switch lists through the transfer service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ManualFpsApplication.class)
public class BackupTest {

    /** The transfer client's progress callback. */
    private static class Progress implements RemoteProgressCallBack {
        /**
         * Events are kept in arrival order as text, such as "start 0", "count 10/10" or "finish
         * 0", so the test can check the last one or look for a given step.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public synchronized void onStart(int code) {
            events.add("start " + code);
        }

        @Override
        public synchronized void onProgressCount(long totalCount, long currentCount) {
            events.add("count " + currentCount + "/" + totalCount);
        }

        /**
         * Size progress is not recorded; only start, count and finish events are checked.
         */
        @Override
        public synchronized void onProgressSize(long totalSize, long currentSize) {
        }

        @Override
        public synchronized void onFinish(int code) {
            events.add("finish " + code);
        }

        /**
         * True as soon as any finish event has arrived, whatever its code, so callers check the
         * code separately from the last event.
         */
        synchronized boolean finished() {
            return events.stream().anyMatch(e -> e.startsWith("finish"));
        }
    }

    /**
     * Makes two provider updates as the settings package with uid 1000, using the same values and
     * differing only in the update_type JSON in the query bundle. The lambda returns the second
     * result, which this method drops. The 100 ms then lets delayed work run.
     */
    private static void switchGame(int state) throws Exception {
        ContentValues values = new ContentValues();
        values.put("packagename", Fps.MANUAL_GAME);
        values.put("state", state);
        Fps.asCaller("com.android.settings", 1000, (provider, caller) -> {
            provider.update(caller, Fps.MANUAL_FPS, values, ContentResolver.createSqlQueryBundle("{\"update_type\":0}", null));
            return provider.update(caller, Fps.MANUAL_FPS, values, ContentResolver.createSqlQueryBundle("{\"update_type\":1}", null));
        });
        Fps.later(100);
    }

    /** Writes the file in through the binder and restores it; returns once the restore has finished. */
    private static Progress restore(EasyTransferBinder binder, byte[] bytes) throws Exception {
        // The write must open before any bytes are written, and the whole array goes in one write
        // followed by writeFinish(0).
        assertTrue(binder.openWrite());
        binder.write(bytes, 0, bytes.length);
        binder.writeFinish(0);
        Progress restore = new Progress();
        // The callback is set after writing and before restoreAsync, so it records only restore
        // events and cannot miss the finish.
        binder.setCallBack(restore);
        binder.restoreAsync();
        assertTrue(Host.waitFor(restore::finished));
        return restore;
    }

    @Test
    public void exportCarriesTheChangedStatesAndImportRestoresThem() throws Exception {
        // Eleven launcher apps are synced with MANUAL_ON on by default, so switching the game on
        // brings the on set to two packages.
        Fps.manualSwitchSynced();
        switchGame(1);
        // The wait lets the change land asynchronously; the assertEquals after it gives a readable
        // failure if it never did.
        assertTrue(Host.waitFor(() -> Set.of(Fps.MANUAL_ON, Fps.MANUAL_GAME).equals(Fps.manualStates("key_prefs_set_pkg_state_on"))));
        Set<String> on = Fps.manualStates("key_prefs_set_pkg_state_on");
        assertEquals(Set.of(Fps.MANUAL_ON, Fps.MANUAL_GAME), on);

        // The service is created directly through Robolectric, and this one binder is reused for
        // the backup and for both restores.
        EasyTransferBinder binder = (EasyTransferBinder) Robolectric.buildService(OneFileService.class).create().get()
                .onBind(new Intent());
        Progress backup = new Progress();
        binder.setCallBack(backup);
        binder.backupAsync();
        assertTrue(Host.waitFor(backup::finished));
        assertEquals("finish 0", backup.events.get(backup.events.size() - 1));
        // Among the events, the backup must report a count step of 10 out of 10.
        assertTrue(backup.events.contains("count 10/10"));

        // the exported file holds what differs from the defaults: the game switched on
        assertTrue(binder.openRead());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] chunk = new byte[64];
        // Chunks are read until read returns zero or a negative count, then appended to the buffer
        // in order.
        for (int n; (n = binder.read(chunk)) > 0; ) {
            file.write(chunk, 0, n);
        }
        binder.readFinish(0);
        String xml = file.toString(StandardCharsets.UTF_8.name());
        // The xml is the failure message. The file must carry the marker set to true and an on
        // list that begins with the game, and it must have no off section.
        assertTrue(xml, xml.contains("<isInterTransmission_V2>true</isInterTransmission_V2>")
                && xml.contains("<on><item>" + Fps.MANUAL_GAME + "</item>") && !xml.contains("<off>"));
        // exporting left the stored states as they were
        assertEquals(on, Fps.manualStates("key_prefs_set_pkg_state_on"));

        // the new phone: the game is off there until the file is written in and restored
        switchGame(0);
        // On the same device the game is switched off again, so that state stands in for a new
        // phone before the restore.
        assertTrue(Host.waitFor(() -> Set.of(Fps.MANUAL_ON).equals(Fps.manualStates("key_prefs_set_pkg_state_on"))));
        assertEquals(Set.of(Fps.MANUAL_ON), Fps.manualStates("key_prefs_set_pkg_state_on"));
        Progress restore = restore(binder, file.toByteArray());
        assertEquals("finish 0", restore.events.get(restore.events.size() - 1));
        // The finish callback can come before the states are stored, so time passes before the
        // wait.
        Fps.later(100);
        assertTrue(Host.waitFor(() -> Set.of(Fps.MANUAL_ON, Fps.MANUAL_GAME).equals(Fps.manualStates("key_prefs_set_pkg_state_on"))));
        assertEquals(Set.of(Fps.MANUAL_ON, Fps.MANUAL_GAME), Fps.manualStates("key_prefs_set_pkg_state_on"));

        // a file cut off in the tag after the game's item is not applied: the stored states stay
        switchGame(0);
        assertTrue(Host.waitFor(() -> Set.of(Fps.MANUAL_ON).equals(Fps.manualStates("key_prefs_set_pkg_state_on"))));
        // The off set is recorded now so the truncated restore can be shown to leave it as it was.
        Set<String> off = Fps.manualStates("key_prefs_set_pkg_state_off");
        // Adding 3 to the index of "</on>" keeps only "</o", so the bytes end inside that closing
        // tag, for example "...<item>game</item></o".
        byte[] cut = xml.substring(0, xml.indexOf("</on>") + 3).getBytes(StandardCharsets.UTF_8);
        // Only the finish of this restore is waited for; its result code is not checked.
        restore(binder, cut);
        Fps.later(100);
        // Neither list may change, so the game stays off despite its item being in the truncated
        // file.
        assertEquals(Set.of(Fps.MANUAL_ON), Fps.manualStates("key_prefs_set_pkg_state_on"));
        assertEquals(off, Fps.manualStates("key_prefs_set_pkg_state_off"));
    }
}
