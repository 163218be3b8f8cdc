/*
 * Base for thread-based local socket servers. The constructor binds a LocalServerSocket named
 * after the thread and creates a fixed-size pool for subclasses. run accepts clients in an endless
 * loop, resolves each peer's package from its socket credentials and hands known peers to
 * onClientConnected.
 */
package socket.server;

import android.content.Context;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.pkg.PackageRegistry;

public abstract class BaseSocketServer extends Thread{

    private String serverName;
    public LocalServerSocket serverSocket;
    Context context;
    ExecutorService threadPool;
    private PackageRegistry processInfo = PackageRegistry.getInstance();

    BaseSocketServer(Context context, String name, int count) {
        super(name);
        this.serverName = name;
        this.context = context;
        threadPool = Executors.newFixedThreadPool(count);

        try {
            // If binding fails, the error is only printed, serverSocket stays null and run returns
            // at once.
            serverSocket = new LocalServerSocket(serverName);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void run() {
        if (serverSocket != null) {
            while (true) {
                try {
                    LocalSocket client = serverSocket.accept();
                    if (client != null) {
                        Credentials creds = client.getPeerCredentials();
                        int pid = creds.getPid();
                        int uid = creds.getUid();
                        String pkgName = processInfo.getPackageName(uid, pid);
                        // Peers whose uid and pid the registry cannot map to a package are closed
                        // without reaching the subclass.
                        if (pkgName == null) {
                            client.close();
                            continue;
                        }
                        // This runs on the accept thread, so a subclass that handles the client
                        // inline blocks further accepts until it returns.
                        onClientConnected(pid, uid, pkgName, client);
                    }
                } catch (IOException ex) {
                    // ignored, keep accepting clients
                }
            }
        }
    }

    /**
     * Callback with information when a client connect this server
     * process.
     */
    abstract void onClientConnected(int pid, int uid, String packageName,LocalSocket localSocket);
}
