/*
 * Keeps at most one touch-rate request per module in a queue ordered highest rate first. It writes
 * the winning rate to the global setting game_memc_request_touch_rate whenever the winning rate or
 * module changes. Example: A asks for 120 and B for 240, so 240 is written; B sends 0 and 120 is
 * written; A sends 0 and 0 is written for module "default".
 */
package memc;

import java.util.PriorityQueue;

import app.BaseApplication;
import app.util.LogUtils;

public class TouchRateManager {
    private PriorityQueue<TouchRateRequest> requests = new PriorityQueue<>((a, b) -> compareByRate(a, b));
    /**
     * Start values match an empty queue, so an early withdrawal writes nothing.
     */
    private int currentRate = 0;
    private String currentModule = "default";

    private static class TouchRateRequest {
        String module;
        int rate;

        TouchRateRequest(String module, int rate) {
            this.module = module;
            this.rate = rate;
        }
    }

    private static int compareByRate(TouchRateRequest r1, TouchRateRequest r2) {
        // Higher rate has higher priority
        return Integer.compare(r2.rate, r1.rate);
    }

    private static boolean matchesModule(String module, TouchRateRequest req) {
        return req.module.equals(module);
    }

    /**
     * Errors are logged, not thrown. refreshTouchRate has already stored the new state, so a
     * failed write is not repeated until the state changes again.
     */
    private void applyTouchRate(int rate, String module) {
        try {
            LogUtils.logInfo("MEMCTouchRateManager", "Setting touch rate to: " + rate + " by module: " + module);
            BaseApplication.putGlobalInt("game_memc_request_touch_rate", rate);

        } catch (Exception e) {
            LogUtils.logWarn("MEMCTouchRateManager", "Error setting touch rate: " + e.getMessage());
        }
    }

    private void refreshTouchRate() {
        try {
            //Get new state
            int newRate = requests.isEmpty() ? 0 : requests.peek().rate;

            String newModule = requests.isEmpty() ? "default" : requests.peek().module;
            //Only apply if the state really changes
            if (currentRate != newRate || !(currentModule.equals(newModule))) {
                currentRate = newRate;
                currentModule = newModule;
                applyTouchRate(newRate, newModule);
            }
        } catch (Exception e) {
            LogUtils.logWarn("MEMCTouchRateManager", "Error updating touch rate: " + e.getMessage());
        }
    }

    public void requestTouchRate(String module, int rate) {
        if (module == null || module.isEmpty()) {
            LogUtils.logWarn("MEMCTouchRateManager", "Module name is null or empty!");
            return;
        }

        // Removing the module's old entry first makes a new request replace it rather than add a
        // second one.
        requests.removeIf(req -> matchesModule(module, req));

        if (rate != 0) {
            requests.add(new TouchRateRequest(module, rate));
        }
        refreshTouchRate();
    }


}
