/*
 * Carries one integer version through a getter and setter, kept intact by @Keep.
 */
package com.vivo.sdk.config.zip;

import android.support.annotation.Keep;

@Keep
public class VgeZipComment {
    private int mVersion;

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }
}
