// Stand-in for the vendor framework's feature table android.util.FtFeature (not in android-all):
// no vendor feature is present on the host.
package android.util;

public class FtFeature {

    public static boolean isFeatureSupport(String name) {
        return false;
    }

    public static String getFeatureAttribute(String name, String attribute, String defaultValue) {
        return defaultValue;
    }
}
