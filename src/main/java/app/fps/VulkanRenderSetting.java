/*
 * Decides whether a name-list config item targets this device and, if so, sets the HWUI renderer
 * property from the item's drawRtMode. isTargetDevice rejects a null item and SDK levels below 35,
 * then accepts a wildcard model "*", a model list containing this device's model, or a platform
 * list containing this platform, in that order. The first match applies the render mode and
 * returns true. applyRenderMode acts only on "skiavk" or "skiagl" and logs rather than throws on
 * failure.
 */
package app.fps;

import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import app.util.LogUtils;

import com.vivo.garlavex.modules.namelist.NameList;

public abstract class VulkanRenderSetting {
    public static boolean isTargetDevice(NameList.Configs.VspaSettings.List.Item config) {
        if (config == null) {
            LogUtils.logWarn("VulkanGlManagerSetting", "isTargetDevice,item is null,return");
            return false;
        }
        if (Build.VERSION.SDK_INT < 35) {
            LogUtils.logWarn("VulkanGlManagerSetting", "isTargetDevice,SDK_INT=" + Build.VERSION.SDK_INT + ",return");
            return false;
        }
        String model = config.model;
        String platform = config.platform;
        String currentDeviceName = SystemProperties.get("ro.product.model.bbk");
        String currentPlatFromName = SystemProperties.get("ro.vivo.product.platform");

        LogUtils.logDebug("VulkanGlManagerSetting", "isTargetDevice,model=" + model +
                ",platform=" + platform +
                ",currentDeviceName=" + currentDeviceName +
                ",currentPlatFromName=" + currentPlatFromName +
                ",name=" + config.name +
                ",value=" + config.value
        );

        // A "*" model matches every device, whatever the platform fields hold.
        if (!TextUtils.isEmpty(model) && model.equals("*")) {
            applyRenderMode(config.drawRtMode);
            return true;
        }
        if (!TextUtils.isEmpty(model) && !TextUtils.isEmpty(currentDeviceName) &&
                model.contains(currentDeviceName)) {
            applyRenderMode(config.drawRtMode);
            return true;
        }

        if (!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(currentPlatFromName) &&
                platform.contains(currentPlatFromName)) {
            applyRenderMode(config.drawRtMode);
            return true;
        }
        return false;
    }

    private static void applyRenderMode(String drawMode) {
        try {
            if (TextUtils.isEmpty(drawMode)) {
                LogUtils.logDebug("VulkanGlManagerSetting", "setAppRenderThreadForVkOrGl,drawMode is null,return");
                return;
            }

            LogUtils.logDebug("VulkanGlManagerSetting", "setAppRenderThreadForVkOrGl: drawMode=" + drawMode);
            // Any other drawMode leaves the renderer property unchanged; only these two values are
            // written.
            if ("skiavk".equals(drawMode)) {
                SystemProperties.set("debug.hwui.renderer", "skiavk");
            } else if ("skiagl".equals(drawMode)) {
                SystemProperties.set("debug.hwui.renderer", "skiagl");
            }

        } catch (Exception e) {
            LogUtils.logWarn("VulkanGlManagerSetting", "setAppRenderThreadForVkOrGl,e=" + e.getMessage());
        }
    }
}
