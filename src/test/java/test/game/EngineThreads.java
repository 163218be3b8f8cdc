package test.game;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Threads of this JVM named as a Unity game's engine threads (UnityMain, UnityGfx,
 * AsyncReadManage), so that `ps -A -T` on the host lists them under this process: the test JVM
 * plays a game process with pid {@link #pid()}.
 */
final class EngineThreads implements Closeable {
    final Map<String, Integer> tids = new LinkedHashMap<>();
    private final CountDownLatch done = new CountDownLatch(1);

    EngineThreads(String... names) throws InterruptedException {
        CountDownLatch named = new CountDownLatch(names.length);
        for (String name : names) {
            Thread thread = new Thread(() -> {
                try {
                    Path self = Paths.get("/proc/thread-self");
                    Files.write(self.resolve("comm"), name.getBytes(StandardCharsets.UTF_8));
                    String link = Files.readSymbolicLink(self).toString();
                    synchronized (tids) {
                        tids.put(name, Integer.parseInt(link.substring(link.lastIndexOf('/') + 1)));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                } finally {
                    named.countDown();
                }
                try {
                    done.await();
                } catch (InterruptedException ignored) {
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
        named.await();
    }

    static int pid() {
        return (int) ProcessHandle.current().pid();
    }

    int tid(String name) {
        synchronized (tids) {
            return tids.get(name);
        }
    }

    @Override
    public void close() {
        done.countDown();
    }
}
