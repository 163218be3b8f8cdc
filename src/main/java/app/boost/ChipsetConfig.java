/*
 * Holds fixed per-chipset integer tables and hands them out by chipset key, by app package, or by
 * the current platform value read from GamePlatform. Each table is a flat int array written as
 * two-value rows. One shared instance owns all of them and is built at class load, next to the
 * public static composer-service map. Table fields are declared before the lookup maps that
 * reference them, so each map stores the arrays themselves and some keys share one array. Getters
 * return the stored arrays and maps directly, and return null for any key without an entry.
 */
package app.boost;

import app.device.DeviceInfo;
import app.device.GamePlatform;

import java.util.HashMap;

public class ChipsetConfig {

    /**
     * Created eagerly when the class loads, and getInstance always returns this object, so every
     * caller sees the same maps and arrays.
     */
    private static ChipsetConfig instance = new ChipsetConfig();

    /**
     * This map is public, static and mutable, and maps a chipset key to a composer service name.
     * Three keys share one name, and a chipset that is not listed gives null from get.
     */
    public static final HashMap<String, String> composerServiceByChipset = new HashMap<String, String>() {
        {
            put("SM8250", "vendor.qti.hardware.display.composer-service");
            put("SM7250", "vendor.qti.hardware.display.composer-service");
            put("SM4350", "vendor.qti.hardware.display.composer-service");
            put("ERD9815", "android.hardware.graphics.composer@2.4-service");
            put("MTK6885", "android.hardware.graphics.composer@2.1-service");
            put("SDM710", "android.hardware.graphics.composer@2.3-service");
        }
    };

