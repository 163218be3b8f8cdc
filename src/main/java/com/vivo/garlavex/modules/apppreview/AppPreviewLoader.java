/*
 * Registers for the com_vivo_gw_app_preview.xml config with ConfigManager and, when that config
 * arrives, reduces the parsed app entries to a JSON object that maps each app name to its bgcolor.
 * The JSON string is stored in a Bundle under key_preview_setting and handed to RmsManager under
 * key_preview_configs. onConfigLoaded only runs after load has registered this listener.
 */
package com.vivo.garlavex.modules.apppreview;

import android.os.Bundle;

import app.config.ConfigManager;
import app.fileio.IoUtils;

import com.vivo.garlavex.common.RmsManager;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class AppPreviewLoader implements ConfigManager.ConfigListener {
    /**
     * Created eagerly when the class initializes.
     */
    private static AppPreviewLoader instance = new AppPreviewLoader();

    private AppPreviewLoader() {}

    public static AppPreviewLoader getInstance() {
        return instance;
    }

    public void load() {
        ConfigManager.getInstance().register("com_vivo_gw_app_preview.xml", this);
    }

    @Override
    public void onConfigLoaded(String name, int status, InputStream is) {
        // Only a matching name with a non-null stream is parsed. Any other call goes to the else
        // branch.
        if ("com_vivo_gw_app_preview.xml".equals(name) && is != null) {
            ArrayList<AppPreviewBean.Preview.Model.App> mergeApps = AppPreviewParser.parseAppList(is);

            if (mergeApps != null && mergeApps.size() > 0) {
                try {
                    JSONObject previewJson = new JSONObject();
                    for (AppPreviewBean.Preview.Model.App mergeApp : mergeApps) {
                        // Entries that are null or have no name are skipped. If two entries share
                        // a name, the later put overwrites the earlier one.
                        if (mergeApp == null || mergeApp.name == null) {
                            continue;
                        }
                        previewJson.put(mergeApp.name, mergeApp.bgcolor);
                    }
                    Bundle rmsBundle = new Bundle();
                    rmsBundle.putString("key_preview_setting", previewJson.toString());
                    RmsManager.setBundle("key_preview_configs", rmsBundle);
                } catch (Exception e) {
                }
            }
        } else {
            // Closes the stream when the name does not match or the stream is null.
            IoUtils.closeQuietly(is);
        }
    }
}
