/*
 * Checks BaseApplication's static settings helpers and the allow_read property it sets only after
 * a minute of looper time. Also checks that the log-switch broadcast turns LogUtils logging and
 * the vperflog property on and off. Finally checks that PackageRegistry's cache follows package
 * add and remove broadcasts and resolves a shared uid through the running process list.
 */
package test.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import app.BaseApplication;
import app.pkg.PackageRegistry;
import app.util.LogUtils;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

/**
 * Jobs 1 to 3 of the platform layer: the start's static context, the log switch and the
 * installed-package cache.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void staticContextReadsAndWritesSettingsAndAllowsReadAfterAMinute() throws Exception {
        // Values are written through BaseApplication and read back both through it and, for
        // Secure, straight from Settings, so the helpers use the real settings tables.
        BaseApplication.putSystemInt("gw_test_int", 7);
        BaseApplication.putGlobalString("gw_test_global", "on");
        BaseApplication.putSecureString("gw_test_secure", "x");
        assertEquals(7, BaseApplication.getSystemInt("gw_test_int", 0));
        assertEquals("on", BaseApplication.getGlobalString("gw_test_global"));
        assertEquals("x", Settings.Secure.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "gw_test_secure"));
        // The static context must be a device-protected storage context.
        assertTrue(BaseApplication.getContext().isDeviceProtectedStorage());

        // After idling, allow_read is still empty; it becomes "true" only once the main looper is
        // advanced 60 seconds, so the write is posted with a delay.
        Host.idle();
        assertEquals("", SystemProperties.get("persist.sys.gw.allow_read"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(Host.waitFor(() -> "true".equals(SystemProperties.get("persist.sys.gw.allow_read"))));
    }

    @Test
    public void logSwitchBroadcastTurnsDebugLoggingAndVperflogOnAndOff() throws Exception {
        Intent on = new Intent("android.vivo.bbklog.action.CHANGED").putExtra("adblog_status", "on");
        RuntimeEnvironment.getApplication().sendBroadcast(on);
        // "on" must enable logging and set vperflog to "yes"; "off" must undo both, setting "no".
        assertTrue(Host.waitFor(() -> LogUtils.isLogEnabled() && "yes".equals(SystemProperties.get("persist.vendor.vivo.vperflog"))));

        Intent off = new Intent("android.vivo.bbklog.action.CHANGED").putExtra("adblog_status", "off");
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        assertTrue(Host.waitFor(() -> !LogUtils.isLogEnabled() && "no".equals(SystemProperties.get("persist.vendor.vivo.vperflog"))));
    }

    @Test
    public void packageCacheFollowsAddAndRemoveBroadcasts() throws Exception {
        PackageRegistry registry = PackageRegistry.getInstance();
        Host.installPackage("com.test.cache.game", 10301);
        // The cache fills from the package-added broadcast, so it is polled instead of read at
        // once.
        assertTrue(Host.waitFor(() -> registry.getAppInfo("com.test.cache.game") != null));
        assertEquals(10301, registry.getAppInfo("com.test.cache.game").getUid());
        // With one package on uid 10301, the name resolves for pid 4301 without any
        // running-process list being set.
        assertEquals("com.test.cache.game", registry.getPackageName(10301, 4301));

        // The package is removed from the package manager before the broadcast, so the cache
        // cannot refill it from there.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.test.cache.game");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.test.cache.game")));
        assertTrue(Host.waitFor(() -> registry.getAppInfo("com.test.cache.game") == null));
        // After removal, the uid no longer resolves to a name.
        assertNull(registry.getPackageName(10301, 4301));
    }

    @Test
    public void sharedUidResolvesThroughTheRunningProcess() {
        // Both packages share uid 10302, so the uid alone cannot pick one.
        Host.installPackage("com.test.shared.one", 10302);
        Host.installPackage("com.test.shared.two", 10302);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.test.shared.two", 4302, new String[] {"com.test.shared.two"});
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only pid 4302 is listed as running, mapped to the second package.
        shadowOf(am).setProcesses(Collections.singletonList(process));

        assertEquals("com.test.shared.two", PackageRegistry.getInstance().getPackageName(10302, 4302));
        // A pid missing from the process list gives null rather than either package on the shared
        // uid.
        assertNull(PackageRegistry.getInstance().getPackageName(10302, 4399));
    }
}
