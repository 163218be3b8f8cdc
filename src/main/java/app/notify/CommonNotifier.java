/*
 * Builds a display message for a game package and hands it to the shared MessageDisplayManager.
 * The package's app label becomes the title and the caller's text the content. A single eager
 * instance serves all callers.
 */
package app.notify;

import app.BaseApplication;
import app.gamesdk.GameSdkLog;
import app.pkg.AppInfo;
import app.pkg.PackageRegistry;
import display.DisplayMessage;
import display.MessageDisplayManager;

/**
 * use {@link MessageDisplayManager} to notify game
 * package.
 */
public class CommonNotifier {
    private static CommonNotifier instance = new CommonNotifier();
    private MessageDisplayManager notifyManager = MessageDisplayManager.getInstance();
    private PackageRegistry packageStore = PackageRegistry.getInstance();

    private CommonNotifier() {
    }

    public static CommonNotifier getInstance() {
        return instance;
    }

    /**
     * send notify with content ,and game label
     * of given pkgName as title
     */
    public void sendCommonNotify(String pkgName, String content) {
        GameSdkLog.logDebug("sendCommonNotify ");
        String title = null;
        AppInfo packageWrapper = packageStore.getAppInfo(pkgName);
        if (packageWrapper != null) {
            title = packageWrapper.getAppLabel(BaseApplication.getContext());
        }
        // Unknown packages and packages without a label send nothing, and the caller gets no sign
        // the notice was dropped.
        if (title == null) {
            return;
        }

        DisplayMessage message = new DisplayMessage();
        // Type, priority, channel and style are fixed values, the same for every notice this class
        // sends.
        message.setType(2);
        message.setPriority(0);
        message.setChannel(1);
        message.setStyle(1);
        message.setContent(content);
        message.setTitle(title);

        notifyManager.sendDisplay(1030, message, null);
    }
}
