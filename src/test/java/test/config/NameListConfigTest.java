/*
 * Delivers the namelist file and checks its two kinds of output. The first kind is local settings,
 * read back from the refresh-rate, game-list, SDK and string-filter managers and from a system
 * property. The second kind is sections sent to rms as Bundles under their keys. The second test
 * delivers a promotion section that has no lists, and checks that the loader still applies a later
 * file and that nothing reaches rms under key_h3_promotion.
 */
package test.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemProperties;

import app.fps.RefreshRateManager;
import app.gamelist.CommonGameManager;
import com.vivo.garlavex.gamesdk.notify.SdkInfoGetterProxyManager;
import filter.StringFilter;

import host.Host;
import host.HostServices;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Job 2: the namelist's local settings reach their managers, its rms sections reach rms. */
@RunWith(RobolectricTestRunner.class)
public class NameListConfigTest {

    @BeforeClass
    public static void device() {
        ConfigDevice.set();
    }

    @After
    public void removeArchive() {
        ConfigArchive.removeSaved();
    }

    @Test
    public void localSettingsReachTheirManagersAndRmsSectionsReachRms() throws Exception {
        new ConfigArchive(1).addResource("com_vivo_gw_namelist.xml", 1, "com_vivo_gw_namelist.xml").deliver();
        // Only the vspa bundle is awaited; the local settings below are read without waiting, so
        // they must already be in place once rms holds this bundle.
        assertTrue(Host.waitFor(() -> !HostServices.rms.bundles("key_h3_vspa").isEmpty()));

        assertTrue(RefreshRateManager.isHighRatePkg("com.h3.nongame"));
        // A package the file does not name is not treated as high-rate, so the check above is not
        // just a default of true.
        assertFalse(RefreshRateManager.isHighRatePkg("com.h3.elsewhere"));
        assertTrue(RefreshRateManager.isPkgConfigured("com.h3.private", 90));
        assertEquals(90, RefreshRateManager.getPkgRate("com.h3.capped2"));
        assertTrue(RefreshRateManager.matchesRateGroup("com.h3.group", 90));
        // getPkgValue gives the configured value as a String, unlike getPkgRate, which gives an
        // int.
        assertEquals("144", RefreshRateManager.getPkgValue("com.h3.more"));
        assertTrue(RefreshRateManager.isBlockedPkg("com.h3.standard1"));
        assertTrue(RefreshRateManager.isBlockedPkg("com.h3.standard2"));
        assertTrue(CommonGameManager.getInstance().isForcedGame("com.h3.forced"));
        assertTrue(SdkInfoGetterProxyManager.isPkgAllowed("com.h3.sdkreader"));
        assertTrue(StringFilter.getInstance().contains("com.h3.wronginfo"));
        assertEquals("1", SystemProperties.get("persist.sys.supportvivosync"));

        // Takes the newest bundle, since rms may have received more than one under the same key.
        Bundle proxyBr = last(HostServices.rms.bundles("key_h3_proxy_br"));
        assertEquals(Arrays.asList("com.h3.br"), proxyBr.getStringArrayList("key_br_apps"));
        assertEquals(16, proxyBr.getInt("key_br_limit"));
        // key_version 1 matches the section version 1 given to addResource.
        assertEquals(1, proxyBr.getInt("key_version"));
        Bundle cgrp = last(HostServices.rms.bundles("key_h3_cgrp"));
        assertEquals(Arrays.asList("com.h3.cgrp"), cgrp.getStringArrayList("key_cgrp_apps"));
        // The touch-scroll views are nested Bundles inside the vspa bundle; only the first entry's
        // scrollview is checked.
        List<Bundle> views = last(HostServices.rms.bundles("key_h3_vspa")).getParcelableArrayList("key_touch_scroll_view");
        assertEquals("1", views.get(0).getString("scrollview"));
    }

    @Test
    public void promotionSectionWithoutListsLeavesTheConfigLoaderRunning() throws Exception {
        new ConfigArchive(1).addResource("com_vivo_gw_namelist.xml", 1, "namelist_promotion_without_list.xml").deliver();

        ConfigArchiveTest.Probe probe = new ConfigArchiveTest.Probe();
        app.config.ConfigManager.getInstance().register("h3_after.xml", probe);
        new ConfigArchive(2).addResource("com_vivo_gw_namelist.xml", 1, "namelist_promotion_without_list.xml")
                .add("h3_after.xml", 1, "after").deliver();
        assertTrue(probe.await(1));
        // Checked after the probe fires, so the promotion section was read before this check runs
        // and still sent nothing to rms.
        assertTrue(HostServices.rms.bundles("key_h3_promotion").isEmpty());
    }

    /**
     * On an empty list, get(-1) throws and fails the test, so callers rely on the key having at
     * least one bundle.
     */
    static Bundle last(List<Bundle> bundles) {
        return bundles.get(bundles.size() - 1);
    }
}
