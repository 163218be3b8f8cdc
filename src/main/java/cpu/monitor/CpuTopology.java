/*
 * Reads CPU topology from sysfs. The policy directory names and the cpuN directory names are each
 * listed once when the class loads and kept in static sets, null when the parent directory cannot
 * be listed. Each public getter then rereads the matching per-policy or per-CPU file on every call
 * and returns a fresh map, treating a null set as empty and leaving out entries whose file is
 * empty or unparsable.
 */
package cpu.monitor;

import app.util.StringUtils;

import app.fileio.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class CpuTopology
{
  /**
   * Static fields initialize in declaration order, so policyDirs is filled before cpuDirs; both
   * stay fixed for the life of the process.
   */
  private static final HashSet policyDirs = listPolicyDirs();
  private static final HashSet cpuDirs = listCpuDirs();

  public static HashMap getAffectedCpusByPolicy() {
    HashMap policyCpu = new HashMap();
    for (String policy : policyDirs == null ? new HashSet<String>() : (HashSet<String>) policyDirs) {
      String filePath = String.format(Locale.US, "/sys/devices/system/cpu/cpufreq/%s/affected_cpus", new Object[] { policy });
      String strAffectedCpus = FileUtils.readFirstLine(filePath);
      if (!StringUtils.isEmpty(strAffectedCpus)) {
        HashSet affectedCpus = null;
        try {
          // The set exists before parsing starts, so a bad token keeps the ids read before it: "0
          // 1 x" stores {0,1}.
          affectedCpus = new HashSet();
          String[] cpuIds = strAffectedCpus.split(" ");
          if ((cpuIds != null) && (cpuIds.length > 0)) {
            for (String cpuId : cpuIds) {
              affectedCpus.add(Integer.valueOf(Integer.parseInt(cpuId)));
            }
          }
        }
        catch (Exception ignored) {
        }
        if (affectedCpus != null)
          policyCpu.put(policy, affectedCpus);
      }
    }
    return policyCpu;
  }

  public static HashMap getPolicyByCpu() {
    HashMap cpuPolicy = new HashMap();
    for (String policy : policyDirs == null ? new HashSet<String>() : (HashSet<String>) policyDirs) {
      String filePath = String.format(Locale.US, "/sys/devices/system/cpu/cpufreq/%s/affected_cpus", new Object[] { policy });
      String strAffectedCpus = FileUtils.readFirstLine(filePath);
      if (!StringUtils.isEmpty(strAffectedCpus)) {
        try {
          String[] cpuIds = strAffectedCpus.split(" ");
          if ((cpuIds != null) && (cpuIds.length > 0))
            for (String cpuId : cpuIds)
              cpuPolicy.put("cpu" + cpuId, policy);
        }
        catch (Exception ignored)
        {
        }
      }
    }
    return cpuPolicy;
  }

  public static HashMap getCpuCapacities() {
    HashMap cpuCapacities = new HashMap();
    for (String cpu : cpuDirs == null ? new HashSet<String>() : (HashSet<String>) cpuDirs) {
      String filePath = String.format(Locale.US, "/sys/devices/system/cpu/%s/cpu_capacity", new Object[] { cpu });
      String strCapacity = FileUtils.readFirstLine(filePath);
      if (!StringUtils.isEmpty(strCapacity))
        try {
          cpuCapacities.put(cpu, Integer.valueOf(Integer.parseInt(strCapacity)));
        }
        catch (Exception ignored)
        {
        }
    }
    return cpuCapacities;
  }

  public static HashMap getCpuMaxFreqs() {
    HashMap cpuMaxFreqs = new HashMap();
    for (String cpu : cpuDirs == null ? new HashSet<String>() : (HashSet<String>) cpuDirs) {
      String filePath = String.format(Locale.US, "/sys/devices/system/cpu/%s/cpufreq/cpuinfo_max_freq", new Object[] { cpu });
      String strFreq = FileUtils.readFirstLine(filePath);
      if (!StringUtils.isEmpty(strFreq))
        try {
          cpuMaxFreqs.put(cpu, Integer.valueOf(Integer.parseInt(strFreq)));
        }
        catch (Exception ignored)
        {
        }
    }
    return cpuMaxFreqs;
  }

  private static HashSet listCpuDirs() {
    File[] files = new File("/sys/devices/system/cpu").listFiles();
    if (files == null)
      return null;
    HashSet cpuDirs = new HashSet();
    // find matches anywhere in the name, so cpu0 and cpu12 qualify while cpufreq and cpuidle do
    // not.
    Pattern pattern = Pattern.compile("cpu\\d+");
    for (File file : files) {
      String dirName = file.getName();
      if (pattern.matcher(dirName).find())
        cpuDirs.add(dirName);
    }
    return cpuDirs;
  }

  public static HashSet listPolicyDirs() {
    File[] files = new File("/sys/devices/system/cpu/cpufreq").listFiles();
    if (files == null)
      return null;
    HashSet policyDirs = new HashSet();
    for (File file : files) {
      // Any entry whose name begins with policy is kept, file or directory alike.
      if (file.getName().startsWith("policy")) {
        policyDirs.add(file.getName());
      }
    }
    return policyDirs;
  }

  /**
   * Returns the static set itself, not a copy, so callers must not change it.
   */
  public static HashSet getPolicyDirs() {
    return policyDirs;
  }
}
