/*
 * Reacts to gathered "text_view_filter" events, each carrying a package, a uid and an activity
 * name, by looking up entries that parseRates filled from configuration strings. A matching text
 * entry triggers one AppBoostManager request through runPerfHook. A matching nonzero integer entry
 * holds a refresh-rate request through RefreshRateRequester. That request is released when the
 * rate changes, is missing or zero, or when the owning uid leaves the foreground or changes
 * process state. Changes to the maps and to the held request happen under the instance lock, and
 * register must run to hook up the listeners and the settings observer.
 */
package app.fps;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.base.BaseApplication;
import app.boost.AppBoostManager;
import app.listener.Listeners;
import app.listener.ProcessListener;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.core.service.GarlaVexServer;

public class BenchMarkController implements ProcessListener, GarlaVexServer.GatherListener {
    /**
     * Settings key watched by BenchMarkObserver; register also resets it from 1 to 0.
     */
    private final static Uri benchMarkUri = Settings.System.getUriFor("bench_mark_mode");
    private static BenchMarkController mInstance = new BenchMarkController();
    /**
     * Keyed by the name given to parseRates, but read with the "pkg/activity" string built by
     * dispatchBenchMark, so only keys written in that form ever match.
     */
    private final ArrayMap<String, Integer> rateMap = new ArrayMap<>();
    /**
     * Same keys as rateMap, holding the non-numeric tokens that select a hook in runPerfHook.
     */
    private final ArrayMap<String, String> nameMap = new ArrayMap<>();
    /**
     * State of the single held refresh-rate request; releaseRequest resets all three together, and
     * a handle of 0 means none is held.
     */
    private int activeUid;
    private long lastRate;
    private long requestHandle;

    private BenchMarkController() {
    }

    public static BenchMarkController getInstance() {
        return mInstance;
    }

    private void dispatchBenchMark(String str, int uid, String functionName) {
        // Example: package "a.b" and activity "Main" give the key "a.b/Main" for both maps; the
        // boost hook runs before the rate request.
        String target = String.format("%s/%s", str, functionName);
        runPerfHook(target);
        requestRate(str, uid, target);
    }

    private void releaseRequest() {
        // Only a positive handle counts as held, so with nothing held this does nothing and leaves
        // lastRate and activeUid untouched.
        if (this.requestHandle > 0) {
            RefreshRateRequester.release(this.requestHandle);
            this.requestHandle = 0;
            this.lastRate = 0;
            this.activeUid = 0;
        }
    }

    private void runPerfHook(String target) {
        // Unknown keys do nothing; each known token maps to exactly one AppBoostManager call and
        // then returns.
        String functionKey = nameMap.get(target);
        if (functionKey != null) {
            switch (functionKey) {
                case "ux_video":
                    AppBoostManager.getInstance().requestReleaseUxBoost();
                    return;
                case "mem_begin":
                    AppBoostManager.getInstance().requestDisableGpuBoost();
                    return;
                case "multiply_cpu_begin":
                    AppBoostManager.getInstance().requestDisableSingleCpu();
                    return;
                case "ux_begin":
                    AppBoostManager.getInstance().requestDisableCpuOptimization();
                    return;
                case "xml_parser_begin":
                    AppBoostManager.getInstance().requestCleanMemory();
                    return;
                case "ux_hash_begin":
                    AppBoostManager.getInstance().requestEnableSingleCpu();
                    return;
                case "ux_jpg":
                    AppBoostManager.getInstance().requestEnableJpgBoost();
                    return;
                case "multiply_cpu_gemm":
                    AppBoostManager.getInstance().requestIdleCheck();
                    return;
                case "gpu_begin":
                    AppBoostManager.getInstance().requestEnableGpuBoost();
                    return;
                case "map_operation":
                    AppBoostManager.getInstance().requestDeferredCheck();
                    return;
                case "cpu_begin":
                    AppBoostManager.getInstance().cpuParams();
                    return;
                default:
                    return;
            }
        }
    }

