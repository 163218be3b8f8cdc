/*
 * Placeholder UpdateInfoSource that answers every query with an empty string; init installs it on
 * Android Q and later when no provider is given.
 */
package app.upgrade3;

import update.UpdateInfoSource;

final class EmptyInfoProvider implements UpdateInfoSource {

    final UpgradeManager manager;

    EmptyInfoProvider(UpgradeManager manager) {
        this.manager = manager;
    }

    @Override
    public final String getVersionStat() {
        return "";
    }

    @Override
    public final String getMessage() {
        return "";
    }

    @Override
    public final String getPkgName() {
        return "";
    }

    @Override
    public final String getVersionName() {
        return "";
    }
}
