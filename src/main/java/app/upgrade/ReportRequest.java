/*
 * Base for requests that report events with no callback; its setters default to doing nothing and
 * returning this, so calls can be chained.
 */
package app.upgrade;

import android.content.Context;

public abstract class ReportRequest extends BaseRequest {
    public ReportRequest(UpgradeUrl params) {
        super(params, null);
    }

    /**
     * Passes reportType on as the request's origin, oldVersionCode as targetVerCode and allowOld
     * as option.
     */
    public static ReportRequest create(Context context, String packageName, UpgradeUrl params, int level, int reportType, int oldVersionCode, int allowOld) {
        return new DataBuriedRequest(context, packageName, params, level, reportType, oldVersionCode, allowOld);
    }

    public ReportRequest setDownloadUrl(String download) {
        return this;
    }

    public ReportRequest setFailedType(String FailReason) {
        return this;
    }

    public ReportRequest setReason(String reason) {
        return this;
    }

    public ReportRequest setRequestUrl(String request_url) {
        return this;
    }

    public abstract void setWlanUpgrade(String wlanUpgrade);
}
