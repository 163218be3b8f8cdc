/*
 * Receives the multi-window configuration XML from ConfigManager, turns it into a
 * GameMultiWinConfigBean and passes the entries that fit this device to four entry managers.
 * loadConfig registers the singleton as the listener and registers or initialises those managers;
 * onConfigLoaded then runs on each delivery. The policy-group list is replaced first and kept as
 * shared state, so the settings sections that follow resolve their usepolicy ids against it. Each
 * section keeps its own last-applied version and is cleared and refilled only when a strictly
 * newer version arrives.
 */
package com.vivo.garlavex.modules.sched.config;

import android.text.TextUtils;

import app.config.ConfigManager;
import app.device.DeviceInfo;
import game.limit.GameBattleLimit;
import game.live.GarvaVexManager;
import app.util.LogUtils;
import app.util.SdkChecks;
import app.util.StringUtils;
import braroria.BraroRiaCallPolicyManager;
import app.xmlmap.XmlToObject;

import java.io.InputStream;
import java.util.ArrayList;

public class GameMultiWinConfigManager implements ConfigManager.ConfigListener, SdkChecks {
    /**
     * Eagerly built singleton. All version counters and the policy list live on this one object
     * across deliveries.
     */
    private static final GameMultiWinConfigManager instance = new GameMultiWinConfigManager();
    /**
     * Last applied version per section, starting at -1 so that a section with version 0 is applied
     * on the first delivery.
     */
    private int policyVersion = -1;
    private int liveVersion = -1;
    private int videoCallVersion = -1;
    private int videoVersion = -1;
    private int limitVersion = -1;

    /**
     * One splitter is shared by matchesModel and matchesPlatform, and each use resets it to an
     * empty string before returning.
     */
    private static final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');
    /**
     * Raw list read by findPolicyGroup. onConfigLoaded swaps in the parsed policygroup list, which
     * may be null; findPolicyGroup then finds nothing.
     */
    public ArrayList policyGroups = new ArrayList<GameMultiWinConfigBean.Configs.PolicyDefine.PolicyGroup>();

    private GameMultiWinConfigManager() {
    }
    public static GameMultiWinConfigManager getInstance() {
        return instance;
    }

    /**
     * Linear search that returns the first group whose id equals the given id. A null id, a null
     * list or no match all give null, and the parse methods pass that null on to the entry
     * managers unchanged.
     */
    private GameMultiWinConfigBean.Configs.PolicyDefine.PolicyGroup findPolicyGroup(String id) {
        if (policyGroups != null && id != null) {
            for (GameMultiWinConfigBean.Configs.PolicyDefine.PolicyGroup group : (ArrayList<GameMultiWinConfigBean.Configs.PolicyDefine.PolicyGroup>) policyGroups) {
                if (id.equals(group.id)) {
                    return group;
                }
            }
        }
        return null;
    }

    // An empty list matches every device; otherwise the '-' separated list must contain this model.
    private boolean matchesModel(String model) {
        if (TextUtils.isEmpty(model)) {
            return true;
        }
        // The contains test is only a quick filter. "AB12" contains "AB1", so the split below
        // compares each trimmed piece exactly: with list "AB12-CD3" and model "AB1" no piece is
        // equal, and the result is false.
        if (model.contains(DeviceInfo.productModel)) {
            splitter.setString(model);
            for (String m : splitter) {
                if (DeviceInfo.productModel.equals(m.trim())) {
                    // Resetting before returning leaves the shared splitter empty for the next
                    // call, whichever method makes it.
                    splitter.setString("");
                    return true;
                }
            }
            splitter.setString("");
        }
        return false;
    }

    // An empty list matches every device; otherwise the '-' separated list must contain this platform.
    private boolean matchesPlatform(String platform) {
        if (TextUtils.isEmpty(platform)) {
            return true;
        }
        // Works like matchesModel but against DeviceInfo.platform. Split pieces never contain a
        // dash, so a platform value that holds one can never match.
        if (platform.contains(DeviceInfo.platform)) {
            splitter.setString(platform);
            for (String m : splitter) {
                if (DeviceInfo.platform.equals(m.trim())) {
                    splitter.setString("");
                    return true;
                }
            }
            splitter.setString("");
        }
        return false;
    }

