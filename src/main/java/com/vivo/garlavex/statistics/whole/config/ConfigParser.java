/*
 * Keeps per-tag on/off switches from a watched XML config file and answers isOpen queries. After
 * register, updates to that file are parsed into a ConfigBean and applied, while scene callbacks
 * track packages in runningGames. While that set is non-empty, a new tag list is held in
 * pendingTags and applied once the set empties. The switches, the set and the pending list are
 * changed and read under the instance lock.
 */
package com.vivo.garlavex.statistics.whole.config;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.ArrayMap;

import app.config2.ConfigManager;
import app.io.StreamCloser;
import app.statlog.StatLog;
import app.xmlmap.XmlToObject;
import scene.SceneBean;
import scene.SceneListenerManager;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parser for each switches.
 */
public class ConfigParser implements ConfigManager.ConfigListener, SceneListenerManager.SceneListener {
    /**
     * Maps tag name to content value; applyTags replaces the whole map.
     */
    private final Map<String, Integer> tagSwitches = new ArrayMap<>(17);
    private final Set<String> runningGames = new HashSet<>();
    /**
     * Only the latest deferred tag list is kept; a newer config overwrites an older pending one.
     */
    private List<ConfigBean.Item.Tag> pendingTags;
    private static ConfigParser INSTANCE = new ConfigParser();

    private ConfigParser() {

    }

    public static ConfigParser getInstance() {
        return INSTANCE;
    }

    private void applyTags(List<ConfigBean.Item.Tag> tags) {
        // Clearing first means tags missing from the new list fall back to isOpen's default
        // instead of keeping old values.
        tagSwitches.clear();
        for (ConfigBean.Item.Tag tag : tags) {
            tagSwitches.put(tag.name, tag.content);
        }
    }

    private synchronized void applyConfig(ConfigBean configBean) {
        if (configBean == null || configBean.item == null) {
            StatLog.logInfoFormatted("ConfigParser", "ConfigBean or Item is null.");
        } else {
            List<ConfigBean.Item.Tag> tags = configBean.item.tags;
            // A config without tags leaves the current switches and any pending list unchanged.
            if (tags == null) {
                StatLog.logInfoFormatted("ConfigParser", "Switches is null, following the previous configuration.");
            } else {
                if (runningGames.size() > 0) {
                    StatLog.logInfoFormatted("ConfigParser",
                            "There're some games running when config changed. Wait game over to try again.");
                    pendingTags = tags;
                } else {
                    StatLog.logInfoFormatted("ConfigParser", "No game running, start updating.");
                    applyTags(tags);
                }
            }
        }
    }

    private synchronized void applyPendingConfig() {
        // Nothing is applied until every tracked package has left and a list is pending.
        if (runningGames.size() > 0 || pendingTags == null) {
            StatLog.logInfoFormatted("ConfigParser",
                    "There're some games running when scene changed. Wait game over to try again.");
        } else {
            StatLog.logInfoFormatted("ConfigParser", "No game running when scene changed, start updating.");
            applyTags(pendingTags);
            pendingTags = null;
        }
    }

    public void register() {
        SceneListenerManager.getInstance().registerListener(this);
        ConfigManager.getInstance().registerListener("com_vivo_gw_big_data_control.xml", this);
    }

    @Override
    public void onSceneChanged(String pkgName, int uid, SceneBean sceneBean) {
        int scene = sceneBean.getScene();
        // Scene 1 adds the package; scenes 3 and 5 remove it and retry the pending config; other
        // scenes are ignored. Because runningGames is a set, a package added twice counts once.
        switch (scene) {
            case 3:
            case 5:
                synchronized (this) {
                    runningGames.remove(pkgName);
                }
                applyPendingConfig();
                break;
            case 1:
                synchronized (this) {
                    runningGames.add(pkgName);
                }
                break;
            default:
        }
    }

    @Override
    public void onConfigChanged(String fileName, int uid, InputStream ins) {
        // Only the matching file with a stream is parsed; other names or a null stream are logged
        // and the stream is handed to StreamCloser.
        if ("com_vivo_gw_big_data_control.xml".equals(fileName) && ins != null) {
            XmlToObject parser = new XmlToObject.Builder(ins).build();
            ConfigBean bean = parser.parseAs(ConfigBean.class);
            applyConfig(bean);
        } else {
            StatLog.logDebugFormatted("ConfigParser",
                    fileName + " is not part of this module or file is null.");
            StreamCloser.close(ins);
        }
    }

    @Keep
    public boolean isOpen(@NonNull String tag) {
        return isOpen(tag, 1);
    }

    @SuppressWarnings("WeakerAccess")
    @Keep
    public synchronized boolean isOpen(@NonNull String tag, int defaultValue) {
        // E.g. content 0 gives false and 1 gives true, and a tag absent from the config uses
        // defaultValue, so the one-argument form returns true.
        Integer result = tagSwitches.get(tag);
        if (result == null) {
            result = defaultValue;
        }
        return result == 1;
    }
}
