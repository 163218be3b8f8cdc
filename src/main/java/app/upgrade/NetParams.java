/*
 * Gathers request parameters about a package and the device, and encodes them as a form body. The
 * constructor resolves the package's name, version and APK path once. fillDeviceInfo and
 * fillNetworkInfo add fields to a caller's map and return that same map. buildQuery turns a
 * finished map into the encoded string that BaseRequest posts, and getParams chains these steps
 * into a standalone set with origin 2.
 */
package app.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import app.install.ApkSignatureUtils;
import app.install.DeviceIdParams;
import app.install.DeviceInfoUtil;
import app.install.ExtendUtil;
import app.install.Md5Utils2;
import app.install.NetworkUtils2;
import app.logging.UpgradeLog;
import app.upgrade3.UpgradeManager;
import upgrade.UpgradeException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NetParams {
    private Context context;
    private String packageName;
    private String sourceDir;
    private int versionCode = -1;
    private String versionName;

    /**
     * Throws UpgradeException(1) when the package is not installed, so no instance exists without
     * resolved package data. versionCode stays -1 and sourceDir stays null only if the lookup
     * returns no info.
     */
    public NetParams(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        try {
            PackageInfo localPackageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (localPackageInfo != null) {
                this.packageName = localPackageInfo.packageName;
                this.versionCode = localPackageInfo.versionCode;
                this.versionName = localPackageInfo.versionName;
                ApplicationInfo application = localPackageInfo.applicationInfo;
                if (application != null) {
                    this.sourceDir = application.sourceDir;
                }
            }
        } catch (PackageManager.NameNotFoundException exception) {
            UpgradeLog.debugIcu("NetUtil", "parse apk error.", "UTF-8");
            throw new UpgradeException(1, "parse " + packageName + " error. " + exception.getMessage());
        }
    }

    /**
     * URL-encodes each key and value as UTF-8, joins the pairs with & in the map's iteration
     * order, then drops the leading &. For example, {q: "a b"} gives "q=a+b", and an empty map
     * gives "". A null key or value is appended as the text null. A second copy built for the log
     * replaces the value of each key that ExtendUtil.isAllowedKey accepts with a placeholder and
     * prefixes that key.
     */
    public static String buildQuery(Map params) {
        StringBuilder strBuilder = new StringBuilder();
        StringBuilder sbForLog = new StringBuilder();
        try {
            String realKey;
            for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (key != null) {
                    key = URLEncoder.encode(key, "UTF-8");
                }
                if (value != null) {
                    value = URLEncoder.encode(value, "UTF-8");
                }
                strBuilder.append("&").append(key).append("=").append(value);
                if (ExtendUtil.isAllowedKey(key)) {
                    realKey = "log_key_" + key;
                    sbForLog.append("&").append(realKey).append("=").append("value_replacement");
                } else {
                    sbForLog.append("&").append(key).append("=").append(value);
                }
            }
        } catch (UnsupportedEncodingException exception) {
            UpgradeLog.debugIcu("NetUtil", "not support encoding type", "UTF-8");
        }
        String filterUrl = sbForLog.toString().replaceFirst("&", "");
        UpgradeLog.warnIcu("urlForLog is :", filterUrl);
        return strBuilder.toString().replaceFirst("&", "");
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final Map fillDeviceInfo(Map params) {
        params.put("model", DeviceInfoUtil.getModel());
        params.put("romVersion", DeviceInfoUtil.getRomVersion());
        params.put("av", String.valueOf(Build.VERSION.SDK_INT));
        params.put("an", Build.VERSION.RELEASE);
        String path = this.sourceDir;
        // ssv is a long derived from the APK's signature. When no APK path is known it is the
        // current nanoTime, which differs on every call.
        String ssv = String.valueOf(TextUtils.isEmpty(path) ? System.nanoTime() : Md5Utils2.hexSuffixToLong(ApkSignatureUtils.getSignatureFromApk(new File(path))));
        params.put("ssv", ssv);
        params.put("versionName", this.versionName);
        params.put("sdkVersion", Integer.toString(10000240));
        params.put("versionCode", Integer.toString(this.versionCode));
        return params;
    }

    public final String getSourceDir() {
        return this.sourceDir;
    }

    /**
     * Accepts null and starts a new map in that case. nt is the type name on a connected Wi-Fi
     * network (type 1) and the extra info joined to the subtype name on mobile (type 0), e.g.
     * x_LTE. It is null otherwise, including when the device is disconnected. s is fixed at -1.
     */
    public final Map fillNetworkInfo(Map params) {
        String nt = null;
        if (params == null) {
            params = new HashMap();
        }
        params.put("elapsedtime", Long.toString(SystemClock.elapsedRealtime()));
        if (this.context != null) {
            NetworkInfo ni = NetworkUtils2.getActiveNetworkInfo2(this.context);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                int type = ni.getType();
                if (type == 1) {
                    nt = ni.getTypeName();
                } else if (type == 0) {
                    nt = ni.getExtraInfo() + "_" + ni.getSubtypeName();
                }
            }
        }
        params.put("nt", nt);
        params.put("s", "-1");
        return params;
    }

    /**
     * Uses the same identifier rules as CommonRequest.getParams but sends no SIM, app hash or
     * patch fields, and sets origin 2.
     */
    public final Map getParams() {
        Map params = new HashMap();
        params = fillDeviceInfo(params);
        if (Build.VERSION.SDK_INT >= 29) {
            if (UpgradeManager.getInstance().infoProvider == null) {
                UpgradeLog.warnIcu("NetParam : mAdapterAndroidQ is null ");
            } else {
                boolean isOverSea = ExtendUtil.isOverseas();
                if (isOverSea) {
                    params = DeviceIdParams.putGuid(params, "guid");
                } else {
                    params = DeviceIdParams.putVaid(params, "vaid");
                }
            }
            params = DeviceIdParams.putImei(params, this.context);
        } else {
            params.put("imei", DeviceInfoUtil.getImei(this.context));
        }
        params.put("origin", Integer.toString(2));
        params.put("locale", Locale.getDefault().getLanguage());
        params.put("country", Locale.getDefault().getCountry());
        params.put("countrycode", ExtendUtil.getRegionCode());
        return fillNetworkInfo(params);
    }
}
