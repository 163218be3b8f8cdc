/*
 * Checks two graphics effects of the config. A Vulkan list item whose platform matches the
 * device's platform property sets the HWUI renderer property and is published inside the
 * key_vspa_flags bundle. The ray tracing node is written off, and because the host has no such
 * node, that write shows up only as a failure log.
 */
package test.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import host.Host;
import host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** F14, F15: graphics feature nodes and the HWUI renderer choice. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsFeaturesTest {

    @Test
    public void vulkanListPicksTheRendererOnMatchingDevicesOnly() throws Exception {
        HostServices.rms.reset();
        // Sets the device platform so that only the second list item, SM8650 with skiavk, matches;
        // the MT6989 item with skiagl must not pick the renderer.
        SystemProperties.set("ro.vivo.product.platform", "SM8650");
        Fps.config("com_vivo_gw_namelist.xml", "<configs><vspaSettings key=\"key_vspa_flags\" version=\"{v}\">"
                + "<list name=\"key_vulkan_manager_settings_list\">"
                + "<item name=\"other\" value=\"1\" platform=\"MT6989\" drawRtMode=\"skiagl\"/>"
                + "<item name=\"hwui\" value=\"1\" platform=\"SM8650\" drawRtMode=\"skiavk\"/>"
                + "</list></vspaSettings></configs>");
        assertTrue(Host.waitFor(() -> Fps.lastBundle("key_vspa_flags") != null
                && "skiavk".equals(SystemProperties.get("debug.hwui.renderer"))));
        // The first bundle in the published list carries the item's name as its key with the
        // item's value, so hwui maps to 1.
        assertEquals("1", Fps.lastBundle("key_vspa_flags").getParcelableArrayList("key_vulkan_manager_settings_list",
                android.os.Bundle.class).get(0).getString("hwui"));
        assertEquals("skiavk", SystemProperties.get("debug.hwui.renderer"));
    }

    @Test
    public void rayTracingNodeIsWrittenOffWithoutItsFiles() throws Exception {
        // no /system/etc/rt_* files on this device: the node gets "0" (the host has no such node,
        // so the write shows up as the program's failure log)
        assertTrue(Host.waitFor(() -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.contains("writeFile fail /sys/rsc/vgarph/ray_tracing"))));
    }
}
