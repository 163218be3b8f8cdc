/*
 * Holds the scene-control configuration that SceneConfigParser maps from XML. The root element
 * gwcontrol carries a version and a list of models. Each model holds per-package scenes, and each
 * scene holds subscene, thread-command and process-command lists. Every class is @Keep and exposes
 * public fields, so a reflective mapper can set members by name without accessors. Field
 * initializers give the values a new instance holds before any mapping.
 */
package com.vivo.garlavex.gamesdk.config;

import android.support.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

@Keep
public class GameSceneBean {
    /**
     * Binds the gwcontrol element to this field under a different Java name.
     */
    @JSONField(name = "gwcontrol")
    public Performance performance;

    @Override
    public String toString() {
        return "GameSceneBean{performance=" + this.performance + '}';
    }

    @Keep
    public static class Performance {
        /**
         * The parser keeps only models whose name matches this device. Among matching models,
         * later entries can replace earlier ones.
         */
        public ArrayList<Model> model;
        public int version;

        @Override
        public String toString() {
            return "Performance{model=" + this.model + ", version=" + this.version + '}';
        }

        @Keep
        public static class Model {
            /**
             * Compared for exact equality with Build.MODEL, then DeviceInfo.platform, then
             * DeviceInfo.productModel.
             */
            public String name;
            public ArrayList<Scene> scene;
            /**
             * An optional '|'-separated list of SDK integers, such as "30|31". When present, the
             * model applies only if DeviceInfo.sdkVersion equals one of the entries.
             */
            public String sdk;

            @Override
            public String toString() {
                return "Model{name='" + this.name + "'" + ", scene=" + this.scene + '}';
            }

            @Keep
            public static class Scene {
                public String adjustsubname = "-1";
                public boolean allowLoad = true;
                public String cmd;
                public int flag;
                public boolean isGame;
                public String isInputNeedControl;
                /**
                 * May join several packages with '|'. For example, "a|b" becomes two Scene copies
                 * named "a" and "b", and replaceConfig matches overrides on this value.
                 */
                public String packageName;
                public Processcmd processcmd;
                public ArrayList<Subscene> subscene;
                public Threadcmd threadcmd;
                public boolean useShellTemp;

                @Override
                public String toString() {
                    // threadcmd and processcmd are not printed.
                    return "Scene{packageName='" + this.packageName + "', isGame=" + this.isGame + ", useShellTemp=" + this.useShellTemp + ", isInputNeedControl=" + this.isInputNeedControl + ", cmd='" + this.cmd + "', flag='" + this.flag + "'" + ", subscene=" + this.subscene + ", adjustsubname=" + this.adjustsubname + ", allowLoad=" + this.allowLoad + '}';
                }

                @Keep
                public static class Subscene {
                    @JSONField(name = "cmd")
                    public String mCmd;
                    public int[] miniConfig;
                    public int[] perfConfig;
                    /**
                     * The XML element is spelled SubSceneName, capitalised, unlike the other
                     * elements.
                     */
                    @JSONField(name = "SubSceneName")
                    public String sceneName;
                    /**
                     * temp, quality and ultraLoad start at -1, and mode at the string "-1", so an
                     * instance with nothing set reads -1 rather than 0.
                     */
                    public double temp = -1.0d;
                    public int colddelay;
                    public int hotdelay;
                    public int[] heavyConfig;
                    public int[] heavyFocus;
                    public ArrayList<Item> item;
                    public String mode = "-1";
                    public Proplist proplist;
                    public int quality = -1;
                    public int ultraLoad = -1;
                    public boolean disableMonsterPlus;

                    @Override
                    public String toString() {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Subscene{sceneName='");
                        sb.append(this.sceneName);
                        sb.append("mCmd=");
                        sb.append(this.mCmd);
                        sb.append("perfConfig=");
                        // StringBuilder.append(Object) prints an int array as its type and
                        // identity hash, not its elements. The fields are also appended with no
                        // separators.
                        sb.append(this.perfConfig);
                        sb.append("miniConfig=");
                        sb.append(this.miniConfig);
                        sb.append("quality=");
                        sb.append(this.quality);
                        sb.append("mode=");
                        sb.append(this.mode);
                        sb.append("temp=");
                        sb.append(this.temp);
                        sb.append("ultraLoad=");
                        sb.append(this.ultraLoad);
                        sb.append("colddelay=");
                        sb.append(this.colddelay);
                        sb.append("hotdelay=");
                        sb.append(this.hotdelay);
                        sb.append("item=");
                        ArrayList<Item> arrayList = this.item;
                        sb.append(arrayList == null ? "null" : arrayList.toString());
                        sb.append('}');
                        return sb.toString();
                    }

                    @Keep
                    public static class Item {
                        public String fd;
                        /**
                         * flag starts at -1, pn at the literal text "null" and svalue empty. fd,
                         * type and value start as null.
                         */
                        public int flag = -1;
                        public String pn = "null";
                        public String svalue = "";
                        public String type;
                        public String value;

                        @Override
                        public String toString() {
                            return "Item{fd='" + this.fd + "', value='" + this.value + "', type='" + this.type + "', flag='" + this.flag + "', pn='" + this.pn + "'" + ", svalue='" + this.svalue + '\'' + '}';
                        }
                    }

                    @Keep
                    public static class Proplist {
                        public ArrayList<Prop> prop;

                        @Keep
                        public static class Prop {
                            public String name;
                            public String value;

                            @Override
                            public String toString() {
                                return "Prop{name='" + this.name + "', value='" + this.value + "'}";
                            }
                        }
                    }
                }

                @Keep
                public static class Threadcmd {
                    public ArrayList<Item> item;

                    @Keep
                    public static class Item {
                        public String cmd;
                        public String mcmd = "";
                        public String output;
                        public String pName;
                        /**
                         * rt starts false and mcmd starts empty, while every other string starts
                         * null.
                         */
                        public boolean rt = false;
                        public String scene;
                        public String stname;
                        public String tName;

                        @Override
                        public String toString() {
                            return "ThreadcmdItem{cmd='" + this.cmd + "', output='" + this.output + "', scene='" + this.scene + "', tName='" + this.tName + "', mcmd='" + this.mcmd + "', stname='" + this.stname + "'" + ", pName='" + this.pName + "', rt='" + this.rt + "'" + '}';
                        }
                    }
                }

                @Keep
                public static class Processcmd {
                    public ArrayList<Item> item;

                    @Keep
                    public static class Item {
                        public String cmd;
                        public String output;
                        public String scene;

                        @Override
                        public String toString() {
                            return "ProcesscmdItem{cmd='" + this.cmd + "', output='" + this.output + "', scene='" + this.scene + "'}";
                        }
                    }
                }
            }
        }
    }
}
