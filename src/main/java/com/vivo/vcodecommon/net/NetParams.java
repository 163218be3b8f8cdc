/*
 * Builds the parameter maps sent by the network code: device and system fields, the package name
 * and version of the APK at a fixed path, and time-dependent values added last. combineUrl and
 * map2String turn a map into a URL-encoded query, which BaseRequest uses for GET URLs and POST
 * bodies. Package fields are read once in the constructor and reused by every getBaseParam call.
 */
package com.vivo.vcodecommon.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import com.vivo.vcodecommon.PackageUtil;
import com.vivo.vcodecommon.SystemUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NetParams {
    private static final String TAG = "NetUtil";
    private static final String PLATFORM_MD5 = "CB3817D94474EE58AB37D0825BD25F69";
    private static final String APK_PATH = "/data/bbkcore/vcode/VCodeImpl.apk";
    private static final String DEFAULT_ENCODE_TYPE = "UTF-8";
    private String mApkPath;
    private String mPackageName;
    private String mVersionName;
    private int mVersionCode = -1;
    private Context mContext;

    public NetParams(Context context) {
        mContext = context;
        mApkPath = APK_PATH;
        // A null PackageInfo makes init fall back to the fixed defaults.
        PackageInfo pi = PackageUtil.getApkPackageInfo(mContext, mApkPath);
        init(pi);
    }

    private void init(PackageInfo apkPkgInfo) {
        if (apkPkgInfo != null) {
            mPackageName = apkPkgInfo.packageName;
            mVersionCode = apkPkgInfo.versionCode;
            mVersionName = apkPkgInfo.versionName;
        } else {
            mPackageName = "com.vivo.vcodeimpl";
            mVersionCode = 1000;
            mVersionName = "1.0.0.0";
        }
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getApkPath() {
        return mApkPath;
    }

    public Map<String, String> getBaseParam(long sdkVersion) {
        Map<String, String> params = new HashMap<>();
        params.put("model", SystemUtil.getModelName());
        params.put("romVersion", SystemUtil.getRomVersion());
        params.put("e", SystemUtil.getUfsid());
        // imei is always present, empty when VMS is supported, while vaid is added only in that
        // case.
        if (SystemUtil.isEnvSupportVms()) {
            params.put("vaid", SystemUtil.getVaid(mContext));
            params.put("imei", "");
        } else {
            params.put("imei", SystemUtil.getImei(mContext));
        }
        params.put("av", String.valueOf(Build.VERSION.SDK_INT));
        params.put("an", Build.VERSION.RELEASE);
        String ssv = PackageUtil.getApkSignatureMd5(mContext, mApkPath);
        // Falls back to the fixed digest string when the signature cannot be read.
        params.put("ssv", ssv == null ? PLATFORM_MD5 : ssv);
        params.put("versionName", mVersionName);
        params.put("sdkVersion", String.valueOf(sdkVersion));
        params.put("versionCode", Integer.toString(mVersionCode));

        return params;
    }

    /**
     * Modifies and returns the given map, or a new one when params is null, overwriting any
     * existing elapsedtime, nt and s entries.
     */
    public Map<String, String> getLastMutableParam(Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        // Milliseconds since boot, including time spent in sleep.
        params.put("elapsedtime", Long.toString(SystemClock.elapsedRealtime()));
        params.put("nt", NetworkUtils.getConnectionTypeName(mContext));
        params.put("s", "-1");

        return params;
    }

    public static String combineUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        // Example: "/path" with {a=1} becomes "/path?a=1", and "/path?x=1" becomes
        // "/path?x=1&a=1"; an empty map leaves a trailing ? or &.
        if (!url.contains("?")) {
            sb.append("?");
        } else {
            sb.append("&");
        }
        sb.append(map2String(params));

        return sb.toString();
    }

    public static String map2String(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : map.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                // URLEncoder turns spaces into + and & into %26, so the only bare & characters are
                // separators; a null key or value is appended as the text "null".
                key = key != null ? URLEncoder.encode(key, DEFAULT_ENCODE_TYPE) : null;
                value = value != null ? URLEncoder.encode(value, DEFAULT_ENCODE_TYPE) : null;
                // Each pair is prefixed with &, and replaceFirst strips the leading one: {a="b c"}
                // builds "&a=b+c" and returns "a=b+c". HashMap iteration order decides the pair
                // order.
                sb.append("&");
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }
        } catch (UnsupportedEncodingException e) {
            // Pairs appended before the failure stay in the result.
            LogUtil.e(TAG, "not support encoding type " + DEFAULT_ENCODE_TYPE);
        }
        return sb.toString().replaceFirst("&", "");
    }
}
