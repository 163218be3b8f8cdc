/*
 * Keeps a table of frame pacing flags per package, which putPacked fills from configuration
 * strings and getPacingFlags reads, with all access under the table's lock. A lookup tries the
 * exact package name first, then the first stored key the package starts with. Games reported by
 * CommonGameManager then fall back to the "*" entry. The result is 0 when nothing matches or when
 * the feature or its debug property is off.
 */
package app.fps;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.config.CommonGameManager;

import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.modules.namelist.NameListManager;

import java.util.Map;

public class FramePacing {
    private static final ArrayMap<String, Integer> packedRates = new ArrayMap<>();

    public static void putPacked(String names, String flags) {
        if (!TextUtils.isEmpty(flags)) {
            // packed value: low 16 bits hold the first value, the bits above hold the second one
            int index = flags.indexOf("|");
            int resizeWidthMask;
            int resizeHeightMask;
            // A single value fills both halves: "2" packs to 0x00020002, and "1|3" packs to
            // 0x00030001.
            if (index == -1) {
                resizeWidthMask = NameListManager.parseIntOrHex(flags);
                resizeHeightMask = resizeWidthMask;
            } else {
                resizeWidthMask = NameListManager.parseIntOrHex(flags.substring(0, index));
                resizeHeightMask = NameListManager.parseIntOrHex(flags.substring(index + 1));
            }
            // The shift drops any bits of the second value above bit 15, while the mask keeps only
            // the low 16 bits of the first.
            resizeHeightMask <<= 16;
            resizeWidthMask &= 0xffff;
            int inner = resizeHeightMask | resizeWidthMask;
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(names);
            synchronized (packedRates) {
                for (String pkg : splitter) {
                    // Each '|'-separated name is trimmed and overwrites any earlier entry for that
                    // name.
                    packedRates.put(pkg.trim(), inner);
                }
            }
        }
    }

    public static void clear() {
        synchronized (packedRates) {
            packedRates.clear();
        }
    }

    public static int getPacingFlags(String pkg) {
        if (!RefreshRateRequester.FRAME_PACING_SUPPORTED) {
            return 0;
        }
        // The property defaults to true, so pacing stays on unless it is explicitly set to false.
        if (!SystemProperties.getBoolean("persist.debug.frame_pacing.enabled", true)) {
            return 0;
        }
        synchronized (packedRates) {
            Integer flags = packedRates.get(pkg);
            if (flags != null) {
                return flags;
            }
            // With overlapping prefixes, the first key in the map's iteration order wins.
            for (Map.Entry<String, Integer> e : packedRates.entrySet()) {
                if (pkg.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
            if (CommonGameManager.getInstance().isGamePackage(pkg)) {
                flags = packedRates.get("*");
            }
            if (flags != null) {
                return flags;
            }
            return 0;
        }
    }
}
