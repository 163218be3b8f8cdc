/*
 * Non-instantiable holder for an FtTelephony factory; as shown, both the private constructor and
 * getFtTelephony throw IllegalAccessError on every call.
 */
package android.telephony;

import android.content.Context;
import android.support.annotation.Keep;

@Keep public class FtTelephonyAdapter {
  private FtTelephonyAdapter() {
    throw new IllegalAccessError("Just a Stub");
  }

  public static FtTelephony getFtTelephony(Context context) {
    throw new IllegalAccessError("Just a Stub");
  }
}
