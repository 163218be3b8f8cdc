/*
 * Listens for the app preview config file and republishes it to RmsManager. Each update turns the
 * parsed app list into one JSON object mapping app name to bgcolor. That object goes into a Bundle
 * under key_preview_setting, stored as key_preview_configs.
 */
package com.vivo.garlavex.modules.apppreview;

import android.os.Bundle;

import app.config2.ConfigManager;
import com.vivo.garlavex.common.RmsManager;
import util.StreamCloser;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class AppPreviewManager implements ConfigManager.ConfigListener {

    private static AppPreviewManager instance = new AppPreviewManager();

    private AppPreviewManager() {
    }

    public static AppPreviewManager getInstance() {
        return instance;
    }

    public void init() {
        ConfigManager.getInstance().registerListener("com_vivo_gw_app_preview.xml", this);
    }

    @Override
    public void onConfigChanged(String fileName, int version, InputStream in) {
        // Other file names and null streams are closed and ignored.
        if (!"com_vivo_gw_app_preview.xml".equals(fileName) || in == null) {
            StreamCloser.closeQuietly(in);
            return;
        }
        ArrayList<AppPreviewBean.Preview.Model.App> configList = AppPreviewParser.parseAppList(in);
        // A null or empty list stores nothing, so setBundle is not called.
        if (configList != null && configList.size() > 0) {
            // Any exception while building or storing skips the rest, so nothing from this update
            // is stored. For example, apps a with 5 and b with 7 give {"a":5,"b":7}.
            try {
                JSONObject jsonObject = new JSONObject();
                for (AppPreviewBean.Preview.Model.App app : configList) {
                    if (app == null || app.name == null) {
                        continue;
                    }
                    // A repeated name replaces the earlier value.
                    jsonObject.put(app.name, app.bgcolor);
                }
                Bundle bundle = new Bundle();
                bundle.putString("key_preview_setting", jsonObject.toString());
                RmsManager.setBundle("key_preview_configs", bundle);
            } catch (Exception e) {
            }
        }
    }
}
