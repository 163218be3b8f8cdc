// Stand-in for the vendor framework's perf-lock manager com.vivo.framework.vperf.VivoPerfManager
// (found by reflection in app.util.VivoPerfHelper): each instance holds at most one perf lock, the
// resources it was given, until released; every call is kept in a log a run can read.
package com.vivo.framework.vperf;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VivoPerfManager {
    private static final List<String> log = new ArrayList<>();
    private static int nextHandle = 1;
    private int[] held;
    private long heldUntil;

    private static void keep(String call) {
        synchronized (log) {
            log.add(call);
        }
    }

    /** Every call so far, e.g. "acquire 3000 [1082146816, 4095]", "release", "hint 4241 pkg 0 0". */
    public static List<String> calls() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static void clearCalls() {
        synchronized (log) {
            log.clear();
        }
    }

    /** The resources of the lock in force, or null when none is held or it timed out. */
    public synchronized int[] held() {
        if (held != null && heldUntil > 0 && SystemClock.uptimeMillis() >= heldUntil) {
            held = null;
        }
        return held;
    }

    public String getVperfVersion() {
        return "1";
    }

    public synchronized int perfLockAcquire(int duration, int[] list) {
        keep("acquire " + duration + " " + Arrays.toString(list));
        held = list == null ? null : list.clone();
        heldUntil = duration > 0 ? SystemClock.uptimeMillis() + duration : 0;
        synchronized (log) {
            return nextHandle++;
        }
    }

    public synchronized int perfLockRelease() {
        keep("release");
        held = null;
        return 0;
    }

    public int perfHint(int hint, String userData, int duration, int type) {
        keep("hint " + hint + " " + userData + " " + duration + " " + type);
        return 0;
    }

    public String perfCommon(int state, int[] action) {
        keep("common " + state + " " + Arrays.toString(action));
        return "0";
    }

    public int perfGetFeedback(int hint, String packageName) {
        keep("feedback " + hint + " " + packageName);
        return -1;
    }

    public void setPerfPath(int level, String packageName, String key, String value) {
        keep("path " + level + " " + packageName + " " + key + " " + value);
    }
}
