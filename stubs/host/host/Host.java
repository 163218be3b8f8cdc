// What a caller on the device does, for the start and the tests: reach garlavex_server through
// Binder.transact, run the app's loopers until they are idle, connect to its local sockets, and
// install packages as the package manager would announce them.
package host;

import android.app.IProcessObserver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.common.IRmsGather;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private Host() {
    }

    public static IBinder server() {
        return ServiceManager.getService("garlavex_server");
    }

    /** execute(key, pack) on garlavex_server; the reply pack, or null. */
    public static ArgPack execute(String key, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(IRmsGather.DESCRIPTOR);
            data.writeString(key);
            data.writeInt(1);
            new ArgPack(args).writeToParcel(data, 0);
            server().transact(IRmsGather.TRANSACTION_EXECUTE, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? ArgPack.createFromParcel(reply) : null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** gather(category, pack) on garlavex_server, one-way as a sender would. */
    public static void gather(String category, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(IRmsGather.DESCRIPTOR);
            data.writeString(category);
            data.writeInt(1);
            new ArgPack(args).writeToParcel(data, 0);
            server().transact(IRmsGather.TRANSACTION_GATHER, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /** What `dumpsys garlavex_server args` prints. */
    public static String dump(String... args) throws IOException, RemoteException {
        File out = File.createTempFile("dump", ".txt");
        Parcel data = Parcel.obtain();
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            data.writeFileDescriptor(fd.getFileDescriptor());
            data.writeStringArray(args);
            server().transact(IBinder.DUMP_TRANSACTION, data, null, 0);
        } finally {
            data.recycle();
        }
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        out.delete();
        return text;
    }

    /** Runs the main looper and every other looper of the app until nothing is left to do. */
    public static void idle() {
        for (int round = 0; round < 3; round++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /**
     * How long a run waits for an effect of the program's threads: generous, since a busy machine
     * can hold them back for seconds.
     */
    public static final long WAIT_MS = 60_000;

    /** Idles the loopers until the condition holds, for at most WAIT_MS; true if it held. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Connects to the app's local socket of that name as process pid of user uid. */
    public static Socket connect(String name, int pid, int uid) throws IOException {
        return ShadowLocalServerSocket.connect(name, pid, uid);
    }

    /** The activity manager reports that process pid of uid has (or no longer has) foreground activities. */
    public static void processForeground(int pid, int uid, boolean foreground) throws RemoteException {
        for (IProcessObserver observer : ShadowActivityManagerHost.observers) {
            observer.onForegroundActivitiesChanged(pid, uid, foreground);
        }
        idle();
    }

    /** The activity manager reports that process pid of uid died. */
    public static void processDied(int pid, int uid) throws RemoteException {
        for (IProcessObserver observer : ShadowActivityManagerHost.observers) {
            observer.onProcessDied(pid, uid);
        }
        idle();
    }

    /** Installs a package under that uid and sends the broadcast the package manager sends. */
    public static void installPackage(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.name = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        added.putExtra(Intent.EXTRA_UID, uid);
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        idle();
    }
}
