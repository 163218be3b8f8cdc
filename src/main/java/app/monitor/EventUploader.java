/*
 * Packs collector results into string maps and sends them as single events through the vcode
 * Tracker. uploadItems turns each DataItem into a tag-to-JSON entry and forwards a non-empty map
 * under the 10001 key, while upload stamps a version field on the map and builds the SingleEvent.
 */
package app.monitor;

import android.text.TextUtils;

import com.vivo.gamewatch.statistics.whole.base.DataItem;
import com.vivo.gamewatch.statistics.whole.date.DateItem;
import com.vivo.vcode.Tracker;
import com.vivo.vcode.bean.SingleEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.statlog.StatLog;

public class EventUploader {
    private static final String TRACKER_APP_ID = "<TRACKER_APP_ID>";

    /**
     * Each event key is the tracker app id, a pipe, then a number; only the 10001 key is used
     * inside this class.
     */
    public static final String typeKey10004 = String.format(Locale.US, "%s|10004", TRACKER_APP_ID);
    private static final String typeKey10001 = String.format(Locale.US, "%s|10001", TRACKER_APP_ID);
    public static final String typeKey10002 = String.format(Locale.US, "%s|10002", TRACKER_APP_ID);
    public static final String typeKey10003 = String.format(Locale.US, "%s|10003", TRACKER_APP_ID);


    public static void uploadItems(ArrayList<DataItem> items) {
        // 打包items
        HashMap<String, String> map = new HashMap<>();
        // A DateItem whose duration is under 60 returns from the whole method, so nothing from
        // this batch is uploaded, not just that one item.
        for (DataItem i : items) {
            // 太小的不需要上传
            if (i instanceof DateItem) {
                DateItem date = (DateItem) i;
                if (date.getDuration() < 60L) {
                    return;
                }
            }
            String value = i.toJSONString();
            if (!TextUtils.isEmpty(value)) {
                map.put(i.getTag(), value);
            }
        }
        if (!map.isEmpty()) {
            upload(typeKey10001, map);
        }
    }

    public static void upload(String eventId, HashMap<String, String> data) {
        // Writes into the caller's map, so a map that is reused keeps the version entry
        // afterwards.
        data.put("version", "5");
        StatLog.logVerbose("write data :" + data);
        SingleEvent singleEvent = new SingleEvent(TRACKER_APP_ID, eventId, System.currentTimeMillis(), -1L, data);
        Tracker.onSingleEvent(singleEvent);
    }
}
