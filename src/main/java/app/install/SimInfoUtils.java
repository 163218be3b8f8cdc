/*
 * Records SIM presence and operator codes into settings through SettingsUtil, reading telephony
 * system properties. On hardware reporting "qcom" the operators come from one comma-separated
 * property; elsewhere they come from two separate properties. saveSimInfo counts the SIMs, writes
 * per-slot times and operators, a count and a state value, and always writes the data slot id
 * under "ms".
 */
package app.install;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemClock;
import android.os.SystemProperties;

import app.logging.UpgradeLog;

public final class SimInfoUtils {
    public static long getSettingLong(Context context, String key) {
        return SettingsUtil.getLong(context.getContentResolver(), key);
    }


    private static String getSimOperator() {
        String operator = null;
        // Non-"qcom" hardware reads the first-slot property directly; "qcom" hardware takes the
        // first entry of the comma-separated list.
        String hudproduct = getSystemProperty("ro.boot.hardware");
        if (hudproduct == null || !hudproduct.equals("qcom")) {
            return getSystemProperty("gsm.sim.operator.numeric");
        }
        String[] operators = getSimOperators();
        if (operators == null || operators.length <= 0) {
            return null;
        }
        if (operators[0] == null || operators[0].length() != 0) {
            operator = operators[0];
        }
        return operator;
    }

    private static String getSystemProperty(String key) {
        String value = null;
        try {
            // Reads the single-argument get by reflection. Empty values and failures both come
            // back as null.
            value = (String) SystemProperties.class.getMethod("get", new Class[]{String.class}).invoke(null, new Object[]{key});
        } catch (Exception e) {
            UpgradeLog.debugIcu(e);
        }
        return (value == null || value.length() == 0) ? null : value;
    }

    public static void saveSimInfo(Context context1) {
        int i = 1;
        int i2 = 0;
        ContentResolver contentResolver = context1.getContentResolver();
        String hudproduct = getSystemProperty("ro.boot.hardware");
        // Without "qcom", the count is 0 when both operator properties are null, 1 when only one
        // is set and 2 when both are set.
        if (hudproduct == null || !hudproduct.equals("qcom")) {
            String operator1 = getSystemProperty("gsm.sim.operator.numeric");
            String operator2 = getSystemProperty("gsm.sim.operator.numeric.2");
            if (!(operator1 == null && operator2 == null)) {
                if (!(operator1 == null || operator2 == null)) {
                    i = 2;
                }
                i2 = i;
            }
        } else {
            // With "qcom", split drops trailing empty entries. Example: "a,b" counts 2, "a," gives
            // ["a"] and counts 1, and ",b" gives ["", "b"], whose empty first entry counts 1.
            String[] operator = getSimOperators();
            if (operator == null || operator.length <= 0) {
                i2 = 0;
            } else if (operator.length == 1) {
                i2 = 1;
            } else if (operator.length == 2) {
                if (operator[0] == null || operator[0].length() == 0 || operator[1] == null || operator[1].length() == 0) {
                    i2 = 1;
                } else {
                    i2 = 2;
                }
            } else {
                i2 = 1;
            }
        }
        // With one SIM, a known first-slot operator writes the slot-1 keys with state 1; otherwise
        // the slot-2 keys are written with state 2.
        if (i2 == 1) {
            String sim = getSimOperator();
            if (sim != null) {
                SettingsUtil.putLong(contentResolver, "st1", SystemClock.elapsedRealtime());
                SettingsUtil.putString(contentResolver, "sn1", sim);
                SettingsUtil.putInt(contentResolver, "sf", i2);
                SettingsUtil.putInt(contentResolver, "sim_state", 1);
            } else {
                SettingsUtil.putLong(contentResolver, "st2", SystemClock.elapsedRealtime());
                SettingsUtil.putString(contentResolver, "sn2", getSecondSimOperator());
                SettingsUtil.putInt(contentResolver, "sf", i2);
                SettingsUtil.putInt(contentResolver, "sim_state", 2);
            }
        } else if (i2 == 2) {
            SettingsUtil.putLong(contentResolver, "st1", SystemClock.elapsedRealtime());
            SettingsUtil.putString(contentResolver, "sn1", getSimOperator());
            SettingsUtil.putLong(contentResolver, "st2", SystemClock.elapsedRealtime());
            SettingsUtil.putString(contentResolver, "sn2", getSecondSimOperator());
            SettingsUtil.putInt(contentResolver, "sf", i2);
            SettingsUtil.putInt(contentResolver, "sim_state", 3);
        }
        // Written on every call, whatever the SIM count.
        SettingsUtil.putString(contentResolver, "ms", getDataPhoneId());
    }

    private static String getSecondSimOperator() {
        String operator = null;
        String hudproduct = getSystemProperty("ro.boot.hardware");
        if (hudproduct == null || !hudproduct.equals("qcom")) {
            return getSystemProperty("gsm.sim.operator.numeric.2");
        }
        String[] operators = getSimOperators();
        if (operators == null || operators.length <= 0) {
            operator = null;
        } else {
            // A one-entry list is used as the second SIM's operator too; lists longer than two
            // give null.
            if (operators.length == 1) {
                operator = operators[0];
            } else if (operators.length == 2) {
                operator = operators[1];
            }
            if (operator != null && operator.length() == 0) {
                operator = null;
            }
        }
        return operator;
    }

    public static String getSettingString(Context context, String key) {
        return SettingsUtil.getString(context.getContentResolver(), key);
    }

    private static String[] getSimOperators() {
        String sims = getSystemProperty("gsm.sim.operator.numeric");
        // Property values that are empty are already null, so any list returned holds at least one
        // entry.
        if (sims == null || sims.length() <= 0) {
            return null;
        }
        return sims.split(",");
    }

    private static String getDataPhoneId() {
        int slot = -99;
        try {
            Class cpm = Class.forName("android.telephony.SubscriptionManager");
            // Gets the default data subscription id by reflection and passes it to getSlotId. Any
            // failure keeps -99, which is returned as the string "-99".
            slot = (Integer) cpm.getMethod("getSlotId", new Class[]{Integer.TYPE}).invoke(null, new Object[]{(Integer) cpm.getMethod("getDefaultDataSubId", new Class[0]).invoke(null, new Object[0])});
        } catch (Exception e) {
            UpgradeLog.debugIcu("VivoUpgrade.Device", "getDefaultDataPhoneId , " + e.toString());
        }
        return String.valueOf(slot);
    }
}
