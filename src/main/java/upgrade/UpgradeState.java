/*
 * Lifecycle states of an upgrade, covering its check and download phases.
 */
package upgrade;

public enum UpgradeState {
    INIT,
    CHECK_UPGRADING,
    CHECK_DONE,
    CHECK_FAILED,
    DOWNLOADING,
    DOWNLOAD_SUCCESS,
    DOWNLOAD_FAILED,
    DOWNLOAD_CANCELED
}
