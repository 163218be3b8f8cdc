/*
 * Static helpers that join objects into one string, skipping null elements, and parse strings to
 * int or long, falling back to a caller-supplied default. The two join methods differ only in
 * buffer: StringBuilder or synchronized StringBuffer.
 */
package com.vivo.vcodecommon;

/**
 * String工具类
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 方法描述：对一组Object类型的变量进行拼接
     */
    public static String concat(Object... args) {
        int len = args.length;
        if (len == 0) {
            return "";
        } else if (len == 1) {
            // A single element goes through String.valueOf, so a lone null element yields "null",
            // while nulls among several elements are dropped.
            return String.valueOf(args[0]);
        }
        // The capacity is the argument count, not the text length; the buffer grows as needed.
        StringBuilder builder = new StringBuilder(len);
        for (Object arg : args) {
            if (arg != null) {
                builder.append(arg);
            }
        }
        return builder.toString();
    }

    /**
     * 方法描述：对一组Object类型的变量进行拼接，线程安全
     */
    public static String concatThreadSafe(Object... args) {
        int len = args.length;
        if (len == 0) {
            return "";
        } else if (len == 1) {
            // Same single-element rule as concat: a lone null gives "null".
            return String.valueOf(args[0]);
        }
        StringBuffer builder = new StringBuffer(len);
        for (Object arg : args) {
            if (arg != null) {
                builder.append(arg);
            }
        }
        return builder.toString();
    }

    /**
     * 方法描述：将String转换为对应的int类型值
     * <p> 智能的转换，字符串相关的转换
     *
     * @param value 转换值
     * @param defaultValue 如果出现异常时的默认值
     * @return 返回一个int值
     */
    public static int parse2Int(String value, int defaultValue) {
        if (value != null) {
            try {
                // Input with spaces, such as " 7", or out of range, such as "2147483648", throws
                // and returns the default.
                return Integer.valueOf(value);
            } catch (NumberFormatException ignore) {
                // ignore
            }
        }
        return defaultValue;
    }

    /**
     * 方法描述：将String转换为对应的long类型值
     * <p> 智能的转换，字符串相关的转换
     *
     * @param value 转换值
     * @param defaultValue 如果出现异常时的默认值
     * @return 返回一个long值
     */
    public static long parse2Long(String value, long defaultValue) {
        if (value != null) {
            try {
                // Same rule as parse2Int, with the long range.
                return Long.valueOf(value);
            } catch (NumberFormatException ignore) {
                // ignore
            }
        }
        return defaultValue;
    }
}
