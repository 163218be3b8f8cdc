/*
 * Finds thermal sensor files under sysfs once, when the single shared instance is constructed, and
 * serves board, ambient and game (shell) temperatures from them. Readings are cached in fields
 * that start at -1. Board and ambient values are refreshed at most every 5 seconds, and a missing
 * file leaves the previous value in place. Board and game values of 1000 or more are treated as
 * millidegrees, while ambient values are always divided by 1000. getThermalLevel classifies the
 * cached board value.
 */
package app.device;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;

import app.fileio.FileUtils;
import app.util.LogUtils;
import app.util.SdkChecks;

public class ThermalSensor implements SdkChecks {

  private double envTemp = -1;
  private String envPath = null;

  private final String boardPath;
  private final String tzGamePath;

  private long lastEnvReadTime;
  private long lastBoardReadTime;

  private static ThermalSensor INSTANCE = new ThermalSensor();

  static ThermalSensor getInstance() {
    return INSTANCE;
  }

  /**
   * When isSamsung is set and the SDK is below 29, a fixed hwmon file is used; otherwise the
   * thermal zones are searched for a type matching any name in the alternation.
   */
  private ThermalSensor() {
    if (DeviceInfo.isSamsung && !SdkChecks.isSdkAtLeast(29)) {
      boardPath = "/sys/class/hwmon/hwmon1/temp1_input";
    } else {
      boardPath = findThermalPath("case_therm|board_therm|quiet_therm|mtktsAP|quiet-therm-adc|skin-therm|ap_ntc|board-thmzone");
    }
    tzGamePath = findThermalPath("tz_game_shell");
    envPath = findThermalPath("vir_amb");
  }

  /**
   * Returns "<zone>/temp" for the first thermal zone directory whose type file matches the regex,
   * or null if the directory cannot be listed or no zone matches.
   */
  private String findThermalPath(String sensor) {
    File dir = new File("/sys/class/thermal/");
    if (!dir.isDirectory()) {
      return null;
    }
    File[] thermals = dir.listFiles(File::isDirectory);
    if (thermals == null || thermals.length == 0) {// Can't list files. It's probably protected
      LogUtils.logWarn("TemperatureManager", "directory access permission err");
      return null;
    }
    for (int i = 0; i < thermals.length; i++) {
      String path = thermals[i].getAbsolutePath();
      String type = FileUtils.readFirstLine(String.format("%s/type", path));
      // String.matches needs the whole type to match, so "board_therm" matches but "board_therm2"
      // does not.
      if (type != null && type.matches(sensor)) {
        LogUtils.logDebugFormat("TemperatureManager", "Index: %d, path: %s",i, path+ "/temp");
        return path + "/temp";
      }
    }
    return null;
  }

  private double boardTemp = -1;
  private double gameTemp = -1;
  private boolean gameTempEnabled = true;
  private boolean useGamePath = true;
  private boolean tzGameEnabled = true;

  /**
   * Id 1 selects the game temperature; any other id goes through DeviceInfo back to this
   * instance's board reading.
   */
  synchronized double getTemperatureFor(int id) {
    switch (id) {
      case 1:
        return getGameTemperature();
      default:
        return DeviceInfo.getBoardTemperature();
    }
  }

  synchronized double getEnvTemperature() {
    // Returns the cached value without reading when within 5 s of the last read, when no ambient
    // sensor was found, or on SDK 34 and below.
    if (SystemClock.elapsedRealtime() - lastEnvReadTime < 5_000 || TextUtils.isEmpty(envPath)
        || Build.VERSION.SDK_INT <= 34) {
      return envTemp;
    }
    try {
      // The timestamp is set before the read, so a failed read is also not retried for 5 s.
      lastEnvReadTime = SystemClock.elapsedRealtime();
      String envTempStr = FileUtils.readFirstLine(envPath);
      if (envTempStr == null) {
        return envTemp;
      }
      double current = Double.parseDouble(envTempStr);
      // Always divides by 1000, so 32500 becomes 32.5.
      envTemp = current / 1000;
    } catch (Exception e) {
      LogUtils.logError("TemperatureManager", "Get  Environmenttemp failed.", e);
    }
    return envTemp;
  }

