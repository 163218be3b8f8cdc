/*
 * Runs the app as on a device whose solution property is "mtk", set once for the class. The first
 * test lists a package as a game and brings it to the foreground. PowerHalWrapper should then
 * report game mode 1 for its pid, and 0 once it leaves. The second test forces SDK_INT to 28 and
 * sends scene 5 over the socket, which should create one enabled power HAL manager handle holding
 * six config rows. Scene 1 should then disable that handle without creating another.
 */
package test.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.SystemProperties;

import app.gamelist.CommonGameManager;

import com.mediatek.powerhalmgr.PowerHalMgr;
import com.mediatek.powerhalmgr.PowerHalMgrFactory;
import com.mediatek.powerhalwrapper.PowerHalWrapper;

import host.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * On MTK a listed game in front turns the power HAL's game mode on for its pid, and off when it
 * leaves; a game's loading scene boosts through the power HAL manager.
 */
@RunWith(RobolectricTestRunner.class)
public class MtkGameModeTest {

    @BeforeClass
    public static void mtkDevice() {
        SystemProperties.set("ro.vivo.product.solution", "mtk");
    }

    @Test
    public void listedGameInFrontHoldsTheGameMode() throws Exception {
        GameListTest.PackagesProvider.install("com.example.mtkgame");
        // The foreground change is made only once the package counts as a game.
        assertTrue(Host.waitFor(() -> CommonGameManager.getInstance().isGamePackage("com.example.mtkgame")));
        Host.installPackage("com.example.mtkgame", 11201);

        Host.processForeground(7201, 11201, true);
        assertTrue(Host.waitFor(() -> PowerHalWrapper.getInstance().gameMode(7201) == 1));
        Host.processForeground(7201, 11201, false);
        assertTrue(Host.waitFor(() -> PowerHalWrapper.getInstance().gameMode(7201) == 0));
    }

    /** Below Android Q the launch boost of a game's loading scene goes to the power HAL manager. */
    @Test
    public void loadingSceneBoostsThroughThePowerHalUntilTheSceneIsLeft() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // ReflectionHelpers overwrites the static SDK_INT field; the finally block puts the saved
        // value back, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        PowerHalMgr powerHal = PowerHalMgrFactory.getInstance().makePowerHalMgr();
        try (GamePeer game = Games.connect("resmon", "com.example.mtkboost", 7202, 11202)) {
            game.send("{\"2\":\"5\"}");
            assertTrue(Host.waitFor(() -> powerHal.handles().size() == 1 && powerHal.isEnabled(powerHal.handles().get(0))));
            int handle = powerHal.handles().get(0);
            // The configs are compared as an ordered list of five-number rows, so both their order
            // and their values must match.
            assertEquals(Arrays.asList("[1, 0, 4, 0, 0]", "[1, 1, 4, 0, 0]", "[3, 0, 3000000, 0, 0]",
                    "[3, 1, 3000000, 0, 0]", "[35, 100, 0, 0, 0]", "[45, 1, 0, 0, 0]"), powerHal.configs(handle));
            game.send("{\"2\":\"1\"}");
            assertTrue(Host.waitFor(() -> !powerHal.isEnabled(handle)));
            // Still one handle, so leaving the scene disabled the existing handle rather than
            // creating another one.
            assertEquals(1, powerHal.handles().size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
