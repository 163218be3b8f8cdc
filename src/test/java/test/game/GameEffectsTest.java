/*
 * Sends a touch-area message (key 45) from a simulated game. It then checks that the JSON array in
 * a system setting gains one entry with the package, the pid, the raw touch area and state 0, and
 * that a later key 4 message changes that entry's state to 1.
 */
package test.game;

import android.provider.Settings;

import host.Host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Touch areas (key 45) of a running game. */
@RunWith(RobolectricTestRunner.class)
public class GameEffectsTest {
    private static final String TOUCH_AREA = "com.vivo.garlavex.touch.game_touch_area";

    /**
     * Reads the setting afresh on every poll; null or empty means no areas, and unparsable JSON
     * fails the test with the raw value as its message.
     */
    private static JSONArray touchAreas() {
        String value = Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), TOUCH_AREA);
        try {
            return value == null || value.isEmpty() ? new JSONArray() : new JSONArray(value);
        } catch (JSONException e) {
            throw new AssertionError(value, e);
        }
    }

    @Test
    public void touchAreaOfAGameIsPublishedWithItsState() throws Exception {
        try (GamePeer game = Games.connect("resmon", "com.tencent.tmgp.sgame", 9501, 11501)) {
            // The key 45 value is itself a JSON string, so its quotes are escaped once for JSON
            // and once more for Java.
            game.send("{\"45\":\"[{\\\"x\\\":10,\\\"y\\\":20}]\"}");
            assertTrue(Host.waitFor(() -> touchAreas().length() == 1));
            JSONObject area = touchAreas().getJSONObject(0);
            assertEquals("com.tencent.tmgp.sgame", area.getString("pkgName"));
            // The pid is compared as a string, so the entry must store it as text rather than as a
            // number.
            assertEquals("9501", area.getString("pid"));
            assertEquals("[{\"x\":10,\"y\":20}]", area.getString("touchArea"));
            assertEquals("0", area.getString("state"));
            game.send("{\"4\":\"7\"}");
            assertTrue(Host.waitFor(() -> "1".equals(touchAreas().optJSONObject(0).optString("state"))));
        }
    }
}
