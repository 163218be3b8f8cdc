package test.game;

import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import app.gamelist.CommonGameManager;

import com.mediatek.powerhalwrapper.PowerHalWrapper;

import host.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On MTK a listed game in front turns the power HAL's game mode on for its pid, and off when it leaves. */
@RunWith(RobolectricTestRunner.class)
public class MtkGameModeTest {

    @BeforeClass
    public static void mtkDevice() {
        SystemProperties.set("ro.vivo.product.solution", "mtk");
    }

    @Test
    public void listedGameInFrontHoldsTheGameMode() throws Exception {
        GameListTest.PackagesProvider.install("com.example.mtkgame");
        assertTrue(Host.waitFor(() -> CommonGameManager.getInstance().isGamePackage("com.example.mtkgame"), 5000));
        Host.installPackage("com.example.mtkgame", 11201);

        Host.processForeground(7201, 11201, true);
        assertTrue(Host.waitFor(() -> PowerHalWrapper.getInstance().gameMode(7201) == 1, 5000));
        Host.processForeground(7201, 11201, false);
        assertTrue(Host.waitFor(() -> PowerHalWrapper.getInstance().gameMode(7201) == 0, 5000));
    }
}
