/*
 * Static formatting helpers: a current local timestamp string, decimal rounding for ints and
 * floats, and splitting a string into integers scaled down by a power of ten.
 */
package app.reflect;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.LogUtils;
import app.util.SdkChecks;

public class FormatUtils implements SdkChecks {

    public static String getCurrentTimeString() {
        long current = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date(current));
    }

    public static int shiftDecimal(int value,int n) {
        // Integer division by 10^n truncates toward zero: 12345 with n=2 gives 123.
        return value / (int) Math.pow(10, n);
    }
    public static float roundFloat(float v,int n) {
        BigDecimal b=new BigDecimal(v);
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 1.25 with n=1 becomes 1.3.
        return b.setScale(n, 4).floatValue();
    }
    public static int[] splitToIntArray(String str,String regex,int n) {
        int factor = (int) Math.pow(10.0, n);
        String[] arr = str.split(regex);
        int[] ret = new int[arr.length];
        try {
            for (int i = 0; i < arr.length; i++) {
                // Each part is divided by 10^n: "1200,3400" with regex "," and n=2 gives [12,34].
                // The first unparsable part stops the loop and leaves the later slots at 0.
                ret[i] = Integer.parseInt(arr[i]) / factor;
            }
        }
        catch (NumberFormatException e2) {
            LogUtils.logError("FormatUtils", "str2LongArr: ", e2);
        }
        return ret;
    }
}
