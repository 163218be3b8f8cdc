/*
 * Manages a single bound connection to the app store's install service for silent upgrades. bind
 * resets the status, stores the APK path, install flag and update info for the callbacks, drops
 * any earlier binding and binds again. InstallServiceConnection fills installService and registers
 * callback. InstallCallback then queues InstallTask on the single-thread executor and unbinds once
 * the result arrives.
 */
package app.install;

import android.content.Intent;
import android.content.ServiceConnection;

import apk.install.ApkInstallCallback;
import apk.install.ApkInstallInterface;
import app.logging.UpgradeLog;
import app.upgrade3.UpgradeManager;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import update.AppUpdateInfo;

/**
 * 静默升级
 */
public final class SilentInstaller {

    private final String TAG = "AppStoreSilentInstall";

    /**
     * Registration flag plus the time it was last set, exposed to callers through getStatus.
     */
    public final class InstallStatus {
        boolean registered;

        public final boolean isRegistered() {
            return this.registered;
        }

        long timestamp;


        public final long getTimestamp() {
            return this.timestamp;
        }

        InstallStatus() {
            this.registered = false;
            this.timestamp = 0L;
        }
    }

    private InstallStatus status;

    /**
     * Every change to the flag also refreshes the timestamp, so the timestamp records the last
     * bind or registration.
     */
    final void updateStatus(boolean registered) {
        this.status.registered = registered;
        this.status.timestamp = System.currentTimeMillis();
    }

    /**
     * A single thread, so queued install tasks run one at a time in submission order.
     */
    ExecutorService executor;
    private ServiceConnection connection;
    final ApkInstallCallback.ApkInstallCallbackStub callback;

    /**
     * needInstall, apkPath and params are set by bind and read later by InstallCallback and
     * InstallTask on other threads.
     */
    boolean needInstall;
    String apkPath;
    AppUpdateInfo params;

    public static SilentInstaller getInstance() {
        // The holder class is initialized on first access, so the instance is created lazily and
        // only once.
        return SingletonHolder.INSTANCE;
    }

    private SilentInstaller() {
        this.status = new InstallStatus();
        this.executor = Executors.newSingleThreadExecutor();
        this.connection = new InstallServiceConnection(this);
        this.callback = new InstallCallback(this);
    }


    public final InstallStatus getStatus() {

        return this.status;

    }

    /**
     * Set and cleared by InstallServiceConnection; null while the service is not connected.
     */
    ApkInstallInterface installService;

    public final boolean bind(String apkPath, boolean needInstall, AppUpdateInfo params) {
        // Marks the installer as not registered until the connection's callback registration
        // succeeds.
        this.updateStatus(false);
        this.apkPath = apkPath;
        this.needInstall = needInstall;
        this.params = params;
        Intent it = new Intent();
        it.setAction("com.vivo.appstore.action.INSTALL_SERVICE");
        it.setPackage("com.vivo.appstore");

        try {
            // Any earlier binding is dropped first, so only one connection is active at a time.
            // The last argument, 1, is Context.BIND_AUTO_CREATE.
            this.unbind();
            return UpgradeManager.getInstance().getContext().bindService(it, this.connection, 1);
        } catch (Exception e) {
            UpgradeLog.warnIcu("bindService failed : ", e.getMessage());
            return false;
        }
    }

    public final void unbind() {
        try {
            // unbindService throws when nothing is bound; that case is only logged, so calling
            // unbind twice is harmless.
            UpgradeManager.getInstance().getContext().unbindService(this.connection);
        } catch (Exception e) {
            UpgradeLog.warnIcu(TAG, e.getMessage());
        }
    }


    private static final class SingletonHolder {
        private static final SilentInstaller INSTANCE = new SilentInstaller();
    }


}
