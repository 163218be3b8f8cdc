// Host stand-in (Robolectric shadow) for android.net.LocalSocket: the accepted side of a
// ShadowLocalServerSocket connection, with the streams of the loopback socket and the peer's
// credentials.
package host;

import android.net.Credentials;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private Socket socket;
    private Credentials credentials;

    void attach(Socket socket, Credentials credentials) {
        this.socket = socket;
        this.credentials = credentials;
    }

    private Socket socket() throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        return socket;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket().getOutputStream();
    }

    /**
     * Returns the pid and uid that the connecting side stated to ShadowLocalServerSocket.connect,
     * or null when none was recorded for its port, unlike Android, which reads them from the
     * kernel.
     */
    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        socket();
        return credentials;
    }

    @Implementation
    protected void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        socket().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        socket().shutdownOutput();
    }

    @Implementation
    protected boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Implementation
    protected boolean isClosed() {
        return socket != null && socket.isClosed();
    }
}
