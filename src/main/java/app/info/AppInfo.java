package app.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * app information
 */
public class AppInfo implements Parcelable {

    /**
     * the system id of this application
     */
    protected int uid;
    /**
     * the package name of this application
     */
    protected String pkgName;
    /**
     * the version name of this application
     */
    protected String versionName;
    /**
     * the version code of this application
     */
    protected int versionCode;
    /**
     * is a system application
     */
    protected boolean systemFlag;
    /**
     * app icon drawable id
     */
    protected int iconId;
    /**
     * the name of this application
     */
    protected String appName;

    public AppInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing the order on one side
     * only misaligns every field that follows.
     */
    protected AppInfo(Parcel in) {
        uid = in.readInt();
        appName = in.readString();
        pkgName = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        systemFlag = in.readByte() != 0;
        iconId = in.readInt();
    }

    /**
     * get the name of this application
     *
     * @param context context used to load the application label
     * @return The name of this application
     */
    public String getAppName(Context context) {
        // The label is loaded on first request and cached in appName, and only once pkgName is
        // set. If the package cannot be resolved, this returns null and a later call tries again.
        if (pkgName != null && appName == null) {
            PackageInfo packageInfo = PackageUtils.getPackageInfo2(context, pkgName);
            if (packageInfo == null) {
                return appName;
            }
            // After this, the cached label is returned as is and never reloaded.
            appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        }
        return appName;
    }

    /**
     * get the system id of this application
     *
     * @return The system id of this application
     */
    public int getUid() {
        return uid;
    }

    /**
     * get the version code of this application
     *
     * @return The version code
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * get the version name of this application
     *
     * @return The version name
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * set the icon id of this application
     *
     * @param iconId icon id
     */
    protected void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * set the package name of this application
     *
     * @param pkgName package name
     */
    protected void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * set whether this application is a system application
     *
     * @param systemFlag system flag
     */
    protected void setSystemFlag(boolean systemFlag) {
        this.systemFlag = systemFlag;
    }

    /**
     * set the system id of this application
     *
     * @param uid system id
     */
    protected void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * set the version code
     *
     * @param versionCode version code
     */
    protected void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * set the version name
     *
     * @param versionName version name
     */
    protected void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // appName is not included, so printing never loads the label.
        return "AppInfo{" +
                "uid=" + uid +
                ", pkgName='" + pkgName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", systemFlag=" + systemFlag +
                ", iconId=" + iconId +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: uid, appName, pkgName, versionName, versionCode,
     * systemFlag, iconId. The flag is stored as one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(appName);
        dest.writeString(pkgName);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeByte((byte) (systemFlag ? 1 : 0));
        dest.writeInt(iconId);
    }

    /**
     * Parcelable looks up this field to rebuild instances.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
