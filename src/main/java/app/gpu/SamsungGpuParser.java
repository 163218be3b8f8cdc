/*
 * Reads GPU state from a Mali device directory under /sys/devices/platform, found at construction,
 * and derives the dvfs_table, clock and utilization paths from it. When no directory is found the
 * paths stay null and isUnsupported reports true, so the base getters return before any update
 * hook reads a null path. Readings pass through FormatUtils with 3.
 */
package app.gpu;

import android.text.TextUtils;

import app.fileio.FileUtils;
import app.util.ArrayUtils;
import app.reflect.FormatUtils;
import app.util.LogUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

class SamsungGpuParser extends GpuParser {

    private String dvfsTablePath = null;
    private String clockPath = null;
    private String utilizationPath = null;
    private final static Pattern allocatedMemPattern =
            Pattern.compile("(?<=Total allocated memory: )[0-9]+", Pattern.CASE_INSENSITIVE);

    SamsungGpuParser() {
        LogUtils.logInfo("GpuParserFactory", "Init samsung gpu parser.");
        final String rootDir = findMaliRootDir();
        if (TextUtils.isEmpty(rootDir)) {
            LogUtils.logWarn("GpuParserFactory", "Can not read gpu info, rootDir empty.");
            return;
        }
        if (new File(rootDir).isDirectory()) {
            dvfsTablePath = rootDir + "/dvfs_table";
            clockPath = rootDir + "/clock";
            utilizationPath = rootDir + "/utilization";
        } else {
            LogUtils.logWarn("GpuParserFactory", "Can not read gpu info, maybe permission error.");
        }
    }

    @Override
    public boolean isUnsupported() {
        // Only utilizationPath is checked, since the constructor sets the three paths together.
        return utilizationPath == null;
    }

    private static String findMaliRootDir() {
        final File fileNodes[] = new File("/sys/devices/platform").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (ArrayUtils.isObjectArrayEmpty(fileNodes)) {
            LogUtils.logWarn("GpuParserFactory", "Can not read gpu info, maybe permission error.");
            return null;
        }
        for (File fileNode : fileNodes) {
            // Names are lowercased with Locale.US and must be hex digits, then any one character,
            // then "mali". The first match in listFiles order wins.
            if (fileNode.getName().toLowerCase(Locale.US).matches("[0-9a-f]+.mali"))
                return fileNode.getAbsolutePath();
        }
        return null;
    }

    @Override
    protected void updateFreq() {
        final String output = FileUtils.readFirstLine(clockPath);
        if (output == null) return;
        try {
            final int ratio = Integer.parseInt(output);
            // A zero or negative clock reading is ignored, and the previous freq is kept.
            if (ratio <= 0) return;
            freq = FormatUtils.shiftDecimal(ratio, 3);
        } catch (NumberFormatException e) {
            LogUtils.logError("GpuParserFactory", "updateFreq", e);
        }
    }

    @Override
    protected void updateFreqLevels() {
        final String output = FileUtils.readFirstLine(dvfsTablePath);
        if (output == null) return;
        // Values split on whitespace are sorted here, then handed to setLevels, which reduces more
        // than ten to ten.
        final int[] numbers = FormatUtils.splitToIntArray(output, "\\s+", 3);
        Arrays.sort(numbers);
        setLevels(numbers);
    }

    @Override
    protected void updateLoad() {
        final String output = FileUtils.readFirstLine(utilizationPath);
        if (output == null) return;
        try {
            // The whole first line must be a plain integer; anything else is logged and load is
            // left unchanged.
            load = Integer.parseInt(output);
        } catch (NumberFormatException e) {
            LogUtils.logError("GpuParserFactory", "updateLoad", e);
        }
    }

}
