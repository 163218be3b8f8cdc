/*
 * Holds one property key name, chosen by a pre-Oreo check at class initialization.
 */
package app.device;

import app.reflect.VersionCompat;

public interface RomConstants {
    String CUSTOMIZE_KEY = VersionCompat.isPreOreo() ? "ro.product.customize.bbk" : "ro.product.country.region";
}
