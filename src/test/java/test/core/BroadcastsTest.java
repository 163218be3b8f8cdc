/*
 * Registers one listener of each of five kinds, each adding a line per callback to a shared list,
 * then sends eight broadcasts through the test application and idles after each. The recorded
 * lines are compared with the expected list in order. Connectivity is sent twice, once with an
 * active connected wifi network and once with no active network.
 */
package test.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import app.listener.CameraListener;
import app.listener.ListenerRegistry;
import app.listener.NetworkListener;
import app.listener.PackageChangeListener;
import app.listener.ScreenListener;
import app.listener.UserPresentListener;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 5 of the platform layer: connectivity, package, screen, user-present and camera broadcasts
 * reach the listeners added through ListenerRegistry. One method only: the receivers register
 * once per process, with the context of the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    @Test
    public void broadcastsReachTheirListeners() throws Exception {
        List<String> seen = new ArrayList<>();
        // Records connect_flag and network_type from the Bundle the network listener receives.
        ListenerRegistry.addNetworkListener((NetworkListener) data ->
                seen.add("network " + data.getBoolean("connect_flag") + " " + data.getInt("network_type")));
        ListenerRegistry.addPackageListener((PackageChangeListener) (pkg, status) -> seen.add("package " + pkg + " " + status));
        ListenerRegistry.addScreenListener((ScreenListener) on -> seen.add("screen " + on));
        ListenerRegistry.addUserPresentListener((UserPresentListener) () -> seen.add("user present"));
        ListenerRegistry.addCameraListener((CameraListener) (opened, pkg) -> seen.add("camera " + opened + " " + pkg));
        // Idles so the registrations finish before any broadcast is sent.
        Host.idle();

        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With no active network, the listener must get false and type -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The package is taken from the intent's package: URI; the status this replace broadcast
        // gives is expected to be 2.
        send(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.test.bc.game")));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        send(new Intent(Intent.ACTION_USER_PRESENT));
        send(new Intent("com.android.camera.ACTION_OPEN_CAMERA").putExtra("packageName", "com.test.bc.cam"));
        send(new Intent("com.android.camera.ACTION_CLOSE_CAMERA").putExtra("packageName", "com.test.bc.cam"));
        // Waits for at least eight lines; the exact comparison below then fails on any extra,
        // missing or reordered callback.
        assertTrue(Host.waitFor(() -> seen.size() >= 8));

        assertEquals(List.of(
                "network true 0",
                "network false -1",
                "package com.test.bc.game 2",
                "screen false",
                "screen true",
                "user present",
                "camera true com.test.bc.cam",
                "camera false com.test.bc.cam"), seen);
    }

    /**
     * Idling after each broadcast keeps callbacks in send order and lets the active network change
     * before the next send take effect only after the previous broadcast was handled.
     */
    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Host.idle();
    }
}
