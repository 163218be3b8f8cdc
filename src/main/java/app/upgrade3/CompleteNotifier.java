/*
 * Runnable posted to the main thread by notifyInstallResult that hands the package name and
 * install result to the FlagListener.
 */
package app.upgrade3;

import callback.FlagListener;

final class CompleteNotifier implements Runnable {

    final UpgradeManager manager;
    final FlagListener listener;
    final String packageName;
    final boolean result;

    CompleteNotifier(UpgradeManager manager, FlagListener listener, String packageName, boolean result) {
        this.manager = manager;
        this.listener = listener;
        this.packageName = packageName;
        this.result = result;
    }

    @Override
    public final void run() {
        listener.onFlagChanged(packageName, result);
    }
}
