/*
 * Registers each accepted game process with ResourceControlManager and hands its socket to a
 * ClientHandler running on the shared worker pool.
 */
package socket;

import android.content.Context;
import android.net.LocalSocket;

import app.garlavex.ResourceControlManager;
import game.perf.GameSdkLog;
import stats.GameProcessInfo;

public class ReceiverServer extends LocalSocketServer {
    private ResourceControlManager gameManager;

    public ReceiverServer(Context context, String name, int threadCount) {
        super(context, name, threadCount);
        this.gameManager = ResourceControlManager.getInstance();
    }


    @Override
    void handleClient(int pid, int uid, String packageName, LocalSocket socket) {
        // Stale entries are dropped through removeProcessesForPackage before the new record,
        // holding the ClientHandler as its limiter, is posted with code 0.
        this.gameManager.removeProcessesForPackage(pid, packageName);
        ClientHandler clientHandler = new ClientHandler(pid, packageName, socket);
        GameProcessInfo gameProcessInfo = new GameProcessInfo();
        gameProcessInfo.setUid(pid);
        gameProcessInfo.setThreadCount(uid);
        gameProcessInfo.setLimiter(clientHandler);
        gameProcessInfo.setSlot(-1);
        gameProcessInfo.setPackageName(packageName);
        gameProcessInfo.setVisible(false);
        this.gameManager.sendProcessUpdate(0, pid, gameProcessInfo);
        GameSdkLog.logInfo("ADD_SERVER receiver = " + pid);
        // Running on the pool frees the accept thread for the next connection at once.
        this.executor.execute(clientHandler);
    }
}
