/*
 * Runnable posted to the main thread by PackageDownloadCallback, so the ProgressListener receives
 * each progress value there.
 */
package app.upgrade3;

import callback.ProgressListener;

final class ProgressNotifier implements Runnable {

    final UpgradeManager manager;
    final ProgressListener listener;
    final float progress;

    ProgressNotifier(UpgradeManager manager, ProgressListener listener, float progress) {
        this.manager = manager;
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public final void run() {
        listener.onProgress(progress);
    }
}
