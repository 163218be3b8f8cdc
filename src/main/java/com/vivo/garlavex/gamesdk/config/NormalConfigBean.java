/*
 * Holds the general configuration that NormalConfigLoader maps from XML: a version, a command list
 * and a system-property list. Each item can be limited to certain devices through optional
 * platform and model strings. Public fields and @Keep let a reflective mapper fill the members by
 * name.
 */
package com.vivo.garlavex.gamesdk.config;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class NormalConfigBean {
    public Normal normal;

    @Override
    public String toString() {
        return "NormalConfigBean{normal=" + this.normal + '}';
    }

    @Keep
    public static class Normal {
        public Cmd cmd;
        public Property prop;
        public int version;

        @Override
        public String toString() {
            // prop is not printed.
            return "Normal{cmd=" + this.cmd + ", version=" + this.version + '}';
        }

        @Keep
        public static class Property {
            public ArrayList<Item> item;

            @Keep
            public static class Item {
                /**
                 * Used as the property name passed to SystemProperties.set.
                 */
                public String key;
                public String model;
                public String platform;
                /**
                 * Starts as an empty string, while the other fields start null.
                 */
                public String value = "";
            }
        }

        @Keep
        public static class Cmd {
            public ArrayList<Item> item;

            @Override
            public String toString() {
                return "Cmd{item=" + this.item + '}';
            }

            @Keep
            public static class Item {
                public String model;
                public String platform;
                /**
                 * Serves both as the text of the command and as the subject of the applicability
                 * check.
                 */
                public String value;
            }
        }
    }
}
