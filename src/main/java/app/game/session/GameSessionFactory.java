/*
 * Picks the session subclass for a process by exact, case-sensitive match on its package name;
 * several names share one handler, and every unlisted name gets a DefaultGameSession. A null
 * packageName throws NullPointerException from the string switch.
 */
package app.game.session;

import java.io.OutputStream;

import app.util.SdkChecks;

public abstract class GameSessionFactory implements SdkChecks
{
    /**
     * Returns a new instance on each call, so two calls for the same pid give separate sessions
     * with separate perfStats.
     */
    public static BaseSession create(int pid, String packageName, OutputStream outputStream)
    {
        switch (packageName)
        {
            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
                return new GameSceneMessageHandler(pid, packageName, outputStream);
            case "com.netease.hyxd.vivo":
                return new NeteaseGameSession(pid, packageName, outputStream);
            case "com.tencent.tmgp.pubgm":
                return new StateMessageHandler(pid, packageName, outputStream);
            case "com.tencent.tmgp.speedmobile":
                return new SceneStateMessageHandler(pid, packageName, outputStream);
            case "com.vivo.vaptdemo":
                // VivoGameSession adds nothing to DefaultGameSession, so this name behaves like
                // the default.
                return new VivoGameSession(pid, packageName, outputStream);
            case "com.tencent.ig":
            case "com.tencent.tmgp.projectg":
            case "com.tencent.tmgp.pubgmhd":
                return new FrameRateMessageHandler(pid, packageName, outputStream);
            case "com.miHoYo.Yuanshen":
            case "com.miHoYo.yuanshencb":
            case "com.miHoYo.ys.bilibili":
            case "com.miHoYo.ys.mi":
            case "com.miHoYo.ys":
            case "com.miHoYo.GenshinImpact":
                return new QualityMessageHandler(pid, packageName, outputStream);
            case "com.tencent.tmgp.cf":
                return new CfGameSession(pid, packageName, outputStream);
            case "com.HoYoverse.hkrpgoversea":
            case "com.miHoYo.hkrpgcb":
            case "com.miHoYo.hkrpg":
            case "com.miHoYo.hkrpg.bilibili":
                return new LoadingMessageHandler(pid, packageName, outputStream);
            default:
                // New packages fall through to this default unless a case is added above.
                return new DefaultGameSession(pid, packageName, outputStream);
        }
    }
}
