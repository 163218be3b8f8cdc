/*
 * Keeps a per-package interpolation level built from a settings list that is filtered by device
 * model and platform. parseSettings drives one full rebuild: it clears the map, initialises
 * FrameInterpolationConfigManager, adds each matching item, then writes the usable levels to a
 * secure setting as JSON. Lookups read the map under one lock. A package counts only when the
 * interpolation config manager reported support for its level.
 */
package meltelio;

import android.text.TextUtils;

import com.vivo.garlavex.modules.namelist.NameList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.util.FormatUtils;
import app.util.LogUtils;
import evdarix.FrameInterpolationConfigManager;

public class MelteLioInterConfigManager {

    private final Map<String, MelteLioInterGame> configs = new HashMap<>();
    private final Object lock = new Object();
    private boolean loaded = false;
    /**
     * Shared splitter on '-' used by both match methods; each one resets it to an empty string
     * before returning.
     */
    private static final TextUtils.SimpleStringSplitter SPLITTER = new TextUtils.SimpleStringSplitter('-');

    private MelteLioInterConfigManager() {
    }

    private static abstract class InstanceHolder {
        private static final MelteLioInterConfigManager instance = new MelteLioInterConfigManager();

        static MelteLioInterConfigManager getInstance() {
            return instance;
        }
    }

    public static MelteLioInterConfigManager getInstance() {
        return InstanceHolder.getInstance();
    }


    /**
     * An empty list matches every device. Otherwise the list is split on '-' and a trimmed entry
     * must equal the model exactly; the contains check only skips splitting when the model cannot
     * be present. For example, model A1 matches "B2 - A1", but model A does not match "A1-B2".
     */
    private boolean matchesModel(String modelList) {
        if (TextUtils.isEmpty(modelList)) {
            return true;
        }
        if (modelList.contains(DeviceInfo.productModel)) {
            SPLITTER.setString(modelList);
            for (String model : SPLITTER) {
                if (DeviceInfo.productModel.equals(model.trim())) {
                    SPLITTER.setString("");
                    return true;
                }
            }
            SPLITTER.setString("");
        }
        return false;
    }

    private boolean matchesPlatform(String platformList) {
        if (TextUtils.isEmpty(platformList)) {
            return true;
        }
        if (platformList.contains(DeviceInfo.platform)) {
            SPLITTER.setString(platformList);
            for (String platform : SPLITTER) {
                if (DeviceInfo.platform.equals(platform.trim())) {
                    SPLITTER.setString("");
                    return true;
                }
            }
            SPLITTER.setString("");
        }
        return false;
    }

    /**
     * loaded turns true only when the map holds entries, and it is never reset here. Only games
     * with a gear above zero are written, each as an object with pkg and gear, so unsupported
     * packages are left out of the stored array.
     */
    private void persistConfig() {
        JSONArray array = new JSONArray();
        synchronized (this.lock) {
            if (!this.configs.isEmpty()) {
                this.loaded = true;
            }
            for (Map.Entry<String, MelteLioInterGame> entry : this.configs.entrySet()) {
                String key = entry.getKey();
                MelteLioInterGame game = entry.getValue();
                int melteLioTargetLevel = game.getGear();
                if (melteLioTargetLevel <= 0) {
                    continue;
                }
                JSONObject gameJson = new JSONObject();
                try {
                    gameJson.put("pkg", game.pkg);
                    gameJson.put("gear", melteLioTargetLevel);
                } catch (Exception e) {
                    LogUtils.logWarnWithThrowable("MelteLioInterConfigManager", e);
                }
                array.put(gameJson);
            }
        }
        LogUtils.logDebug("MelteLioInterConfigManager", "onConfigUpdate:" + this.configs);
        BaseApplication.putSecureString("key_garlavex_eco_frame_inter", array.toString());
    }

    public void clear() {
        synchronized (this.lock) {
            this.configs.clear();
            this.loaded = false;
        }
    }

    public int getGear(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return 0;
        }
        synchronized (this.lock) {
            MelteLioInterGame item = this.configs.get(pkg);
            if (item == null) {
                return 0;
            }
            return item.getGear();
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * A null or unknown package reports false.
     */
    public boolean isInterpolationSupported(String pkg) {
        boolean supported = false;
        synchronized (this.lock) {
            MelteLioInterGame item = this.configs.get(pkg);
            if (item != null && item.isSupported()) {
                supported = true;
            }
        }
        LogUtils.logDebug("MelteLioInterConfigManager", "isSupportInterpolation " + pkg + " " + supported);
        return supported;
    }

    public void addConfigEntry(String pkg, String config) {
        synchronized (this.lock) {
            // Text that does not parse becomes -10000, so it and any negative value are logged and
            // ignored. Zero is accepted but adds nothing.
            int melteLioTargetLevel = FormatUtils.parseIntOrDefault(config, -10000);

            if (melteLioTargetLevel < 0) {
                LogUtils.logWtf("MelteLioInterConfigManager", "illegal config " + pkg + " " + config);
                return;
            }
            if (!TextUtils.isEmpty(pkg) && melteLioTargetLevel > 0) {
                // pkg may list several packages joined by '|'. Each non-empty name gets its own
                // entry with the same level, and a name seen again replaces the earlier entry.
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
                splitter.setString(pkg);
                for (Object segment : splitter) {

                    String packageName = segment.toString();
                    if (!TextUtils.isEmpty(packageName)) {
                        this.configs.put(packageName, new MelteLioInterGame(packageName, melteLioTargetLevel, FrameInterpolationConfigManager.getInstance().isSupportInterpolation(packageName, melteLioTargetLevel)));
                    }
                }
            }
        }
    }

    public void parseSettings(NameList.Configs.MelteLioInterSettings.List list) {
        LogUtils.logDebug("MelteLioInterConfigManager", "parseMelteLioInterSettings...");
        clear();
        // The interpolation config manager is initialised before entries are added, since each
        // entry asks it whether its level is supported.
        FrameInterpolationConfigManager.getInstance().init();
        for (NameList.Configs.MelteLioInterSettings.List.Item item : list.item) {
            if (matchesModel(item.model) && matchesPlatform(item.platform)) {
                addConfigEntry(item.name, item.value);
            }
        }
        persistConfig();
    }

    public void init() {
    }
}
