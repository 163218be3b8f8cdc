/*
 * Resolves, once at class load, a cluster value and a perf tier for the running device and exposes
 * them through static queries. A system property is looked up in a fixed table of names; when no
 * entry matches, the pair is parsed from a second property of the form "cluster/perf", and if that
 * also fails both stay at -1. Every query reads only that one resolved pair, so all callers see
 * the same values for the life of the process.
 */
package app.device;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Map;

import app.log.TaggedLog;

public class GamePlatform {
    /**
     * Mutable holder for the pair; the fallback parsing in the static block writes its fields in
     * place.
     */
    private static class PlatformLevel {
        public PlatformLevel(int cluster, int level) {
            this.cluster = cluster;
            this.perf = level;
        }

        public int cluster;
        public int perf;
    }

    /**
     * Read once at class load and used as the exact-match key for the table lookup below.
     */
    public static final String platform = SystemProperties.get("ro.vivo.product.platform");
    /**
     * Never null after static initialization: it is either a table entry or a fresh -1/-1
     * instance.
     */
    private static PlatformLevel platformInfo;

    static {
        Map<String, PlatformLevel> platforms = new ArrayMap<>();
        platforms.put("SM8250", new PlatformLevel(1, 3));
        platforms.put("SM8150", new PlatformLevel(1, 3));
        platforms.put("SDM845", new PlatformLevel(1, 3));
        platforms.put("MTK6885", new PlatformLevel(1, 3));

        platforms.put("ERD9815", new PlatformLevel(1, 3));

        platforms.put("SM8350", new PlatformLevel(1, 3));
        platforms.put("MTK6891", new PlatformLevel(1, 3));

        platforms.put("SM7250", new PlatformLevel(2, 2));
        platforms.put("MTK6875", new PlatformLevel(1, 2));

        platforms.put("SDM710", new PlatformLevel(2, 2));
        platforms.put("ERD880", new PlatformLevel(2, 2));

        platforms.put("SM7150", new PlatformLevel(2, 2));
        platforms.put("SM7125", new PlatformLevel(2, 2));
        platforms.put("ERD9630", new PlatformLevel(2, 2));

        platforms.put("SDM660", new PlatformLevel(1, 1));
        platforms.put("SM6150", new PlatformLevel(2, 1));
        platforms.put("MTK6771", new PlatformLevel(1, 1));
        platforms.put("MTK6771T", new PlatformLevel(1, 1));
        
        platforms.put("MTK6768", new PlatformLevel(2, 0));
        platforms.put("MTK6765", new PlatformLevel(3, 0));
        platforms.put("MTK6853", new PlatformLevel(2, 0));

        platforms.put("SM6125", new PlatformLevel(1, 0));
        platforms.put("SM4250", new PlatformLevel(1, 0));
        platforms.put("SM4350", new PlatformLevel(2, 0));
        platforms.put("SDM439", new PlatformLevel(3, 0));

        // Lookup is by exact string, so an empty or unlisted property value falls through to the
        // fallback branch.
        platformInfo = platforms.get(platform);
        if (platformInfo == null) {
            // A fresh instance is needed because its fields are overwritten below; -1/-1 remains
            // when the property is empty, has fewer than two parts, or the first part fails to
            // parse.
            platformInfo = new PlatformLevel(-1, -1);
            String level = SystemProperties.get("persist.sys.vivo.platform_info");
            if (!TextUtils.isEmpty(level)) {
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('/');
                splitter.setString(level);
                // The splitter yields the parts between '/' separators, e.g. "2/1" gives
                // ["2","1"], so cluster 2 and perf 1; parts after the second are ignored.
                ArrayList<String> list = new ArrayList<String>();
                for (String element : splitter) {
                    list.add(element);
                }
                if (list.size() >= 2) {
                    try {
                        // If the first number parses and the second does not, cluster keeps the
                        // parsed value while perf stays -1.
                        platformInfo.cluster = Integer.parseInt(list.get(0));
                        platformInfo.perf = Integer.parseInt(list.get(1));
                    } catch (NumberFormatException e) {
                        TaggedLog.error("GamePlatform", "Platform init error :", e);
                    }
                }
                TaggedLog.info("GamePlatform", "Platform init  : cluster = " + platformInfo.cluster + ",perf = " + platformInfo.perf);
            } else {
                TaggedLog.error("GamePlatform", "Platform init error, platform_info is null");
            }
        }
    }

    public static int getClusterCount() {
        return platformInfo.cluster;
    }

    /**
     * The string is chosen by cluster alone; with perf false, or for a cluster outside 1..5
     * including the -1 default, the result is "ff". E.g. cluster 2 with perf true gives "c0".
     */
    public static String getCoreMask(boolean perf) {
        switch (platformInfo.cluster) {
            case 5:
                return perf ? "f8" : "ff";
            case 4:
                return perf ? "3" : "ff";
            case 3:
                return perf ? "0f" : "ff";
            case 2:
                return perf ? "c0" : "ff";
            case 1:
                return perf ? "f0" : "ff";
        }
        return "ff";
    }

    public static boolean hasPerfCores() {
        // True for the table's tiers 2 and 3, false for tiers 0 and 1 and for the -1 default.
        return platformInfo.perf >= 2;
    }

    public static boolean isKnownPlatform() {
        // Checks only the cluster, so a fallback property whose first part parsed also counts as
        // known even if perf stayed -1.
        return platformInfo.cluster != -1;
    }
}
