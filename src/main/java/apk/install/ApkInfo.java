/*
 * Carries an APK file path and its MD5 value across a Binder call. writeToParcel writes the path
 * and then the MD5, and ApkInfoCreator reads them back in the same order.
 */
package apk.install;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Apk安装参数信息
 */
public class ApkInfo implements Parcelable {
    private String apkPath;

    //本地apk文件的md5值
    private String apkMd5;

    @Override
    public int describeContents(){
        return 0;
    }

    /**
     * Rebuilds instances from a parcel, so its read order must match writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new ApkInfoCreator();

    public final String getApkPath() {
        return apkPath;
    }

    public final void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }


    public final void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    @Override
    public String toString() {
        return "ApkInfo==> mApkPath: " + apkPath + " mApkMd5: " + apkMd5;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(apkPath);
        out.writeString(apkMd5);
    }
}
