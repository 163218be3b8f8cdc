package test.game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.vivo.garlavex.gamesdk.config.SceneConfigParser;
@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test public void parse() throws Exception {
        System.out.println("MODEL " + android.os.Build.MODEL + " plat=" + app.device.DeviceInfo.platform + " prod=" + app.device.DeviceInfo.productModel);
        System.out.println("PARSED " + SceneConfigParser.parseSceneConfig(getClass().getResourceAsStream("/game/com_vivo_gw_control.xml")));
    }
}
