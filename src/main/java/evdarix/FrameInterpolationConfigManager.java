/*
 * Keeps one process-wide FrameInterGamesInfo behind a lazily created singleton. init loads it once
 * from the system configuration and adds two built-in test packages. Before init,
 * isSupportInterpolation queries an empty info and returns false. The shown methods read and
 * replace gamesInfo under the static lock, because init swaps in a new object.
 */
package evdarix;

import app.BaseApplication;
import app.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class FrameInterpolationConfigManager {
    private static final Object lock = new Object();
    FrameInterGamesInfo gamesInfo = new FrameInterGamesInfo();
    private boolean inited = false;

    /**
     * The JVM initialises this holder on the first getInstance call, so the instance is created
     * once, on first use.
     */
    private static abstract class Holder {
        private static final FrameInterpolationConfigManager instance = new FrameInterpolationConfigManager();

        static FrameInterpolationConfigManager getInstance() {
            return instance;
        }
    }

    private FrameInterpolationConfigManager() {
    }

    public static FrameInterpolationConfigManager getInstance() {
        return Holder.getInstance();
    }

    /**
     * Each test game gets only a power-saving FrameRateValues(120, 60, 120), so it supports mode 4
     * but not mode 3.
     */
    private void addTestGames() {
        FrameInterSupportGame create = FrameInterSupportGame.create("com.vivo.vopensdkdemo", "vopensdkdemo", -1, null, new FrameRateValues(120, 60, 120));
        FrameInterSupportGame create2 = FrameInterSupportGame.create("com.tencent.tgpa.testdemo", "tgpademo", -1, null, new FrameRateValues(120, 60, 120));
        List arrayList = new ArrayList();
        arrayList.add(create);
        arrayList.add(create2);
        synchronized (lock) {
            this.gamesInfo.addGames(arrayList);
        }
    }

    public boolean isSupportInterpolation(String str, int i) {
        boolean z;
        synchronized (lock) {
            z = this.gamesInfo.isSupported(str, i);
        }
        LogUtils.logDebug("FrameInterpolationConfigManager", "isSupportInterpolation " + str + " " + z);
        return z;
    }

    public void init() {
        synchronized (lock) {
            if (!this.inited) {
                LogUtils.logDebug("FrameInterpolationConfigManager", "init start");
                // A null result, from a missing or unreadable file, is replaced by an empty info
                // so the test games can still be added.
                this.gamesInfo = new FrameInterConfigXmlParser().parse(BaseApplication.getContext(), false);
                if (this.gamesInfo == null) {
                    this.gamesInfo = new FrameInterGamesInfo();
                }
                addTestGames();
                this.inited = true;
                LogUtils.logDebug("FrameInterpolationConfigManager", "init done FrameInterGamesInfo " + this.gamesInfo);
            } else {
                LogUtils.logDebug("FrameInterpolationConfigManager", "Already Inited");
            }
        }
    }
}
