/*
 * Turns the JSON array stored in the frame-interpolation system setting into a map from package
 * name to FrameInterSwitchState; null or empty input yields an empty map.
 */
package meltelio;

import android.text.TextUtils;

import app.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrameInterSettingParser {
    public static Map parseSettings(String data) {
        Map map = new HashMap();
        if (TextUtils.isEmpty(data)) {
            return map;
        }
        try {
            JSONArray jsonArray = new JSONArray(data);
            int i = 0;
            while (i < jsonArray.length()) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String string = jsonObject.getString("pkg");
                int switchState = jsonObject.getInt("switchState");
                if (!TextUtils.isEmpty(string)) {
                    FrameInterSwitchState switchState2 = new FrameInterSwitchState(string, switchState);
                    // A later element with the same package replaces an earlier one, and elements
                    // with an empty package are skipped; e.g. [{"pkg":"a","switchState":2}] gives
                    // a map holding a with state 2.
                    map.put(string, switchState2);
                }
                i++;
            }
            return map;
        } catch (JSONException e) {
            LogUtils.logWarnFormat("FrameInterpolationSettingParser", "getInterpolationSettings JSONException", e.getMessage());
            return map;
        }
    }
}
