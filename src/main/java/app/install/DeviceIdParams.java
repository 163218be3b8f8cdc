/*
 * Fills a caller's parameter map with device identifiers: the IMEI from the device helper, and the
 * GUID and VAID from the upgrade manager's info provider. Each method writes into the map it is
 * given and returns that same map, so calls can be chained.
 */
package app.install;

import android.content.Context;

import app.logging.UpgradeLog;
import app.upgrade3.UpgradeManager;
import java.util.Map;

/**
 * 向参数表中填入设备标识
 */
public final class DeviceIdParams {

    /**
     * An IMEI that fails the validity check is stored as an empty string, so the "imei" key is
     * always present after this call.
     */
    public static Map putImei(Map localmap, Context mContext) {
        String imei = DeviceInfoUtil.getImei(mContext);
        if (DeviceInfoUtil.isValidImei(imei)) {
            localmap.put("imei", imei);
        } else {
            localmap.put("imei", "");
        }
        return localmap;
    }

    public static Map putGuid(Map localmap, String deviceParamGuid) {
        // With no info provider the map comes back unchanged and the key is not added; only a null
        // GUID from an existing provider writes an empty string.
        if (UpgradeManager.getInstance().infoProvider != null) {
            if (UpgradeManager.getInstance().infoProvider.getGuid() != null) {
                localmap.put(deviceParamGuid, UpgradeManager.getInstance().infoProvider.getGuid());
            } else {
                localmap.put(deviceParamGuid, "");
                UpgradeLog.warnIcu("DeviceIdentifierUtil", "getGuid is null!");
            }
        } else {
            UpgradeLog.warnIcu("DeviceIdentifierUtil", "mAdapterAndroidQ is null!");
        }
        return localmap;
    }

    /**
     * Same rules as putGuid: no provider leaves the map untouched, and a null VAID becomes an
     * empty string under the caller's key.
     */
    public static Map putVaid(Map localmap, String deviceParamVaid) {
        if (UpgradeManager.getInstance().infoProvider != null) {
            if (UpgradeManager.getInstance().infoProvider.getVaid() != null) {
                localmap.put(deviceParamVaid, UpgradeManager.getInstance().infoProvider.getVaid());
            } else {
                localmap.put(deviceParamVaid, "");
                UpgradeLog.warnIcu("DeviceIdentifierUtil", "getVaid is null!");
            }
        } else {
            UpgradeLog.warnIcu("DeviceIdentifierUtil", "mAdapterAndroidQ is null!");
        }
        return localmap;
    }
}
