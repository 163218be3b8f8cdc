/*
 * Local socket server that registers each connecting game process with GameSceneManager and
 * VaptDataManager, then runs a SocketJsonHandler for the connection on the thread pool, so reading
 * does not block the accept loop.
 */
package socket.server;

import android.content.Context;
import android.net.LocalSocket;

import app.game.GameSceneManager;
import app.gamesdk.GameSdkLog;
import perf.metrics.ProcessInfo;
import app.report.VaptDataManager;

public class ReceiverSocketServer extends BaseSocketServer{

    private GameSceneManager gameData = GameSceneManager.getInstance();

    public ReceiverSocketServer(Context context, String name, int count) {
        super(context,name,count);
    }

    @Override
    void onClientConnected(int pid, int tid, String pkgName, LocalSocket client) {
        // Called before the new record is built and sent for this pid and package.
        gameData.stopGameProcesses(pid,pkgName);
        SocketJsonHandler sWrapper = new SocketJsonHandler(pid,pkgName,client);
        ProcessInfo processInfo = new ProcessInfo();
        processInfo.setPid(pid);
        // The second callback argument is the peer uid from the base accept loop, stored here
        // through setTid.
        processInfo.setTid(tid);
        processInfo.setLevel(-1);
        processInfo.setPackageName(pkgName);
        processInfo.setForeground(false);
        // The handler is attached to the record before it starts, so code holding the record can
        // reach the connection to send replies.
        processInfo.setRecord(sWrapper);
        gameData.sendProcessUpdateMessage(0,pid,processInfo);
        VaptDataManager.getInstance().notifyGameConnect(pkgName,pid);
        GameSdkLog.logDebug( "ADD_SERVER receiver = " + pid);
        threadPool.execute(sWrapper);
    }
}
