/*
 * Gathers touch-screen data for a session. onStart creates a TouchItem and subscribes to
 * "screenshot" gather events, whose two-element payloads are appended to the item. onStop
 * unsubscribes, reads the touch controller's state flags into the item, then passes it to addItem
 * and drops it. onGather needs the item that onStart created.
 */
package com.vivo.garlavex.statistics.whole.touch;

import android.support.annotation.NonNull;

import app.reflect.VersionCompat;
import app.statlog.StatLog;
import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.GarlaVexServer;
import com.vivo.garlavex.statistics.whole.base.DataCollector;

import java.util.List;
import java.util.regex.Pattern;

import util.FileUtils;
import util.ShellExecutor;

public class TouchCollector extends DataCollector implements GarlaVexServer.GatherListener, VersionCompat {
    /**
     * Matches a whole line made of a leading 0, one character from the class, and one to five hex
     * digits, ignoring case.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("0[x|X][a-fA-F0-9]{1,5}", Pattern.CASE_INSENSITIVE);

    private TouchItem item;
    private GarlaVexServer serviceManager = GarlaVexServer.getInstance();
    private ShellExecutor shell = ShellExecutor.getInstance();

    @Override
    public void onGather(String type, ArgPack args) {
        // Other event types, including "upslide", leave the item untouched.
        if ("screenshot".equals(type)) {
            handleScreenshot(args);
        } else if ("upslide".equals(type)) {
            // 上滑事件暂不处理
        }
    }

    private void handleScreenshot(@NonNull ArgPack args) {
        Object[] objs = args.getObjects();
        // Payloads that are null or do not hold exactly two objects are dropped.
        if (objs != null && objs.length == 2) {
            item.setThrFgrSht(objs);
        }
    }

    private void readTouchState() {
        shell.execute("echo 114 > /sys/touchscreen/ts_super_node",
                "TyH5P5qEFLl6eO5F0qy+ubnL284kdrCygQLKyTI8KDvf8FTvGvE2kfZoHL9htlwUxSKV+a5pQIBiebV8il8kJA7eJZOMDoHmyUTuuqm9q7yNXWlpENIEOm0rvqW4+HYpfsSXnVJI67jrJgNWLm5pSY5ix4UAZwcBw1Czz88UEnDIKzY6H32l5d0C2mqnz6LYDy/VLK1DN8UbpdSigfPWTvb++r7GFPRP4mqzu/ivT5/WYl8/7vGs6yQSgnspCCh7qYp1oxQHTujIKbP8U2UiagA+qT/CLtK7n0nl5w9y9FFRsE2x1EynlJvYJPDq8EGMYtHgnmNwLemJ4LP67Mno8w==");
        // A null or empty result only logs, leaving the item's flags at their default of -1.
        List<String> states = FileUtils.readLines("/sys/touchscreen/ts_super_node");
        if (states != null && states.size() > 0) {
            for (String state : states) {
                // Lines that do not match are skipped, and because of the break below only the
                // first matching line is decoded.
                boolean isHex = HEX_PATTERN.matcher(state).matches();
                if (!isHex) {
                    continue;
                }
                int stateInt = Integer.decode(state);
                if (stateInt == -1) {
                    StatLog.logDebugFormatted("touch", "No data has been obtained");
                } else {
                    // 状态位：bit4 active，bit3 gesture，bit2 idle，bit1 charge，bit0 water
                    item.setActive((stateInt & 0x10) >> 4);
                    item.setGesture((stateInt & 0x08) >> 3);
                    item.setIdle((stateInt & 0x04) >> 2);
                    item.setCharge((stateInt & 0x02) >> 1);
                    item.setWater(stateInt & 0x01);
                }
                break;
            }

        } else {
            StatLog.logDebugFormatted("touch", "Do not read any data");
        }
    }

    @Override
    protected void onStart() {
        StatLog.logInfoFormatted("touch", "onStart");
        item = new TouchItem();
        serviceManager.addListener("screenshot", TouchCollector.this);
    }

    @Override
    protected void onStop() {
        StatLog.logInfoFormatted("touch", "onStop");
        // Removing the listener first keeps screenshot events from changing the item once it is
        // handed off. The state read must come before addItem so that it is included.
        serviceManager.removeListener("screenshot");
        readTouchState();
        addItem(item);
        item = null;
    }

}
