/*
 * Finds the id of the first thread named UnityMain, UnityGfx or AsyncReadManage inside a process,
 * for CommonGameManager's boosts.
 */
package app.gamelist;

import app.gamesdk.ProcessUtils;

public abstract class GameThreadUtils {
    public static int getAsyncReadThreadId(int tid) {
        return ProcessUtils.getFirstThreadId(tid, "AsyncReadManage");
    }

    public static int getUnityGfxThreadId(int tid) {
        return ProcessUtils.getFirstThreadId(tid, "UnityGfx");
    }

    public static int getUnityMainThreadId(int tid) {
        return ProcessUtils.getFirstThreadId(tid, "UnityMain");
    }
}
