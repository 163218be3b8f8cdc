/*
 * Caches AppInfo for installed packages, indexed both by package name and by uid, and answers
 * lookups between the two. The cache is filled lazily by loadInstalledPackages on the first query.
 * After that, a package broadcast receiver keeps it current by adding, replacing or removing
 * single entries. Both maps change together under lock, so each package name in packageInfos also
 * sits in the uid set for its uid. init must run before any query, because loading uses the
 * PackageManager that init stores.
 */
package app.info;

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

import app.reflect.VersionCompat;

/**
 * application information manager
 */
public class AppInfoManager implements VersionCompat {
    /**
     * singleton AppInfoManager instance
     */
    private static AppInfoManager INSTANCE = new AppInfoManager();

    /**
     * Synchronization lock
     */
    private final byte[] lock = new byte[0];
    /**
     * system uid -> package name
     * key:system id
     */
    private final SparseArray<ArraySet<String>> uidToPackages;
    /**
     * application package name -> AppInfo
     */
    private final ArrayMap<String, AppInfo> packageInfos;
    /**
     * Application context
     */
    private Context context;
    /**
     * package manager used to list installed packages
     */
    private PackageManager packageManager;
    /**
     * The version code of the game watch package
     */
    private int appVersionCode;
    /**
     * The version name of the game watch package
     */
    private String appVersionName;

    private AppInfoManager() {
        context = null;
        packageManager = null;
        // Stays -1, with appVersionName null, until init finds the package it looks up.
        appVersionCode = -1;
        appVersionName = null;
        uidToPackages = new SparseArray<>();
        packageInfos = new ArrayMap<>();
    }

    private void addPackage(Context context, String packageName) {

        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        synchronized (lock) {
            // An empty cache means the full load has not run yet, and that load will pick this
            // package up, so nothing is added now.
            if (packageInfos.isEmpty()) {
                return;
            }
            final AppInfo info = createAppInfo(context, packageName);
            if (info == null) {
                return;
            }
            // A replaced package overwrites its old entry; the uid set is created on first use, so
            // the get below finds it.
            packageInfos.put(packageName, info);

            final int uid = info.getUid();
            int index = uidToPackages.indexOfKey(uid);
            if (index < 0) {
                uidToPackages.put(uid, new ArraySet<String>());
            }
            uidToPackages.get(uid).add(packageName);
        }
    }

    /**
     * get AppInfoManager instance
     *
     * @return AppInfoManager instance
     */
    public static AppInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Fills the same fields as loadInstalledPackages for one package queried by name; null when
     * the package lookup fails.
     */
    private AppInfo createAppInfo(Context context, String pkgName) {
        PackageInfo packageInfo = PackageUtils.getPackageInfo2(context, pkgName);
        if (packageInfo == null) {
            return null;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setUid(packageInfo.applicationInfo.uid);
        appInfo.setPkgName(pkgName);
        appInfo.setSystemFlag((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        appInfo.setVersionCode(packageInfo.versionCode);
        appInfo.setVersionName(packageInfo.versionName);
        appInfo.setIconId(packageInfo.applicationInfo.icon);
        return appInfo;
    }

    /**
     * initialize application information manager
     *
     * @param context application context
     */
    public void init(Context context) {
        this.context = context;
        // Must be set before getAppInfo, whose first call runs the full load through it.
        packageManager = context.getPackageManager();
        AppInfo garlaVexAppInfo = getAppInfo("com.vivo.garlavex");
        if (garlaVexAppInfo != null) {
            appVersionName = garlaVexAppInfo.getVersionName();
            appVersionCode = garlaVexAppInfo.getVersionCode();
        }
        registerPackageReceiver();
    }

    private void loadInstalledPackages() {
        synchronized (lock) {
            // Loads only once: a non-empty map means loading already ran, while an empty one is
            // retried on the next query.
            if (!packageInfos.isEmpty()) {
                return;
            }
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
                AppInfo appInfo = new AppInfo();
                appInfo.setUid(packageInfo.applicationInfo.uid);
                appInfo.setPkgName(packageInfo.packageName);
                appInfo.setVersionName(packageInfo.versionName);
                appInfo.setVersionCode(packageInfo.versionCode);
                appInfo.setSystemFlag((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                appInfo.setIconId(packageInfo.applicationInfo.icon);
                packageInfos.put(packageInfo.packageName, appInfo);

                int index = uidToPackages.indexOfKey(packageInfo.applicationInfo.uid);
                if (index < 0) {
                    uidToPackages.put(packageInfo.applicationInfo.uid, new ArraySet<String>());
                }
                uidToPackages.get(packageInfo.applicationInfo.uid).add(packageInfo.packageName);
            }
        }
    }

    private void registerPackageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // These broadcasts carry a package: URI, and its scheme-specific part is the package name
        // read below.
        intentFilter.addDataScheme("package");
        // Registered on the context given to init, once per init call; added and replaced packages
        // share the same rebuild path.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri uri = intent.getData();
                if (uri == null) {
                    return;
                }
                String packageName = uri.getSchemeSpecificPart();
                String action = intent.getAction();
                if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    addPackage(context, packageName);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    removePackage(packageName);
                }
            }
        }, intentFilter);
    }

    private void removePackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        synchronized (lock) {
            if (packageInfos.isEmpty()) {
                return;
            }

            final AppInfo info = packageInfos.remove(packageName);
            if (info == null) {
                return;
            }
            // Every cached entry was also added to uidToPackages, so this set exists; it is kept
            // even when it becomes empty.
            uidToPackages.get(info.getUid()).remove(packageName);
        }
    }

    /**
     * get application information through package name
     *
     * @param pkgName application package name
     * @return AppInfo instance
     */
    public AppInfo getAppInfo(String pkgName) {
        // Empty names return null without loading; a package missing from the cache also gives
        // null.
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        loadInstalledPackages();
        AppInfo appInfo;
        synchronized (lock) {
            appInfo = packageInfos.get(pkgName);
        }
        return appInfo;
    }

    /**
     * get system id through application package name
     *
     * @param pkgName application package name
     * @return system id
     */
    public int getUid(String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            AppInfo appInfo = getAppInfo(pkgName);
            if (appInfo != null) {
                return appInfo.getUid();
            }
        }
        // -1 covers both an empty name and an unknown package.
        return -1;
    }

    /**
     * use system id or process pid find the corresponding application package name
     *
     * @param uid system id
     * @param pid process pid
     * @return corresponding application package name
     */
    @SuppressWarnings("ConstantConditions")
    public String getPackageName(final int uid, int pid) {
        if (uid <= 0) {
            return null;
        }
        loadInstalledPackages();
        ArraySet<String> packageNames;
        synchronized (lock) {
            packageNames = uidToPackages.get(uid);
        }
        // A uid with exactly one package answers directly; a shared or unknown uid falls back to
        // the packages of the running process pid and returns the first.
        if (packageNames != null && packageNames.size() == 1) {
            return packageNames.valueAt(0);
        }

        String[] packages = PackageUtils.getRunningPackages(context, pid);
        if (packages != null) {
            return packages[0];
        }
        return null;
    }

    /**
     * use system id get all application package names
     *
     * @param uid system id
     * @return all application package names belonging to system id
     */
    public ArraySet<String> getPackagesByUid(final int uid) {
        if (uid <= 0) {
            return null;
        }
        loadInstalledPackages();
        synchronized (lock) {
            // Returns a new set, so the caller can read it without the lock and cannot change the
            // cache.
            return new ArraySet<>(uidToPackages.get(uid));
        }
    }
}
