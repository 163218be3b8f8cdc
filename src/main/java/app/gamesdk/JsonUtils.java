/*
 * Turns back-to-back JSON objects into one JSONArray by putting commas between them and wrapping
 * them in brackets, returning null if the result does not parse.
 */
package app.gamesdk;

import org.json.JSONArray;

public abstract class JsonUtils {
    public static JSONArray parseJsonArray(String str) {
        StringBuilder sb = new StringBuilder(str);
        int length = str.length();

        // Working from the end means an insert never shifts a "}{" still to be found: "{}{}" gets
        // a comma at 2 and becomes "{},{}".
        do {
            int newIndex = str.lastIndexOf("}{", length - 1);
            int index = newIndex;
            if (newIndex > 0) {
                sb.insert(index + 1, ",");
            }

            length = index;
        } while (length > 0);

        try {
            JSONArray array = new JSONArray(sb.insert(0, "[").append("]").toString());
            return array;
        } catch (Exception e) {
            return null;
        }
    }
}