    /**
     * Every table below is written as rows of two ints. Tables for different chipsets repeat many
     * rows and differ only in which rows they add, drop or give another value.
     */
    private int[] sdm845Table = {1082146816, 4095,
            1082147072, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1119944704, 1,
            1077936128, 1,
            1098907648, 140,
            1124073472, 255,
            1128267776, 65535,};
    private int[] sdm710Table = {1082146816, 4095,
            1082147072, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1119944704, 1,
            1077936128, 1,
            1098907648, 140,
            1124073472, 255,
            1128267776, 65535,
            1115701248, 1,};
    private int[] sm8150Table = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1119944704, 1,
            1077936128, 1,
            1098907648, 140,
            1124073472, 255,
            1128267776, 65535,};
    private int[] sm7250Table = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1119944704, 1,
            1077936128, 1,
            1098907648, 140,
            1124073472, 255,
            1128267776, 65535,};
    private int[] sm8250Table = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1119944704, 1,
            1077936128, 1,
            1098907648, 140,
            1124073472, 255,
            1128267776, 65535,
            1115701248, 0,
            1090519040, 3,
            1090519552, 1};
    private int[] sm8350Table = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1077936128, 1,};
    /**
     * sm8450Table, sm8475Table and sm8550Table hold the same three rows but are separate arrays,
     * so a change to one leaves the other two as they are.
     */
    private int[] sm8450Table = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095};
    private int[] sm8475Table = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095};
    private int[] sm8550Table = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095};
    /**
     * These two single-row tables have identical contents but are distinct array objects, each
     * reached through its own map keys.
     */
    private int[] mtk6983Table = {1082146816, 4095};
    private int[] mtk6985Table = {1082146816, 4095};
    private int[] sm6125Table = {1082146816, 4095,
            1082147072, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1077936128, 1,
            1098907648, 59,};
    private int[] erd9630Table = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1077936128, 1,
            1115734016, 728,
            1342177282, 2093000,
            1086324736, 4};
    private int[] sm7325Table = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1077936128, 1,
            1124139008, 12191};

    /**
     * Anonymous-subclass initializers run during field initialization in declaration order, so
     * each table field must be declared above the map that puts it; if a table were moved below,
     * the map would store null for that key. Two pairs of keys here share one array each, so a
     * change made through one key shows through the other.
     */
    private final HashMap<String, int[]> chipsetTables = new HashMap<String, int[]>() {
        {
            put("SM7250", sm7250Table);
            put("SM8150", sm8150Table);
            put("SM6150", sm8150Table);
            put("SM8250", sm8250Table);
            put("SDM845", sdm845Table);
            put("SDM710", sdm710Table);
            put("SM6125", sm6125Table);
            put("ERD9630", erd9630Table);
            put("SM8350", sm8350Table);
            put("SM7325", sm7325Table);
            put("SM8450", sm8450Table);
            put("MTK6983", mtk6983Table);
            put("MTK8798", mtk6983Table);
            put("MTK6985", mtk6985Table);
            put("SM8475", sm8475Table);
            put("SM8550", sm8550Table);
        }
    };
    /**
     * This array is also stored as a benchmark entry for one package further down, so the boost
     * lookup and that benchmark lookup hand out the same object.
     */
    private int[] sm8475BoostTable = {
            1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1128824832, 3196000,
            1099186176, 1066000,
            1128628224, 1651000,
            1086832640, 5,
            1086324736, 2
    };
    private int[] sm8550BoostTable = {
            1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1128824832, 3196000,
            1099186176, 1066000,
            1128628224, 1651000,
            1086832640, 5,
            1086324736, 1,
            1128841216, 1066000,
            1128792064, 1804800,
            1128628224, 1804800,
            1128955904, 1,
            1128972288, 1,
            1090551808, 0,
            1090552320, 0,
            -267646976, 1
    };
    /**
     * It has the same rows as sm8550BoostTable except for a different value in its eleventh row (2
     * instead of 1) and one extra row at the end, giving 20 rows against 19.
     */
    private int[] storageTestTable = {
            1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1128824832, 3196000,
            1099186176, 1066000,
            1128628224, 1651000,
            1086832640, 5,
            1086324736, 2,
            1128841216, 1066000,
            1128792064, 1804800,
            1128628224, 1804800,
            1128955904, 1,
            1128972288, 1,
            1090551808, 0,
            1090552320, 0,
            -267646976, 1,
            -267384832, 1
    };
    /**
     * A single row here, while the other chipset's idle table has eight rows and includes this
     * same row.
     */
    private int[] sm8475IdleTable = {1115701248, 0};

    private int[] sm8550IdleTable = {1086324736, 2,
            1115701248, 0,
            1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095};

    private int[] sm8475LaunchTable = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095};
    private int[] sm8550LaunchTable = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095};
    private int[] sm8475StopTable = {1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095};
    /**
     * Only two chipset keys have boost, idle and launch entries, and only one has a stop entry, so
     * the matching getters return null on any other platform.
     */
    private final HashMap<String, int[]> boostTables = new HashMap<String, int[]>() {
        {
            put("SM8475", sm8475BoostTable);
            put("SM8550", sm8550BoostTable);
        }
    };
    private final HashMap<String, int[]> idleTables = new HashMap<String, int[]>() {
        {
            put("SM8475", sm8475IdleTable);
            put("SM8550", sm8550IdleTable);
        }
    };
    private final HashMap<String, int[]> launchTables = new HashMap<String, int[]>() {
        {
            put("SM8475", sm8475LaunchTable);
            put("SM8550", sm8550LaunchTable);
        }
    };
    private final HashMap<String, int[]> stopTables = new HashMap<String, int[]>() {
        {
            put("SM8475", sm8475StopTable);
        }
    };

    /**
     * These are per-package tables for one chipset. Each inner key is matched exactly against the
     * pkg passed to getBenchmarkConfig.
     */
    private final HashMap<String, int[]> androbenchTables = new HashMap<String, int[]>() {
        {
            put("com.andromeda.androbench2", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095,
                    1119944704, 1,
                    1077936128, 1,
                    1098907648, 140,
                    1124073472, 255,
                    1128267776, 65535,
                    1115701248, 0,
                    1090519040, 3,
                    1090519552, 1,
                    1086324736, 1
            });
        }
    };

    private final HashMap<String, int[]> sm8450BenchmarkTables = new HashMap<String, int[]>() {
        {
            put("com.ludashi.benchmark", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095,
                    1077936128, 1,
                    1087242240, 655362,
                    1087242752, 655362,
                    1090551808, 0,
                    1090552320, 0,
                    1119944704, 1
            });
            put("com.andromeda.androbench2", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095,
                    1090535680, 4,
                    1090519296, 4,
                    1090535424, 3,
                    1090519040, 3,
                    1090535936, 1,
                    1090519552, 1});
            put("com.ludashi.benchmark2", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095,
                    1090551808, 0,
                    1090552320, 0,
                    1119944704, 1,
                    1115701248, 0});
        }
    };

    private final HashMap<String, int[]> sm8475BenchmarkTables = new HashMap<String, int[]>() {
        {
            put("com.ludashi.benchmark", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095,
                    1077936128, 1,
                    1087242240, 655362,
                    1087242752, 655362,
                    1090551808, 0,
                    1090552320, 0,
                    1119944704, 1});
            put("com.ludashi.benchmark2", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095,
                    1090551808, 0,
                    1090552320, 0,
                    1119944704, 1,
                    1115701248, 0});
        }
    };

    private final HashMap<String, int[]> sm8550BenchmarkTables = new HashMap<String, int[]>() {
        {
            put("com.ludashi.benchmark", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095,
                    1077936128, 1,
                    1087242240, 655362,
                    1087242752, 655362,
                    1090551808, 0,
                    1090552320, 0,
                    1119944704, 1,
                    1115701248, 0});
            put("com.ludashi.benchmark2", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095,
                    1090551808, 0,
                    1090552320, 0,
                    1119944704, 1,
                    1115701248, 0
            });
            put("com.andromeda.androbench2", sm8550BoostTable);
            // This key carries a component after a slash, so a caller must pass that full string
            // as pkg for the entry to match.
            put("com.antutu.ABenchMark/com.example.benchmark.ui.teststorage.activity.StorageTestActivity", storageTestTable);
        }
    };

    private final HashMap<String, int[]> mtkBenchmarkTables = new HashMap<String, int[]>() {
        {
            put("com.ludashi.benchmark", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095
            });
        }
    };


    private final HashMap<String, int[]> mtk6985BenchmarkTables = new HashMap<String, int[]>() {
        {
            put("com.ludashi.benchmark", new int[]{
                    1082146816, 4095,
                    1082147072, 4095,
                    1082147328, 4095,
                    1082130432, 4095,
                    1082130688, 4095,
                    1082130944, 4095
            });
        }
    };

    /**
     * The lookup has two levels: a chipset key picks a package map, then a package picks a table.
     * Two chipset keys share the same package map object.
     */
    private final HashMap<String, HashMap<String, int[]>> benchmarkTables = new HashMap<String, HashMap<String, int[]>>() {
        {
            put("SM8250", androbenchTables);
            put("SM8450", sm8450BenchmarkTables);
            put("SM8475", sm8475BenchmarkTables);
            put("SM8550", sm8550BenchmarkTables);
            put("MTK6983", mtkBenchmarkTables);
            put("MTK8798", mtkBenchmarkTables);
            put("MTK6985", mtk6985BenchmarkTables);
        }
    };

    private int[] sdm845TaskTable = {
            1086324736, 1,
            1082146816, 4095,
            1082147072, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1098907648, 140,
            1077936128, 1,
            1119944704, 1,
            1124073472, 255,
            1128267776, 65535,
    };
    private int[] sdm710TaskTable = {
            1082146816, 4095,
            1082147072, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1098907648, 140,
            1077936128, 1,
            1119944704, 1,
            1124073472, 255,
            1128267776, 65535
    };
    private int[] sm8150TaskTable = {
            1086324736, 1,
            1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1098907648, 140,
            1077936128, 1,
            1119944704, 1,
            1124073472, 255,
            1128267776, 65535
    };
    /**
     * Same rows as sm8150TaskTable except the first row's value, which is 2 instead of 1.
     */
    private int[] sm7250TaskTable = {
            1086324736, 2,
            1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1098907648, 140,
            1077936128, 1,
            1119944704, 1,
            1124073472, 255,
            1128267776, 65535
    };

    private int[] sm8250TaskTable = {
            1086324736, 1,
            1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1098907648, 140,
            1077936128, 1,
            1119944704, 1,
            1124073472, 255,
            1128267776, 65535
    };

    private int[] mtk6893TaskTable = {
            1082130688, 4095,
            1082130432, 4095,
            1082130944, 4095,
            -2134900736, 1,
            -2134900735, 100,
            -2134900734, 15,
            -2134900719, 1,
            -2134900480, 4,
            -2134884352, 3,
            -2134884351, 1
    };
    private int[] sm8550TaskTable = {
            1086324736, 1,
            1082146816, 4095,
            1082147072, 4095,
            1082147328, 4095,
            1082130432, 4095,
            1082130688, 4095,
            1082130944, 4095,
            1099202560, 1066000,
            1099186176, 1066000,
            1077936128, 1,
            1119944704, 1,
            1128660992, 4200000,
            1128628224, 1651000,
            1115799552, 2000
    };

    /**
     * Identical in content to mtk6893TaskTable but a separate array, so changing one does not
     * affect the other.
     */
    private int[] mtk6891TaskTable = {
            1082130688, 4095,
            1082130432, 4095,
            1082130944, 4095,
            -2134900736, 1,
            -2134900735, 100,
            -2134900734, 15,
            -2134900719, 1,
            -2134900480, 4,
            -2134884352, 3,
            -2134884351, 1
    };

    /**
     * Task tables by chipset, returned whole by getPlatformTables. One key reuses a general
     * chipset table instead of a task table, and two keys share one array.
     */
    private final HashMap<String, int[]> platformTables = new HashMap<String, int[]>() {
        {
            put("SM7250", sm7250TaskTable);
            put("SM8150", sm8150TaskTable);
            put("SM6150", sm8150TaskTable);
            put("SM8250", sm8250TaskTable);
            put("SDM845", sdm845TaskTable);
            put("SDM710", sdm710TaskTable);
            put("SM6125", sm6125Table);
            put("MTK6893", mtk6893TaskTable);
            put("SM8550", sm8550TaskTable);
            put("MTK6891", mtk6891TaskTable);
        }
    };

    /**
     * The only entry isListed compares against.
     */
    private String[] listedChipsets = {
            "SM8150"
    };

    public static ChipsetConfig getInstance(){
        return instance;
    }

    /**
     * The key is GamePlatform.platform as it stands at call time, so the result follows that
     * static value. It is null unless that value is one of the two keys.
     */
    public int[] getLaunchConfig() {
        return launchTables.get(GamePlatform.platform);
    }

    public int[] getIdleConfig(){
        return idleTables.get(GamePlatform.platform);
    }

    public int[] getBoostConfig() {
        return boostTables.get(GamePlatform.platform);
    }

    /**
     * Only one chipset key has a stop table, so every other platform yields null.
     */
    public int[] getStopConfig(){
        return stopTables.get(GamePlatform.platform);
    }

    /**
     * Returns the live map rather than a copy, so a put by any caller changes what every later
     * caller sees.
     */
    public HashMap<String, int[]> getChipsetTables(){
        return chipsetTables;
    }

    /**
     * The gate reads DeviceInfo.platformName but the lookup uses cpuName, so the two can disagree.
     * The result is null when the gate rejects the device, when cpuName has no package map, or
     * when pkg is not in that map.
     */
    public int[] getBenchmarkConfig(String cpuName, String pkg) {
        if ("SM8250".equals(DeviceInfo.platformName)) {
            String mModel = DeviceInfo.productModel;
            // The condition reduces to this: go on only when the model equals that string and
            // sdkVersion is 33. For example, a matching model with sdkVersion 34 makes the right
            // side true and returns null, and any other model makes the left side true and returns
            // null.
            if (!"PD2046F_EX".equals(mModel) || "PD2046F_EX".equals(mModel) && DeviceInfo.sdkVersion != 33) {
                return null;
            }
        }
        HashMap<String, int[]> benchmarkTable = benchmarkTables.get(cpuName);
        if (benchmarkTable != null) {
            return benchmarkTable.get(pkg);
        }
        return null;
    }

    public HashMap<String, int[]> getPlatformTables(){
        return platformTables;
    }

    /**
     * Compares with an exact, case-sensitive match against listedChipsets, and gives false for
     * null or unmatched names.
     */
    public boolean isListed(String platformName) {
        if (platformName != null) {
            for (int i = 0; i < listedChipsets.length; i++) {
                if (platformName.equals(listedChipsets[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
