/*
 * String-to-number helpers that log an error or fall back to a default instead of throwing on bad
 * number text.
 */
package app.util;

public abstract class FormatUtils implements SdkChecks {
	// Integer division by 10 to the power of ndigits
	public static int scaleDown(int value, int ndigits) {
		return value / (int) Math.pow(10.0d, ndigits);
	}

	public static int[] splitToIntArray(String str, String separator, int ndigits) {
		// Example: "1500,2500" with separator "," and ndigits 3 gives a factor of 1000 and the
		// result {1, 2}. The separator is read as a regular expression.
		int factor = (int) Math.pow(10.0d, (double) ndigits);
		String[] parts = str.split(separator);
		int[] out = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				out[i] = Integer.parseInt(parts[i]) / factor;
			}
		} catch (NumberFormatException ex) {
			LogUtils.logError("FormatUtils", "str2LongArr: ", ex);
		}
		return out;
	}

	public static boolean parseBoolean(String value) {
		boolean result = false;
		try {
			// Returns true only for "true" in any letter case; null and any other text give false.
			result = Boolean.parseBoolean(value);
		} catch (NumberFormatException ex) {
			LogUtils.logError("FormatUtils", "tryParseBoolean", ex);
		}
		return result;
	}

	public static int tryParseInt(String value) {
		int intValue = 0;
		try {
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			LogUtils.logError("FormatUtils", "tryParseInt", ex);
		}
		return intValue;
	}

	public static int parseIntOrDefault(String str, int defaultValue) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}
}
