package test.fps;

import android.app.IProcessObserver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.RemoteException;

import host.Host;
import host.HostServices;
import host.RmsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the system does around the frame-rate part in these tests: the activity manager's process
 * events, the unified-config provider that delivers the config archive, and the passing of time.
 */
final class Fps {
    private static int version = 0;

    private Fps() {
    }

    /** The process observer the program registered with the activity manager. */
    static IProcessObserver processObserver() {
        Object manager = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Fps.class.getClassLoader(),
                        "app.listener.ProcessEventListener$ProcessListenerManager"), "getInstance");
        return ReflectionHelpers.getField(manager, "processObserver");
    }

    /** The activity manager reports process pid of uid coming to (or leaving) the front. */
    static void foreground(int uid, int pid, boolean foreground) throws RemoteException {
        processObserver().onForegroundActivitiesChanged(pid, uid, foreground);
        Host.idle();
    }

    static void died(int uid, int pid) throws RemoteException {
        processObserver().onProcessDied(pid, uid);
        Host.idle();
    }

    /** Lets ms of (fake) time pass and runs what fell due. */
    static void later(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        Host.idle();
    }

    /** The requests in force for this package tag (as "scene/tag@fps"). */
    static List<String> requests(String tagPart) {
        List<String> out = new ArrayList<>();
        for (RmsService.Request request : HostServices.rms.requests()) {
            if (request.packageName != null && request.packageName.contains(tagPart)) {
                out.add(request.toString());
            }
        }
        return out;
    }

    /**
     * Publishes a config archive holding these files (name, xml, name, xml, ...) through the
     * unified-config provider and sends its update broadcast, as the config daemon does. "{v}"
     * in an xml is replaced by a number higher than any used before in this JVM, so section
     * versions always rise.
     */
    static void config(String... namesAndXml) throws IOException {
        version++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setComment("{\"version\":" + (1000000 + version) + "}");
            for (int i = 0; i < namesAndXml.length; i += 2) {
                ZipEntry entry = new ZipEntry(namesAndXml[i]);
                // extra record 0x0002 of 2 bytes: the entry version, little endian
                entry.setExtra(new byte[] {2, 0, 2, 0, (byte) version, (byte) (version >> 8)});
                zip.putNextEntry(entry);
                zip.write(encode(namesAndXml[i + 1].replace("{v}", Integer.toString(version))
                        .getBytes(StandardCharsets.UTF_8)));
                zip.closeEntry();
            }
        }
        ConfigProvider.archive = bytes.toByteArray();
        ShadowContentResolver.registerProviderInternal("com.vivo.abe.unifiedconfig.provider", new ConfigProvider());
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_GarlaVex"));
        Host.idle();
    }

    /** The form the config daemon stores: each byte rotated right by its index % 8 (per 4096-byte block), then inverted. */
    private static byte[] encode(byte[] plain) {
        byte[] out = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            int shift = (i % 4096) % 8;
            int b = plain[i] & 0xFF;
            out[i] = (byte) ~((b >>> shift) | (b << (8 - shift)));
        }
        return out;
    }

    /** The unified-config provider: one row, archive bytes in column 3. */
    public static class ConfigProvider extends ContentProvider {
        static byte[] archive;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"version", "module", "type", "data"});
            cursor.addRow(new Object[] {1, "GarlaVex", "1", archive});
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