  synchronized double getGameTemperature() {
    // Once both tshell files have been found missing, this flag stays false and no file is read
    // again.
    if (!gameTempEnabled) {
      return gameTemp;
    }

    // On SDK above 34 the tz_game_shell zone is tried first. A missing file disables it for good,
    // and a value of 1000 or below falls through to the tshell files.
    if (tzGameEnabled && Build.VERSION.SDK_INT > 34 && tzGamePath != null) {
      String line = FileUtils.readFirstLine(tzGamePath);
      if (line == null) {
        tzGameEnabled = false;
      } else {
        double current = 0;
        try {
          current = Double.parseDouble(line);
        } catch (Exception e) {
          LogUtils.logError("TemperatureManager", "Get tzGameShellTemp failed.", e);
        }
        if (current > 1000) {
          return gameTemp = current / 1000;
        }
      }
    }

    String path;
    String line;
    // Switches to tshell_shell the first time tshell_game is missing and never tries tshell_game
    // again.
    if (useGamePath) {
      path = "/sys/class/tshell/tshell_game";
      line = FileUtils.readFirstLine(path);
      if (line == null) {
        useGamePath = false;
        path = "/sys/class/tshell/tshell_shell";
        line = FileUtils.readFirstLine(path);
      }
    } else {
      path = "/sys/class/tshell/tshell_shell";
      line = FileUtils.readFirstLine(path);
    }

    if (line == null) {
      gameTempEnabled = false;
      return gameTemp;
    }

    // Takes the largest of the comma-separated readings, so "41000,43500" gives 43.5 after
    // scaling. A parse error stops the scan and keeps the largest value seen so far.
    double tempMax = 0;
    try {
      String[] lines = line.split(",");
      if (lines != null && lines.length != 0) {
        for (int i = 0; i < lines.length; i++) {
          double current = Double.parseDouble(lines[i]);
          if (current > tempMax) {
            tempMax = current;
          }
        }
      } else {
        return gameTemp;
      }
    } catch (Exception e) {
      LogUtils.logError("TemperatureManager", "Get temp failed.", e);
    }
    // A maximum of zero or below leaves the cached value unchanged.
    if (tempMax >= 1000) {
      gameTemp = tempMax / 1000;
    } else if (tempMax > 0) {
      gameTemp = tempMax;
    }
    return gameTemp;
  }

  synchronized String[] getShellSensorList() {
    String line = FileUtils.readFirstLine("/sys/class/tshell/tshell_shell");
    if (line == null) {
      return null;
    }
    try {
      String[] lines = line.split(",");
      if (lines != null && lines.length != 0) {
        return lines;
      }
    } catch (Exception e) {
      LogUtils.logError("TemperatureManager", "Get temp failed.", e);
    }
    return null;
  }

  synchronized double getBoardTemperature() {
    // Same 5 s throttle as the ambient reading, with the timestamp set before the file is read.
    if (SystemClock.elapsedRealtime() - lastBoardReadTime < 5_000L || TextUtils.isEmpty(boardPath)) {
      return boardTemp;
    }
    lastBoardReadTime = SystemClock.elapsedRealtime();

    String line = FileUtils.readFirstLine(boardPath);
    if (line == null) {
      return boardTemp;
    }
    double current = 0;
    try {
      current = Double.parseDouble(line);
    } catch (NumberFormatException e) {
      LogUtils.logError("TemperatureManager", "Get temp failed.", e);
    }
    // 28000 becomes 28.0 and 35 stays 35, while 0 (including after a failed parse) keeps the
    // cached value.
    if (current >= 1000) {
      boardTemp = current / 1000;
    } else if (current > 0) {
      boardTemp = current;
    }
    return boardTemp;
  }

  /**
   * Exclusive upper bounds, e.g. 45 gives level 2. 100 and above gives 4, and -1 (no reading)
   * gives 0.
   */
  private static final int[][] LEVEL_TABLE = { { 0, 37 }, { 1, 43 }, { 2, 49 }, { 3, 58 }, { 4, 100 } };

  /**
   * Reads the cached boardTemp without refreshing it, so the level only changes after
   * getBoardTemperature runs. A reading of 37 gives level 1 because the bounds are exclusive.
   */
  int getThermalLevel() {
    for (int[] e : LEVEL_TABLE) {
      if (boardTemp < e[1]) {
        return e[0];
      }
    }
    return 4;
  }
}
