package app.upgrade;

import app.config.ConfigCenter;
import app.install.ExtendUtil;
import upgrade.UpgradeConfig;

public final class UpgradeUrl {
  public static final UpgradeUrl checkUpgrade;
  public static final UpgradeUrl operationLog;
  public static final UpgradeUrl report;

  private int channel;
  private String path;
  /**
   * Starts at MODE_OPEN (2) for every instance.
   */
  private int mode = Mode.MODE_OPEN;

  static {
    // Paths are fixed at class load, so a later change in isDomesticOrExOpen does not change them.
    checkUpgrade = new UpgradeUrl(Channel.CHANNEL_UPGRADE)
        .selectPath("/appSelfUpgrade", "/openapi/checkUpgrade");
    operationLog = new UpgradeUrl(Channel.CHANNEL_REPORT)
        .selectPath("/userOperationLog", "/userOperationLog");
    report = new UpgradeUrl(Channel.CHANNEL_LOG);
  }

  private UpgradeUrl(int channel) {
    this.channel = channel;
  }

  private UpgradeUrl selectPath(String domestic, String exOpen) {
    // When isDomesticOrExOpen is true the second path is used; for checkUpgrade that gives
    // "/openapi/checkUpgrade", and otherwise "/appSelfUpgrade".
    this.path = ExtendUtil.isDomesticOrExOpen() ? exOpen : domestic;
    return this;
  }

  public final String buildUrl() {
    StringBuilder url = new StringBuilder();
    url.append("https://");
    switch (channel) {
      case Channel.CHANNEL_UPGRADE:
        // Kept for any mode the switch does not list, because the switch has no default case.
        String domain = "check.example";
        String key;
        switch (UpgradeConfig.getMode()) {
          case EX:
            String region = ExtendUtil.getRegionCode();
            // The compare is case-sensitive, so "in" or an empty code falls through to the intl3
            // host.
            if ("IN".equals(region)) {
              domain = "check-intl1.example";
            } else if ("RU".equals(region)) {
              domain = "check-intl2.example";
            } else {
              domain = "check-intl3.example";
            }
            break;
          case DOMESTIC_OPEN:
            domain = "check-partner.example";
            break;
          case EX_OPEN:
            region = ExtendUtil.getRegionCode();
            if ("IN".equals(region)) {
              domain = "check-partner-intl1.example";
            } else if ("RU".equals(region)) {
              domain = "check-partner-intl2.example";
            } else {
              domain = "check-partner-intl3.example";
            }
            break;
        }

        // The string ConfigCenter returns is appended, not domain itself; for example, in EX mode
        // with region "RU" it receives check-intl2.example.
        key = ExtendUtil.isDomesticOrExOpen() ? ConfigCenter
            .getInstance()
            .getString("appupgrade_checkupgrade_key_open", domain, "com.vivo.upgrade.library")
            : ConfigCenter
                .getInstance()
                .getString("appupgrade_checkupgrade_key", domain, "com.vivo.upgradelibrary");

        url.append(key);
        break;
      case Channel.CHANNEL_REPORT:
        // Same host selection as the upgrade channel, using the stats hosts and the report key
        // names.
        domain = "stats.example";

        switch (UpgradeConfig.getMode()) {
          case EX:
            String region = ExtendUtil.getRegionCode();
            if ("IN".equals(region)) {
              domain = "stats-intl1.example";
            } else if ("RU".equals(region)) {
              domain = "stats-intl2.example";
            } else {
              domain = "stats-intl3.example";
            }
            break;
          case DOMESTIC_OPEN:
            domain = "stats-partner.example";
            break;
          case EX_OPEN:
            region = ExtendUtil.getRegionCode();
            if ("IN".equals(region)) {
              domain = "stats-partner-intl1.example";
            } else if ("RU".equals(region)) {
              domain = "stats-partner-intl2.example";
            } else {
              domain = "stats-partner-intl3.example";
            }
            break;
        }

        key = ExtendUtil.isDomesticOrExOpen() ? ConfigCenter
            .getInstance()
            .getString("appupgrade_report_key_open", domain, "com.vivo.upgrade.library")
            : ConfigCenter
                .getInstance()
                .getString("appupgrade_report_key", domain, "com.vivo.upgradelibrary");

        url.append(key);
        break;
      default:
        break;
    }

    // Appended for every channel, including the one that added no host.
    url.append(path);
    return url.toString();
  }

  static final class Channel {
    public static final int CHANNEL_UPGRADE = 1;
    public static final int CHANNEL_REPORT = 2;
    public static final int CHANNEL_LOG = 3;
    private static final int[] values = new int[] {CHANNEL_UPGRADE, CHANNEL_REPORT, CHANNEL_LOG};

    private Channel() {}

    public static int[] values() {
      // A clone is returned so callers cannot change the shared array.
      return values.clone();
    }
  }

  public static final class Mode {
    public static final int MODE_OPEN = 2;

    private static final int[] modes = new int[] {1, MODE_OPEN};

    private Mode() {}
  }
}
