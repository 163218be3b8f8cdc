/*
 * Builds report parameters for a request with no result handling: the base constructor passes no
 * callback, and ReportResultListener only logs the reply. The origin value decides which extra
 * fields join the common device, identifier, version and locale fields. The setters store the
 * values those fields read, so they must be called before execute.
 */
package app.upgrade;

import android.content.Context;
import android.os.Build;

import app.install.DeviceIdParams;
import app.install.DeviceInfoUtil;
import app.install.ExtendUtil;
import app.logging.UpgradeLog;
import app.upgrade3.UpgradeManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DataBuriedRequest extends ReportRequest {
   private String appId;
   private Context context;
   private String downloadUrl;
   private String failedType;
   private int level;
   private boolean manual;
   private int option;
   private int origin;
   private String reason;

   private String requestUrl;
   private int targetVerCode;
   private String wlanUpgrade;

   /**
    * Defaults are assigned first and then replaced by the arguments; wlanUpgrade stays empty until
    * setWlanUpgrade is called.
    */
   public DataBuriedRequest(Context context, String appId, final UpgradeUrl params, final int level, final int origin, final int targetVerCode, final int option) {
      super(params);
      this.manual = false;
      this.level = -1;
      this.origin = -1;
      this.targetVerCode = -1;
      this.option = 0;
      this.wlanUpgrade = "";
      this.context = context;
      this.appId = appId;
      this.level = level;
      this.origin = origin;
      this.targetVerCode = targetVerCode;
      this.option = option;
      this.responseHandler = new ReportResultListener(this);
   }

   @Override
   protected final Map getParams() {
      Map params = new HashMap();
      NetParams netParams = new NetParams(this.context, this.appId);
      Map netParamsMap = netParams.fillDeviceInfo(params);
      netParamsMap.put("product", DeviceInfoUtil.getProduct());
      // On API 29 and later, a device outside the overseas region sends the infoProvider's vaid,
      // oaid and aaid directly, while an overseas device sends guid instead. Nothing is added when
      // infoProvider is null, but the IMEI entry is still filled.
      if (Build.VERSION.SDK_INT >= 29) {
         if (UpgradeManager.getInstance().infoProvider == null) {
            UpgradeLog.warnIcu("EnableDataBuried : mAdapterAndroidQ is null ");
         } else {
            boolean isOverseas = ExtendUtil.isOverseas();
            if (!isOverseas) {
               if (UpgradeManager.getInstance().infoProvider != null) {
                  netParamsMap.put("vaid", UpgradeManager.getInstance().infoProvider.getVaid());
                  netParamsMap.put("oaid", UpgradeManager.getInstance().infoProvider.getOaid());
                  netParamsMap.put("aaid", UpgradeManager.getInstance().infoProvider.getAaid());
               } else {
                  UpgradeLog.warnIcu("DeviceIdentifierUtil", "mAdapterAndroidQ is null!");
               }
            } else {
               netParamsMap = DeviceIdParams.putGuid(netParamsMap, "guid");
            }
         }

         netParamsMap = DeviceIdParams.putImei(netParamsMap, this.context);
      } else {
         netParamsMap.put("imei", DeviceInfoUtil.getImei(this.context));
      }

      netParamsMap.put("pkgName", netParams.getPackageName());
      netParamsMap.put("targetVerCode", Integer.toString(this.targetVerCode));
      netParamsMap.put("manual", this.manual ? "1" : "0");
      // option is sent only for origin 116.
      if (this.origin == 116) {
         netParamsMap.put("option", Integer.toString(this.option));
      }

      netParamsMap.put("origin", Integer.toString(this.origin));
      netParamsMap.put("level", Integer.toString(this.level));
      netParamsMap.put("locale", Locale.getDefault().getLanguage());
      netParamsMap.put("country", Locale.getDefault().getCountry());
      netParamsMap.put("countrycode", ExtendUtil.getRegionCode());
      // Each listed origin adds its own failure fields. Any field not set beforehand is null in
      // the map, and buildQuery writes it as the text null, as in failed_type=null. Other origins
      // add none of these fields.
      if (this.origin == 14) {
         netParamsMap.put("wlanUpgrade", this.wlanUpgrade);
      } else if (this.origin == 105) {
         netParamsMap.put("failed_type", this.failedType);
         netParamsMap.put("reason", this.reason);
         netParamsMap.put("request_url", this.requestUrl);
      } else if (this.origin == 106) {
         netParamsMap.put("failed_type", this.failedType);
         netParamsMap.put("reason", this.reason);
         netParamsMap.put("download_url", this.downloadUrl);
      } else if (this.origin == 107) {
         netParamsMap.put("failed_type", this.failedType);
         netParamsMap.put("reason", this.reason);
      }

      Map finalParams = netParams.fillNetworkInfo(netParamsMap);
      return finalParams;
   }

   @Override
   public final void setWlanUpgrade(String DownfileSuccess) {
      this.wlanUpgrade = DownfileSuccess;
   }

   @Override
   public final ReportRequest setDownloadUrl(String download) {
      this.downloadUrl = download;
      return super.setDownloadUrl(download);
   }

   @Override
   public final ReportRequest setFailedType(String FailReason) {
      this.failedType = FailReason;
      return super.setFailedType(FailReason);
   }

   @Override
   public final ReportRequest setReason(String reason) {
      this.reason = reason;
      return super.setReason(reason);
   }

   @Override
   public final ReportRequest setRequestUrl(String request_url) {
      this.requestUrl = request_url;
      return super.setRequestUrl(request_url);
   }
}
