/*
 * Holds fixed integer parameter lists keyed by chipset name, plus nested tables keyed by package
 * name, and hands them out through one eagerly built shared instance. Every list is a flat run of
 * (parameter, value) pairs, so each array has even length and index 2k is a parameter with its
 * value at 2k+1. The getters return the stored maps and arrays themselves rather than copies, so a
 * caller's write is seen by every later caller and by every key that shares that array. The five
 * profile getters choose by GamePlatform.platform, while getValuesFor chooses by its chipset
 * argument after a gate on DeviceInfo fields.
 */
package app.boost;

import app.device.GamePlatform;
import app.device.DeviceInfo;
import java.util.HashMap;

public class DeviceProfileTable {
    /**
     * Assigned during static initialization before chipsetCompositorServices, because static
     * initializers run in textual order. The constructor, which is all the instance field
     * initializers below, must therefore never read chipsetCompositorServices, or it would see
     * null.
     */
    private static DeviceProfileTable instance = new DeviceProfileTable();

    /**
     * Public, static and mutable, so any code can add or replace entries and the change is global.
     * Declared as a raw HashMap, so get returns Object and readers must cast to String. An
     * unlisted chipset yields null. Several chipsets share one service string.
     */
    public static final HashMap chipsetCompositorServices = new HashMap<String, String>() {
        {
            put("SM8250", "vendor.qti.hardware.display.composer-service");
            put("SM7250", "vendor.qti.hardware.display.composer-service");
            put("SM4350", "vendor.qti.hardware.display.composer-service");
            put("ERD9815", "android.hardware.graphics.composer@2.4-service");
            put("MTK6885", "android.hardware.graphics.composer@2.1-service");
            put("SDM710", "android.hardware.graphics.composer@2.3-service");
        }
    };

    // Each array is a flat list of (parameter, value) pairs.
    private int[] sdm845Values = {
            0x40804000, 4095, 0x40804100, 4095,
            0x40800000, 4095, 0x40800100, 4095,
            0x42C10000, 1, 0x40400000, 1,
            0x41800000, 140, 0x43000000, 255,
            0x43400000, 65535
    };

    /**
     * Same pairs in the same order as sdm845Values, plus one trailing pair setting 0x42804000 to
     * 1. It is a separate array, so editing one never changes the other.
     */
    private int[] sdm710Values = {
            0x40804000, 4095, 0x40804100, 4095, 0x40800000, 4095, 0x40800100, 4095,
            0x42C10000, 1, 0x40400000, 1, 0x41800000, 140, 0x43000000, 255,
            0x43400000, 65535, 0x42804000, 1
    };

