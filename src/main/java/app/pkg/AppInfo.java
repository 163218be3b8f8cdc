/*
 * Parcelable description of one installed package: uid, label, package name, version name and
 * code, system flag and icon resource id. The registry fills it through the protected setters. The
 * label is loaded on first request and then cached.
 */
package app.pkg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {

    protected int uid;
    protected String appLabel;
    protected String pkgName;
    protected String versionName;
    protected int versionCode;
    protected boolean systemFlag;
    protected int iconId;

    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in the same order
     * that writeToParcel writes them.
     */
    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel parcel) {
            return new AppInfo(parcel);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    public int getUid() {
        return uid;
    }

    protected void setUid(int uid) {
        this.uid = uid;
    }

    public int getVersionCode() {
        return versionCode;
    }

    protected void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    protected void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    protected AppInfo(Parcel parcel) {
        this.uid = parcel.readInt();
        this.appLabel = parcel.readString();
        this.pkgName = parcel.readString();
        this.versionName = parcel.readString();
        this.versionCode = parcel.readInt();
        // The system flag travels as one byte, 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        this.systemFlag = parcel.readByte() != 0;
        this.iconId = parcel.readInt();
    }

    public AppInfo() {
    }

    /**
     * Asks the package manager only while the label is still null and a package name is set. A
     * failed lookup leaves the label null, so the next call tries again; a label that was found is
     * reused without another lookup.
     */
    public String getAppLabel(Context context) {
        if (pkgName != null && appLabel == null) {
            PackageInfo packageInfo = PackageUtils.getPackageInfo2(context, pkgName);
            if (packageInfo != null) {
                appLabel = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            }
        }
        return appLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected void setIconId(int iconId) {
        this.iconId = iconId;
    }

    protected void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    protected void setSystemFlag(boolean systemFlag) {
        this.systemFlag = systemFlag;
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "uid=" + uid +
                ", pkgName='" + pkgName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", systemFlag=" + systemFlag +
                ", iconId=" + iconId +
                '}';
    }

    /**
     * The order must stay uid, label, package name, version name, version code, system flag, icon
     * id to match the Parcel constructor; changing one side alone shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.uid);
        parcel.writeString(this.appLabel);
        parcel.writeString(this.pkgName);
        parcel.writeString(this.versionName);
        parcel.writeInt(this.versionCode);
        parcel.writeByte((byte) (this.systemFlag ? 1 : 0));
        parcel.writeInt(this.iconId);
    }
}
