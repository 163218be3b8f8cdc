/*
 * Selects the rule set for the current device and converts it into GameRule objects.
 * parseRuleItems calls parseModelRule, which scans every ModelRule. It prefers the last one whose
 * model list names DeviceInfo.productModel, and otherwise falls back to the last model-less one
 * whose platform list names DeviceInfo.platform. Both lists are hyphen-separated and tested with
 * one shared static splitter, which is reset to an empty string after each use.
 */
package com.vivo.garlavex.modules.qega;

import android.text.TextUtils;

import app.device.DeviceInfo;
import app.util.LogUtils;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class QegaConfigParser {

    /**
     * Shared by matchesModel and matchesToken: each one sets it to its input, iterates the tokens,
     * then sets it to an empty string.
     */
    private static final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');

    private static class InstanceHolder {
        private static final QegaConfigParser instance = new QegaConfigParser();

        static QegaConfigParser getInstance() {
            return instance;
        }
    }

    private QegaConfigParser() {
    }

    public static QegaConfigParser getInstance() {
        return QegaConfigParser.InstanceHolder.getInstance();
    }

    /**
     * An empty or null model matches every device. Otherwise a substring test comes before the
     * split: for productModel X1, "X1-X2" splits into "X1" and "X2" and matches, while "X10"
     * passes the substring test but no trimmed token equals "X1", so it fails.
     */
    private boolean matchesModel(String model) {
        if (TextUtils.isEmpty(model)) {
            return true;
        } else {
            if (model.contains(DeviceInfo.productModel)) {
                TextUtils.SimpleStringSplitter split = splitter;
                split.setString(model);

                for (String mod : split) {
                    if (DeviceInfo.productModel.equals(mod.trim())) {
                        splitter.setString("");
                        return true;
                    }
                }

                splitter.setString("");
            }

            return false;
        }
    }

    private boolean matchesPlatform(String platform) {
        return this.matchesToken(platform, -1);
    }

    /**
     * Same hyphen-split test as matchesModel, but compared against DeviceInfo.platform.
     */
    private boolean matchesToken(String token, int orientation) {
        if (TextUtils.isEmpty(token)) {
            return true;
        } else {
            if (token.contains(DeviceInfo.platform)) {
                TextUtils.SimpleStringSplitter splitter = QegaConfigParser.splitter;
                splitter.setString(token);

                for (String plat : splitter) {
                    if (DeviceInfo.platform.equals(plat.trim())) {
                        QegaConfigParser.splitter.setString("");
                        return true;
                    }
                }

                QegaConfigParser.splitter.setString("");
            }

            return false;
        }
    }

    /**
     * A non-empty model makes a rule model-only, so its platform is never checked. Later matches
     * overwrite earlier ones: with rules [model "A-B", model "B", platform "p"] on device model B,
     * the second rule wins. A model match always beats a platform match regardless of order.
     * Returns null for null settings, a null list or no match.
     */
    private QegaConfigBean.Configs.QegaSettings.ModelRule parseModelRule(QegaConfigBean.Configs.QegaSettings qegaSettings) {
        QegaConfigBean.Configs.QegaSettings.ModelRule result = null;
        LogUtils.logDebug("QegaConfigParser", "parseQegaModelRule... " + qegaSettings);
        if (qegaSettings != null && qegaSettings.modelrule != null) {
            QegaConfigBean.Configs.QegaSettings.ModelRule modelRuleResult = null;
            QegaConfigBean.Configs.QegaSettings.ModelRule platformRuleResult = null;

            for (QegaConfigBean.Configs.QegaSettings.ModelRule modelRule : qegaSettings.modelrule) {
                if (!StringUtils.isEmpty(modelRule.model)) {
                    if (this.matchesModel(modelRule.model)) {
                        modelRuleResult = modelRule;
                    }
                } else if (!StringUtils.isEmpty(modelRule.platform) && this.matchesPlatform(modelRule.platform)) {
                    platformRuleResult = modelRule;
                }
            }

            LogUtils.logDebug("QegaConfigParser", "modelRuleResult" + modelRuleResult);
            LogUtils.logDebug("QegaConfigParser", "platformRuleResult" + platformRuleResult);
            if (modelRuleResult != null) {
                result = modelRuleResult;
            } else {
                result = platformRuleResult;
            }

            return result;
        } else {
            LogUtils.logDebug("QegaConfigParser", "parseQegaModelRule...qegaSettings == null || qegaSettings.modelrule == null");
            return result;
        }
    }

    /**
     * Returns null when no rule matches or the matching rule has no items; otherwise returns a
     * HashMap keyed by gameid, where a later item with the same gameid replaces the earlier one.
     * Invalid items are skipped, so an all-invalid list yields an empty map rather than null.
     */
    public Map parseRuleItems(QegaConfigBean.Configs.QegaSettings qegaSettings) {
        QegaConfigBean.Configs.QegaSettings.ModelRule modelRule = this.parseModelRule(qegaSettings);
        if (modelRule != null && modelRule.ruleitem != null) {
            Map rulePars = new HashMap();

            for (QegaConfigBean.Configs.QegaSettings.ModelRule.RuleItem ruleItem : modelRule.ruleitem) {
                if (ruleItem != null && ruleItem.gameid >= 0 && !StringUtils.isEmpty(ruleItem.gameapp)) {
                    QegaAdapteManager.GameRule gameRule = new QegaAdapteManager.GameRule(ruleItem.gameid, ruleItem.gameapp, ruleItem.maxTemperature, ruleItem.maxCurrent, ruleItem.avgCurrent);
                    rulePars.put(gameRule.gameId, gameRule);
                }
            }

            return rulePars;
        } else {
            LogUtils.logDebug("QegaConfigParser", "noAnyRule just return");
            return null;
        }
    }

}