    /**
     * Entries with no minimum (0, the bean default, or a negative value) fit every device.
     * Otherwise the device SDK must be at least the entry's: sdk 30 on a device at 29 gives false.
     */
    private boolean isSdkSupported(int sdk) {
        if (sdk <= 0) {
            return true;
        }
        return sdk <= DeviceInfo.sdkVersion;
    }

    /**
     * Clears the battle-limit entries first, so a newer section with no modelrule or no matching
     * entry leaves that manager empty rather than holding the old entries.
     */
    private void parseGameLimitSettings(GameMultiWinConfigBean.Configs.GameLimitSettings multiSettings) {
        GameBattleLimit.getInstance().clearEntries();
        ArrayList<GameMultiWinConfigBean.Configs.GameLimitSettings.ModelRule> modelrules = multiSettings.modelrule;
        LogUtils.logDebug("GameMultiWinConfig", "parseGameLimitSettings = " + modelrules);
        if (modelrules != null) {
            GameMultiWinConfigBean.Configs.GameLimitSettings.ModelRule matchRule = null;
            GameMultiWinConfigBean.Configs.GameLimitSettings.ModelRule matchRulePlatform = null;
            // Example: entries [platform "p1-p2", model "M7-M8", platform "p2"] on model M8 with
            // platform p2. The first entry sets the platform candidate; the second matches by
            // model, and the loop breaks before the third, so the model entry is used. On model M9
            // the second is skipped, the third overwrites the candidate, and the last platform
            // match wins.
            for (int i = 0; i < modelrules.size(); i++) {
                if (isSdkSupported(modelrules.get(i).sdk)) {
                    // A non-empty model decides alone. If it does not list this device, the entry
                    // is skipped even when its platform would match.
                    if (!StringUtils.isEmpty(modelrules.get(i).model)) {
                        if (matchesModel(modelrules.get(i).model)) {
                            matchRule = modelrules.get(i);
                            break;
                        }
                    } else if (!StringUtils.isEmpty(modelrules.get(i).platform) && matchesPlatform(modelrules.get(i).platform)) {
                        matchRulePlatform = modelrules.get(i);
                    }
                }
            }
            // A model match takes precedence over a platform match.
            if (matchRule != null) {
                matchRulePlatform = matchRule;
            }
            if (matchRulePlatform != null) {
                ArrayList<GameMultiWinConfigBean.Configs.GameLimitSettings.ModelRule.Rule> ruleArrayList = matchRulePlatform.rule;
                if (ruleArrayList != null) {
                    for (GameMultiWinConfigBean.Configs.GameLimitSettings.ModelRule.Rule item : ruleArrayList) {
                       // Each rule of the chosen entry becomes one entry. A usepolicy that names
                       // no group still adds the entry, with a null group.
                       GameBattleLimit.getInstance().addEntry(item.app, item.gameapp, findPolicyGroup(item.usepolicy));
                    }
                }
            }
        }
    }

    private void parseGarvaVexSettings(GameMultiWinConfigBean.Configs.GarvaVexSettings multiSettings) {
        // Same selection and clearing as parseGameLimitSettings, feeding game.live.GarvaVexManager.
        GarvaVexManager.getInstance().clearEntries();
        ArrayList<GameMultiWinConfigBean.Configs.GarvaVexSettings.ModelRule> modelrules = multiSettings.modelrule;
        LogUtils.logDebug("GameMultiWinConfig", "parseGarvaVexSettings = " + modelrules);
        if (modelrules != null) {
            GameMultiWinConfigBean.Configs.GarvaVexSettings.ModelRule matchRule = null;
            GameMultiWinConfigBean.Configs.GarvaVexSettings.ModelRule matchRulePlatform = null;
            for (int i = 0; i < modelrules.size(); i++) {
                if (isSdkSupported(modelrules.get(i).sdk)) {
                    if (!StringUtils.isEmpty(modelrules.get(i).model)) {
                        if (matchesModel(modelrules.get(i).model)) {
                            matchRule = modelrules.get(i);
                            break;
                        }
                    } else if (!StringUtils.isEmpty(modelrules.get(i).platform) && matchesPlatform(modelrules.get(i).platform)) {
                        matchRulePlatform = modelrules.get(i);
                    }
                }
            }
            if (matchRule != null) {
                matchRulePlatform = matchRule;
            }
            if (matchRulePlatform != null) {
                ArrayList<GameMultiWinConfigBean.Configs.GarvaVexSettings.ModelRule.Rule> ruleArrayList = matchRulePlatform.rule;
                if (ruleArrayList != null) {
                    for (GameMultiWinConfigBean.Configs.GarvaVexSettings.ModelRule.Rule item : ruleArrayList) {
                        GarvaVexManager.getInstance().addEntry(item.liveapp, item.gameapp, findPolicyGroup(item.usepolicy));
                    }
                }
            }
        }
    }

