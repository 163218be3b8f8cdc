/*
 * Lazily reads the device IMEI through the FtTelephony adapter and caches it, with an MD5 digest
 * of its UTF-8 bytes, in static fields whose initial placeholder strings mean "not yet known".
 * getHashedId calls getImei, which calls readImei only while the IMEI is still the placeholder.
 */
package device2;

import android.content.Context;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import app.reflect.HashUtil;

public class DeviceIdentifier {

    private static int attempts = 0;
    private static String imei = "000000000000000-default";
    private static String deviceId = "00000000000000000000000000000000";

    public static String getHashedId(Context context) {
        // Once hashing succeeds the placeholder is replaced, so later calls return the cached
        // digest without reading again; if hashing throws, the placeholder is returned and the
        // next call tries again.
        if ("00000000000000000000000000000000".equals(deviceId)) {
            try {
                deviceId = HashUtil.hash(getImei(context).getBytes(StandardCharsets.UTF_8), "MD5");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceId;
    }


    public static String getImei(Context context) {
        if ("000000000000000-default".equals(imei)) {
            readImei(context);
        }
        return imei;
    }


    // Tries at most three times, first slot 1 and then slot 2
    private static synchronized void readImei(Context context) {
        // The counter grows on every call, even past the limit or when no telephony object is
        // available; e.g. the fourth call reads 3 and returns without touching telephony.
        int i2 = attempts;
        attempts = i2 + 1;
        if (i2 < 3) {
            Context context2 = context.getApplicationContext();
            FtTelephony ftTelephony = FtTelephonyAdapter.getFtTelephony(context2);
            if (ftTelephony != null) {
                String imei2 = ftTelephony.getImei(FtTelephony.SIM_SLOT_1);
                if (!TextUtils.isEmpty(imei2)) {
                    imei = imei2;
                } else {
                    String imei3 = ftTelephony.getImei(FtTelephony.SIM_SLOT_2);
                    if (!TextUtils.isEmpty(imei3)) {
                        imei = imei3;
                    }
                }
            }
        }
    }

}
