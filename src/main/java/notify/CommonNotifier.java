/*
 * Builds a display message naming an installed app and hands it to MessageDisplayManager.
 * sendCommonNotify looks up the app's label through AppInfoManager. It sends nothing when either
 * the app info or its label is null.
 */
package notify;

import app.base.BaseApplication;
import app.info.AppInfo;
import app.info.AppInfoManager;
import display.DisplayMessage;
import display.MessageDisplayManager;
import game.perf.GameSdkLog;

/**
 * Common notifier for sending notifications to display system.
 */
public class CommonNotifier {

    private static CommonNotifier instance = new CommonNotifier();

    public static CommonNotifier getInstance() {
        return instance;
    }

    private CommonNotifier() {
        // Private constructor
    }

    private MessageDisplayManager gameStatus = MessageDisplayManager.getInstance();
    private AppInfoManager notifier = AppInfoManager.getInstance();

    /**
     * Send common notification for given package
     * @param pkgName Package name
     * @param title Notification title
     */
    public void sendCommonNotify(String pkgName, String title) {
        GameSdkLog.logInfo("sendCommonNotify ");

        AppInfo appInfo = notifier.getAppInfo(pkgName);
        String locPkgName = (appInfo != null)
                ? appInfo.getAppName(BaseApplication.getContext())
                : null;

        if (locPkgName == null) {
            return;
        }

        // Every message uses the same fixed type, position, duration and priority. Only the title
        // and the app label change from call to call.
        DisplayMessage msg = new DisplayMessage();
        msg.setType(2);
        msg.setPosition(0);
        msg.setDuration(1);
        msg.setPriority(1);
        msg.setTitle(title);
        msg.setAppName(locPkgName);

        gameStatus.sendDisplay(1030, msg, null);
    }
}
