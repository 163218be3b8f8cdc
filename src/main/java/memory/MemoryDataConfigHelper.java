/*
 * Lays out a fixed set of integer slots in shared memory and answers JSON queries about them. The
 * singleton's constructor calls reload, which clears the map, places slots end to end through
 * allocateConfig, and then passes each slot to MemoryShareHelper.attachSharedMemoryConfig.
 * getDataInfo serialises the requested slots, keyed by their numbers, into one JSON object. The
 * configs map also serves as the lock for both loading and reading.
 */
package memory;

import com.vivo.garlavex.gamesdk.vapt.MemoryShareHelper;

import app.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryDataConfigHelper {

    /**
     * Key to slot; a HashMap, so iteration order is not the order of allocation.
     */
    private Map<Integer, MemoryDataBean> configs = new HashMap<>();
    /**
     * Running byte offset where the next slot will start.
     */
    private int allocatedSize = 0;

    private MemoryDataConfigHelper() {
        reload();
    }

    private void reload() {
        synchronized (configs) {
            configs.clear();
            allocatedSize = 0;
            // Each of these 14 calls appends a 4-byte int slot at offsets 0, 4, up to 52, leaving
            // allocatedSize at 56.
            allocateConfig(10411, "temp", "int", 100, 0);
            allocateConfig(10412, "temp", "int", 100, 0);
            allocateConfig(10413, "temp", "int", 100, 0);
            allocateConfig(10414, "temp", "int", 100, 0);
            allocateConfig(10416, "temp", "int", 100, 0);
            allocateConfig(10302, "temp", "int", 100, 0);
            allocateConfig(10301, "temp", "int", 100, 0);
            allocateConfig(10303, "temp", "int", 100, 0);
            allocateConfig(10001, "temp", "int", 100, 0);
            allocateConfig(10002, "temp", "int", 100, 0);
            allocateConfig(10003, "temp", "int", 100, 0);
            allocateConfig(10201, "temp", "int", 100, 0);
            allocateConfig(10202, "temp", "int", 100, 0);
            allocateConfig(10203, "temp", "int", 100, 0);
            // Attached only after the whole map is built; offsets are already fixed, so the
            // HashMap's order does not matter.
            for (Map.Entry<Integer, MemoryDataBean> entry : configs.entrySet()) {
                MemoryDataBean bean = entry.getValue();
                MemoryShareHelper.get().attachSharedMemoryConfig(bean.key, bean.name, bean.type, bean.start, bean.length, bean.maximum, bean.minimum);
            }
        }
    }

    /**
     * Length comes from the type: 4 for int, 1 for boolean, 2 for string.
     */
    private void allocateConfig(int key, String name, String type, int max, int min) {
        int length = 0;
        switch (type) {
            case "int":
                length = 4;
                break;
            case "boolean":
                length = 1;
                break;
            case "string":
                length = 2;
                break;
        }
        // An unknown type is logged and skipped without advancing the offset, so later slots leave
        // no gap.
        if (length <= 0) {
            LogUtils.logDebug("MemoryDataConfigHelper", "allocDataConfig failed");
            return;
        }

        // The slot starts at the current offset; for example, the third int slot gets start 8, and
        // the offset moves to 12.
        MemoryDataBean bean = MemoryDataBean.create(key, name, allocatedSize, length, type, max, min);
        allocatedSize += length;
        configs.put(key, bean);
    }

    /**
     * The key is left out because the caller uses it as the property name; on a JSONException,
     * whatever fields were already added are returned.
     */
    private JSONObject toJson(MemoryDataBean bean) {
        JSONObject valueJsonObj = new JSONObject();
        try {
            valueJsonObj.put("name", bean.name);
            valueJsonObj.put("start", bean.start);
            valueJsonObj.put("length", bean.length);
            valueJsonObj.put("type", bean.type);
            valueJsonObj.put("maximum", bean.maximum);
            valueJsonObj.put("minimum", bean.minimum);
        } catch (JSONException e) {
            LogUtils.logDebug("MemoryDataConfigHelper", "createJSONObj failed e = " + e.getMessage());
        }

        return valueJsonObj;
    }

    public static MemoryDataConfigHelper getInstance() {
        return MemoryConfigHolder.getInstance();
    }

    /**
     * Returns "" when all is false and keyArray is null or empty, or when no slots exist. all
     * takes precedence over keyArray. Unknown keys are skipped, so the result can be "{}"; for
     * example, keys {10411, 99} yield only an entry for 10411 with start 0 and length 4.
     */
    public String getDataInfo(int[] keyArray, boolean all) {
        JSONObject dataIdJsonObj;

        if (all || (keyArray != null && keyArray.length > 0)) {

            String entryKey;
            JSONObject valueJsonObj;
            synchronized (configs) {
                if (configs.size() <= 0) {
                    return "";
                }
                dataIdJsonObj = new JSONObject();
                if (all) {
                    for (Map.Entry<Integer, MemoryDataBean> entry : configs.entrySet()) {
                        entryKey = Integer.toString(entry.getKey());
                        valueJsonObj = toJson(entry.getValue());
                        try {
                            dataIdJsonObj.put(entryKey, valueJsonObj);
                        } catch (JSONException e) {
                            LogUtils.logDebug("MemoryDataConfigHelper", "getAllDataInfo putvalue failed e = "
                                    + e.getMessage());
                        }
                    }
                } else {

                    for (int key : keyArray) {
                        MemoryDataBean bean = configs.get(key);
                        if (bean != null) {
                            valueJsonObj = toJson(bean);
                            try {
                                dataIdJsonObj.put(Integer.toString(key), valueJsonObj);
                            } catch (JSONException e) {
                                LogUtils.logDebug("MemoryDataConfigHelper", "getAllDataInfo putvalue failed e = "
                                        + e.getMessage());
                            }
                        }
                    }
                }
            }
            // The finished object is turned into a string after the lock is released.
            return dataIdJsonObj.toString();
        } else {
            return "";
        }
    }

    private abstract static class MemoryConfigHolder {
        private static final MemoryDataConfigHelper INSTANCE = new MemoryDataConfigHelper();

        static MemoryDataConfigHelper getInstance() {
            return INSTANCE;
        }
    }


}
