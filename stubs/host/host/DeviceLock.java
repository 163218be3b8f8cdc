// Host part: the host plays one device, and a device runs one instance of the program. Runs of the
// suite started at the same time on one machine share its device paths (/data/bbkcore,
// /data/system/mcd, the process table that `ps` lists), so each test JVM holds this machine-wide
// lock for its whole life (surefire's run listener; the system frees it when the JVM ends).
package host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class DeviceLock extends RunListener {
    private static FileChannel channel;
    private static FileLock lock;

    @Override
    public void testRunStarted(Description description) throws Exception {
        channel = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "garlavex-device.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock = channel.lock();
    }
}
