/*
 * Applies the general configuration file to the running device. loadConfig registers the eager
 * singleton with ConfigManager under the file name. onConfigLoaded maps the stream into
 * NormalConfigBean, runs each applicable command through RscBooster, then sets each applicable
 * system property. isConfigApplicable decides each item against DeviceInfo.
 */
package com.vivo.garlavex.gamesdk.config;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import app.config.ConfigManager;
import app.device.DeviceInfo;
import app.log.TaggedLog;
import app.shell.RscBooster;
import app.util.VivoPerfHelper;
import app.xmlmap.XmlToObject;

public class NormalConfigLoader implements ConfigManager.ConfigListener {
    private static NormalConfigLoader instance = new NormalConfigLoader();
    private RscBooster resourceManager = RscBooster.getInstance();

    private NormalConfigLoader() {
    }

    public static NormalConfigLoader getInstance() {
        return instance;
    }

    @Override
    public void onConfigLoaded(String str, int i, InputStream inputStream) {
        NormalConfigBean.Normal.Property property;
        NormalConfigBean.Normal.Cmd cmd;
        // A null stream does nothing. Commands are applied before properties, and either step is
        // skipped when its part of the tree is missing.
        if (inputStream != null) {
            NormalConfigBean normalConfigBean = (NormalConfigBean) new XmlToObject.Builder(inputStream).build().parseObject(NormalConfigBean.class);
            if (!(normalConfigBean == null || normalConfigBean.normal == null || (cmd = normalConfigBean.normal.cmd) == null)) {
                applyCmdConfig(cmd.item);
            }
            if (!(normalConfigBean == null || normalConfigBean.normal == null || (property = normalConfigBean.normal.prop) == null)) {
                applyPropConfig(property.item);
            }
        }
    }

    public void loadConfig() {
        ConfigManager.getInstance().register("com_vivo_gw_normal_config.xml", this);
    }

    public void applyCmdConfig(ArrayList<NormalConfigBean.Normal.Cmd.Item> arrayList) {
        if (arrayList != null && arrayList.size() > 0) {
            Iterator<NormalConfigBean.Normal.Cmd.Item> it = arrayList.iterator();
            while (it.hasNext()) {
                NormalConfigBean.Normal.Cmd.Item next = it.next();
                // Because the command text is also the checked subject, an empty command is never
                // run.
                if (isConfigApplicable(next.value, next.platform, next.model)) {
                    this.resourceManager.runCommand(next.value);
                }
            }
        }
    }

    public void applyPropConfig(ArrayList<NormalConfigBean.Normal.Property.Item> arrayList) {
        if (arrayList != null && arrayList.size() > 0) {
            Iterator<NormalConfigBean.Normal.Property.Item> it = arrayList.iterator();
            while (it.hasNext()) {
                NormalConfigBean.Normal.Property.Item next = it.next();
                if (isConfigApplicable(next.key, next.platform, next.model)) {
                    try {
                        // A failure on one key is logged, and the loop goes on to the next key.
                        SystemProperties.set(next.key, next.value);
                    } catch (Exception e) {
                        TaggedLog.debug("NormalConfig", "handlePropConfig:" + e);
                    }
                }
            }
            // Runs once after the loop whenever the list is non-empty, even if no item matched.
            VivoPerfHelper.updateVperfConfig();
        }
    }

    /**
     * Returns false for an empty subject. Otherwise a non-empty platform string must contain
     * DeviceInfo.platform, and a non-empty model string must contain DeviceInfo.productModel, both
     * as substrings. For example, platform "abc|xyz" passes on platform "xyz", and empty platform
     * and model strings match every device.
     */
    private boolean isConfigApplicable(String str, String str2, String str3) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        if (!TextUtils.isEmpty(str2) && !str2.contains(DeviceInfo.platform)) {
            return false;
        }
        if (TextUtils.isEmpty(str3) || str3.contains(DeviceInfo.productModel)) {
            return true;
        }
        return false;
    }
}
