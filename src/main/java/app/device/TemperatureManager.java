/*
 * Reads device temperatures from sysfs files, converts them to degrees and caches the last good
 * value. The singleton picks a sensor path once at construction: either a fixed hwmon file or the
 * first thermal zone whose type file matches a name list. readTemp polls that path at most once
 * per five seconds, readGameTemp reads comma-separated values from tshell files and keeps the
 * maximum, and getLevel maps the cached reading to a level through a threshold table. The read
 * methods are synchronized because they update shared cached fields; getLevel is not synchronized
 * and only reads cachedTemp.
 */
package app.device;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;

import app.reflect.LogUtils;
import app.reflect.VersionCompat;
import util.FileUtils;

public class TemperatureManager implements VersionCompat{
    /**
     * Rows are {level, upper bound}; getLevel returns the first level whose bound exceeds the
     * cached temperature. For example, 45 is not below 37 or 43 but is below 49, giving level 2.
     */
    private static final int[][] thermalTable = {
            {0, 37},
            {1, 43},
            {2, 49},
            {3, 58},
            {4, 100},
    };
    private static TemperatureManager instance = new TemperatureManager();
    /**
     * Stays -1 until a positive reading arrives; both cached values keep their old value when a
     * read yields zero or fails.
     */
    private double cachedTemp = -1;
    private double lastValidTemp = -1;
    /**
     * Once cleared, readGameTemp stops reading files and returns lastValidTemp for the rest of the
     * instance's life.
     */
    private boolean thermalAvailable = true;
    /**
     * Cleared the first time the game file read returns null; after that only the shell file is
     * read.
     */
    private boolean gameSensorOk = true;
    private final String sensorPath;
    private long lastReadTime;
    private TemperatureManager(){
        if(DeviceInfo.isSamsung && !VersionCompat.isAtLeastSdk(Build.VERSION_CODES.Q)){
            sensorPath = "/sys/class/hwmon/hwmon1/temp1_input";
        }else{
            // May be null; readTemp then returns cachedTemp without reading anything.
            sensorPath = findThermalPath();
        }
    }

    static TemperatureManager getInstance(){
        return instance;
    }

    private String findThermalPath() {
        File file = new File("/sys/class/thermal/");
        if(!file.isDirectory()){
            return null;
        }
        // listFiles can return null on an I/O or permission failure, which is handled below.
        File[] thermalDirs = file.listFiles(f -> f.isDirectory());
        if(thermalDirs == null || thermalDirs.length == 0){
            LogUtils.logInfo("TemperatureManager", "directory access permission err");
            return null;
        }
        for (int i = 0; i < thermalDirs.length; i++){
            File dir = thermalDirs[i];
            final String dirPath = dir.getAbsolutePath();
            String content = FileUtils.readFile(String.format("%s/type", dirPath));
            // matches requires the whole content to equal one alternative; the first matching zone
            // in listing order is used, and that order is not defined.
            if (content != null && content.matches("case_therm|board_therm|quiet_therm|mtktsAP|quiet-therm-adc|skin-therm|ap_ntc")) {
                LogUtils.logDebugFormat("TemperatureManager", "Index: %d, path: %s", i, dirPath+"/temp");
                return dirPath+"/temp";
            }
        }
        return null;
    }

    synchronized double getTemp(int pos){
        // Position 1 selects the tshell reading; any other value delegates to DeviceInfo.
        if(pos == 1){
            return readGameTemp();
        }
        return DeviceInfo.getTemperature();
    }
    synchronized double readGameTemp(){
        if (!thermalAvailable) {
            return lastValidTemp;
        }
        String temp;
        if(gameSensorOk){
            temp = FileUtils.readFile("/sys/class/tshell/tshell_game");
            if (temp == null) {
                gameSensorOk = false;
                temp = FileUtils.readFile("/sys/class/tshell/tshell_shell");
            }
        }else{
            temp = FileUtils.readFile("/sys/class/tshell/tshell_shell");
        }
        if(temp == null){
            thermalAvailable = false;
            return lastValidTemp;
        }
        // Starting at 0 ignores negative values; if a parse fails partway through, the maximum
        // found so far is kept.
        double max = 0;
        try {
            String[] tempStr = temp.split(",");
            if(tempStr == null || tempStr.length == 0){
                return lastValidTemp;
            }
            for(int i =0; i < tempStr.length; i++){
                Double val = Double.parseDouble(tempStr[i]);
                if(val  > max){
                    max = val;
                }
            }
        }catch (Exception e){
            LogUtils.logError("TemperatureManager", "Get temp failed.", e);
        }
        // Values of 1000 or more are treated as thousandths, so 45300 becomes 45.3; values between
        // 0 and 1000 are taken as they are, and 0 leaves lastValidTemp unchanged.
        if(max >= 1000){
            lastValidTemp = max / 1000;
        }else if(max > 0) {
            lastValidTemp = max;
        }
        return lastValidTemp;
    }

    /**
     * Returns the raw comma-separated parts without parsing them, or null when the file cannot be
     * read.
     */
    synchronized String[] readShellTemps(){
        String temp = FileUtils.readFile("/sys/class/tshell/tshell_shell");
        if(temp == null){
            return null;
        }
        String[] tempStr = null;
        try {
            tempStr = temp.split(",");
            if(tempStr == null || tempStr.length == 0){
                return null;
            }
        }catch (Exception e){
            LogUtils.logError("TemperatureManager", "Get temp failed.", e);
        }
        return tempStr;
    }

    synchronized double readTemp(){
        // Limits sysfs reads to one per 5000 ms of elapsed realtime; lastReadTime starts at 0, so
        // the first call reads.
        if (SystemClock.elapsedRealtime() - lastReadTime < 5*1000) {
            return cachedTemp;
        }
        if(TextUtils.isEmpty(sensorPath)){
            return cachedTemp;
        }
        // The timestamp is set before reading, so a failed read still starts a new five-second
        // window.
        lastReadTime = SystemClock.elapsedRealtime();
        double value = 0;
        String temp = FileUtils.readFile(sensorPath);
        if(temp == null){
            return cachedTemp;
        }
        try {
            value = Double.parseDouble(temp);
        }catch (NumberFormatException e){
            LogUtils.logError("TemperatureManager", "Get temp failed.", e);
        }
        if(value >= 1000){
            cachedTemp =  value / 1000;
        }else if(value > 0) {
            cachedTemp =  value;
        }
        return cachedTemp;
    }
    
    /**
     * Reads no sensor; it uses cachedTemp as readTemp last stored it, so -1 before any read gives
     * level 0, and 100 or more falls through to the last row, level 4.
     */
    int getLevel(){
        for(int[] temp: thermalTable){
            if(cachedTemp < temp[1]){
                return temp[0];
            }
        }
        return thermalTable[thermalTable.length - 1][0];
    }
}
