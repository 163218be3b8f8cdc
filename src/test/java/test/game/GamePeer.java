/*
 * Plays one game process on a socket obtained from Host.connect under a given pid and uid. send
 * writes raw JSON text, and readSome buffers incoming bytes, splits them into top-level JSON
 * objects and queues them in received. await and closedByApp alternate Host.idle with short reads
 * so the app side can run while the peer waits. await removes each object it returns, so later
 * calls only see objects not yet taken.
 */
package test.game;

import host.Host;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A game process on one of the app's local sockets: writes JSON objects, reads the replies. */
final class GamePeer implements Closeable {
    final int pid;
    final int uid;
    final String pkg;
    private final Socket socket;
    private final StringBuilder pending = new StringBuilder();
    final List<JSONObject> received = new ArrayList<>();
    private boolean eof;

    GamePeer(String server, String pkg, int pid, int uid) throws IOException {
        this.pkg = pkg;
        this.pid = pid;
        this.uid = uid;
        this.socket = Host.connect(server, pid, uid);
        // The 20 ms read timeout keeps each readSome short, so the waiting loops keep idling the
        // host and checking their deadlines.
        this.socket.setSoTimeout(20);
    }

    /**
     * Writes the text unchanged with no separator, so several objects in one string reach the app
     * back to back.
     */
    void send(String json) throws IOException {
        socket.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** Reads until an object (of those not yet taken) matches; null after timeoutMs. */
    JSONObject await(Predicate<JSONObject> match, long timeoutMs) throws Exception {
        // Queued objects are checked before the deadline, so a match that is already queued is
        // returned even with a zero timeout; once EOF is seen, a miss returns null without reading
        // further.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = 0; i < received.size(); i++) {
                if (match.test(received.get(i))) {
                    return received.remove(i);
                }
            }
            if (System.currentTimeMillis() > end || eof) {
                return null;
            }
            Host.idle();
            readSome();
        }
    }

    JSONObject awaitKey(String key) throws Exception {
        // Takes the first queued or newly arriving object that has the key, waiting up to
        // Host.WAIT_MS.
        return await(o -> o.has(key), Host.WAIT_MS);
    }

    /** True once the app has closed its end (read gives -1) within Host.WAIT_MS. */
    boolean closedByApp() throws Exception {
        long end = System.currentTimeMillis() + Host.WAIT_MS;
        while (!eof && System.currentTimeMillis() < end) {
            Host.idle();
            readSome();
        }
        return eof;
    }

    private void readSome() throws IOException {
        // Reads at most 4096 bytes per call; a longer object stays in pending until later calls
        // complete it.
        byte[] buffer = new byte[4096];
        InputStream in = socket.getInputStream();
        try {
            int n = in.read(buffer);
            if (n < 0) {
                eof = true;
                return;
            }
            pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            return;
        } catch (IOException e) {
            eof = true;
            return;
        }
        // split back-to-back top-level objects
        int depth = 0;
        int start = 0;
        boolean inString = false;
        // Rescans pending from its start, counting brace depth outside strings and skipping the
        // character after a backslash inside strings, so braces in string values never end an
        // object. For {"a":"}"}{"b":1}, the first object ends at index 8 and start becomes 9.
        for (int i = 0; i < pending.length(); i++) {
            char c = pending.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                try {
                    received.add(new JSONObject(pending.substring(start, i + 1)));
                } catch (Exception e) {
                    // A parse failure surfaces to await or closedByApp as an IOException.
                    throw new IOException(e);
                }
                start = i + 1;
            }
        }
        // Drops the objects already parsed and keeps any partial tail for the next read.
        pending.delete(0, start);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
