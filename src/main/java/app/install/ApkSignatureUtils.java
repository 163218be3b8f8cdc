/*
 * Finds a hash of an APK file's signing certificate and checks whether an APK archive carries a
 * newer version than the installed copy of the same package. getSignatureFromApk first reads the
 * certificates from the archive's manifest entry through readCertificates. If that gives no usable
 * result, it falls back to CertificateLoader. isApkSafe works on its own through PackageManager
 * and shares no state with the signature code.
 */
package app.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.logging.UpgradeLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ApkSignatureUtils {

    /**
     * Returns null when the file does not exist. Returns an empty string when both paths fail, and
     * otherwise the Md5Utils2 hash of one certificate's encoded bytes.
     */
    public static String getSignatureFromApk(File apk) {
        final String TAG = "getSignaturesFromApk";
        String md5 = "";
        if (!apk.exists()) {
            return null;
        }
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(apk);
            final byte[] readBuffer = new byte[8192];
            // getJarEntry gives null when the archive has no manifest entry; readCertificates then
            // returns null, md5 stays empty and the fallback runs.
            JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
            final Certificate[] certs = readCertificates(jarFile, jarEntry, readBuffer);
            if (certs != null && certs.length > 0) {
                // Only the first certificate is hashed, so an archive signed by several
                // certificates yields the hash of whichever comes first in the array.
                md5 = Md5Utils2.md5OfBytes(certs[0].getEncoded());
            }
        } catch (final Exception e) {
            // fall back to the certificate loader below
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (final IOException e) {
                    UpgradeLog.debugIcu(TAG, e.getMessage(), e);
                }
            }
        }
        // Reached with an empty md5 when opening or reading the archive threw, or when it yielded
        // no certificates. Throwable is caught, so a failure here still returns the empty string.
        if (TextUtils.isEmpty(md5)) {
            try {
                final Certificate certificate = CertificateLoader.loadCertificate(apk);
                md5 = Md5Utils2.md5OfBytes(certificate.getEncoded());
            } catch (final Throwable e) {
                UpgradeLog.debugIcu(TAG, e);
            }
        }
        return md5;
    }

    /**
     * 判断安装包的版本是否高于已安装应用的版本
     */
    public static boolean isApkSafe(Context context, String fileName) {

        // Both codes start at -1 and bIsSafe at false, so any exception logs and returns false.
        // True requires a strictly greater archive code: archive 120 against installed 119 gives
        // true, while 119 against 119 gives false.
        long appVerCode = -1;
        long apkVerCode = -1;

        boolean bIsSafe = false;

        try {
            if (context == null) {
                return false;
            }

            PackageManager pm = context.getPackageManager();

            PackageInfo tempInfo = pm.getPackageArchiveInfo(fileName, 0);

            if (tempInfo == null) {
                return false;
            }

            String apkPkgName = tempInfo.packageName;

            //更新包和本地包的版本比较
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From Android P the long version code is read; older releases only offer the int
                // field.
                apkVerCode = tempInfo.getLongVersionCode();
            } else {
                apkVerCode = tempInfo.versionCode;
            }
            // Looks up the installed package under the archive's own package name. If it is not
            // installed, PackageManager throws, so the result is false.
            tempInfo = pm.getPackageInfo(apkPkgName, 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVerCode = tempInfo.getLongVersionCode();
            } else {
                appVerCode = tempInfo.versionCode;
            }
            UpgradeLog.warnIcu("isApkSafe", " apkPkgName:" + apkPkgName, " apkVersion:" + apkVerCode, " appVersion :" + appVerCode);

            if (appVerCode < apkVerCode) {
                bIsSafe = true;
            }
        } catch (Exception e) {
            UpgradeLog.warnIcu("isApkSafe : error --", e.getMessage());
            UpgradeLog.debugIcu(e);
        }
        return bIsSafe;
    }

    /**
     * Returns null for a missing entry or a read error; otherwise returns whatever getCertificates
     * reports once the stream is consumed, which can itself be null.
     */
    private static Certificate[] readCertificates(JarFile jarFile, JarEntry je, byte[] readBuffer) {
        if (je == null) {
            return null;
        }
        InputStream is = null;
        try {
            is = jarFile.getInputStream(je);
            // The entry must be read fully before its certificates are available.
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {
            }
            return je.getCertificates();
        } catch (IOException e) {
            // unreadable entry: no certificates
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    UpgradeLog.debugIcu(e);
                }
            }
        }
        return null;
    }
}
