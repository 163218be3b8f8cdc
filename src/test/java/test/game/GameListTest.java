/*
 * Feeds the game list from a fake installed-games provider, from category broadcasts and from
 * built-in defaults, and checks CommonGameManager's answers for each source. Then three JVM
 * threads, given engine thread names, stand in for a listed game's process. After the package is
 * installed, its process is brought to the foreground and 6500 ms pass, the process info for this
 * JVM's pid must hold those threads' ids. The list steps must finish before the foreground step,
 * because the package has to be listed by then.
 */
package test.game;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import app.BaseApplication;
import app.gamelist.CommonGameManager;
import perf.metrics.CpuInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game list (installed games of com.vivo.pem, game categories of com.vivo.abe, defaults) and
 * the engine-thread boost on a listed game's first foreground. One test: the content observer
 * belongs to the first boot's application.
 */
@RunWith(RobolectricTestRunner.class)
public class GameListTest {

    /** com.vivo.pem's provider of installed games: one column of package names. */
    static final class PackagesProvider extends ContentProvider {
        /**
         * Starts empty, so a query made before any packages are set returns a cursor with no rows.
         */
        String[] packages = new String[0];

        /** Serves com.vivo.pem's installed games and has the app read them, as on a change. */
        static PackagesProvider install(String... packages) {
            // The provider must be registered before the change notice so that the app's observer
            // queries this instance; idling lets that query run before install returns.
            PackagesProvider installed = new PackagesProvider();
            installed.packages = packages;
            ShadowContentResolver.registerProviderInternal("com.vivo.pem.provider", installed);
            BaseApplication.getContext().getContentResolver().notifyChange(
                    Uri.parse("content://com.vivo.pem.provider/installedgames"), null);
            Host.idle();
            return installed;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the uri, projection and selection: every query returns all packages as rows
            // of a single name column.
            MatrixCursor cursor = new MatrixCursor(new String[] {"name"});
            for (String pkg : packages) {
                cursor.addRow(new Object[] {pkg});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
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

    /**
     * Builds the shape the category receiver reads: a value bundle whose entry under key 0 holds
     * flag, packageName and category 1. A null flag leaves the flag key present with a null value.
     */
    private static Intent category(String flag, String pkg) {
        Bundle entry = new Bundle();
        entry.putString("flag", flag);
        entry.putString("packageName", pkg);
        entry.putShort("category", (short) 1);
        Bundle value = new Bundle();
        value.putBundle("0", entry);
        return new Intent("com.vivo.abe.update.appcategory").putExtra("value", value);
    }

    @Test
    public void listedGameGetsItsEngineThreadsOnFirstForeground() throws Exception {
        CommonGameManager games = CommonGameManager.getInstance();
        PackagesProvider.install("com.example.installedgame", "com.antutu.benchmark.full");
        assertTrue(Host.waitFor(() -> games.isGamePackage("com.example.installedgame")));
        // Not every installed-list entry is accepted; this second package must stay off the list.
        assertFalse(games.isGamePackage("com.antutu.benchmark.full"));
        // This package is never installed here, so it is expected to come from the defaults.
        assertTrue(games.isGamePackage("com.nexon.bluearchive"));

        // an entry without a flag is ignored, and later entries still arrive
        Games.broadcast(category(null, "com.example.flaglessgame"));
        // Flag 4 adds the package, and flag 5 below removes it again.
        Games.broadcast(category("4", "com.example.categorygame"));
        assertTrue(Host.waitFor(() -> games.isGamePackage("com.example.categorygame")));
        Games.broadcast(category("5", "com.example.categorygame"));
        assertTrue(Host.waitFor(() -> !games.isGamePackage("com.example.categorygame")));

        try (EngineThreads threads = new EngineThreads("UnityMain", "UnityGfx", "AsyncReadManage")) {
            int pid = EngineThreads.pid();
            Host.installPackage("com.example.installedgame", 11101);
            Host.processForeground(pid, 11101, true);
            // The process info is polled only after 6500 ms of advanced time.
            Games.advance(6500);
            assertTrue(Host.waitFor(() -> games.getProcessInfo(pid) != null));
            CpuInfo engine = games.getProcessInfo(pid);
            // CpuInfo's frequency fields carry thread ids here: min holds the first name's tid,
            // cur the second's and max the third's.
            assertEquals(threads.tid("UnityMain"), engine.getMinFreq());
            assertEquals(threads.tid("UnityGfx"), engine.getCurFreq());
            assertEquals(threads.tid("AsyncReadManage"), engine.getMaxFreq());
            // The process is reported dead while its threads still run; close then releases them.
            Host.processDied(pid, 11101);
        }
    }
}
