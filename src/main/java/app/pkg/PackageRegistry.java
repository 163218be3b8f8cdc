/*
 * Singleton cache of installed packages, keyed both by package name and by uid, and kept current
 * by a package broadcast receiver. init must run first: it stores the context and package manager,
 * reads the version of one fixed package, which triggers the first full load, and registers the
 * receiver. The full load runs lazily from each lookup while the name map is empty, and add,
 * replace and remove broadcasts then patch both maps. Every read and write of the two maps happens
 * under one lock shared by the receiver callbacks and the lookups.
 */
package app.pkg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.SparseArray;

import java.util.List;

import app.util.SdkChecks;

public class PackageRegistry implements SdkChecks {
    /**
     * Zero-length array used only as the monitor guarding both maps.
     */
    private final byte[] lock = new byte[0];

    private Context context = null;
    private PackageManager packageManager = null;

    /**
     * These stay -1 and null when the fixed package is not found at init.
     */
    private int garlaVexVersionCode = -1;
    private String garlaVexVersionName = null;

    /**
     * Maps a uid to an ArraySet of package names, so apps sharing a uid land in one set;
     * pkgInfoMap maps a package name to its AppInfo.
     */
    private final SparseArray uidToPackages = new SparseArray();
    private final ArrayMap pkgInfoMap = new ArrayMap<>();

    private static PackageRegistry instance = new PackageRegistry();

    private PackageRegistry() {
    }

    private void addPackage(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        synchronized (lock) {
            // Skipped while the name map is empty, because no full load has run yet and the lazy
            // load reads the whole installed list, this package included.
            if (!pkgInfoMap.isEmpty()) {
                // A package that cannot be looked up is dropped. A replaced package overwrites its
                // old entry, and the uid set ignores the repeated name.
                AppInfo appInfo = buildAppInfo(context, pkgName);
                if (appInfo == null) {
                    return;
                }
                pkgInfoMap.put(pkgName, appInfo);
                int uid = appInfo.getUid();
                if (uidToPackages.indexOfKey(uid) < 0) {
                    uidToPackages.put(uid, new ArraySet());
                }
                ArraySet arraySet = (ArraySet) uidToPackages.get(uid);
                arraySet.add(pkgName);
            }
        }
    }

    private AppInfo buildAppInfo(Context context, String packageName) {
        PackageInfo packageInfo = PackageUtils.getPackageInfo2(context, packageName);
        if (packageInfo == null) {
            return null;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setUid(packageInfo.applicationInfo.uid);
        appInfo.setPkgName(packageName);
        appInfo.setSystemFlag((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        appInfo.setVersionCode(packageInfo.versionCode);
        appInfo.setVersionName(packageInfo.versionName);
        appInfo.setIconId(packageInfo.applicationInfo.icon);
        return appInfo;
    }

    public static PackageRegistry getInstance() {
        return instance;
    }

    private void loadInstalledPackages() {
        synchronized (lock) {
            // Loads only while the name map is empty, so after the first non-empty result later
            // calls return at once. If the list comes back empty, each lookup queries the package
            // manager again.
            if (pkgInfoMap.isEmpty()) {
                List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
                for (PackageInfo packageInfo : packageInfos) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.setUid(packageInfo.applicationInfo.uid);
                    appInfo.setPkgName(packageInfo.packageName);
                    appInfo.setVersionName(packageInfo.versionName);
                    appInfo.setVersionCode(packageInfo.versionCode);
                    appInfo.setSystemFlag((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    appInfo.setIconId(packageInfo.applicationInfo.icon);
                    pkgInfoMap.put(packageInfo.packageName, appInfo);
                    if (uidToPackages.indexOfKey(packageInfo.applicationInfo.uid) < 0) {
                        uidToPackages.put(packageInfo.applicationInfo.uid, new ArraySet());
                    }
                    ArraySet arraySet = (ArraySet) uidToPackages.get(packageInfo.applicationInfo.uid);
                    arraySet.add(packageInfo.packageName);
                }
            }
        }
    }

    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri data = intent.getData();
                if (data == null) {
                    return;
                }
                String schemeSpecificPart = data.getSchemeSpecificPart();
                String action = intent.getAction();
                // Replace is handled like add, so the stored version fields are refreshed from the
                // new package info.
                if ("android.intent.action.PACKAGE_ADDED".equals(action) || "android.intent.action.PACKAGE_REPLACED".equals(action)) {
                    addPackage(context, schemeSpecificPart);
                } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                    removePackage(schemeSpecificPart);
                }
            }
        }, intentFilter);
    }

    private void removePackage(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        synchronized (lock) {
            if (!pkgInfoMap.isEmpty()) {
                AppInfo appInfo = (AppInfo) pkgInfoMap.remove(pkgName);
                if (appInfo == null) {
                    return;
                }
                // The name leaves its uid set, but a set that becomes empty stays in the uid map.
                ArraySet arraySet = (ArraySet) uidToPackages.get(appInfo.getUid());
                arraySet.remove(pkgName);
            }
        }
    }

    public AppInfo getAppInfo(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        loadInstalledPackages();
        synchronized (lock) {
            return (AppInfo) pkgInfoMap.get(pkgName);
        }
    }

    /**
     * Resolves a uid to one package. When exactly one package is known for the uid, it is returned
     * directly. With none or several, the process with this pid decides and the first package in
     * its list wins. For example, a shared uid holding two packages falls through to the process
     * lookup.
     */
    public String getPackageName(int uid, int pid) {
        String pkgName;
        if (uid <= 0) {
            return null;
        }
        loadInstalledPackages();
        ArraySet arraySet;
        synchronized (lock) {
            arraySet = (ArraySet) uidToPackages.get(uid);
        }
        if (arraySet != null && arraySet.size() == 1) {
            return (String) arraySet.valueAt(0);
        }
        String[] runningPackages = PackageUtils.getRunningPackages(context, pid);
        if (runningPackages != null) {
            pkgName = runningPackages[0];
            return pkgName;
        }
        return null;
    }

    public ArraySet getPackagesByUid(int uid) {
        if (uid <= 0) {
            return null;
        }
        loadInstalledPackages();
        synchronized (lock) {
            // Returns a copy made under the lock, so the caller can use it while broadcasts keep
            // changing the stored set.
            return new ArraySet((ArraySet) uidToPackages.get(uid));
        }
    }

    public void init(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        AppInfo app = getAppInfo("com.vivo.garlavex");
        if (app != null) {
            garlaVexVersionName = app.getVersionName();
            garlaVexVersionCode = app.getVersionCode();
        }
        registerPackageReceiver();
    }
}
