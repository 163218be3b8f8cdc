/*
 * Gates two logging tags behind static flags. The icu flag starts from a system property being
 * "yes". The setter can also turn that flag on, but never off, when ExtendUtil.isDomesticOrExOpen
 * is false.
 */
package app.logging;

import app.install.ExtendUtil;
import app.log.Logger;

public final class UpgradeLog {

    private static boolean vivoLogEnabled;
    private static boolean icuLogEnabled = ExtendUtil.getSystemProperty("persist.sys.log.ctrl", "no").equals("yes");

    public static void setVivoLogEnabled(boolean enabled) {
        vivoLogEnabled = enabled;
        // Passing false clears only the first flag; the property-derived flag stays as it is.
        if (enabled && !ExtendUtil.isDomesticOrExOpen()) {
            icuLogEnabled = enabled;
        }
    }

    public static void warnIcu(Object ... details) {
        if (icuLogEnabled) {
            Logger.info("icupgrade", joinArgs(details));
        }
    }

    public static void infoIcu(Object ... details) {
        if (icuLogEnabled) {
            Logger.debug("icupgrade", joinArgs(details));
        }
    }

    public static void warnAll(Object ... details) {
        if (vivoLogEnabled) {
            Logger.info("vivoupgrade", joinArgs(details));
        }
        if (icuLogEnabled) {
            Logger.info("icupgrade", joinArgs(details));
        }
    }

    public static void debugIcu(Object ... details) {
        if (icuLogEnabled) {
            Logger.error("icupgrade", joinArgs(details));
        }
    }


    private static String joinArgs(Object ... details) {
        if (details == null) {
            return null;
        } else {
            // Each argument is followed by one space, so ("a", 1) gives "a 1 " with a trailing
            // space. A null array gives null, and a null element prints "null".
            StringBuilder b = new StringBuilder(details.length * 20);
            for (Object item : details) {
                b.append(item);
                b.append(" ");
            }
            return b.toString();
        }
    }

}
