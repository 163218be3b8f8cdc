/*
 * Holds a package name and its version name under the "pkg" tag, looking the version up in
 * PackageRegistry once, at construction.
 */
package com.vivo.garlavex.statistics.whole.pkg;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

import app.pkg.AppInfo;
import app.pkg.PackageRegistry;

@Keep
class PkgDataItem extends DataItem {

    private String name;
    private String version;

    PkgDataItem(String name) {
        super("pkg");
        this.name = name;
        AppInfo appInfo = PackageRegistry.getInstance().getAppInfo(this.name);
        // version stays null when the registry has no info for the name.
        if (appInfo != null) {
            this.version = appInfo.getVersionName();
        }
    }

    /**
     * Merging does nothing, so this item keeps its own name and version.
     */
    @Override
    public void merge(DataItem item) {
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public @NonNull String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
