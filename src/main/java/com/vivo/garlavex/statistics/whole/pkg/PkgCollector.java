/*
 * Records the package name given at construction, with its version, as one item when collection
 * starts; stopping records nothing.
 */
package com.vivo.garlavex.statistics.whole.pkg;

import com.vivo.garlavex.statistics.whole.base.DataCollector;

public class PkgCollector extends DataCollector {

    private String pkgName;

    public PkgCollector(String pkgName) {
        this.pkgName = pkgName;
    }

    @Override
    protected void onStart() {
        addItem(new PkgDataItem(pkgName));
    }

    @Override
    protected void onStop() {

    }

}
