package test.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.config.ConfigManager;

import host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A vge_configs.zip as the device's config service writes it: the zip comment {"version":N}, each
 * entry with extra field 0x0002 holding its 2-byte little-endian version, and the entry bytes in
 * the encoded form that app.config2.StreamDecoder reads back. Also the host's two reload triggers,
 * and the unified config service that serves an archive to the program's query.
 */
public final class ConfigArchive {
    static final File BBKCORE = new File("/data/bbkcore");
    static final File SAVED = new File(BBKCORE, "vge_configs.zip");

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ZipOutputStream zip = new ZipOutputStream(bytes);
    /** The versioned entries added, by name. */
    private final Map<String, Integer> versions = new LinkedHashMap<>();

    public ConfigArchive(int version) {
        zip.setComment("{\"version\":" + version + "}");
    }

    /** Drops the zip comment, so the archive carries no {"version":N} at all. */
    ConfigArchive withoutComment() {
        zip.setComment(null);
        return this;
    }

    /** An entry whose text is the test resource config/<resource>. */
    ConfigArchive addResource(String name, int version, String resource) throws IOException {
        return add(name, version, resource(resource));
    }

    /** As addResource, with the resource's @OUT@ replaced by a directory the test reads. */
    ConfigArchive addResource(String name, int version, String resource, File out) throws IOException {
        return add(name, version, resource(resource).replace("@OUT@", out.getPath()));
    }

    public ConfigArchive add(String name, int version, String text) throws IOException {
        versions.put(name, version);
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

    public byte[] bytes() throws IOException {
        zip.close();
        return bytes.toByteArray();
    }

    /** Writes the archive where the config service puts it, /data/bbkcore/vge_configs.zip. */
    void place() throws IOException {
        BBKCORE.mkdirs();
        Files.write(SAVED.toPath(), bytes());
    }

    /**
     * Places the archive and lets the program see the file written, then waits until its config
     * thread has applied it and runs its loopers.
     */
    void deliver() throws Exception {
        place();
        closeWriteEvent();
        if (!Host.waitFor(this::applied)) {
            throw new AssertionError("config archive not applied");
        }
        Host.idle();
    }

    /**
     * Whether the program's config thread holds just this archive's entries, at their versions, as
     * its current set; it sets that after the listeners of the files have run.
     */
    public boolean applied() {
        Object handler = ReflectionHelpers.getField(ConfigManager.getInstance(), "handler");
        Map<?, ?> configs = ReflectionHelpers.getField(handler, "configs");
        if (configs.size() != versions.size()) {
            return false;
        }
        for (Map.Entry<String, Integer> entry : versions.entrySet()) {
            Object current = configs.get(entry.getKey());
            if (current == null || ((app.zip.ZipEntry) current).getVersion() != entry.getValue()) {
                return false;
            }
        }
        return true;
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

    /** The unified config service serves this archive from now on. */
    public static void serve(byte[] archive) {
        Provider.archive = archive;
        ShadowContentResolver.registerProviderInternal("com.vivo.abe.unifiedconfig.provider", new Provider());
    }

    /** The unified config service: rows of (version, ..., archive blob) for the program's query. */
    public static final class Provider extends ContentProvider {
        static byte[] archive;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"version", "module", "type", "file"});
            if (archive != null && Arrays.equals(args, new String[] {"GarlaVex", "1", "8", "vge"})) {
                cursor.addRow(new Object[] {1, "GarlaVex", "1", archive});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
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
