package update;

/**
 * Interface source for update information.
 */
public interface UpdateInfoSource {
    /** Get package name */
    String getPkgName();

    /** Get version name */
    String getVersionName();

    /** Get message */
    String getMessage();

    /** Get version status */
    String getVersionStat();
}
