package app.config;

import game.perf.ThreadIdUtils;

/**
 * Tuner for Unity-specific threads.
 * Provides thread IDs for Unity's async read manager, graphics, and main threads.
 */
public class UnityThreadTuner {

    /**
     * Get Unity async read manager thread PID
     * @param pid Process ID
     * @return Thread PID, or -1 if not found
     */
    public static int getReadManagePid(int pid) {
        // The three lookups are independent by thread name, so one can find its thread while
        // another returns -1 for the same process.
        return ThreadIdUtils.getThreadId(pid, "AsyncReadManage");
    }

    /**
     * Get Unity graphics thread PID
     * @param pid Process ID
     * @return Thread PID, or -1 if not found
     */
    public static int getGfxPid(int pid) {
        return ThreadIdUtils.getThreadId(pid, "UnityGfx");
    }

    /**
     * Get Unity main thread PID
     * @param pid Process ID
     * @return Thread PID, or -1 if not found
     */
    public static int getMainPid(int pid) {
        return ThreadIdUtils.getThreadId(pid, "UnityMain");
    }
}
