package test.boost;

import android.os.SystemProperties;
import app.device.DeviceInfo;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeH6Test {
    @BeforeClass
    public static void props() {
        SystemProperties.set("ro.vivo.product.platform", "SM8650");
        SystemProperties.set("ro.vivo.product.solution", "qcom");
    }

    @Test
    public void a() {
        System.out.println("PROBE platform=" + DeviceInfo.platform + " qcom=" + DeviceInfo.isQcom + " prop=" + SystemProperties.get("ro.vivo.product.platform"));
    }
    @Test
    public void b() {
        System.out.println("PROBE platform=" + DeviceInfo.platform + " qcom=" + DeviceInfo.isQcom + " prop=" + SystemProperties.get("ro.vivo.product.platform"));
    }
}
