// Stand-in for the vendor framework's light manager com.vivo.framework.vivolight.VivoLightManager
// (found by reflection in app.light.VivoLightBridge): keeps each light started, under ids counting
// up from 1, and the ids stopped.
package com.vivo.framework.vivolight;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vivo.app.vivolight.VivoLightRecord;

public class VivoLightManager {
    private static final VivoLightManager instance = new VivoLightManager();
    private final Map<Integer, String> started = new LinkedHashMap<>();
    private final List<Integer> stopped = new ArrayList<>();
    private int nextId = 1;

    public static VivoLightManager getInstance() {
        return instance;
    }

    /** Keeps the record as it is now (the caller may reuse it) and returns the light's id. */
    public synchronized Integer startLight(VivoLightRecord record) {
        started.put(nextId, String.valueOf(record));
        return nextId++;
    }

    public synchronized void stopLightById(int id) {
        stopped.add(id);
    }

    /** The lights started so far: id to the record's text. */
    public synchronized Map<Integer, String> started() {
        return new LinkedHashMap<>(started);
    }

    /** The ids stopped so far, in order. */
    public synchronized List<Integer> stopped() {
        return new ArrayList<>(stopped);
    }
}
