/*
 * Logs a report reply and hands back the raw text unchanged as the parsed result.
 */
package app.upgrade;

import app.logging.UpgradeLog;
import app.upgrade2.ResponseParser;

final class ReportResultListener implements ResponseParser {
   final DataBuriedRequest outer;

   ReportResultListener(DataBuriedRequest outer) {
      this.outer = outer;
   }

   @Override
   public final Object onResult(String result) {
      UpgradeLog.warnIcu("EnableDataBuried", "report result: " + result);
      return result;
   }
}
