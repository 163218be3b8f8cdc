/*
 * Exercises the manual-rate provider as different callers through Fps.asCaller. The settings app
 * can list each package's switch state and change it. Any other caller's query throws, and its
 * updates leave the stored states as they were. A change takes two steps: an update of type 0 sets
 * one package's state, and an update of type 1 applies it. After that, the app settings bundle and
 * the game's rate request must show the change.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** F7: content://com.vivo.garlavex.fpsprovider/manual_fps_set for Settings and com.vivo.abe only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ManualFpsApplication.class)
public class ManualFpsProviderTest {

    /**
     * Wraps a JSON text as the SQL selection of a query bundle; the update type is carried there.
     */
    private static Bundle where(String json) {
        return ContentResolver.createSqlQueryBundle(json, null);
    }

    /**
     * Builds the row for a type 0 update: a package name and its state, where 1 is on and 0 is
     * off, as the listed rows show.
     */
    private static ContentValues state(String pkg, int state) {
        ContentValues values = new ContentValues();
        values.put("packagename", pkg);
        values.put("state", state);
        return values;
    }

    /**
     * Queries as the settings app with uid 1000 and collects the rows into a sorted map of package
     * name to state; a duplicate package name keeps its last row.
     */
    private static Map<String, Integer> settingsQuery() throws Exception {
        return Fps.asCaller("com.android.settings", 1000, (provider, caller) -> {
            Map<String, Integer> out = new TreeMap<>();
            try (Cursor cursor = provider.query(caller, Fps.MANUAL_FPS, null, null, null)) {
                while (cursor.moveToNext()) {
                    out.put(cursor.getString(cursor.getColumnIndex("packagename")), cursor.getInt(cursor.getColumnIndex("state")));
                }
            }
            return out;
        });
    }

    @Test
    public void settingsListsAndChangesTheStatesAndOtherCallersGetNothing() throws Exception {
        HostServices.rms.reset();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "vivo_screen_refresh_rate_mode", 120);
        // nothing stored yet: an empty list
        assertEquals(Map.of(), settingsQuery());
        // Rows exist only after the switch states are synced; 11 is one app switched on plus ten
        // switched off.
        Fps.manualSwitchSynced();

        Map<String, Integer> rows = settingsQuery();
        assertEquals(11, rows.size());
        assertEquals(Integer.valueOf(1), rows.get(Fps.MANUAL_ON));
        assertEquals(Integer.valueOf(0), rows.get(Fps.MANUAL_GAME));

        // an app that is not allowed can neither read nor change anything
        try {
            Fps.asCaller("com.example.other", 10499, (provider, caller) ->
                    provider.query(caller, Fps.MANUAL_FPS, null, null, null));
            fail("query by an app not allowed");
        } catch (UnsupportedOperationException expected) {
        }
        // These updates by an app that is not allowed return without throwing, so the check below
        // is what shows they changed nothing.
        Fps.asCaller("com.example.other", 10499, (provider, caller) -> {
            provider.update(caller, Fps.MANUAL_FPS, state(Fps.MANUAL_ON, 0), where("{\"update_type\":0}"));
            return provider.update(caller, Fps.MANUAL_FPS, new ContentValues(), where("{\"update_type\":1}"));
        });
        Fps.later(100);
        assertTrue(Fps.manualStates("key_prefs_set_pkg_state_on").contains(Fps.MANUAL_ON));

        // Settings switches the game on (update type 0), then applies (type 1; given as text here)
        int result = Fps.asCaller("com.android.settings", 1000, (provider, caller) -> {
            provider.update(caller, Fps.MANUAL_FPS, state(Fps.MANUAL_GAME, 1), where("{\"update_type\":0}"));
            // The type is passed as the string "1" here, so a textual number must be accepted as
            // well as an integer; the apply step returns 0.
            return provider.update(caller, Fps.MANUAL_FPS, new ContentValues(), where("{\"update_type\":\"1\"}"));
        });
        assertEquals(0, result);
        Fps.later(100);
        assertTrue(Host.waitFor(() -> Fps.manualStates("key_prefs_set_pkg_state_on").contains(Fps.MANUAL_GAME)));
        assertEquals(Bundle.class, Fps.lastBundle("key_app_fps_settings").getBundle("key_xml_settings")
                .getBundle(Fps.MANUAL_GAME).getClass());

        // the game now runs at the mode's 120
        Fps.foreground(10401, 3501, true);
        Fps.later(600);
        assertTrue(Host.waitFor(() -> List.of("AppRequest/setting:" + Fps.MANUAL_GAME + "@120").equals(Fps.requests(Fps.MANUAL_GAME))));
        assertEquals(List.of("AppRequest/setting:" + Fps.MANUAL_GAME + "@120"), Fps.requests(Fps.MANUAL_GAME));
    }
}
