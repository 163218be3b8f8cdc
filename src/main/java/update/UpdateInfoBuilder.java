/*
 * Collects update values through setters into private fields. Each call overwrites the previous
 * value without checks, and fields never set stay null or 0.
 */
package update;

/**
 * Builder for update information.
 */
public class UpdateInfoBuilder {
    /**
     * These fields match AppUpdateInfo's, except that there are no reserved fields.
     */
    private String pkgName;
    private String versionName;
    private int versionCode;
    private String msg;
    private int level;
    private String notifyContent;
    private String downloadUrl;
    private int apkSize;
    private String apkMd5;
    private int stat;

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNotifyContent(String notifyContent) {
        this.notifyContent = notifyContent;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setApkSize(int apkSize) {
        this.apkSize = apkSize;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    public void setStat(int stat) {
        this.stat = stat;
    }
}
