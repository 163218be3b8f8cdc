package test.binder;

import app.report.VaptDataManager;
import host.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class DebugH2Test {
    @Test
    public void debug() throws Exception {
        BinderTestSupport.loadNameList("<list name=\"key_control_vapt_list\"><item name=\"com.example.vapt\" value=\"1\"/></list>");
        System.out.println("INIT " + VaptDataManager.getInstance().initialized);
        ShadowLog.stream = System.out; java.lang.reflect.Method m = app.util.LogUtils.class.getDeclaredMethod("setLogEnabled", boolean.class); m.setAccessible(true); m.invoke(null, true);
        Socket game = BinderTestSupport.connectGame("com.example.vapt", 10601, 4601);
        BinderTestSupport.send(game, "{\"198\":\"1\"}");
        Thread.sleep(1000);
        Host.idle();
    }
}
