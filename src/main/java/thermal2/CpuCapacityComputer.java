/*
 * Estimates how much CPU compute remains under a set of per-policy frequency caps and offline
 * CPUs, as a sum of per-CPU capacity values. load() must run first: it fills the per-CPU maximum
 * frequencies, capacities and CPU-to-policy mapping from CpuTopology, and sums every capacity into
 * the system maximum. computeCapacity() then skips CPUs whose hotplug key is in the offline set
 * and scales each remaining capacity by its policy's cap over its own maximum frequency.
 */
package thermal2;

import app.util.LogUtils;
import cpu.monitor.CpuTopology;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class CpuCapacityComputer {

    private HashMap mCpuMaxFreqs;
    private HashMap mCpuCapacitys;
    private HashMap mAffactCpus;
    private HashMap mCpuPolicies;
    private int[] mTmpCapacity = new int[10];
    private final String mSysCpuCapacityPath = "/sys/devices/system/cpu/cpu%d/cpu_capacity";

    private int mSysCpuCapacityMax = 0;

    public CpuCapacityComputer() {

    }

    /**
     * @return ret 按cpuMaxFreq限制的频率计算的未下线cpu总算力
     */
    public int computeCapacity(int pre, Map cpuMaxFreq, HashSet cpuHotplugState) {
        // Rekeys the caps from CPU-style names to policy names, so a key "cpu4" becomes "policy4"
        // and can be matched against the values of mCpuPolicies.
        Map cpuMaxFreqTmp = new HashMap();
        for (Iterator iter = cpuMaxFreq.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry hashEntry = (Map.Entry) iter.next();
            String clusName = (String) hashEntry.getKey();
            int fre = (int) hashEntry.getValue();
            cpuMaxFreqTmp.put(toPolicyKey(clusName), fre);
        }
        int ret = 0;
        for (Iterator iter = mCpuCapacitys.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry hashEntry = (Map.Entry) iter.next();
            String cpu = (String) hashEntry.getKey();
            int capacity = (int) hashEntry.getValue();
            if (cpuHotplugState.contains(toHotplugKey(cpu))) {
                continue;
            }
            String clus = (String) mCpuPolicies.get(cpu);
            Object maxFreq = cpuMaxFreqTmp.get(clus);
            // CPUs whose policy has no cap keep full capacity. Example: a cap of 1200000 over a
            // maximum of 2400000 on capacity 1024 gives 0.5 * 1024 = 512, computed in float and
            // then truncated toward zero.
            if (maxFreq instanceof Integer)
                capacity = (int) ((
                            (Integer) maxFreq).floatValue() / ((Integer) mCpuMaxFreqs
                        .get(cpu)).intValue() * capacity);
            ret += capacity;
        }
        return ret;
    }

    /**
     * Maps a CPU name to the form used in the offline set, for example "cpu3" to "hotplug_3".
     */
    public String toHotplugKey(String hotplug) {
        return hotplug.replace("cpu", "hotplug_");
    }

    public String toPolicyKey(String policy) {
        return policy.replace("cpu", "policy");
    }

    public int getSysCpuCapacityMax() {
        return mSysCpuCapacityMax;
    }

    public void load() {
        mCpuMaxFreqs = CpuTopology.getCpuMaxFreqs();
        mCpuCapacitys = CpuTopology.getCpuCapacities();
        mAffactCpus = CpuTopology.getAffectedCpusByPolicy();
        mCpuPolicies = CpuTopology.getPolicyByCpu();
        mSysCpuCapacityMax = 0;
        for (Iterator iter = mCpuCapacitys.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry hashEntry = (Map.Entry) iter.next();
            String key = (String) hashEntry.getKey();
            int capacity = (int) hashEntry.getValue();
            mSysCpuCapacityMax += capacity;
        }
        LogUtils.logDebug("CpuCapityComputer", "mCpuMaxFreqs " + mCpuMaxFreqs);

        LogUtils.logDebug("CpuCapityComputer", "mCpuCapacitys " + mCpuCapacitys);

        LogUtils.logDebug("CpuCapityComputer", "mAffactCpus " + mAffactCpus);

        LogUtils.logDebug("CpuCapityComputer", "mSysCpuCapacityMax " + mSysCpuCapacityMax);
    }
}
