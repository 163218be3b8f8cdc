/*
 * Stores one game's frame interpolation settings: package, label, channel, index, SDK flag, boost
 * and power-saving FrameRateValues lists, and a tip map keyed by game fps. hasValues reports
 * support for a mode by whether the matching list has entries, and FrameInterGamesInfo matches
 * games through getPkgName.
 */
package evdarix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FrameInterSupportGame {
    private String channel;
    private List<FrameRateValues> boostFrameValues;
    private int id;
    private int index;
    private List<FrameRateValues> optiPowerValues;
    private Map<Integer, Map<String, String>> frameRateTips;
    private String label;
    private String pkgName;
    private boolean supportSDK;

    /**
     * The lists and map are stored as given. The first list becomes boostFrameValues and the
     * second optiPowerValues, an order that both readGame and create rely on.
     */
    public FrameInterSupportGame(String str, String str2, String str3, int i, boolean z, List<FrameRateValues> list, List<FrameRateValues> list2, Map<Integer, Map<String, String>> map) {
        this.pkgName = str;
        this.label = str2;
        this.channel = str3;
        this.index = i;
        this.supportSDK = z;
        this.boostFrameValues = list;
        this.optiPowerValues = list2;
        this.frameRateTips = map;
    }

    /**
     * Builds a game with channel "#", supportSDK true and no tip map. The first FrameRateValues
     * goes into the boost list and the second into the power-saving list, and a null argument
     * leaves its list empty rather than null. For example, create(p, l, -1, null, v) gives
     * hasValues(3) false and hasValues(4) true.
     */
    public static FrameInterSupportGame create(String str, String str2, int i, FrameRateValues frameRateValues, FrameRateValues frameRateValues2) {
        ArrayList arrayList = new ArrayList();
        if (frameRateValues != null) {
            arrayList.add(frameRateValues);
        }
        ArrayList arrayList2 = new ArrayList();
        if (frameRateValues2 != null) {
            arrayList2.add(frameRateValues2);
        }
        return new FrameInterSupportGame(str, str2, "#", i, true, arrayList, arrayList2, null);
    }

    public String getPkgName() {
        return this.pkgName;
    }

    // Mode 4 needs power-saving values, mode 3 needs boost values; other modes are unsupported.
    public synchronized boolean hasValues(int i) {
        // A null list counts the same as an empty one, and both give false.
        if (i == 4) {
            List<FrameRateValues> list = this.optiPowerValues;
            if (list == null || list.size() <= 0) {
                return false;
            }
        } else if (i == 3) {
            List<FrameRateValues> list2 = this.boostFrameValues;
            if (list2 == null || list2.size() <= 0) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FrameInterSupportGame{id=");
        sb.append(this.id);
        sb.append(", pkgName='");
        sb.append(this.pkgName);
        sb.append('\'');
        sb.append(", label='");
        sb.append(this.label);
        sb.append('\'');
        sb.append(", channel='");
        sb.append(this.channel);
        sb.append('\'');
        sb.append(", index=");
        sb.append(this.index);
        sb.append(", supportSDK=");
        sb.append(this.supportSDK);
        sb.append(", boostFrameValues=");
        sb.append(this.boostFrameValues);
        sb.append(", optiPowerValues=");
        sb.append(this.optiPowerValues);
        sb.append(", frameRateTip=");
        sb.append(this.frameRateTips);
        sb.append('}');
        return sb.toString();
    }
}
