/*
 * Installs an APK without user interaction through the platform PackageInstaller and waits for the
 * result. installSilent checks the file and its signature and reports the attempt. doPackageStage
 * then copies the APK into a new session, registers a callback, commits, and blocks until a status
 * broadcast arrives or the wait times out. All in-flight installs share one lazily registered
 * SilentReceiver, guarded by lock, and the last install to finish unregisters it. The result is 1
 * for success and a negative code otherwise.
 */
package app.install;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import app.logging.UpgradeLog;
import app.upgrade3.UpgradeManager;
import update.AppUpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PackageInstallManager {
    /**
     * Guards silentReceiver and its callback map. addCallback, removeCallback and countPending do
     * no locking of their own, so every caller holds this lock, as onReceive does.
     */
    private static final Object lock = new Object();
    /**
     * Null whenever no install is pending; the first concurrent install creates and registers it,
     * and it is unregistered once the pending count drops to zero.
     */
    private static SilentReceiver silentReceiver;

    /**
     * Pairs the mutable result an install waits on with the one-shot latch that the receiver
     * releases after filling in that result.
     */
    static final class InstallCallback {
        InstallResult result;
        CountDownLatch latch;

        static final class InstallResult {
            String packageName;
            /**
             * Stays -1 when no status broadcast arrives before the wait ends, and getResultCode
             * turns that into a failure.
             */
            int stateCode = -1;
            String extraMessage;

            /**
             * 0 (PackageInstaller.STATUS_SUCCESS) gives 1; every other value, including the unset
             * -1, gives -1.
             */
            final int getResultCode() {
                if (this.stateCode == 0) {
                    return 1;
                }
                return -1;
            }

            @Override
            public final String toString() {
                return "packageName = " + this.packageName + " stateCode = " + this.stateCode + " extraMessage = " + this.extraMessage;
            }
        }

        public InstallCallback(InstallResult installResult, CountDownLatch countDownLatch) {
            this.result = installResult;
            this.latch = countDownLatch;
        }
    }

    private static final class SilentReceiver extends BroadcastReceiver {
        /**
         * Keyed by package name, then by a random UUID for each call, so two concurrent installs
         * of the same package each keep their own callback.
         */
        private HashMap<String, HashMap<String, InstallCallback>> pendingCallbacks;

        private SilentReceiver() {
            this.pendingCallbacks = new HashMap();
        }

        /**
         * Sums the sizes of the inner maps and skips null or empty ones; for example {a: {u1, u2},
         * b: {u3}} gives 3.
         */
        final int countPending() {
            int count = 0;
            if (this.pendingCallbacks.isEmpty()) {
                return 0;
            }
            Iterator it = this.pendingCallbacks.values().iterator();
            while (true) {
                int num = count;
                if (!it.hasNext()) {
                    return num;
                }
                HashMap hashMap = (HashMap) it.next();
                if (hashMap == null || hashMap.isEmpty()) {
                    count = num;
                } else {
                    count = hashMap.size() + num;
                }
            }
        }

        /**
         * Dropping the package entry when its last session key is removed keeps empty inner maps
         * out of the outer map.
         */
        final void removeCallback(String packageName, String sessionKey) {
            HashMap hashMap = (HashMap) this.pendingCallbacks.get(packageName);
            if (hashMap != null) {
                hashMap.remove(sessionKey);
                if (hashMap.isEmpty()) {
                    this.pendingCallbacks.remove(packageName);
                }
            }
        }

        final void addCallback(String packageName, String sessionKey, InstallCallback installCallback) {
            HashMap hashMap = (HashMap) this.pendingCallbacks.get(packageName);
            if (hashMap == null) {
                hashMap = new HashMap();
                hashMap.put(sessionKey, installCallback);
                this.pendingCallbacks.put(packageName, hashMap);
                return;
            }
            hashMap.put(sessionKey, installCallback);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            synchronized (PackageInstallManager.lock) {
                String stringExtra = intent.getStringExtra("android.content.pm.extra.PACKAGE_NAME");
                UpgradeLog.infoIcu("PackageInstallManager", "packageName SilentReceiver " + toString());
                // One broadcast gives the same status to every callback registered for the package
                // and releases all installs waiting on it. A package with no entry is ignored.
                HashMap<String, InstallCallback> hashMap = this.pendingCallbacks.get(stringExtra);
                if (hashMap != null && !hashMap.isEmpty()) {
                    for (InstallCallback installCallback : hashMap.values()) {
                        if (installCallback != null) {
                            installCallback.result.packageName = stringExtra;
                            // A missing status extra defaults to 1, which getResultCode treats as
                            // failure.
                            installCallback.result.stateCode = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
                            installCallback.result.extraMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                            UpgradeLog.infoIcu("PackageInstallManager", "packageName SilentReceiver " + installCallback.result.toString());
                            installCallback.latch.countDown();
                        }
                    }
                }
            }
        }
    }

    @TargetApi(21)
    private static int doPackageStage(Context context, File file, String packageName) {
        // Mode 1 is SessionParams.MODE_FULL_INSTALL, which replaces the whole package.
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        InstallCallback.InstallResult installResult = new InstallCallback.InstallResult();
        // Session key for this call's callback; the finally block removes it again whatever the
        // outcome.
        String uuid = UUID.randomUUID().toString();
        PackageInstaller.Session session = null;
        try {
            int sessionId = packageInstaller.createSession(sessionParams);
            UpgradeLog.infoIcu("PackageInstallManager", "sessionId is : " + sessionId);
            byte[] buffer = new byte[65536];
            session = packageInstaller.openSession(sessionId);
            InputStream fileInputStream = new FileInputStream(file);
            OutputStream openWrite = null;
            // Copy the APK into the install session
            try {
                // The full length is declared up front for the session; the name only labels the
                // written file inside the session.
                openWrite = session.openWrite("PackageInstaller", 0, file.length());
                int read;
                while (true) {
                    read = fileInputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    openWrite.write(buffer, 0, read);
                }
                // fsync forces the copied bytes to storage before the session is committed.
                session.fsync(openWrite);
            } catch (IOException e) {
                UpgradeLog.debugIcu("PackageInstallManager", "doPackageStage ioException : " + e.getMessage(), e);
                // Returning here still runs the outer finally, which closes the session; the
                // callback has not been added yet, so removing it there does nothing.
                return -1000000;
            } finally {
                fileInputStream.close();
                if (openWrite != null) {
                    openWrite.close();
                }
            }
            // The callback is registered before commit so that a status broadcast arriving quickly
            // cannot be missed.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            synchronized (lock) {
                if (silentReceiver == null) {
                    silentReceiver = new SilentReceiver();
                    context.registerReceiver(silentReceiver, new IntentFilter("com.vivo.packageinstaller.ACTION_INSTALL"));
                }
                silentReceiver.addCallback(packageName, uuid, new InstallCallback(installResult, countDownLatch));
                UpgradeLog.infoIcu("PackageInstallManager", "silent install num " + silentReceiver.countPending());
            }
            UpgradeLog.infoIcu("PackageInstallManager", "doPackageStage start session commit");
            // The session id is used as the request code to keep each session's PendingIntent
            // distinct. With FLAG_UPDATE_CURRENT (134217728), a matching request would otherwise
            // be updated and shared.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, sessionId,
                    new Intent("com.vivo.packageinstaller.ACTION_INSTALL"), 134217728);
            if (broadcast == null) {
                return -1000000;
            }
            // After commit, the calling thread blocks for up to 20 minutes until onReceive counts
            // down the latch. A timeout is not detected as such; it leaves stateCode at -1, so the
            // result is -1.
            session.commit(broadcast.getIntentSender());
            // Wait for the install status broadcast
            countDownLatch.await(20, TimeUnit.MINUTES);
        } catch (Exception e) {
            UpgradeLog.debugIcu("PackageInstallManager", "doPackageStage Exception : " + e.getMessage(), e);
            return -1000000;
        } finally {
            if (session != null) {
                session.close();
            }
            // Runs on success, on failure and on every early return, so the callback never
            // outlives its call. The last pending install also unregisters the receiver; a failing
            // unregister is only logged before the field is cleared.
            synchronized (lock) {
                if (silentReceiver != null) {
                    silentReceiver.removeCallback(packageName, uuid);
                    int countPending = silentReceiver.countPending();
                    if (countPending == 0) {
                        UpgradeLog.infoIcu("PackageInstallManager", "silent install all is ok");
                        try {
                            context.unregisterReceiver(silentReceiver);
                        } catch (Exception e) {
                            UpgradeLog.debugIcu("PackageInstallManager", e.getMessage());
                        }
                        silentReceiver = null;
                    } else {
                        UpgradeLog.infoIcu("PackageInstallManager", "silent install remain " + countPending);
                    }
                }
            }
        }
        // Only non-success results are reported here, carrying the raw platform status and
        // message.
        if (installResult.getResultCode() != 1) {
            UpgradeManager.getInstance().reportClickEvent(context, packageName, String.valueOf(installResult.stateCode), installResult.extraMessage);
        }
        return installResult.getResultCode();
    }

    /**
     * Returns -3 for an empty path or a missing, empty or non-regular file, and -2 when
     * ApkSignatureUtils rejects the APK. Otherwise it returns doPackageStage's result: 1, -1, or
     * -1000000 when staging throws. appUpdateInfo must be non-null.
     */
    public static int installSilent(Context context, String filePath, String packageName, AppUpdateInfo appUpdateInfo) {
        if (filePath == null || filePath.length() == 0) {
            return -3;
        }
        UpgradeLog.warnIcu("PackageInstallManager", "filePath:" + filePath);
        File file = new File(filePath);
        if (file.length() <= 0 || !file.exists() || !file.isFile()) {
            return -3;
        }
        if (!ApkSignatureUtils.isApkSafe(context, filePath)) {
            UpgradeLog.warnIcu("PackageInstallManager", "installSilent", "apk is not safe !");
            return -2;
        }
        UpgradeManager.getInstance();
        if (UpgradeManager.getInstance().getCallback() != null) {
            UpgradeManager.getInstance();
            UpgradeManager.getInstance();
        }
        // The reporting call is not wrapped in a try, so an exception from it propagates to the
        // caller and staging never starts.
        UpgradeManager.reportInternal(context, packageName, appUpdateInfo.level, 116, appUpdateInfo.versionCode, false, 1);
        return doPackageStage(context, file, packageName);
    }
}
