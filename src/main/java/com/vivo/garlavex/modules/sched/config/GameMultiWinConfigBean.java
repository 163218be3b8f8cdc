/*
 * Plain data holders for one XML configuration document, which GameMultiWinConfigManager fills in
 * a single parse call and then reads section by section. Configs holds one policy section and four
 * settings sections. Each settings section carries a version and a list of device-matched
 * ModelRule entries, and each ModelRule carries Rule entries that pair an app with a game app. A
 * Rule names a policy group only through the id string in usepolicy, and PolicyGroup gathers
 * Setting, ProcessCmd and FdCmd lists under that id.
 */
package com.vivo.garlavex.modules.sched.config;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class GameMultiWinConfigBean {

    /**
     * The manager stops when this is null after parsing, so a document without it changes no
     * entries and no versions.
     */
    public Configs configs;

    @Keep
    public static class Configs {

        /**
         * Applied in onConfigLoaded before the four settings sections, so when a newer policy
         * section and a newer settings section arrive in the same file, rule lookups see the new
         * groups.
         */
        public PolicyDefine policyDefine;
        public GarvaVexSettings garvaVexSettings;
        public BraroRiaCallSettings braroRiaCallSettings;
        public BraroRiaSettings braroRiaSettings;
        public GameLimitSettings gameLimitSettings;

        @Keep
        public static class GameLimitSettings {

            /**
             * The manager scans this list in order. The first entry whose model list names this
             * device wins; otherwise the last entry matched by platform alone is used. Entries
             * with neither model nor platform are never picked.
             */
            public ArrayList<ModelRule> modelrule;

            /**
             * Compared with the last version applied for this section; the section is applied only
             * when this value is strictly greater. The manager starts from -1, so a first version
             * of 0 is accepted, and an int the parser never sets stays 0.
             */
            public int version;

            @Keep
            public static class ModelRule {
                /**
                 * Dash-separated list of device model names, such as "A1-B2"; each piece is
                 * trimmed and compared exactly. When this is non-empty, the platform field of the
                 * same entry is not consulted.
                 */
                public String model;
                public String platform;
                /**
                 * Minimum SDK level. 0 or below means no minimum, and an entry above the device's
                 * level is skipped before model or platform is checked.
                 */
                public int sdk = 0;

                public ArrayList<Rule> rule;

                @Override
                public String toString() {
                    return "ModelRule{" +
                            "model='" + model + '\'' +
                            ", platform='" + platform + '\'' +
                            ", rule=" + rule +
                            '}';
                }

                @Keep
                public static class Rule {
                    public String app;
                    /**
                     * Id of a PolicyGroup. The manager resolves it against PolicyGroup.id and
                     * passes null along when no group has this id.
                     */
                    public String usepolicy;
                    public String gameapp;

                    @Override
                    public String toString() {
                        return "Item{" +
                                "app='" + app + '\'' +
                                ", usepolicy='" + usepolicy + '\'' +
                                ", gameapp='" + gameapp + '}';
                    }
                }
            }
        }

        /**
         * Same layout and selection rules as GameLimitSettings; only the first field of Rule
         * differs.
         */
        @Keep
        public static class GarvaVexSettings {

            public ArrayList<ModelRule> modelrule;

            public int version;

            @Keep
            public static class ModelRule {
                public String model;
                public String platform;
                public int sdk = 0;

                public ArrayList<Rule> rule;

                @Override
                public String toString() {
                    return "ModelRule{" +
                            "model='" + model + '\'' +
                            ", platform='" + platform + '\'' +
                            ", rule=" + rule +
                            '}';
                }

                @Keep
                public static class Rule {
                    /**
                     * Passed as the first argument to game.live.GarvaVexManager.addEntry, together
                     * with gameapp.
                     */
                    public String liveapp;
                    public String usepolicy;
                    public String gameapp;

                    @Override
                    public String toString() {
                        return "Item{" +
                                "liveapp='" + liveapp + '\'' +
                                ", usepolicy='" + usepolicy + '\'' +
                                ", gameapp='" + gameapp + '}';
                    }
                }
            }
        }

        /**
         * Same layout and selection rules as GameLimitSettings, with videocallapp as the first
         * field of Rule.
         */
        @Keep
        public static class BraroRiaCallSettings {

            public ArrayList<ModelRule> modelrule;

            public int version;

            @Keep
            public static class ModelRule {
                public String model;
                public String platform;
                public int sdk = 0;

                public ArrayList<Rule> rule;

                @Override
                public String toString() {
                    return "ModelRule{" +
                            "model='" + model + '\'' +
                            ", platform='" + platform + '\'' +
                            ", rule=" + rule +
                            '}';
                }

                @Keep
                public static class Rule {
                    /**
                     * Passed as the first argument to BraroRiaCallPolicyManager.addEntry.
                     */
                    public String videocallapp;
                    public String usepolicy;
                    public String gameapp;

                    @Override
                    public String toString() {
                        return "Item{" +
                                "videocallapp='" + videocallapp + '\'' +
                                ", usepolicy='" + usepolicy + '\'' +
                                ", gameapp='" + gameapp + '}';
                    }
                }
            }
        }

        /**
         * Same layout and selection rules as GameLimitSettings, with videoapp as the first field
         * of Rule.
         */
        @Keep
        public static class BraroRiaSettings {

            public ArrayList<ModelRule> modelrule;

            public int version;

            @Keep
            public static class ModelRule {
                public String model;
                public String platform;
                public int sdk = 0;

                public ArrayList<Rule> rule;

                @Override
                public String toString() {
                    return "ModelRule{" +
                            "model='" + model + '\'' +
                            ", platform='" + platform + '\'' +
                            ", rule=" + rule +
                            '}';
                }

                @Keep
                public static class Rule {
                    /**
                     * Passed as the first argument to garvavex.GarvaVexManager.addEntry.
                     */
                    public String videoapp;
                    public String usepolicy;
                    public String gameapp;

                    @Override
                    public String toString() {
                        return "Item{" +
                                "videoapp='" + videoapp + '\'' +
                                ", usepolicy='" + usepolicy + '\'' +
                                ", gameapp='" + gameapp + '}';
                    }
                }
            }
        }

        @Keep
        public static class PolicyDefine {

            /**
             * Replaces the manager's whole policyGroups list when this section's version is newer.
             * Lookup returns the first group with a matching id, so a later group with a duplicate
             * id is never found.
             */
            public ArrayList<PolicyGroup> policygroup;

            public int version;

            @Keep
            public static class PolicyGroup {

                public String id;

                public ArrayList<Setting> setting;
                public ArrayList<ProcessCmd> processcmd;
                public ArrayList<FdCmd> fdcmd;

                @Keep
                public static class FdCmd {

                    public boolean when;

                    public String type;

                    public String svalue;

                    public String fvalue;

                    public String fd;

                    /**
                     * Holds the four-letter text "null", not a null reference, unless the parser
                     * sets it.
                     */
                    public String pname = "null";
                }

                @Keep
                public static class ProcessCmd {

                    public boolean when;

                    public String cmd;

                    /**
                     * Same default as FdCmd.pname: the text "null" rather than a null reference.
                     */
                    public String pname = "null";

                    public String output;

                    @Override
                    public String toString() {
                        return "ProcessCmd{" +
                                "when='" + when + '\'' +
                                ", cmd='" + cmd + '\'' +
                                ", pname='" + pname + '\'' +
                                ", output='" + output + '\'' +
                                '}';
                    }
                }

                @Keep
                public static class Setting {

                    public boolean when;
                    public String type;
                    public String name;
                    public String value;

                }
            }
        }
    }
}
