/*
 * Chooses the monitor class by exact package name, so each game process gets the handler that
 * understands its message keys.
 */
package app.monitor2;

import java.io.OutputStream;

import app.reflect.VersionCompat;

public class MonitorFactory implements VersionCompat {
    /**
     * Two names share one case, and two separate cases both build FrameRateHandler; any unlisted
     * name gets DefaultMonitor. A null packageName throws NullPointerException from the string
     * switch.
     */
    public static MonitorBase create(int pid, String packageName, OutputStream out) {
        MonitorBase monitor;
        switch (packageName) {
            case "com.netease.hyxd.vivo":
                monitor = new NeteaseMonitor(pid, packageName, out);
                break;

            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
                monitor = new PlayerSocketHandler(pid, packageName, out);
                break;

            case "com.tencent.tmgp.speedmobile":
                monitor = new SessionStateHandler(pid, packageName, out);
                break;

            case "com.tencent.ig":
                monitor = new FrameRateHandler(pid, packageName, out);
                break;

            case "com.tencent.tmgp.pubgmhd":
                monitor = new FrameRateHandler(pid, packageName, out);
                break;

            case "com.tencent.tmgp.cf":
                monitor = new CfMonitor(pid, packageName, out);
                break;

            case "com.tencent.tmgp.pubgm":
                monitor = new BattleStateHandler(pid, packageName, out);
                break;

            default:
                monitor = new DefaultMonitor(pid, packageName, out);
        }

        return monitor;
    }
}
