/*
 * Object tree that WelvaNexParser fills from XML: a root holding named model entries, each listing
 * games, and each game listing policies. Every level is marked @Keep, so code shrinking neither
 * removes nor renames its public fields.
 */
package com.vivo.garlavex.usercare.config;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class WelvaNexBean {

    public Hang hang;

    @Override
    public String toString() {
        return "WelvaNexBean{" +
                "hang=" + hang +
                '}';
    }

    @Keep
    public static class Hang {

        /**
         * Entries are matched by name in WelvaNexParser: only the entry named "common" and the one
         * equal to the device's product model are used.
         */
        public ArrayList<Model> model;

        public int version;

        @Override
        public String toString() {
            return "Hang{" +
                    "model=" + model +
                    ", version=" + version +
                    '}';
        }

        @Keep
        public static class Model {

            public String name;

            /**
             * Games of this entry; WelvaNexParser returns this list, merged, as its result.
             */
            public ArrayList<Game> game;

            @Override
            public String toString() {
                return "Model{" +
                        "name='" + name + '\'' +
                        ", game=" + game +
                        '}';
            }

            @Keep
            public static class Game {

                /**
                 * Compared with equals when merging, so two entries count as the same game only
                 * when these strings match exactly.
                 */
                public String name;

                public ArrayList<Policy> policy;

                @Override
                public String toString() {
                    return "Pkname{" + "name='" + name + '\'' + ", policy=" + policy + '}';
                }

                @Keep
                public static class Policy {

                    public int type;
                    public String cmd;
                    public String scene;
                    public int times;

                    @Override
                    public String toString() {
                        return "Policy{" +
                                "type=" + type +
                                "cmd=" + cmd +
                                "times=" + times +
                                '}';
                    }
                }
            }
        }
    }
}
