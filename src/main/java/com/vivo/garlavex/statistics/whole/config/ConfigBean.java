/*
 * Data model for the switch configuration: an item with a version and a list of tags, each pairing
 * a name with an integer content that ConfigParser reads as a switch value.
 */
package com.vivo.garlavex.statistics.whole.config;

import android.support.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * object, configuration file
 */
@Keep
public class ConfigBean {
    public Item item;

    @Override
    public String toString() {
        return "{item=" + item + "}";
    }

    /**
     * object, item
     */
    @Keep
    public static class Item {
        public int version;
        /**
         * Bound under the name tag rather than the field name.
         */
        @JSONField(name = "tag")
        public List<Tag> tags;

        @Override
        public String toString() {
            return "{version=" + version //
                + ", tag=" + tags + "}";
        }

        /**
         * object, tag
         */
        @Keep
        public static class Tag {
            public String name;
            /**
             * ConfigParser treats only 1 as on.
             */
            public int content;

            @Override
            public String toString() {
                return "{name=" + name //
                    + ", content=" + content + "}";
            }
        }
    }
}
