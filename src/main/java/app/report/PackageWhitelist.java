/*
 * Decides whether a package name counts as a game, and whether it may use VaPT. The game check
 * accepts an exact match in a small strict set or a match against either of two prefixes. The VaPT
 * check accepts any game and, in addition, the names in a separate debug set. All sets are filled
 * once in the static initializer. Both checks are synchronized on the class, so isVaptAllowed
 * calling isGameAllowed simply re-enters the same monitor.
 */
package app.report;

import app.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class PackageWhitelist {

    public static final Set<String> gameWhitelist = new HashSet<>();
    private static final Set<String> prefixWhitelist = new HashSet<>();
    private static final Set<String> strictWhitelist = new HashSet<>();
    public static final Map<String, String> gameStates;
    public static final Set<String> debugWhitelist;

    static {
        gameWhitelist.add("com.tencent.tmgp.dfjs");
        gameWhitelist.add("com.netease.dfjs.nearme.gamecenter");
        gameWhitelist.add("com.netease.dfjs.mi");
        gameWhitelist.add("com.netease.dfjs.vivo");
        gameWhitelist.add("com.netease.dfjs.huawei");
        gameWhitelist.add("com.netease.dfjs.aligames");
        gameWhitelist.add("com.netease.dfjs.bytedance.gamecenter");
        gameWhitelist.add("com.netease.dfjs.kuaishou");
        gameWhitelist.add("com.netease.dfjs.m4399");
        gameWhitelist.add("com.netease.dfjs.douyu");
        gameWhitelist.add("com.netease.race");
        gameWhitelist.add("com.netease.race.ua");
        gameWhitelist.add("com.netease.dfjsmj");

        // Both prefixes end with a dot, so "com.netease.race.ua" matches here, but the bare
        // "com.netease.race" only passes through its strict entry.
        prefixWhitelist.add("com.netease.race.");
        prefixWhitelist.add("com.netease.dfjs.");

        strictWhitelist.add("com.tencent.tmgp.dfjs");
        strictWhitelist.add("com.netease.dfjsmj");
        strictWhitelist.add("com.netease.race");

        gameStates = new HashMap<>();
        debugWhitelist = new HashSet<>();
        debugWhitelist.add("com.vivo.vaptdemo");
        debugWhitelist.add("com.vivo.vopensdkdemo");
    }


    /**
     * 检查包名是否为游戏
     */
    public static synchronized boolean isGameAllowed(String packageName) {
        // Null or empty names are rejected before any set is consulted.
        if (StringUtils.isEmpty(packageName)) {
            return false;
        }

        // 首先检查严格匹配列表
        if (strictWhitelist.contains(packageName)) {
            return true;
        }

        // 检查前缀匹配
        for (String prefix : prefixWhitelist) {
            if (packageName.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    public static synchronized boolean isVaptAllowed(String packageName) {
        if (StringUtils.isEmpty(packageName)) {
            return false;
        } else {
            // The debug packages pass only through this method; isGameAllowed still rejects them.
            if (isGameAllowed(packageName)) {
                return true;
            }
            return debugWhitelist.contains(packageName);
        }
    }

}
