/*
 * Base thread for named local-socket servers: the constructor creates the listening socket and a
 * fixed-size worker pool, and run accepts connections forever, identifies each peer's package from
 * its kernel-reported pid and uid via AppInfoManager, and passes known peers to the subclass's
 * handleClient.
 */
package socket;

import android.content.Context;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.info.AppInfoManager;

public abstract class LocalSocketServer extends Thread {
    private AppInfoManager keyResolver;
    Context context;
    ExecutorService executor;
    private String name;
    public LocalServerSocket serverSocket;

    LocalSocketServer(Context context, String name, int threadCount) {
        super(name);
        this.keyResolver = AppInfoManager.getInstance();
        this.name = name;
        this.context = context;
        // newFixedThreadPool throws IllegalArgumentException when threadCount is below 1;
        // subclasses decide whether to use the pool.
        this.executor = Executors.newFixedThreadPool(threadCount);
        try {
            this.serverSocket = new LocalServerSocket(this.name);
        } catch (IOException e) {
            // A failed bind leaves serverSocket null, and run then returns at once.
            e.printStackTrace();
        }
    }

    abstract void handleClient(int pid, int uid, String packageName, LocalSocket socket);

    @Override
    public void run() {
        if (this.serverSocket != null) {
            while (true) {
                try {
                    LocalSocket accept = this.serverSocket.accept();
                    if (accept != null) {
                        Credentials peerCredentials = accept.getPeerCredentials();
                        int pid = peerCredentials.getPid();
                        int uid = peerCredentials.getUid();
                        String packageName = this.keyResolver.getPackageName(uid, pid);
                        // Peers with no resolvable package are closed without a callback.
                        // handleClient runs on this accept thread, so a blocking handler delays
                        // the next accept.
                        if (packageName == null) {
                            accept.close();
                        } else {
                            handleClient(pid, uid, packageName, accept);
                        }
                    }
                } catch (IOException unused) {
                }
            }
        }
    }
}
