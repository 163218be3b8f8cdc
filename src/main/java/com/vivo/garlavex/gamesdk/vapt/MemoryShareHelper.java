/*
 * Loads the garlavex native library in a static initializer, so every native method can bind once
 * the class initializes, and hands out one shared instance through get. attachSharedMemoryConfig
 * forwards its seven values to a private native method. All other operations are native calls that
 * take and return plain ints and strings.
 */
package com.vivo.garlavex.gamesdk.vapt;

/**
 * Singleton front for the native shared-memory calls in the garlavex library. Only get and
 * attachSharedMemoryConfig run in Java.
 */
public class MemoryShareHelper {

    static {
        // Runs once, when the class first initializes; if the library cannot be loaded, the
        // UnsatisfiedLinkError makes class initialization fail.
        System.loadLibrary("garlavex");
    }

    private static abstract class Holder {
        /**
         * JVM class initialization builds this instance once, on the first call to get, with no
         * explicit locking.
         */
        private static final MemoryShareHelper instance = new MemoryShareHelper();

        static MemoryShareHelper getInstance() {
            return instance;
        }
    }

    public static MemoryShareHelper get() {
        return MemoryShareHelper.Holder.getInstance();
    }

    public void attachSharedMemoryConfig(int level, String pid, String tid, int deviceType, int realFps, int temp, int battery) {
        // Passes every argument through unchanged and in the same order.
        attachSharedMemoryConfigOneByOne(level, pid, tid, deviceType, realFps, temp, battery);
    }

    public native int createSharedMemory(String pid, int level);

    public native void destroySharedMemory(int fd);

    public native int getSharedMemoryFd(int pid);

    public native int writePerfDataSimple(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j);

    public native int writeBatteryDataSimple(int a, int b, int c, int d);

    public native int writeThermalDataSimple(int a, int b, int c, int d, int e, int f);

    private native void attachSharedMemoryConfigOneByOne(int level, String pid, String tid, int deviceType, int realFps, int temp, int battery);

}