    /**
     * Stored under both SM8150 and SM6150 in primaryParamsByChipset, so a write through either key
     * changes both.
     */
    private int[] sm8150Values = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095, 0x40800000, 4095,
            0x40800100, 4095, 0x40800200, 4095, 0x42C10000, 1, 0x40400000, 1,
            0x41800000, 140, 0x43000000, 255, 0x43400000, 65535
    };

    /**
     * Identical contents to sm8150Values but a separate array object, so SM7250 can be edited
     * without touching SM8150 or SM6150.
     */
    private int[] sm7250Values = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x42C10000, 1, 0x40400000, 1, 0x41800000, 140,
            0x43000000, 255, 0x43400000, 65535
    };

    /**
     * Extends the sm7250Values sequence with three more pairs (0x42804000=0, 0x41000000=3,
     * 0x41000200=1), giving 14 pairs and 28 ints.
     */
    private int[] sm8250Values = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x42C10000, 1, 0x40400000, 1, 0x41800000, 140,
            0x43000000, 255, 0x43400000, 65535, 0x42804000, 0,
            0x41000000, 3, 0x41000200, 1
    };

    private int[] sm8350Values = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x40400000, 1
    };

    /**
     * These four arrays carry the same three pairs but are distinct objects, so each chipset's
     * entry can change alone.
     */
    private int[] sm8450Values = {0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095};
    private int[] sm8475Values = {0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095};
    private int[] sm8550Values = {0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095};
    private int[] sm8650Values = {0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095};
    /**
     * Uses 0xEFFF (61439) where the older arrays use 4095, has no 0x40804100 pair, and sets two
     * parameters to 0. That makes four pairs.
     */
    private int[] sm8750Values = {0x40804000, 0xEFFF, 0x40804200, 0xEFFF, 0x40800000, 0, 0x40800200, 0};
    /**
     * Each MTK array holds one pair. mtk6983Values also serves the MTK8798 key.
     */
    private int[] mtk6983Values = {0x40804000, 4095};
    private int[] mtk6985Values = {0x40804000, 4095};
    private int[] mtk6989Values = {0x40804000, 4095};
    private int[] mtk6991Values = {0x40804000, 4095};

    /**
     * The same array object is stored under SM6125 in both primaryParamsByChipset and
     * fallbackParamsByChipset, so both getters reach one array. Its 0x41800000 value is 59, where
     * the other arrays use 140.
     */
    private int[] sm6125Values = {
            0x40804000, 4095, 0x40804100, 4095,
            0x40800000, 4095, 0x40800100, 4095,
            0x40400000, 1, 0x41800000, 59
    };

    private int[] erd9630Values = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x40400000, 1, 0x4280C000, 728, 0x50000002, 2093000, 0x40C00000, 4
    };

    private int[] sm7325Values = {
            0x40804000, 4095, 0x40804100, 4095,
            0x40804200, 4095, 0x40800000, 4095,
            0x40800100, 4095, 0x40800200, 4095,
            0x40400000, 1, 0x43010000, 12191
    };

    /**
     * Instance initializers run top to bottom, so every array this double-brace block puts must be
     * declared above it. Otherwise the key would map to null and look like an unlisted chipset.
     * Keys are matched by exact, case-sensitive equals.
     */
    private final HashMap primaryParamsByChipset = new HashMap<String, int[]>() {
        {
            put("SM7250", sm7250Values);
            put("SM8150", sm8150Values);
            // SM6150 has no array of its own and reads sm8150Values.
            put("SM6150", sm8150Values);
            put("SM8250", sm8250Values);
            put("SDM845", sdm845Values);
            put("SDM710", sdm710Values);
            put("SM6125", sm6125Values);
            put("ERD9630", erd9630Values);
            put("SM8350", sm8350Values);
            put("SM7325", sm7325Values);
            put("SM8450", sm8450Values);
            put("MTK6983", mtk6983Values);
            // MTK8798 reuses the MTK6983 array.
            put("MTK8798", mtk6983Values);
            put("MTK6985", mtk6985Values);
            put("MTK6989", mtk6989Values);
            put("MTK6991", mtk6991Values);
            put("SM8475", sm8475Values);
            put("SM8550", sm8550Values);
            put("SM8650", sm8650Values);
            put("SM8750", sm8750Values);
        }
    };

    /**
     * Reachable only through profileMapA, which getProfileD reads. It ends with 0x40C00000 set to
     * 2, where sm8550ProfileA uses 1.
     */
    private int[] sm8475ProfileA = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x43488000, 3196000, 0x41844000, 1066000, 0x43458000, 1651000,
            0x40C7C000, 5, 0x40C00000, 2
    };

    /**
     * Contains 0x43458000 twice, first with 1651000 and then with 1804800. Keep the written order,
     * since a consumer applying pairs in sequence would end with the later value. This one array
     * is both profileMapA's SM8550 entry and a package entry in sm8550ProfileMap.
     */
    private int[] sm8550ProfileA = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x43488000, 3196000, 0x41844000, 1066000, 0x43458000, 1651000,
            0x40C7C000, 5, 0x40C00000, 1,
            0x4348C000, 1066000, 0x43480000, 1804800, 0x43458000, 1804800,
            0x434A8000, 1, 0x434AC000, 1, 0x41008000, 0,
            0x41008200, 0, 0xF00C0800, 1
    };

    /**
     * Same as sm8550ProfileA except that 0x40C00000 is 2 instead of 1 and one pair, 0xF0100800=1,
     * is appended. That hex literal exceeds Integer.MAX_VALUE, so as a Java int it is the negative
     * value -267384832.
     */
    private int[] sm8550StorageProfile = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x43488000, 3196000, 0x41844000, 1066000, 0x43458000, 1651000,
            0x40C7C000, 5, 0x40C00000, 2,
            0x4348C000, 1066000, 0x43480000, 1804800, 0x43458000, 1804800,
            0x434A8000, 1, 0x434AC000, 1, 0x41008000, 0,
            0x41008200, 0, 0xF00C0800, 1, 0xF0100800, 1
    };

    /**
     * Same sequence as sm8550ProfileA without the 0x434A8000 and 0x434AC000 pairs.
     */
    private int[] sm8650ProfileA = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x43488000, 3196000, 0x41844000, 1066000, 0x43458000, 1651000,
            0x40C7C000, 5, 0x40C00000, 1,
            0x4348C000, 1066000, 0x43480000, 1804800, 0x43458000, 1804800,
            0x41008000, 0, 0x41008200, 0, 0xF00C0800, 1
    };

    /**
     * Also the package entry sm8750ProfileMap shares with profileMapA, so both lookups return this
     * one array.
     */
    private int[] sm8750ProfileA = {
            0x40804000, 0xEFFF, 0x40804200, 0xEFFF,
            0x40800000, 0xEFFF, 0x40800200, 0xEFFF
    };

    /**
     * Same as sm8550ProfileA minus the 0x434AC000 pair. sm8635ProfileMap stores it under two
     * package keys, so those keys return one shared array.
     */
    private int[] sm8635AppProfile = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x43488000, 3196000, 0x41844000, 1066000, 0x43458000, 1651000,
            0x40C7C000, 5, 0x40C00000, 1,
            0x4348C000, 1066000, 0x43480000, 1804800, 0x43458000, 1804800,
            0x434A8000, 1, 0x41008000, 0, 0x41008200, 0, 0xF00C0800, 1
    };

    /**
     * sm8650ProfileA with 0x40C00000 raised to 2 and a trailing 0xF0100800=1 pair.
     */
    private int[] sm8650StorageProfile = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
            0x43488000, 3196000, 0x41844000, 1066000, 0x43458000, 1651000,
            0x40C7C000, 5, 0x40C00000, 2,
            0x4348C000, 1066000, 0x43480000, 1804800, 0x43458000, 1804800,
            0x41008000, 0, 0x41008200, 0, 0xF00C0800, 1, 0xF0100800, 1
    };

    /**
     * Starts with sm8750ProfileA's four 0xEFFF pairs, then carries exactly the tail that follows
     * the six 4095 pairs in sm8650StorageProfile.
     */
    private int[] sm8750StorageProfile = {
            0x40804000, 0xEFFF, 0x40804200, 0xEFFF,
            0x40800000, 0xEFFF, 0x40800200, 0xEFFF,
            0x43488000, 3196000, 0x41844000, 1066000, 0x43458000, 1651000,
            0x40C7C000, 5, 0x40C00000, 2,
            0x4348C000, 1066000, 0x43480000, 1804800, 0x43458000, 1804800,
            0x41008000, 0, 0x41008200, 0, 0xF00C0800, 1, 0xF0100800, 1
    };

    /**
     * The ProfileB arrays feed profileMapB, which getProfileC reads, not getProfileB.
     */
    private int[] sm8475ProfileB = {0x42804000, 0};
    private int[] sm8550ProfileB = {
            0x40C00000, 2, 0x42804000, 0, 0x40804000, 4095,
            0x40804100, 4095, 0x40804200, 4095, 0x40800000, 4095,
            0x40800100, 4095, 0x40800200, 4095
    };

    private int[] sm8650ProfileB = {0x40804000, 4095};
    private int[] spareProfileB = {
            0x40C00000, 2, 0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095
    };

    /**
     * Uses explicit values of 1500 to 2500 where sm8750ProfileA uses 0xEFFF, and leads with
     * 0x40C00000=2.
     */
    private int[] sm8750ProfileB = {
            0x40C00000, 2, 0x40804000, 2000, 0x40804200, 2500,
            0x40800000, 1500, 0x40800200, 1500
    };

    /**
     * Each ProfileC array is a single 0x42808000 pair (10, 11 or 30). mtk6989ProfileC is shared by
     * the MTK6989 and MTK6991 keys.
     */
    private int[] sm8650ProfileC = {0x42808000, 10};
    private int[] sm8750ProfileC = {0x42808000, 11};
    private int[] mtk6989ProfileC = {0x42808000, 30};

    private int[] sm8475ProfileD = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095
    };

    /**
     * Also stored under SM8635 in profileMapD. sm8650ProfileD has identical contents but is a
     * separate array.
     */
    private int[] sm8550ProfileD = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095
    };

    private int[] sm8650ProfileD = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095
    };

    /**
     * Sets two parameters to 3000 and 4000 and adds 0xF0040400=1, which is negative as a Java int.
     */
    private int[] sm8750ProfileD = {
            0x40804000, 0xEFFF, 0x40804200, 0xEFFF,
            0x40800000, 3000, 0x40800200, 4000,
            0xF0040400, 1
    };

    private int[] sm8475ProfileE = {
            0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095
    };

    private int[] sm8750ProfileE = {
            0x40804000, 0xEFFF, 0x40804200, 0xEFFF,
            0x40800000, 0xEFFF, 0x40800200, 0xEFFF,
            0x40C00000, 2
    };

    /**
     * Read by getProfileD. Only four chipsets are keyed, and any other returns null.
     */
    private final HashMap profileMapA = new HashMap() {
        {
            put("SM8475", sm8475ProfileA);
            put("SM8550", sm8550ProfileA);
            put("SM8650", sm8650ProfileA);
            put("SM8750", sm8750ProfileA);
        }
    };

    /**
     * Read by getProfileC.
     */
    private final HashMap profileMapB = new HashMap() {
        {
            put("SM8475", sm8475ProfileB);
            put("SM8550", sm8550ProfileB);
            put("SM8650", sm8650ProfileB);
            put("SM8750", sm8750ProfileB);
        }
    };

    /**
     * Read by getProfileB. It is the only one of the five profile maps with MTK keys.
     */
    private final HashMap profileMapC = new HashMap() {
        {
            put("SM8650", sm8650ProfileC);
            put("SM8750", sm8750ProfileC);
            put("MTK6991", mtk6989ProfileC);
            put("MTK6989", mtk6989ProfileC);
        }
    };

    /**
     * Read by getProfileA. SM8635 appears here and in no other profile map, so on SM8635 only
     * getProfileA returns an array, namely sm8550ProfileD.
     */
    private final HashMap profileMapD = new HashMap() {
        {
            put("SM8475", sm8475ProfileD);
            put("SM8550", sm8550ProfileD);
            put("SM8650", sm8650ProfileD);
            put("SM8750", sm8750ProfileD);
            put("SM8635", sm8550ProfileD);
        }
    };

    /**
     * Read by getProfileE. It has only two keys, so SM8550 and SM8650 get null from that getter.
     */
    private final HashMap profileMapE = new HashMap() {
        {
            put("SM8475", sm8475ProfileE);
            put("SM8750", sm8750ProfileE);
        }
    };

    // Per-package parameter lists, grouped by chipset in fallbackProfilesByChipset.
    private final HashMap androBenchProfiles = new HashMap<String, int[]>() {
        {
            // This single-key map is reached only through the SM8250 key, which getValuesFor gates
            // on model and SDK. Its array is sm8250Values plus a trailing 0x40C00000=1 pair.
            put("com.andromeda.androbench2", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x42C10000, 1, 0x40400000, 1, 0x41800000, 140,
                    0x43000000, 255, 0x43400000, 65535, 0x42804000, 0,
                    0x41000000, 3, 0x41000200, 1, 0x40C00000, 1
            });
        }
    };

    /**
     * Used for SM8450 and has three package keys. Its third array matches its first minus the
     * 0x40400000 and 0x40CE0000/0x40CE0200 pairs, plus 0x42804000=0.
     */
    private final HashMap ludashiProfiles = new HashMap<String, int[]>() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x40400000, 1, 0x40CE0000, 655362, 0x40CE0200, 655362,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1
            });
            // The only package array here built from the 0x41000000/0x41004000 family of
            // parameters, with values 1 to 4.
            put("com.andromeda.androbench2", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x41004100, 4, 0x41000100, 4, 0x41004000, 3,
                    0x41000000, 3, 0x41004200, 1, 0x41000200, 1
            });
            put("com.ludashi.benchmark2", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1,
                    0x42804000, 0
            });
        }
    };

    private final HashMap ludashi2Profiles = new HashMap<String, int[]>() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x40400000, 1, 0x40CE0000, 655362, 0x40CE0200, 655362,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1
            });
            put("com.ludashi.benchmark2", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1,
                    0x42804000, 0
            });
        }
    };

    /**
     * The first array matches ludashiProfiles' first plus 0x42804000=0. The last key is a
     * package/activity string, so it matches only when the caller passes that full string, not the
     * bare package name.
     */
    private final HashMap sm8550ProfileMap = new HashMap<String, int[]>() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x40400000, 1, 0x40CE0000, 655362, 0x40CE0200, 655362,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1,
                    0x42804000, 0
            });
            put("com.ludashi.benchmark2", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1,
                    0x42804000, 0
            });
            // Same object as profileMapA's SM8550 entry, so getValuesFor("SM8550", this key) and
            // getProfileD() on SM8550 return one array.
            put("com.andromeda.androbench2", sm8550ProfileA);
            put("com.antutu.ABenchMark/com.android.module.app.ui.teststorage.activity.StorageTestActivity", sm8550StorageProfile);
        }
    };

    private final HashMap sm8650ProfileMap = new HashMap() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x40400000, 1, 0x40CE0000, 655362, 0x40CE0200, 655362,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1,
                    0x42804000, 0
            });
            put("com.ludashi.benchmark2", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1,
                    0x42804000, 0
            });
            put("com.andromeda.androbench2", sm8650ProfileA);
            put("com.antutu.ABenchMark/com.android.module.app.ui.teststorage.activity.StorageTestActivity", sm8650StorageProfile);
        }
    };

    /**
     * These inline arrays use 0xEFFF and omit 0x40804100 and 0x40800100, matching the sm8750
     * pattern elsewhere.
     */
    private final HashMap sm8750ProfileMap = new HashMap() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 0xEFFF, 0x40804200, 0xEFFF,
                    0x40800000, 0xEFFF, 0x40800200, 0xEFFF,
                    0x40400000, 1, 0x40CE0000, 655362,
                    0x40CE0200, 655362, 0x41008000, 0,
                    0x41008200, 0, 0x42C10000, 1, 0x42804000, 0
            });
            put("com.ludashi.benchmark2", new int[]{
                    0x40804000, 0xEFFF, 0x40804200, 0xEFFF,
                    0x40800000, 0xEFFF, 0x40800200, 0xEFFF,
                    0x41008000, 0, 0x41008200, 0,
                    0x42C10000, 1, 0x42804000, 0
            });
            put("com.andromeda.androbench2", sm8750ProfileA);
            put("com.antutu.ABenchMark/com.android.module.app.ui.teststorage.activity.StorageTestActivity", sm8750StorageProfile);
        }
    };

    /**
     * Its last two keys share sm8635AppProfile, so a write through either is seen by both.
     */
    private final HashMap sm8635ProfileMap = new HashMap() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x40400000, 1, 0x40CE0000, 655362, 0x40CE0200, 655362,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1,
                    0x42804000, 0
            });
            put("com.ludashi.benchmark2", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095,
                    0x41008000, 0, 0x41008200, 0, 0x42C10000, 1,
                    0x42804000, 0
            });
            put("com.andromeda.androbench2", sm8635AppProfile);
            put("com.antutu.ABenchMark/com.android.module.app.ui.teststorage.activity.StorageTestActivity", sm8635AppProfile);
        }
    };

    /**
     * ludashiBasicProfiles and ludashiBasicProfiles2 hold identical contents as separate maps.
     * MTK6983 and MTK8798 share the first, and MTK6985 gets the second, so an inner edit via
     * MTK6983 affects MTK8798 but not MTK6985.
     */
    private final HashMap ludashiBasicProfiles = new HashMap<String, int[]>() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095
            });
        }
    };

    private final HashMap ludashiBasicProfiles2 = new HashMap() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095
            });
        }
    };

    /**
     * Used for MTK6989 and adds a second package key whose array is a single 0xF00C0800=1 pair.
     */
    private final HashMap raptorMarkProfiles = new HashMap() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095
            });
            put("io.github.devriesl.raptormark", new int[]{0xF00C0800, 1});
        }
    };

    private final HashMap raptorMarkProfiles2 = new HashMap() {
        {
            put("com.ludashi.benchmark", new int[]{
                    0x40804000, 4095, 0x40804100, 4095, 0x40804200, 4095,
                    0x40800000, 4095, 0x40800100, 4095, 0x40800200, 4095
            });
            put("io.github.devriesl.raptormark", new int[]{0xF00C0800, 1});
        }
    };

    /**
     * getValuesFor casts each value here to HashMap and each inner value to int[]. The maps are
     * raw, so a wrong type still compiles and fails only at those casts with ClassCastException.
     */
    private final HashMap fallbackProfilesByChipset = new HashMap() {
        {
            put("SM8250", androBenchProfiles);
            put("SM8450", ludashiProfiles);
            put("SM8475", ludashi2Profiles);
            put("SM8550", sm8550ProfileMap);
            put("SM8650", sm8650ProfileMap);
            put("SM8750", sm8750ProfileMap);
            put("SM8635", sm8635ProfileMap);
            put("MTK6983", ludashiBasicProfiles);
            put("MTK8798", ludashiBasicProfiles);
            put("MTK6985", ludashiBasicProfiles2);
            put("MTK6989", raptorMarkProfiles);
            put("MTK6991", raptorMarkProfiles2);
        }
    };

    /**
     * Fallback arrays hold the same parameters as their primary counterparts, reordered, and most
     * lead with a 0x40C00000 pair. Here that lead is 1, and sm7250Fallback uses 2.
     */
    private int[] sdm845Fallback = {
            0x40C00000, 1, 0x40804000, 4095, 0x40804100, 4095,
            0x40800000, 4095, 0x40800100, 4095, 0x41800000, 140,
            0x40400000, 1, 0x42C10000, 1, 0x43000000, 255,
            0x43400000, 65535
    };

    /**
     * Has no leading 0x40C00000 pair and drops the 0x42804000 pair that sdm710Values carries.
     */
    private int[] sdm710Fallback = {
            0x40804000, 4095, 0x40804100, 4095, 0x40800000, 4095,
            0x40800100, 4095, 0x41800000, 140, 0x40400000, 1,
            0x42C10000, 1, 0x43000000, 255, 0x43400000, 65535
    };

    /**
     * Shared by SM8150 and SM6150. sm8250Fallback has identical contents but is its own array.
     */
    private int[] sm8150Fallback = {
            0x40C00000, 1, 0x40804000, 4095, 0x40804100, 4095,
            0x40804200, 4095, 0x40800000, 4095, 0x40800100, 4095,
            0x40800200, 4095, 0x41800000, 140, 0x40400000, 1,
            0x42C10000, 1, 0x43000000, 255, 0x43400000, 65535
    };

    /**
     * Differs from sm8150Fallback only in its leading value, 2 instead of 1.
     */
    private int[] sm7250Fallback = {
            0x40C00000, 2, 0x40804000, 4095, 0x40804100, 4095,
            0x40804200, 4095, 0x40800000, 4095, 0x40800100, 4095,
            0x40800200, 4095, 0x41800000, 140, 0x40400000, 1,
            0x42C10000, 1, 0x43000000, 255, 0x43400000, 65535
    };

    private int[] sm8250Fallback = {
            0x40C00000, 1, 0x40804000, 4095, 0x40804100, 4095,
            0x40804200, 4095, 0x40800000, 4095, 0x40800100, 4095,
            0x40800200, 4095, 0x41800000, 140, 0x40400000, 1,
            0x42C10000, 1, 0x43000000, 255, 0x43400000, 65535
    };

    /**
     * mtk6893Values and mtk6891Values are identical separate arrays used only in the fallback map.
     * Their 0x80C0xxxx parameters are negative as Java ints.
     */
    private int[] mtk6893Values = {
            0x40800100, 4095, 0x40800000, 4095, 0x40800200, 4095,
            0x80C00000, 1, 0x80C00001, 100, 0x80C00002, 15,
            0x80C00011, 1, 0x80C00100, 4, 0x80C04000, 3,
            0x80C04001, 1
    };

    private int[] sm7550Values = {
            0x40C00000, 1, 0x40804000, 4095, 0x40804100, 4095,
            0x40804200, 4095, 0x40800000, 4095, 0x40800100, 4095,
            0x40800200, 4095, 0x41848000, 1066000, 0x41844000, 1066000,
            0x42C10000, 1, 0x43460000, 4200000, 0x43458000, 1804800,
            0x4281C000, 2000, 0x4100C000, 3
    };

    /**
     * sm8550Fallback and sm8635Fallback have identical contents but are separate arrays, so either
     * can change alone.
     */
    private int[] sm8550Fallback = {
            0x40C00000, 1, 0x40804000, 4095, 0x40804100, 4095,
            0x40804200, 4095, 0x40800000, 4095, 0x40800100, 4095,
            0x40800200, 4095, 0x41848000, 1066000, 0x41844000, 1066000,
            0x40400000, 1, 0x42C10000, 1, 0x43460000, 4200000,
            0x43458000, 1651000, 0x4281C000, 2000
    };

    private int[] sm8635Fallback = {
            0x40C00000, 1, 0x40804000, 4095, 0x40804100, 4095,
            0x40804200, 4095, 0x40800000, 4095, 0x40800100, 4095,
            0x40800200, 4095, 0x41848000, 1066000, 0x41844000, 1066000,
            0x40400000, 1, 0x42C10000, 1, 0x43460000, 4200000,
            0x43458000, 1651000, 0x4281C000, 2000
    };

    private int[] mtk6891Values = {
            0x40800100, 4095, 0x40800000, 4095, 0x40800200, 4095,
            0x80C00000, 1, 0x80C00001, 100, 0x80C00002, 15,
            0x80C00011, 1, 0x80C00100, 4, 0x80C04000, 3,
            0x80C04001, 1
    };

    /**
     * Unlike the other newer arrays, it has no 0x40804000 pair.
     */
    private int[] mtk6991Fallback = {
            0x40C00000, 2, 0x40804100, 3000, 0x40804200, 3300,
            0x40800000, 2000, 0x40800100, 2000, 0x40800200, 2000
    };

    private int[] sm8750Fallback = {
            0x40C00000, 2, 0x40C74000, 255, 0x40408000, 99,
            0x40CE0200, 3932200, 0x42C10000, 1, 0x40800000, 1900,
            0x40800200, 1900, 0x40804000, 3532, 0x40804200, 4320,
            0x41844000, 600000
    };

    /**
     * Returned live by getFallbackParams. SM6125 here is the same array as its primary entry, and
     * the MTK6893 and MTK6891 keys exist only in this map.
     */
    private final HashMap fallbackParamsByChipset = new HashMap() {
        {
            put("SM7250", sm7250Fallback);
            put("SM8150", sm8150Fallback);
            put("SM6150", sm8150Fallback);
            put("SM8250", sm8250Fallback);
            put("SDM845", sdm845Fallback);
            put("SDM710", sdm710Fallback);
            put("SM6125", sm6125Values);
            put("MTK6893", mtk6893Values);
            put("SM7550", sm7550Values);
            put("SM8550", sm8550Fallback);
            put("MTK6891", mtk6891Values);
            put("SM8635", sm8635Fallback);
            put("MTK6991", mtk6991Fallback);
            put("SM8750", sm8750Fallback);
        }
    };

    /**
     * Matched by exact, case-sensitive equals in isSpecialChipset. It currently holds one entry.
     */
    private String[] specialChipsets = {"SM8150"};

    public static DeviceProfileTable getInstance() {
        // The instance is built once at class load, so every call returns the same object and
        // every caller shares its mutable tables.
        return instance;
    }

    public HashMap getFallbackParams() {
        // Returns the live map, so a caller's put or remove changes what every later caller sees.
        return fallbackParamsByChipset;
    }

    public boolean isSpecialChipset(String chipset) {
        // A null argument skips the loop and returns false. For example, "SM8150" gives true,
        // while "sm8150" and "SM6150" give false even though SM6150 shares SM8150's arrays.
        if (chipset != null) {
            for (int i = 0; i < specialChipsets.length; i++) {
                if (chipset.equals(specialChipsets[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The getter letters do not match the map letters: A reads profileMapD, B reads profileMapC, C
     * reads profileMapB and D reads profileMapA. Renaming either side changes what callers
     * receive. All five getters key on GamePlatform.platform and return null for hardware that is
     * not listed.
     */
    public int[] getProfileA() {
        // When GamePlatform.platform is null or unlisted, get returns null because no null key is
        // ever put. For example, "SM8635" yields sm8550ProfileD.
        return (int[]) profileMapD.get(GamePlatform.platform);
    }
    public int[] getProfileB() {
        // The only getter that returns an array for MTK6989 or MTK6991, both yielding
        // mtk6989ProfileC.
        return (int[]) profileMapC.get(GamePlatform.platform);
    }
    public int[] getProfileC() {
        return (int[]) profileMapB.get(GamePlatform.platform);
    }
    public int[] getProfileD() {
        return (int[]) profileMapA.get(GamePlatform.platform);
    }
    public int[] getProfileE() {
        // Non-null only for SM8475 and SM8750.
        return (int[]) profileMapE.get(GamePlatform.platform);
    }

    public HashMap getPrimaryParams() {
        // Returns the live map, not a copy.
        return primaryParamsByChipset;
    }

    public int[] getValuesFor(String chipset, String packageName) {
        // On SM8250 only the PD2046F_EX model on SDK 33 gets per-package values.
        if ("SM8250".equals(DeviceInfo.platform)) {
            // The gate tests DeviceInfo.platform, not the chipset argument, so a call passing
            // "SM8250" from a device whose platform differs skips it entirely.
            String model = DeviceInfo.productModel;
            // The condition reduces to returning null unless the model is "PD2046F_EX" and
            // sdkVersion is 33. For example, model "PD2046F_EX" with SDK 34 gives null, and with
            // SDK 33 the lookup continues.
            if (!"PD2046F_EX".equals(model) || ("PD2046F_EX".equals(model) && DeviceInfo.sdkVersion != 33)) {
                return null;
            }
        }
        // A null or unlisted chipset makes get return null, so the method returns null without
        // touching packageName.
        HashMap map = (HashMap) fallbackProfilesByChipset.get(chipset);
        if (map != null) {
            return (int[]) map.get(packageName);
        }
        return null;
    }
}
