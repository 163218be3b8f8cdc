package app.zendetix;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.BaseApplication;
import app.util.LogUtils;

/**
 * The apps that support zendetix (VRS) come from the namelist key key_control_zendetix_list, each
 * with its default status. A mode set through the control panel is kept per package in the
 * preferences and answered instead of the default.
 */
public class ZendetixManager {
    private static final String TAG = "ZendetixManager";
    private static ZendetixManager instance = new ZendetixManager();
    private final ArrayMap<String, String> supportedApps = new ArrayMap<>();

    private ZendetixManager() {
    }

    public static ZendetixManager getInstance() {
        return instance;
    }

    private SharedPreferences getPrefs() {
        return BaseApplication.getSharedPreferences("zendetix_app_modes");
    }

    /**
     * names is split on '|'; each trimmed name gets value as its default status.
     */
    public void updateSupportedApps(String names, String value) {
        if (TextUtils.isEmpty(names)) {
            return;
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
        splitter.setString(names);
        synchronized (this.supportedApps) {
            for (String name : splitter) {
                this.supportedApps.put(name.trim(), value);
            }
        }
    }

    public void clearSupportedApps() {
        synchronized (this.supportedApps) {
            this.supportedApps.clear();
        }
    }

    /**
     * The supported packages as a String[], or null when there is none.
     */
    public Object getSupportedApps() {
        synchronized (this.supportedApps) {
            if (this.supportedApps.isEmpty()) {
                return null;
            }
            return this.supportedApps.keySet().toArray(new String[0]);
        }
    }

    /**
     * The mode set for the package, else its default status; null when it is not supported.
     */
    public String queryAppStatus(String pkg) {
        String defaultStatus;
        synchronized (this.supportedApps) {
            if (pkg == null || !this.supportedApps.containsKey(pkg)) {
                return null;
            }
            defaultStatus = this.supportedApps.get(pkg);
        }
        return getPrefs().getString(pkg, defaultStatus);
    }

    /**
     * Stores the mode of a supported package; Boolean false for an unsupported one or an empty mode.
     */
    public Object setAppVrs(String pkg, String mode) {
        synchronized (this.supportedApps) {
            if (pkg == null || !this.supportedApps.containsKey(pkg) || TextUtils.isEmpty(mode)) {
                LogUtils.logDebug(TAG, "setAppVrs refused " + pkg + " " + mode);
                return Boolean.FALSE;
            }
        }
        getPrefs().edit().putString(pkg, mode).apply();
        return Boolean.TRUE;
    }
}
