/*
 * Mirrors the dfps XML config that DfpsManager parses with XmlToObject: a list of device models,
 * each holding packages, each holding rate and quality pairs. The toString methods feed log
 * output.
 */
package com.vivo.garlavex.gamesdk.pem;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class FrameAdjustBean {

    public Dfps dfps;

    @Keep
    public static class Dfps {
        /**
         * One entry per device model; DfpsManager keeps only the one whose name equals
         * DeviceInfo.productModel.
         */
        public ArrayList<Model> model;
        public int version;

        @Keep
        public static class Model {
            public String name;
            public ArrayList<Pkg> pkg;

            @Keep
            public static class Pkg {
                public String pkgName;
                public ArrayList<GameSetting> gSetting;

                @Keep
                public static class GameSetting {

                    /**
                     * DfpsManager.matchDfps compares this with the scene duration and compares
                     * quality with the scene level, and both must be equal.
                     */
                    public int rate;
                    public int quality;

                    @Override
                    public String toString() {
                        return "GameSetting{" +
                                "rate='" + rate + '\'' +
                                ", quality='" + quality + '\'' +
                                '}';
                    }
                }
                @Override
                public String toString() {
                    return "Pkg{" +
                            "pkgName='" + pkgName + '\'' +
                            ", gSetting='" + gSetting + '\'' +
                            '}';
                }
            }

            @Override
            public String toString() {
                return "Model{" +
                        "name='" + name + '\'' +
                        ", pkg=" + pkg +
                        '}';
            }
        }

        @Override
        public String toString() {
            return "{model=" + model +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "FrameAdjustBean{" +
                "dfps=" + dfps +
                '}';
    }
}
