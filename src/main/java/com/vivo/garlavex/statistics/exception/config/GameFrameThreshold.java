/*
 * Object tree that the threshold XML is parsed into. A ThresholdControl holds a version and a list
 * of platforms; each platform names a device model and its scenes, and each scene names a package
 * and its list of fps_level/value subscenes. FrameThresholdParser walks this tree to build its
 * per-package map, and below the root it reads only modelName, packageName and subscene. Every
 * class is marked Keep so code shrinking does not remove or rename it.
 */
package com.vivo.garlavex.statistics.exception.config;

import android.support.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

@Keep
public class GameFrameThreshold {
    /**
     * fastjson uses the name dropframecontrol for this field, not the Java name.
     */
    @JSONField(name = "dropframecontrol")
    public ThresholdControl thresholdcontrol;

    @Override
    public String toString() {
        return "GameFrameThreshold{" +
                "ThresholdControl=" + thresholdcontrol +
                '}';
    }

    @Keep
    public static class ThresholdControl {
        /**
         * A null list makes FrameThresholdParser reject the whole config.
         */
        public ArrayList<PlatForm> platform;
        public int version;

        @Override
        public String toString() {
            return "ThresholdControl{" +
                    "platform=" + platform +
                    ", version=" + version +
                    '}';
        }

        @Keep
        public static class PlatForm {
            public String name;
            /**
             * Must equal DeviceInfo.productModel exactly for this platform's scenes to be used.
             */
            public String modelName;
            public ArrayList<Scene> scene;

            @Override
            public String toString() {
                return "PlatForm{" +
                        "name='" + name + '\'' +
                        "modelName='" + modelName + '\'' +
                        ", scene=" + scene +
                        '}';
            }

            @Keep
            public static class Scene {
                public String packageName;
                public ArrayList<Subscene> subscene;

                @Override
                public String toString() {
                    return "Scene{" +
                            "packageName='" + packageName + '\'' +
                            ", subscene=" + subscene +
                            '}';
                }

                @Keep
                public static class Subscene {
                    @JSONField(name = "fps_level")
                    public int fps_level;
                    @JSONField(name = "value")
                    public int value;

                    @Override
                    public String toString() {
                        return "Subscene{" +
                                "fps_level='" + fps_level +
                                ", value=" + value +
                                '}';
                    }
                }
            }
        }
    }
}
