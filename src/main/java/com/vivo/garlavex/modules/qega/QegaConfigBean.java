/*
 * Mirrors the qega_config.xml structure that QegaAdapteManager hands to XmlToObject: configs, then
 * qegaSettings with a version and a list of model rules, each holding a model, a platform and rule
 * items. QegaConfigParser picks one model rule and turns its items into GameRule objects, and the
 * toString methods feed its debug logs.
 */
package com.vivo.garlavex.modules.qega;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class QegaConfigBean {
    public Configs configs;
    @Keep

    public static class Configs {
        public QegaSettings qegaSettings;
        @Keep

        public static class QegaSettings {
            public int version;
            public ArrayList<ModelRule> modelrule;
            @Keep

            public static class ModelRule {
                public String model;
                public String platform;
                public ArrayList<RuleItem> ruleitem;

                @Override
                public String toString() {
                    return "ModelRule{" +
                            "model='" + model + '\'' +
                            ", platform='" + platform + '\'' +
                            ", ruleitem=" + ruleitem +
                            '}';
                }

                @Keep
                public static class RuleItem {
                    /**
                     * QegaConfigParser drops items that are null, have a negative gameid or have
                     * an empty gameapp, and keys the rest by gameid.
                     */
                    public int gameid;
                    public String gameapp;
                    public int maxTemperature;
                    public int maxCurrent;
                    public int avgCurrent;

                    @Override
                    public String toString() {
                        return "RuleItem{" +
                                "gameid=" + gameid +
                                ", gameapp='" + gameapp + '\'' +
                                ", maxTemperature='" + maxTemperature + '\'' +
                                ", maxCurrent='" + maxCurrent + '\'' +
                                ", avgCurrent='" + avgCurrent + '\'' +
                                '}';
                    }
                }
            }
        }
    }
}
