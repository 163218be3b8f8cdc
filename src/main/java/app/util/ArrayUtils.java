/*
 * Small int-array helpers: emptiness checks that treat null as empty, list-to-array unboxing, and
 * lenient string parsing.
 */
package app.util;

import java.util.List;

public abstract class ArrayUtils implements SdkChecks {
    public static boolean isIntArrayEmpty(int[] array) {
        return array == null || array.length <= 0;
    }

    public static boolean isObjectArrayEmpty(Object[] array) {
        return array == null || array.length <= 0;
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            // Each element is unboxed, so the list must hold no null entries.
            array[i] = ((Integer) list.get(i)).intValue();
        }
        return array;
    }

    public static int[] parseIntArray(String[] strArgs) {
        int[] intArgs = new int[strArgs.length];
        for (int i = 0; i < strArgs.length; i++) {
            try {
                // A failed entry is logged and left as 0, so {"1", "x", "3"} gives {1, 0, 3}.
                intArgs[i] = Integer.parseInt(strArgs[i]);
            } catch (NumberFormatException e) {
                LogUtils.logError("ArrayUtils", "toArray", e);
            }
        }
        return intArgs;
    }
}
