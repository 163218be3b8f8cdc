/*
 * Stores per-package frame-pacing rules from configuration and answers lookups by package and app
 * fps. addPacingRule packs a low and a high frame rate into one int and files it under each listed
 * package, keeping one rule per appFps. getPacingValue finds the package's rule list and picks the
 * rule for the requested fps, falling back to the appFps -1 rule. Lookup tries the exact name
 * first, then a key that is a prefix of the package, then "*" for game packages. Every read and
 * write of ruleMap synchronizes on it.
 */
package app.fps;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.gamelist.CommonGameManager;

import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.modules.namelist.NameListConfigApplier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public abstract class FramePacingRegistry {
    private static final ArrayMap ruleMap = new ArrayMap();

    public static void addPacingRule(String packageNames, String frameRate, int appFps) {
        if (!TextUtils.isEmpty(frameRate)) {
            int high, low;
            // "60|120" gives low 60 and high 120, packed as 120 << 16 | 60 = 7864380; a single
            // "90" gives 90 for both halves. Only the low 16 bits of low are kept.
            int index = frameRate.indexOf("|");
            if (index == -1) {
                low = NameListConfigApplier.parseIntOrHex(frameRate);
                high = low;
            } else {
                String lowText = frameRate.substring(0, index);
                low = NameListConfigApplier.parseIntOrHex(lowText);
                String highText = frameRate.substring(index + 1);
                high = NameListConfigApplier.parseIntOrHex(highText);
            }

            // Package names are also '|'-separated and are trimmed before use as keys.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(packageNames);

            synchronized (ruleMap) {
                for (String pkg : splitter) {
                    ArrayList data = (ArrayList) ruleMap.get(pkg.trim());
                    // first value in the low 16 bits, second value in the high 16 bits
                    PacingRule rule = new PacingRule(high << 16 | 65535 & low, appFps);
                    if (data == null) {
                        data = new ArrayList();
                        data.add(rule);
                    } else {
                        // PacingRule equality compares appFps only, so this replaces any rule for the
                        // same appFps and moves it to the end of the list.
                        data.remove(rule);
                        data.add(rule);
                    }
                    ruleMap.put(pkg.trim(), data);
                }
            }
        }
    }
    
    public static void clearRules() {
        synchronized (ruleMap) {
            ruleMap.clear();
        }
    }
    
    /**
     * Returns 0 when pacing is unsupported, when the property (default true) turns it off, when no
     * rules are found, or when no rule matches the fps or -1.
     */
    public static int getPacingValue(String pkg, int appFps) {
        ArrayList rules;
        int ruleFps;
        int result = 0;
        if (!RefreshRateRequester.FRAME_PACING_SUPPORTED) {
            return 0;
        }
        
        boolean enabled = SystemProperties.getBoolean("persist.debug.frame_pacing.enabled", true);
        if (!enabled) {
            return 0;
        }
        
        synchronized (ruleMap) {
            rules = findRules(pkg);
            
            // a rule for the exact appFps wins over the first appFps -1 rule
            int result1 = -1;
            // For example, with rules [(-1, A), (60, B)], appFps 60 yields B and appFps 90 yields
            // A.
            if (rules != null) {
                for (Object rule: rules) {
                    ruleFps = ((FramePacingRegistry.PacingRule) rule).appFps;
                    if (ruleFps == -1 && result1 == -1) {
                        result1 = ((FramePacingRegistry.PacingRule) rule).packedValue;
                    }
                    
                    if (ruleFps == appFps) {
                        result1 = ((FramePacingRegistry.PacingRule) rule).packedValue;
                        break;
                    }
                }
            }
            
            if (result1 != -1) {
                result = result1;
            }
        }
        
        return result;
    }

    /**
     * Called with the ruleMap lock held. After an exact miss, the first key that is a prefix of
     * pkg is used, in ArrayMap iteration order. "*" is tried only for packages CommonGameManager
     * reports as games; otherwise the result is null.
     */
    private static ArrayList findRules(String pkg) {
        ArrayList rules = (ArrayList) ruleMap.get(pkg);
        if (rules != null) {
            return rules;
        } else {
            Iterator iterator = ruleMap.entrySet().iterator();

            Map.Entry entry;
            do {
                if (!iterator.hasNext()) {
                    if (CommonGameManager.getInstance().isGamePackage(pkg)) {
                        rules = (ArrayList) ruleMap.get("*");
                    }

                    return rules;
                }

                entry = (Map.Entry) iterator.next();
            } while (!pkg.startsWith((String) entry.getKey()));

            rules = (ArrayList) entry.getValue();
            return rules;
        }
    }

    /**
     * Equality depends only on appFps, which lets addPacingRule's remove replace a rule for the
     * same fps.
     */
    private static class PacingRule {
        public int packedValue;
        public int appFps;

        public PacingRule(int frameRate, int appFps) {
            this.packedValue = frameRate;
            this.appFps = appFps;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && this.getClass() == obj.getClass()) {
                PacingRule rule = (PacingRule) obj;
                return rule.appFps == this.appFps;
            } else {
                return false;
            }
        }
    }
}
