/*
 * Turns the monster-plus setting on with a one-item list in the namelist and checks the perf lock
 * held by the program's MonsterPlusSched helper. The lock is taken with the item's intArray as
 * resources and dropped while a game whose subscene disables monster plus is in front. It is taken
 * again for a game whose subscene does not disable it, and released when the setting goes off.
 */
package test.boost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;
import android.provider.Settings;

import host.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Job 8: the monster-plus hold. A class of its own: the game_plus_mode_key setting reaches
 * UserFpsSetting's observer only in a JVM's first test (registered once, dropped after each test).
 */
@RunWith(RobolectricTestRunner.class)
public class MonsterPlusTest {

    @BeforeClass
    public static void device() {
        Boosts.device("qcom", "SM8650");
        // Set in @BeforeClass so the support flag is in place when the program first reads
        // properties at start.
        SystemProperties.set("ro.vivo.support_monster_plus", "true");
    }

    private static void monsterPlusMode(int on) {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "game_plus_mode_key", on);
        // Idling the main looper lets the settings observer run before the caller looks at the
        // lock.
        Host.idle();
    }

    @Test
    public void monsterPlusModeHoldsItsLockBelowTheThresholdUnlessASubsceneSuspendsIt() throws Exception {
        Boosts.namelist(Boosts.localList("key_game_monsterplus_settings",
                "<item name=\"cputemp\" value=\"1000\" intArray=\"[1082146816,4095]\"/>"));
        monsterPlusMode(1);
        // The held resources are expected to be the item's intArray exactly as written in the
        // namelist.
        Host.waitFor(() -> Arrays.equals(new int[] {1082146816, 4095}, Boosts.held("MonsterPlusSched")));
        assertArrayEquals(new int[] {1082146816, 4095}, Boosts.held("MonsterPlusSched"));

        // A game subscene that disables monster plus suspends the hold until one that does not applies.
        Boosts.config("com_vivo_gw_control.xml", "<gwcontrol version=\"{v}\"><model name=\"robolectric\">"
                + "<scene packageName=\"common\"><subscene SubSceneName=\"0\"/></scene>"
                + "<scene packageName=\"com.h6.heavy\" isGame=\"true\"><subscene SubSceneName=\"0\" disableMonsterPlus=\"true\"/></scene>"
                + "<scene packageName=\"com.h6.light\" isGame=\"true\"><subscene SubSceneName=\"0\"/></scene>"
                + "</model></gwcontrol>");
        Host.installPackage("com.h6.heavy", 10681);
        Host.installPackage("com.h6.light", 10682);
        Boosts.foreground(6681, 10681, true);
        // until advances fake time in 20 ms steps, so any work the foreground change delays falls
        // due while it waits.
        Boosts.until(() -> Boosts.held("MonsterPlusSched") == null);
        assertNull(Boosts.held("MonsterPlusSched"));
        // The heavy game leaves the front first, so the light game's subscene is the one that
        // applies next.
        Boosts.foreground(6681, 10681, false);
        Boosts.foreground(6682, 10682, true);
        Boosts.until(() -> Boosts.held("MonsterPlusSched") != null);
        assertArrayEquals(new int[] {1082146816, 4095}, Boosts.held("MonsterPlusSched"));

        monsterPlusMode(0);
        assertTrue(Host.waitFor(() -> Boosts.held("MonsterPlusSched") == null));
    }
}
