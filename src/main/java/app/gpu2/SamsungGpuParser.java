/*
 * Finds a Mali GPU directory under /sys/devices/platform at construction, then reads its clock,
 * DVFS table and utilization files into the inherited freq, level and load fields. The three paths
 * are set together only when that directory is found and is a directory, so a null utilizationPath
 * marks the whole parser unavailable. Each update reads the first line of one file and keeps the
 * previous value on missing or unparsable input.
 */
package app.gpu2;

import android.text.TextUtils;

import app.fileio.FileUtils;
import app.util.ArrayUtils;
import app.util.FormatUtils;
import app.util.LogUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

class SamsungGpuParser extends GpuLoadParser {
    private static final String TAG = "GpuParserFactory";

    SamsungGpuParser() {
        LogUtils.logInfo(TAG, "Init samsung gpu parser.");

        // The path fields below have "= null" initializers, but Java runs instance initializers
        // before the constructor body, so the assignments made here are not overwritten.
        String rootDir = findMaliDirectory();
        if (TextUtils.isEmpty(rootDir)) {
            LogUtils.logWarn(TAG, "Can not read gpu info, rootDir empty.");
            return;
        }

        boolean isDir = new File(rootDir).isDirectory();
        if (isDir) {
            dvfsTablePath = rootDir + "/dvfs_table";
            clockPath = rootDir + "/clock";
            utilizationPath = rootDir + "/utilization";
        } else {
            LogUtils.logWarn(TAG, "Can not read gpu info, maybe permission error.");
        }
    }

    private static final Pattern allocatedPattern = Pattern.compile("(?<=Total allocated memory: )[0-9]+", Pattern.CASE_INSENSITIVE);
    private String dvfsTablePath = null;
    private String clockPath = null;
    private String utilizationPath = null;

    /**
     * Returns the absolute path of the first subdirectory whose lower-cased name is hex digits,
     * then any single character, then "mali", for example "13000000.mali". It returns null when
     * the listing fails or nothing matches. listFiles gives no fixed order, so with several
     * matches the choice is not guaranteed.
     */
    private static String findMaliDirectory() {
        File[] files = new File("/sys/devices/platform").listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        // listFiles returns null when the directory can't be listed, and this check stops the loop
        // below from running on that result.
        if (ArrayUtils.isObjectArrayEmpty(files)) {
            LogUtils.logWarn(TAG, "Can not read gpu info, maybe permission error.");
            return null;
        }
        for (File file : files) {
            if (file.getName().toLowerCase(Locale.US).matches("[0-9a-f]+.mali")) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    @Override
    public boolean isUnavailable() { return utilizationPath == null; }

    @Override
    protected void updateFreq() {
        String string = FileUtils.readFirstLine(clockPath);
        if (string == null) return;

        try {
            int value = Integer.parseInt(string);
            // Zero or negative clock readings are skipped, so freq keeps its last accepted value.
            if (value <= 0) return;
            freq = FormatUtils.scaleDown(value, 3);
        } catch (NumberFormatException e) {
            LogUtils.logError(TAG, "updateFreq", e);
        }
    }

    @Override
    protected void updateFreqLevels() {
        String dvfsTable = FileUtils.readFirstLine(dvfsTablePath);
        if (dvfsTable == null) return;
        int[] freqLevels = FormatUtils.splitToIntArray(dvfsTable, "\\s+", 3);
        // Sorted ascending in place, so applyFreqLevels gets levels from lowest to highest
        // whatever order the table lists them in.
        Arrays.sort(freqLevels);
        applyFreqLevels(freqLevels);
    }

    @Override
    protected void updateLoad() {
        String string = FileUtils.readFirstLine(utilizationPath);
        if (string == null) return;
        try {
            // Utilization is taken as a bare integer, unlike the Qcom "<load> %" format. Trailing
            // text fails the parse and is logged, leaving load as it was.
            load = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            LogUtils.logError(TAG, "updateLoad", e);
        }
    }
}
