/*
 * Mirrors the app preview XML config as device models, each holding apps with a background colour.
 * AppPreviewManager reads a list of App from AppPreviewParser.
 */
package com.vivo.garlavex.modules.apppreview;

import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
public class AppPreviewBean {

    public Preview preview;

    @Keep
    public static class Preview {
        public ArrayList<Model> model;
        public int version;

        @Keep
        public static class Model {
            public String name;
            public ArrayList<App> app;

            @Keep
            public static class App {
                /**
                 * Becomes a JSON key in AppPreviewManager; an App with a null name is skipped
                 * there.
                 */
                public String name;
                /**
                 * Stored as the JSON value under the app's name.
                 */
                public int bgcolor;

                @Override
                public String toString() {
                    return "Pkname{" +
                            "name='" + name + '\'' +
                            ", bgcolor=" + bgcolor +
                            '}';
                }
            }

            @Override
            public String toString() {
                return "Model{" +
                        "name='" + name + '\'' +
                        ", game=" + app +
                        '}';
            }
        }

        @Override
        public String toString() {
            return "Preview{" +
                    "model=" + model +
                    ", version=" + version +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "AppPreviewBean{" +
                "preview=" + preview +
                '}';
    }
}
