/*
 * Static helpers for null-tolerant emptiness checks, membership tests, summing, and turning
 * integer lists or string arrays into int arrays.
 */
package app.reflect;

import java.util.List;

public class ArrayUtils implements VersionCompat {

    public static boolean isEmpty(Object[] array) {
        return array==null||array.length<=0;
    }

    public static boolean isEmpty(int[] array) {
        return array==null||array.length<=0;
    }

    public static boolean contains(int[] array,int value) {
        // Unlike isEmpty and sum, there is no null check here, so array must be non-null.
        for(int i:array) {
            if(i==value) {
                return true;
            }
        }
        return false;
    }

    public static int sum(int[] array) {
        int sum = 0;
        if(array==null) {
            return sum;
        }
        for (int v:array) {
            sum += v;
        }
        return sum;
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] arr = new int[list.size()];
        for (int i = 0; i < arr.length; i++) {
            // Each element is unboxed, so the list must not hold nulls.
            arr[i] = list.get(i);
        }
        return arr;
    }
    public static int[] parseIntArray(String[] values) {
        int[] arr = new int[values.length];
        for(int i=0;i<arr.length;i++) {
            try {
                arr[i] = Integer.parseInt(values[i]);
            } catch (NumberFormatException e) {
                LogUtils.logError("ArrayUtils", "toArray", e);
            }
        }
        return arr;
    }

    public static long parseLongSum(String[] values) {
        long sum = 0;
        if(values==null) {
            return sum;
        }
        try {
            // The first bad entry stops the loop and the partial sum is returned: {"1","x","3"}
            // gives 1.
            for (String str:values) {
                sum += Long.parseLong(str);
            }
        }catch(NumberFormatException e) {
            LogUtils.logError("ArrayUtils", "sum", e);
        }
        return sum;
    }
}
