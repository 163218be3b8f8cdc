/*
 * Reads an integer from a sysfs notification file and maps it to a level through a threshold
 * table; -1 means the file was unreadable, unparsable, or no threshold matched.
 */
package cpu.monitor;

import app.fileio.FileUtils;
import app.util.SdkChecks;

public abstract class CpuCapLevel implements SdkChecks
{
  private static final int[][] levelTable = {
    {
      0,
      850 }, { 1, 700 }, { 2, 600 }, { 3, 0 } };

  public static int readCpuCapNotif()
  {
    String notifStr = FileUtils.readFirstLine("/sys/rsc/cpucap_notif");
    if (notifStr == null)
      return -1;
    try
    {
      return Integer.parseInt(notifStr);
    } catch (Exception ignored) {
    }
    return -1;
  }

  public static int getCpuLevel() {
    int notif = readCpuCapNotif();
    if (notif == -1)
      return -1;
    int[][] table = levelTable;
    int count = table.length;
    // The first row whose threshold is below notif wins: 800 gives 1, 650 gives 2, and 0 gives -1.
    for (int j = 0; j < count; j++) {
      int[] metrics = table[j];
      if (notif > metrics[1])
        return metrics[0];
    }
    return -1;
  }
}
