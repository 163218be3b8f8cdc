/*
 * Picks the system property that holds the region code, depending on SdkChecks.isUnsupported().
 */
package app.device;

import app.util.SdkChecks;

public interface RegionKeys {
  String regionKey = SdkChecks.isUnsupported() ? "ro.product.customize.bbk" : "ro.product.country.region";
}
