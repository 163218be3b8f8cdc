/*
 * Turns a JSON upgrade-check response into an AppUpdateInfo whose stat field tells the caller
 * which case occurred. A non-zero retcode gives 300, a missing data object gives 200, and a
 * present one gives 210 with the package, version, download and protocol fields copied in. Parse
 * errors are caught and logged rather than thrown, so parse always returns an object.
 */
package app.upgrade2;

import app.install.JsonUtils;
import app.logging.UpgradeLog;
import update.AppUpdateInfo;

import org.json.JSONObject;

public final class UpgradeInfoParser implements ResponseParser {

    private static AppUpdateInfo parseUpgradeInfo(String responseStr) {
        AppUpdateInfo appUpdateInfo = new AppUpdateInfo();
        try {
            JSONObject jSONObject = new JSONObject(responseStr);
            appUpdateInfo.stat = JsonUtils.getJsonInt("retcode", jSONObject);
            appUpdateInfo.msg = JsonUtils.getJsonString("message", jSONObject);
            UpgradeLog.warnIcu("JsonParseManager", "praseQueryUpgradeData", "state>>", appUpdateInfo.stat);
            // Worked case: a retcode of 5 is logged as 5 and then replaced by 300, and nothing
            // more is read; only a retcode of 0 goes on.
            if (appUpdateInfo.stat != 0) {
                appUpdateInfo.stat = 300;
                UpgradeLog.debugIcu("JsonParseManager",  "praseQueryUpgradeData", "server failed");
                return appUpdateInfo;
            }

            JSONObject data = JsonUtils.getJsonObject("data", jSONObject);
            if (data == null) {
                appUpdateInfo.stat = 200;
                return appUpdateInfo;
            }
            // 210 is set before any field is read, so a failure partway through still reports 210
            // with only the earlier fields filled in.
            appUpdateInfo.stat = 210;
            appUpdateInfo.pkgName = JsonUtils.getJsonString("pkgName", data);
            appUpdateInfo.versionCode = JsonUtils.getJsonInt("versionCode", data);
            appUpdateInfo.versionName = JsonUtils.getJsonString("versionName", data);
            appUpdateInfo.downloadUrl = JsonUtils.getJsonString("downloadUrl", data);
            appUpdateInfo.apkSize = JsonUtils.getJsonInt("apkSize", data);
            appUpdateInfo.apkMd5 = JsonUtils.getJsonString("apkMd5", data);
            appUpdateInfo.level = JsonUtils.getJsonInt("level", data);
            appUpdateInfo.notifyContent = JsonUtils.getJsonString("notifyContent", data);
            // The protocol fields go into reserved1 to reserved4 as code, title, content and url;
            // content goes to reserved3 and title to reserved2, which is not the order of the
            // lines.
            appUpdateInfo.reserved1 = JsonUtils.getJsonIntOrMinusOne("protocolCode", data);
            appUpdateInfo.reserved3 = JsonUtils.getJsonString("protocolContent", data);
            appUpdateInfo.reserved2 = JsonUtils.getJsonString("protocolTitle", data);
            appUpdateInfo.reserved4 = JsonUtils.getJsonString("protocolUrl", data);
        } catch (Exception e) {
            UpgradeLog.debugIcu("JsonParseManager", "parse upgrade info error. " + e.getMessage());
            // Only a stat still at 0 becomes 300, for example when the exception comes after a
            // zero retcode but before 210 is set; a stat of 210 or 300 that is already set is
            // kept.
            if (appUpdateInfo.stat == 0) {
                appUpdateInfo.stat = 300;
            }
        }
        return appUpdateInfo;
    }

    @Override
    public final Object parse(String responseStr) {
        return parseUpgradeInfo(responseStr);
    }
}
