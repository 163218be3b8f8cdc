package test.binder;

import android.os.Bundle;
import android.os.Parcel;

import com.vivo.garlavex.modules.namelist.NameListConfigApplier;

import app.game.GameSceneManager;
import host.Host;
import host.RecordingService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** What the host and the games do around the binder calls of these tests. */
final class BinderTestSupport {
    private static int nameListVersion = 100;

    private BinderTestSupport() {
    }

    /** A game of that package connecting to the resmon socket as pid; returns once it is connected. */
    static Socket connectGame(String pkg, int uid, int pid) throws Exception {
        Host.installPackage(pkg, uid);
        Socket socket = Host.connect("resmon", pid, uid);
        assertTrue(Host.waitFor(() -> GameSceneManager.getInstance().getGameProcess(pid) != null
                && GameSceneManager.getInstance().getGameProcess(pid).getRecord().jsonSink != null));
        return socket;
    }

    /** A game writing one JSON message to its socket. */
    static void send(Socket socket, String json) throws Exception {
        socket.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** Reads what the app wrote to a socket until the text holds expected (or Host.WAIT_MS pass). */
    static String read(Socket socket, String expected) throws Exception {
        socket.setSoTimeout((int) Host.WAIT_MS);
        InputStream in = socket.getInputStream();
        StringBuilder sb = new StringBuilder();
        byte[] buffer = new byte[1024];
        while (!sb.toString().contains(expected)) {
            int n = in.read(buffer);
            if (n < 0) {
                break;
            }
            sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** The local-settings lists of the name-list config; they replace the earlier lists. */
    static void loadNameList(String lists) {
        loadNameListSection("localSettings", lists);
    }

    /**
     * One section of the name-list config entry of the archive, as ConfigManager hands the entry
     * on once decoded. Each load is a newer version, which the applier requires.
     */
    static void loadNameListSection(String section, String body) {
        String xml = "<configs><" + section + " version=\"" + (++nameListVersion) + "\">" + body
                + "</" + section + "></configs>";
        NameListConfigApplier.getInstance().onConfigLoaded("com_vivo_gw_namelist.xml", 0,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Host.idle();
    }

    /** Waits until the binder has received a transaction with that code; returns them all. */
    static List<Parcel> waitCalls(RecordingService binder, int code) throws InterruptedException {
        Host.waitFor(() -> !binder.calls(code).isEmpty());
        return binder.calls(code);
    }

    /** Creates the file and its missing folders (as the device has them); returns what it created. */
    static List<File> createFile(File file) throws IOException {
        List<File> created = new ArrayList<>();
        for (File dir = file.getParentFile(); dir != null && !dir.exists(); dir = dir.getParentFile()) {
            created.add(0, dir);
        }
        for (File dir : created) {
            dir.mkdir();
        }
        if (file.createNewFile()) {
            created.add(file);
        }
        return created;
    }

    /** Deletes what createFile created, deepest first. */
    static void delete(List<File> created) {
        for (int i = created.size() - 1; i >= 0; i--) {
            created.get(i).delete();
        }
    }

    static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    static Bundle readBundle(Parcel parcel) {
        Bundle bundle = Bundle.CREATOR.createFromParcel(parcel);
        bundle.size();
        return bundle;
    }
}
