/*
 * Reads build and device system properties once, when the class is initialized, into static
 * constants describing the device, its chipset solution, OS version and display, and passes
 * temperature queries to the shared ThermalSensor instance. Field initializers and the static
 * block run in textual order, so osVersion is computed before the static block runs and
 * ThermalSensor is created only after the solution flags are set. getMaxVSyncRate parses a sysfs
 * LTPO mode file, and queryOsVersion gets the OS version by reflection. Most string properties
 * fall back to "unknown" when unset, while isLogControlEnabled rereads its property on each call.
 */
package app.device;

import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import app.fileio.IoUtils;
import app.log.TaggedLog;
import app.util.LogUtils;
import app.util.ReflectUtils;
import app.util.SdkChecks;

public abstract class DeviceInfo implements SdkChecks {
  private static ThermalSensor temperatureSensor;
  public static final int sdkVersion;
  /**
   * Initialized by its own declaration, so this runs before the static block below; it is 1 when
   * the version cannot be read.
   */
  public static final float osVersion = queryOsVersion();
  public static final String productModel;
  public static final String productVersion;
  public static final boolean overseas;
  public static final String regionProp;
  public static final String romVersion;
  public static final String solution;
  public static final String platform;
  public static final String daemonName;
  public static final boolean isQcom;
  public static final boolean isMtk;
  public static final boolean isSamsung;
  public static final boolean isUnisoc;
  public static final boolean promotionEnabled;
  public static final boolean promotion2ndEnabled;
  public static final boolean isFoldable;
  public static final String model;
  private static PowerManager powerManager;

  static {
    sdkVersion = SystemProperties.getInt("ro.build.version.sdk", 0);

    productModel = SystemProperties.get("ro.vivo.product.model", "unknown");
    productVersion = SystemProperties.get("ro.vivo.product.version", "unknown");
    // True only when the property equals "yes", ignoring case; an unset property gives false.
    overseas = "yes"
      .equalsIgnoreCase(SystemProperties.get("ro.vivo.product.overseas"));

    // Reads whichever property RegionKeys.regionKey names, defaulting to "N".
    regionProp = SystemProperties.get(RegionKeys.regionKey, "N");

    romVersion = SystemProperties.get("ro.vivo.rom.version", "unknown");
    solution = SystemProperties.get("ro.vivo.product.solution", "unknown");
    platform = SystemProperties.get("ro.vivo.product.platform", "unknown");

    daemonName = SystemProperties.get("persist.vivo.vivo_daemon", "unknown");

    // All four flags come from the one solution value, so at most one of them is true, and the
    // "unknown" default leaves them all false.
    isQcom = "qcom".equalsIgnoreCase(solution);
    isMtk = "mtk".equalsIgnoreCase(solution);
    isSamsung = "samsung".equalsIgnoreCase(solution);
    isUnisoc = "UNISOC".equalsIgnoreCase(solution);

    // Enabled when the property is unset, because the default is "1"; any other value disables it.
    fuseBoostEnabled = SystemProperties
      .get("persist.sys.fuseboost.enable", "1").equals("1");

    maxVSyncRate = getMaxVSyncRate();
    displayId = SystemProperties.get("ro.vivo.os.build.display.id", "unknown");
    String marketModel = SystemProperties.get("ro.vivo.market.name");
    // Prefers the market name and falls back to ro.product.model when the market name is empty or
    // unset.
    displayModel = !TextUtils.isEmpty(marketModel) ? marketModel : SystemProperties.get("ro.product.model", "unknown");
    model = SystemProperties.get("ro.product.model", "unknown");
    // Must come after the solution flags, because ThermalSensor's constructor reads isSamsung to
    // choose its board sensor path.
    temperatureSensor = ThermalSensor.getInstance();

    promotionEnabled = SystemProperties.getInt("persist.vivo.phone.vivo_promotion", 0) == 1;
    promotion2ndEnabled = SystemProperties.getInt("persist.vivo.phone.vivo_promotion_2nd", 0) == 1;

    // Exact, case-sensitive match; an unset property gives false.
    isFoldable = "foldable".equals(SystemProperties.get("ro.vivo.device.type", ""));

  }

  public static final String displayId;
  public static final String displayModel;

  public static double getBoardTemperature() { return temperatureSensor.getBoardTemperature();}

  public static double getTemperatureOfSensor(int id) {
    return temperatureSensor.getTemperatureFor(id);
  }

  public static double getEnvTemperature() { return temperatureSensor.getEnvTemperature();}

  /**
   * Reads at most 128 bytes of the LTPO mode file and parses the digits after "high_te=", so
   * "mode=2 high_te=120" gives 120. It returns 0 when the file is absent or unreadable or the
   * token is missing. If no digits follow the token, parseInt of an empty string throws, and that
   * exception is caught, logged, and also ends in 0.
   */
  public static int getMaxVSyncRate() {
    final String LCM_MODE_PATH = "/sys/lcm/ltpo_mode";
    final String HIGHTE_TOKEN = "high_te=";
    File file = new File(LCM_MODE_PATH);
    if (file.exists() && file.canRead()) {
      String val = "";
      byte[] bval = new byte[128];
      int readLen = 0;
      FileInputStream isf = null;
      try {
        isf = new FileInputStream(file);
        readLen = isf.read(bval);
        if (readLen > 0) {
          val = new String(bval, 0, readLen);
          int pos = val.indexOf(HIGHTE_TOKEN, 0);
          if (pos != -1) {
            pos += HIGHTE_TOKEN.length();
            int end = pos;
            while (end < val.length() && Character.isDigit(val.charAt(end))) {
              end++;
            }
            return Integer.parseInt(val.substring(pos, end));
          }
        }
      } catch (Exception err) {
        TaggedLog.error("Device", String.format("getMaxVSyncRate fail %s %s",file.toString(), err.toString()));
      } finally {
        IoUtils.closeQuietly(isf);
      }
    }
    return 0 ;
  }

  private static Method method = null;

  /**
   * Creates android.os.FtBuild by reflection and calls its getOsVersion, so "6.0" gives 6.0f; any
   * failure or an empty result keeps the default of 1.
   */
  private static float queryOsVersion() {
    float version = 1;
    String param = "getOsVersion";
    try {
      Object obj = ReflectUtils.newInstanceByName(
        "android.os.FtBuild", null);
      String versionStr = (String) ReflectUtils
        .invokeDeclaredMethod(obj, param);
      if (!TextUtils.isEmpty(versionStr)) {
        version = Float.parseFloat(versionStr);
      }
    } catch (Exception e) {
      LogUtils.logWarn("Device", "getOsVersion: error");
    }
    LogUtils.logInfo("Device", "getOsVersion: Current os version is " + version);
    return version;
  }

  public static String[] getShellSensors() {
    return temperatureSensor.getShellSensorList();
  }

  public static double getGameTemperature() { return temperatureSensor.getGameTemperature(); }

  /**
   * Truncates the board temperature toward zero, so 45.7 gives 45 and the -1 "no reading" value
   * stays -1.
   */
  public static int getTemperatureLevel() {
    double temperature = getBoardTemperature();
    return (int) temperature;
  }

  /**
   * A failed OS version query leaves osVersion at 1, which makes this false.
   */
  public static boolean isOverseasAndOs6() {
    return overseas && osVersion >= 6;
  }

  public static int getThermalLevel() {
    return temperatureSensor.getThermalLevel();
  }

  public static final boolean fuseBoostEnabled;

  public static final int maxVSyncRate;

  public static boolean isLogControlEnabled() {
    return "yes".equalsIgnoreCase(SystemProperties.get("persist.sys.log.ctrl"));
  }

}
