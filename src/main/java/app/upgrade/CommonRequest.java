/*
 * Builds the parameters for a request whose reply UpgradeInfoParser reads, and reports failures
 * through UpgradeManager. getParams layers several groups onto one map: device info from
 * NetParams, a device identifier chosen by platform version and region, stored SIM values, app
 * details and locale. Network info is added last.
 */
package app.upgrade;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import app.install.DeviceIdParams;
import app.install.DeviceInfoUtil;
import app.install.ExtendUtil;
import app.install.Md5Utils2;
import app.install.SettingsUtil;
import app.install.SimInfoUtils;
import app.logging.UpgradeLog;
import app.upgrade2.UpgradeInfoParser;
import app.upgrade3.UpgradeManager;
import upgrade.UpgradeException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CommonRequest extends BaseRequest {
   private static final String TAG = CommonRequest.class.toString();
   private Context context;
   /**
    * No code in this class changes either flag, so requests send manual=0 and supPatch=1.
    */
   private boolean manual = false;
   private boolean supportPatch = true;

   private String appId;
   public CommonRequest(Context context, String appId, UpgradeUrl paramUpgradeUrl, RequestCallback callback) {
      super(paramUpgradeUrl, callback);
      this.context = context;
      this.appId = appId;
      this.responseHandler = new UpgradeInfoParser();
   }

   @Override
   protected final Map getParams() {
      NetParams netParams = new NetParams(this.context, this.appId);
      Map params = netParams.fillDeviceInfo(new HashMap());
      // On API 29 and later, vaid or guid is added only when UpgradeManager has an infoProvider.
      // The IMEI entry is then filled by DeviceIdParams rather than read directly.
      if (Build.VERSION.SDK_INT >= 29) {
         if (UpgradeManager.getInstance().infoProvider == null) {
            UpgradeLog.warnIcu("NetParam : mAdapterAndroidQ is null ");
         } else {
            boolean isOverseas = ExtendUtil.isOverseas();
            if (!isOverseas) {
               params = DeviceIdParams.putVaid(params, "vaid");
            } else {
               params = DeviceIdParams.putGuid(params, "guid");
            }
         }

         params = DeviceIdParams.putImei(params, this.context);
      } else {
         params.put("imei", DeviceInfoUtil.getImei(this.context));
      }

      ContentResolver cr = this.context.getContentResolver();
      String sn1 = SettingsUtil.getString(cr, "sn1");
      String sn2 = SettingsUtil.getString(cr, "sn2");
      // When neither SIM value is stored yet, saveSimInfo runs first so that the reads below can
      // find values.
      if (sn1 == null && sn2 == null) {
         SimInfoUtils.saveSimInfo(this.context);
      }

      // A stored st1 becomes the time elapsed since it: a stored 5000 with elapsedRealtime 65000
      // gives "60000". A stored 0 stays 0, and st2 follows the same rule.
      long sim1 = SimInfoUtils.getSettingLong(this.context, "st1");
      if (sim1 != 0L) {
         sim1 = SystemClock.elapsedRealtime() - sim1;
      }

      params.put("st1", Long.toString(sim1));
      params.put("sn1", SimInfoUtils.getSettingString(this.context, "sn1"));
      sim1 = SimInfoUtils.getSettingLong(this.context, "st2");
      if (sim1 != 0L) {
         sim1 = SystemClock.elapsedRealtime() - sim1;
      }

      params.put("st2", Long.toString(sim1));
      params.put("sn2", SimInfoUtils.getSettingString(this.context, "sn2"));
      params.put("ms", Integer.toString(SettingsUtil.getInt(this.context.getContentResolver(), "ms")));
      params.put("pkgName", netParams.getPackageName());
      params.put("origin", Integer.toString(1));
      params.put("supPatch", this.supportPatch ? "1" : "0");
      String sourceDir = netParams.getSourceDir();
      // An empty or missing source path sends an empty appMd5 instead of a hash.
      params.put("appMd5", TextUtils.isEmpty(sourceDir) ? "" : Md5Utils2.md5OfPath(sourceDir));
      params.put("manual", this.manual ? "1" : "0");
      params.put("locale", Locale.getDefault().getLanguage());
      params.put("country", Locale.getDefault().getCountry());
      params.put("countrycode", ExtendUtil.getRegionCode());
      // Network info goes in last, adding elapsedtime, nt and s to the same map.
      Map appParams = netParams.fillNetworkInfo(params);
      return appParams;
   }

   @Override
   protected final void onError(UpgradeException e, String url) {
      UpgradeManager.getInstance().reportInstallAction(this.context, this.appId, String.valueOf(e.getErrorCode()), e.getMessage(), url);
   }
}
