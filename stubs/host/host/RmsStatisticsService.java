// Host stand-in for the statistics service "rms_statistics": keeps each gather it receives.
package host;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.common.GarlaVexStub;

import java.util.ArrayList;
import java.util.List;

public class RmsStatisticsService extends GarlaVexStub {
    private final List<String> events = new ArrayList<>();

    private synchronized void keep(String kind, String category, ArgPack pack) {
        events.add(kind + " " + category + " " + pack);
    }

    @Override
    public void beginGather(String category, ArgPack argPack) {
        keep("begin", category, argPack);
    }

    @Override
    public void endGather(String category, ArgPack argPack) {
        keep("end", category, argPack);
    }

    @Override
    public void gather(String category, ArgPack argPack) {
        keep("gather", category, argPack);
    }

    @Override
    public void gathers(String[] categories, ArgPack[] argPacks) {
        for (int i = 0; i < categories.length; i++) {
            keep("gather", categories[i], argPacks[i]);
        }
    }

    @Override
    public ArgPack execute(String key, ArgPack argPack) {
        keep("execute", key, argPack);
        return null;
    }

    /** Each call as "kind category ArgPack[...]", oldest first. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public synchronized void reset() {
        events.clear();
    }
}
