/*
 * Mutable record of one update result, filled and read through its public fields.
 */
package update;

/**
 * Container for app update information.
 */
public final class AppUpdateInfo {
    public String pkgName;
    public String versionName;
    public int versionCode;
    public String msg;
    public int stat;
    public int level;
    public String notifyContent;
    public String downloadUrl;
    public int apkSize;
    public String apkMd5;
    public int reserved1;
    public String reserved2;
    public String reserved3;
    public String reserved4;

    @Override
    public final String toString() {
        // Prints ten fields and leaves out reserved1 to reserved4. A null string prints as null
        // inside the quotes.
        return "AppUpdateInfo{" +
                "stat=" + stat +
                ", msg='" + msg + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", apkSize=" + apkSize +
                ", apkMd5='" + apkMd5 + '\'' +
                ", level=" + level +
                ", notifyContent='" + notifyContent + '\'' +
                '}';
    }
}
