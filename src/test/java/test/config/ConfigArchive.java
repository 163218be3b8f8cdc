package test.config;

import android.content.Intent;

import host.Host;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A vge_configs.zip as the device's config service writes it: the zip comment {"version":N}, each
 * entry with extra field 0x0002 holding its 2-byte little-endian version, and the entry bytes in
 * the encoded form that app.config2.StreamDecoder reads back. Also the host's two reload triggers.
 */
final class ConfigArchive {
    static final File BBKCORE = new File("/data/bbkcore");
    static final File SAVED = new File(BBKCORE, "vge_configs.zip");

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ZipOutputStream zip = new ZipOutputStream(bytes);

    ConfigArchive(int version) {
        zip.setComment("{\"version\":" + version + "}");
    }

    /** An entry whose text is the test resource config/<resource>. */
    ConfigArchive addResource(String name, int version, String resource) throws IOException {
        return add(name, version, resource(resource));
    }

    /** As addResource, with the resource's @OUT@ replaced by a directory the test reads. */
    ConfigArchive addResource(String name, int version, String resource, File out) throws IOException {
        return add(name, version, resource(resource).replace("@OUT@", out.getPath()));
    }

    ConfigArchive add(String name, int version, String text) throws IOException {
        return put(name, new byte[] {2, 0, 2, 0, (byte) version, (byte) (version >> 8)}, text);
    }

    /** An entry without the version field: the archive's code rejects the whole archive. */
    ConfigArchive addUnversioned(String name, String text) throws IOException {
        return put(name, null, text);
    }

    private ConfigArchive put(String name, byte[] extra, String text) throws IOException {
        byte[] data = encode(text.getBytes(StandardCharsets.UTF_8));
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        if (extra != null) {
            entry.setExtra(extra);
        }
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
        return this;
    }

    byte[] bytes() throws IOException {
        zip.close();
        return bytes.toByteArray();
    }

    /** Writes the archive where the config service puts it, /data/bbkcore/vge_configs.zip. */
    void place() throws IOException {
        BBKCORE.mkdirs();
        Files.write(SAVED.toPath(), bytes());
    }

    /** Places the archive and lets the program see the file written, then runs its loopers. */
    void deliver() throws Exception {
        place();
        closeWriteEvent();
        Host.idle();
    }

    /** Removes the placed archive and the directories it needed, when they are left empty. */
    static void removeSaved() {
        SAVED.delete();
        removeEmpty(BBKCORE);
    }

    static void removeEmpty(File dir) {
        for (File d = dir; d != null && !d.getPath().equals("/"); d = d.getParentFile()) {
            String[] left = d.list();
            if (left == null || left.length > 0 || !d.delete()) {
                return;
            }
        }
    }

    /** Deletes a directory the test made, with its files. */
    static void deleteTree(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteTree(f);
            }
        }
        dir.delete();
    }

    /** The kernel's close-write event on /data/bbkcore/vge_configs.zip, as inotify delivers it. */
    static void closeWriteEvent() throws Exception {
        Class<?> watcher = Class.forName("app.listener.FileWatcher");
        Method observers = watcher.getDeclaredMethod("getObservers");
        observers.setAccessible(true);
        Map<?, ?> map = (Map<?, ?>) observers.invoke(null);
        android.os.FileObserver observer = (android.os.FileObserver) map.get(BBKCORE.getPath() + "/");
        observer.onEvent(8, SAVED.getName());
    }

    /** The unified config service's broadcast after it updated the configs. */
    static void updateBroadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_GarlaVex"));
        Host.idle();
    }

    static String resource(String name) throws IOException {
        try (InputStream in = ConfigArchive.class.getResourceAsStream("/config/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The inverse of StreamDecoder: per 4096-byte block, rotate right by index % 8, then NOT. */
    private static byte[] encode(byte[] plain) {
        byte[] out = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            int dis = (i % 4096) % 8;
            int b = plain[i] & 0xFF;
            int rotated = ((b >>> dis) | (b << (8 - dis))) & 0xFF;
            out[i] = (byte) ~rotated;
        }
        return out;
    }
}
