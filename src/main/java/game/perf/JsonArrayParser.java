/*
 * Turns back-to-back JSON objects into a JSONArray by inserting a comma before every '{' past
 * position 0 and wrapping the text in brackets. Parse failure gives null.
 */
package game.perf;

import org.json.JSONArray;

public class JsonArrayParser {
    public static JSONArray toJsonArray(String jsonStream) {
        StringBuilder buffer = new StringBuilder(jsonStream);
        int start = jsonStream.length();
        do {
            // Inserting from the end backwards keeps the positions still to be visited unshifted.
            start = jsonStream.lastIndexOf("{", start-1);
            if(start > 0) {
                buffer.insert(start, ",");
            }
        } while(start > 0);
        try {
            return new JSONArray(buffer.insert(0, "[").append("]").toString());
        } catch (Exception e) {
            return null;
        }
    }
}
