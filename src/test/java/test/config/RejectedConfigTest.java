package test.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.fps.RefreshRateManager;

import host.Host;
import host.HostServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A newer archive whose namelist section has a lower version leaves the applied section as it was. */
@RunWith(RobolectricTestRunner.class)
public class RejectedConfigTest {

    @After
    public void removeArchive() {
        ConfigArchive.removeSaved();
    }

    @Test
    public void lowerSectionVersionLeavesTheAppliedSettings() throws Exception {
        new ConfigArchive(1).addResource("com_vivo_gw_namelist.xml", 1, "namelist_applied.xml").place();
        ConfigArchive.closeWriteEvent();
        assertTrue(Host.waitFor(() -> RefreshRateManager.isHighRatePkg("com.h3.applied")));

        new ConfigArchive(2).addResource("com_vivo_gw_namelist.xml", 2, "namelist_lower.xml").place();
        ConfigArchive.closeWriteEvent();
        // The file's other, new section is applied, so the file was read.
        assertTrue(Host.waitFor(() -> !HostServices.rms.bundles("key_h3_cgrp").isEmpty()));
        assertTrue(RefreshRateManager.isHighRatePkg("com.h3.applied"));
        assertFalse(RefreshRateManager.isHighRatePkg("com.h3.lower"));
    }
}