    private void requestRate(String pkg, int uid, String activity) {
        if (!RefreshRateRequester.isFeatureSupported()) {
            return;
        }
        // A null package skips the request entirely and leaves any held one in place.
        if (pkg != null) {
            Integer rate = rateMap.get(activity);
            // A missing or zero rate drops any held request, so moving from a configured activity
            // to an unconfigured one releases the rate.
            if (rate == null || rate == 0) {
                releaseRequest();
                return;
            }
            // The boxed rate is unboxed and compared with the long lastRate, so dispatching the
            // same rate again keeps the existing handle; for example, a held 120 followed by 90
            // releases and then acquires 90.
            if (rate != lastRate) {
                releaseRequest();
                // The request is tagged with the package name and the caller uid; the other
                // arguments are fixed constants.
                this.requestHandle = RefreshRateRequester.acquire(
                        "AppRequest",
                        "benchMark:" + pkg,
                        -1,
                        0,
                        rate,
                        0,
                        0,
                        8,
                        5,
                        0,
                        uid,
                        0,
                        0,
                        0);
                this.lastRate = rate;
                this.activeUid = uid;
            }
        }
    }

    public void clearRates() {
        synchronized (this) {
            this.rateMap.clear();
        }
    }

    @Override
    public void onGather(String key, ArgPack value) {
        synchronized (this) {
            // Packs need at least three values, in the order package, uid, activity; null or
            // shorter packs are ignored, and the casts throw if the types differ.
            if ("text_view_filter".equals(key)) {
                if (value != null && value.size() >= 3) {
                    String pkg = (String) value.get(0);
                    int uid = (Integer) value.get(1);
                    String activity = (String) value.get(2);
                    dispatchBenchMark(pkg, uid, activity);
                }
            }
        }
    }

    @Override
    public void onForegroundChanged(int pid, boolean isForeground, int uid, String pkg) {
        if (!RefreshRateRequester.isFeatureSupported()) {
            return;
        }
        // Only the uid holding the request releases it on going to the background; activeUid is
        // read before taking the lock as a quick filter.
        if (this.activeUid > 0 && !isForeground && uid == this.activeUid) {
            synchronized (this) {
                releaseRequest();
            }
        }
    }

    public void register() {
        Listeners.addWindowListener(this);
        GarlaVexServer.getInstance().addListener("text_view_filter", this);
        // Observer callbacks run on the FpsAdjuster looper thread.
        BaseApplication.addObserver(benchMarkUri, new BenchMarkObserver(new Handler(FpsAdjuster.getInstance().getLooper())));
        // The observer is registered first, so this reset of a stored 1 is delivered to it as a
        // change.
        if (BaseApplication.getSystemInt("bench_mark_mode", 0) == 1) {
            Settings.System.putInt(BaseApplication.getResolver(), "bench_mark_mode", 0);
        }
    }

    public void parseRates(String functionName, String rateStr) {
        if (!TextUtils.isEmpty(rateStr)) {
            synchronized (this) {
                // Each '|'-separated token that parses as an int overwrites the rate for
                // functionName, and any other token overwrites its hook name; for example,
                // "120|ux_begin" stores rate 120 and hook "ux_begin", and with two numbers the
                // last one wins.
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
                splitter.setString(rateStr);
                for (String str : splitter) {
                    try {
                        int rate = Integer.parseInt(str);
                        this.rateMap.put(functionName, rate);
                    } catch (Exception ex) {
                        this.nameMap.put(functionName, str);
                    }
                }
            }
        }
    }

    @Override
    public void onProcessStateChanged(int pid, int uid, String pkg) {
        // Any process state change of the uid holding the request releases it.
        if (this.activeUid > 0 && this.activeUid == uid) {
            synchronized (this) {
                releaseRequest();
            }
        }
    }

    private static class BenchMarkObserver extends ContentObserver {
        public BenchMarkObserver(Handler handler) {
            super(handler);
        }

        /**
         * Mirrors the setting into AppBoostManager on each change; a missing value is passed as 0.
         */
        public void onChange(boolean selfChange, Uri uri) {
            if (BenchMarkController.benchMarkUri.equals(uri)) {
                int value = BaseApplication.getSystemInt("bench_mark_mode", 0);
                AppBoostManager.getInstance().setBenchEnabled(value);
            }
        }
    }
}