    private void parseBraroRiaCallSettings(GameMultiWinConfigBean.Configs.BraroRiaCallSettings multiSettings) {
        // Same selection and clearing as parseGameLimitSettings, feeding
        // BraroRiaCallPolicyManager.
        BraroRiaCallPolicyManager.getInstance().clearEntries();
        ArrayList<GameMultiWinConfigBean.Configs.BraroRiaCallSettings.ModelRule> modelrules = multiSettings.modelrule;
        LogUtils.logDebug("GameMultiWinConfig", "parseBraroRiaCallSettings = " + modelrules);
        if (modelrules != null) {
            GameMultiWinConfigBean.Configs.BraroRiaCallSettings.ModelRule matchRule = null;
            GameMultiWinConfigBean.Configs.BraroRiaCallSettings.ModelRule matchRulePlatform = null;
            for (int i = 0; i < modelrules.size(); i++) {
                if (isSdkSupported(modelrules.get(i).sdk)) {
                    if (!StringUtils.isEmpty(modelrules.get(i).model)) {
                        if (matchesModel(modelrules.get(i).model)) {
                            matchRule = modelrules.get(i);
                            break;
                        }
                    } else if (!StringUtils.isEmpty(modelrules.get(i).platform) && matchesPlatform(modelrules.get(i).platform)) {
                        matchRulePlatform = modelrules.get(i);
                    }
                }
            }
            if (matchRule != null) {
                matchRulePlatform = matchRule;
            }
            if (matchRulePlatform != null) {
                ArrayList<GameMultiWinConfigBean.Configs.BraroRiaCallSettings.ModelRule.Rule> ruleArrayList = matchRulePlatform.rule;
                if (ruleArrayList != null) {
                    for (GameMultiWinConfigBean.Configs.BraroRiaCallSettings.ModelRule.Rule item : ruleArrayList) {
                        BraroRiaCallPolicyManager.getInstance().addEntry(item.videocallapp, item.gameapp, findPolicyGroup(item.usepolicy));
                    }
                }
            }
        }
    }

    private void parseBraroRiaSettings(GameMultiWinConfigBean.Configs.BraroRiaSettings multiSettings) {
        // Same selection and clearing as parseGameLimitSettings, feeding garvavex.GarvaVexManager.
        garvavex.GarvaVexManager.getInstance().clearEntries();
        ArrayList<GameMultiWinConfigBean.Configs.BraroRiaSettings.ModelRule> modelrules = multiSettings.modelrule;
        LogUtils.logDebug("GameMultiWinConfig", "parseBraroRiaSettings = " + modelrules);
        if (modelrules != null) {
            GameMultiWinConfigBean.Configs.BraroRiaSettings.ModelRule matchRule = null;
            GameMultiWinConfigBean.Configs.BraroRiaSettings.ModelRule matchRulePlatform = null;
            for (int i = 0; i < modelrules.size(); i++) {
                if (isSdkSupported(modelrules.get(i).sdk)) {
                    if (!StringUtils.isEmpty(modelrules.get(i).model)) {
                        if (matchesModel(modelrules.get(i).model)) {
                            matchRule = modelrules.get(i);
                            break;
                        }
                    } else if (!StringUtils.isEmpty(modelrules.get(i).platform) && matchesPlatform(modelrules.get(i).platform)) {
                        matchRulePlatform = modelrules.get(i);
                    }
                }
            }
            if (matchRule != null) {
                matchRulePlatform = matchRule;
            }
            if (matchRulePlatform != null) {
                ArrayList<GameMultiWinConfigBean.Configs.BraroRiaSettings.ModelRule.Rule> ruleArrayList = matchRulePlatform.rule;
                if (ruleArrayList != null) {
                    for (GameMultiWinConfigBean.Configs.BraroRiaSettings.ModelRule.Rule item : ruleArrayList) {
                        garvavex.GarvaVexManager.getInstance().addEntry(item.videoapp, item.gameapp, findPolicyGroup(item.usepolicy));
                    }
                }
            }
        }
    }

