// Host stand-in (Robolectric shadow) for android.net.LocalServerSocket: a named server over a
// loopback TCP socket. The connecting side states its pid and uid (a JVM socket can't report the
// peer's), and accept() hands them on as the peer credentials.
package host;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Map<String, ServerSocket> servers = new ConcurrentHashMap<>();
    private static final Map<Integer, Credentials> peers = new ConcurrentHashMap<>();
    private ServerSocket server;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        ServerSocket bound = servers.get(name);
        if (bound != null && !bound.isClosed()) {
            throw new IOException("Address already in use: " + name);
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.put(name, server);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        Socket socket = server.accept();
        LocalSocket accepted = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(accepted);
        shadow.attach(socket, peers.remove(socket.getPort()));
        return accepted;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }

    /** Connects to the local server of that name as the process pid of user uid. */
    public static Socket connect(String name, int pid, int uid) throws IOException {
        ServerSocket target = servers.get(name);
        if (target == null || target.isClosed()) {
            throw new IOException("Connection refused: " + name);
        }
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        peers.put(socket.getLocalPort(), new Credentials(pid, uid, uid));
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), target.getLocalPort()));
        return socket;
    }
}
