/*
 * Parses the preview XML into an AppPreviewBean and picks out two app lists: the model named
 * "common" and the model whose name equals DeviceInfo.productModel. mergeAppLists then combines
 * them, and a device entry replaces every common entry with the same name. It returns null for
 * null input, a missing preview or model section, or an exception during the merge.
 */
package com.vivo.garlavex.modules.apppreview;

import app.device.DeviceInfo;
import app.gamesdk.GameSdkLog;
import app.xmlmap.XmlToObject;

import java.io.InputStream;
import java.util.ArrayList;

public abstract class AppPreviewParser {
    /**
     * @param is 配置文件
     * @return 合并后的配置列表
     */
    public static ArrayList<AppPreviewBean.Preview.Model.App> parseAppList(InputStream is) {
        if (null == is) {
            return null;
        }

        AppPreviewBean appPreviewBean = (AppPreviewBean) new XmlToObject.Builder(is).build()
                .parseObject(AppPreviewBean.class);

        if (appPreviewBean == null || appPreviewBean.preview == null || appPreviewBean.preview.model == null) {
            return null;
        }

        // If several models share the same tag, the last one wins, because each match overwrites
        // the variable.
        int count = appPreviewBean.preview.model.size();

        ArrayList<AppPreviewBean.Preview.Model.App> commonApps = null;
        ArrayList<AppPreviewBean.Preview.Model.App> deviceApps = null;
        String modelTag;
        for (int i = 0; i < count; i++) {
            modelTag = appPreviewBean.preview.model.get(i).name;
            if ("common".equals(modelTag)) {
                commonApps = appPreviewBean.preview.model.get(i).app;
            } else if (DeviceInfo.productModel.equals(modelTag)) {
                deviceApps = appPreviewBean.preview.model.get(i).app;
            }
        }
        return mergeAppLists(commonApps, deviceApps);
    }

    private static ArrayList<AppPreviewBean.Preview.Model.App> mergeAppLists(ArrayList<AppPreviewBean.Preview.Model.App> commonApps,
            ArrayList<AppPreviewBean.Preview.Model.App> deviceApps) {
        GameSdkLog.logDebug("parseResourceControlXml replaceConfig ");
        // When only one list is present, that list is returned as is; when both are absent, the
        // result is null.
        if (null == commonApps) {
            return deviceApps;
        }
        if (null == deviceApps) {
            return commonApps;
        }
        String pkname = null;
        int appCount = deviceApps.size();
        for (int j = 0; j < appCount; j++) {
            // a device entry replaces common entries with the same name
            try {
                pkname = deviceApps.get(j).name;
                // Walks backwards, so removing index i does not shift entries that are still to be
                // checked. For common [A, B, A] and device [A'], index 2 and then index 0 are
                // removed, which gives [B], and A' is then appended to give [B, A'].
                for (int i = commonApps.size() - 1; i >= 0; i--) {
                    if (pkname == null || !pkname.equals(commonApps.get(i).name)) {
                        continue;
                    }
                    commonApps.remove(i);
                }
                // Device entries go at the end, and this list is the one taken from the parsed
                // bean. An entry with a null name is appended without removing anything.
                commonApps.add(deviceApps.get(j));
            } catch (Exception e) {
                // Any exception throws away the whole merge and returns null.
                return null;
            }

        }
        return commonApps;
    }
}