    @Override
    public void onConfigLoaded(String configFileId, int status, InputStream stream) {
        // A null stream means there is nothing to parse; all current entries and versions stay as
        // they were.
        if (stream == null) {
            return ;
        }

        XmlToObject xmlToObject = new XmlToObject.Builder(stream).build();
        GameMultiWinConfigBean gameMultiWinConfig = (GameMultiWinConfigBean) xmlToObject.parseObject(GameMultiWinConfigBean.class);

        // A failed or empty parse is ignored in the same way, before any section is touched.
        if (gameMultiWinConfig == null || gameMultiWinConfig.configs == null) {
            return;
        }
        // Each section is applied only when its version is newer than the last one applied.
        if (gameMultiWinConfig.configs.policyDefine != null) {
            int version = gameMultiWinConfig.configs.policyDefine.version;
            // Equal versions are skipped too, so delivering the same file again does no work.
            if (version > policyVersion) {
                policyVersion = version;
                if (policyGroups != null) {
                    // The old list object is emptied before the field is pointed elsewhere, so any
                    // other holder of that object sees it empty.
                    policyGroups.clear();
                }
                // This has to run before the settings sections below so that their findPolicyGroup
                // calls see the new groups. If only the settings are newer, they resolve against
                // groups kept from an earlier delivery.
                policyGroups = gameMultiWinConfig.configs.policyDefine.policygroup;
            }
        }
        if (gameMultiWinConfig.configs.garvaVexSettings != null) {
            int version = gameMultiWinConfig.configs.garvaVexSettings.version;
            if (version > liveVersion) {
                liveVersion = version;
                parseGarvaVexSettings(gameMultiWinConfig.configs.garvaVexSettings);
            }
        }
        if (gameMultiWinConfig.configs.braroRiaCallSettings != null) {
            int version = gameMultiWinConfig.configs.braroRiaCallSettings.version;
            if (version > videoCallVersion) {
                videoCallVersion = version;
                parseBraroRiaCallSettings(gameMultiWinConfig.configs.braroRiaCallSettings);
            }
        }
        if (gameMultiWinConfig.configs.braroRiaSettings != null) {
            int version = gameMultiWinConfig.configs.braroRiaSettings.version;
            if (version > videoVersion) {
                videoVersion = version;
                parseBraroRiaSettings(gameMultiWinConfig.configs.braroRiaSettings);
            }
        }
        // Sections are independent: a newer game-limit version is applied even when every other
        // section in the same file is older.
        if (gameMultiWinConfig.configs.gameLimitSettings != null) {
            int version = gameMultiWinConfig.configs.gameLimitSettings.version;
            if (version > limitVersion) {
                limitVersion = version;
                parseGameLimitSettings(gameMultiWinConfig.configs.gameLimitSettings);
            }
        }
    }

    /**
     * Registers for game_multiwin_config.xml and prepares the four managers whose entries
     * onConfigLoaded later clears and refills.
     */
    public void loadConfig() {
        ConfigManager.getInstance().register("game_multiwin_config.xml", this);
        garvavex.GarvaVexManager.getInstance().register();
        GarvaVexManager.getInstance().register();
        BraroRiaCallPolicyManager.getInstance().init();
        GameBattleLimit.getInstance().register();
    }
}
