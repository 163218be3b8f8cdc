/*
 * Abstract per-slot IMEI lookup, with slot indices 0 and 1 kept as non-final statics.
 */
package android.telephony;

import android.support.annotation.Keep;

@Keep public abstract class FtTelephony {
  public static int SIM_SLOT_2 = 1;
  public static int SIM_SLOT_1 = 0;

  public abstract String getImei(int slotId);
}
