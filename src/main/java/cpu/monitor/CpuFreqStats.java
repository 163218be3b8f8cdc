/*
 * Collects cpufreq time_in_state tables from sysfs and subtracts two such snapshots. The directory
 * names under the cpufreq root are listed once, when the class loads, and every later read reuses
 * them. readTimeInStateAll maps each directory to a table keyed by the first token of each line,
 * with the second token as the value. diffTimeInState takes two of those results and gives the
 * per-key change between them.
 */
package cpu.monitor;

import android.support.annotation.Nullable;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.fileio.FileUtils;

public class CpuFreqStats {

    /**
     * Null when the cpufreq directory can't be listed, which makes readTimeInStateAll return null
     * for the life of the process.
     */
    private static final HashSet<String> cpuDirNames = listCpuDirs();

    @Nullable
    public static HashMap<String, HashMap<String, Integer>> diffTimeInState(@Nullable HashMap<String, HashMap<String, Integer>> start, @Nullable HashMap<String, HashMap<String, Integer>> end) {
        // A missing snapshot gives null rather than an empty map.
        if (start == null || end == null) {
            return null;
        }
        HashMap<String, HashMap<String, Integer>> stats = new HashMap<String, HashMap<String, Integer>>();
        // Only directories and keys present in both snapshots appear, as end minus start: start
        // {f:100} and end {f:160} give {f:60}. A shared directory with no shared keys still gets
        // an empty inner map.
        for (Map.Entry<String, HashMap<String, Integer>> entry : start.entrySet()) {
            HashMap<String, Integer> value = end.get(entry.getKey());
            if (value == null) {
                continue;
            }
            HashMap<String, Integer> stat = new HashMap<String, Integer>();
            for (Map.Entry<String, Integer> innerEntry : entry.getValue().entrySet()) {
                Integer innerValue = value.get(innerEntry.getKey());
                if (innerValue == null) {
                    continue;
                }
                stat.put(innerEntry.getKey(), innerValue - innerEntry.getValue());
            }
            stats.put(entry.getKey(), stat);
        }
        return stats;
    }

    @Nullable
    private static HashSet<String> listCpuDirs() {
        // File.listFiles returns null when the path is not a listable directory.
        File[] dirs = new File("/sys/devices/system/cpu/cpufreq").listFiles();
        if (dirs == null) {
            return null;
        }
        HashSet<String> names = new HashSet<String>();
        for (File dir : dirs) {
            names.add(dir.getName());
        }
        return names;
    }

    @Nullable
    public static HashMap<String, HashMap<String, Integer>> readTimeInStateAll() {
        if (cpuDirNames == null) {
            return null;
        }
        HashMap<String, HashMap<String, Integer>> values = new HashMap<String, HashMap<String, Integer>>();
        for (String dirName : cpuDirNames) {
            String file = String.format(Locale.US, "/sys/devices/system/cpu/cpufreq/%s/stats/time_in_state", dirName);
            List<String> lines = FileUtils.readLines(file);
            // An unreadable file drops that directory from the result instead of failing the whole
            // read.
            if (lines == null) {
                continue;
            }
            HashMap<String, Integer> value = new HashMap<String, Integer>();
            for (String line : lines) {
                // Lines that are not exactly two space-separated tokens are skipped. A non-numeric
                // second token throws NumberFormatException out of the method.
                String[] items = line.split(" ");
                if (items.length != 2) {
                    continue;
                }
                value.put(items[0], Integer.parseInt(items[1]));
            }
            values.put(dirName, value);
        }
        return values;
    }
}
