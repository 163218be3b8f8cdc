/*
 * Recreates an ApkInfo by reading the path and then the MD5, the order ApkInfo.writeToParcel
 * writes them, and newArray returns typed ApkInfo arrays.
 */
package apk.install;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ApkInfo 的 Parcelable.Creator
 */
final class ApkInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        ApkInfo apkInfo = new ApkInfo();
        apkInfo.setApkPath(source.readString());
        apkInfo.setApkMd5(source.readString());
        return apkInfo;
    }

    @Override
    public final Object[] newArray(int size) {
        return new ApkInfo[size];
    }
}
