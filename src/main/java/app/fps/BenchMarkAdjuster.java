/*
 * Reacts to text-scene events from benchmark apps, which arrive through the GarlaVexServer gather
 * listener. Each event becomes a "package/event" key, and that key is looked up in two maps filled
 * by parseSceneConfig; a match can trigger an AppBoostManager operation and a refresh-rate
 * request. At most one refresh-rate request is held at a time, together with its rate and the pid
 * that caused it. It is released when that process dies or leaves the foreground, or when a later
 * keyed event maps to no nonzero rate. A settings observer copies "bench_mark_mode" into a static
 * field and forwards it to AppBoostManager.
 */
package app.fps;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.BaseApplication;
import app.boost.AppBoostManager;
import app.listener.ListenerRegistry;
import app.listener.ProcessEventListener;
import app.util.LogUtils;
import app.util.SdkChecks;

import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.common.RefreshRateRequester;
import com.vivo.garlavex.core.service.GarlaVexServer;

import java.util.Iterator;

public class BenchMarkAdjuster implements ProcessEventListener, GarlaVexServer.GatherListener {
	
	private static final Uri benchMarkModeUri = Settings.System.getUriFor("bench_mark_mode");
	/**
	 * Starts at 0 and is written only by BenchMarkObserver, first during register() and then on
	 * each change of the setting.
	 */
	private static int benchMarkMode = 0;
	/**
	 * V2 applies on SDK 35 and later, or when the property is exactly "1". It decides which filter
	 * name is registered and which one onGather accepts.
	 */
	public static final boolean useBenchMarkV2 = (SdkChecks.isSdkAtLeast(35) || SystemProperties.get("persist.sys.use_benchmark_v2.enable", "0").equals("1"));
	private static BenchMarkAdjuster instance = new BenchMarkAdjuster();
	
	/**
	 * Both maps are keyed by "package/event" strings: intValues holds refresh rates and
	 * stringValues holds operation names. Both are filled by parseSceneConfig and emptied together
	 * by clearIntValues.
	 */
	private final ArrayMap intValues = new ArrayMap();
	private final ArrayMap stringValues = new ArrayMap();
	/**
	 * sceneId, refreshRequestHandle and requestedRate describe the single held request; a handle
	 * above 0 means one is held, and releaseRefreshRequest zeroes all three together.
	 */
	private int sceneId;
	private long refreshRequestHandle;
	private long requestedRate;
	
	private BenchMarkAdjuster() {
	}

	static Uri getBenchMarkModeUri() {
		return benchMarkModeUri;
	}

	static int getBenchMarkMode() {
		return benchMarkMode;
	}

	static void setBenchMarkMode(int value) {
		benchMarkMode = value;
	}

	public static final int getCurrentBenchMarkMode() {
		return benchMarkMode;
	}

	public static BenchMarkAdjuster getInstance() {
		return instance;
	}

	/**
	 * Expects text of the form "name@number" containing exactly one '@'. For example, "x@7" sends
	 * code 7 to requestSetTestCode, and "x@y" fails to parse and is ignored. "a@b@c" gives three
	 * parts and is skipped, and "x@" gives one part because split drops trailing empty strings.
	 */
	private void handleAttTestCode(String v) {
		if (!TextUtils.isEmpty(v)) {
			String[] ss = v.split("@");
			if (ss != null && ss.length == 2) {
				try {
					int code = Integer.parseInt(ss[1]);
					LogUtils.logDebug("BenchMarkAdjuster", "notifyAttTestCode code = " + code);
					AppBoostManager.getInstance().requestSetTestCode(code);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/**
	 * Callers hold the instance lock. For example, package "p" with event "ux_begin" builds key
	 * "p/ux_begin". The event text is checked for a test code first, then the key's operation is
	 * dispatched, then the key's rate is requested or released.
	 */
	private void onTextSceneChangedLocked(String pkg, int pid, String event) {
		String key = String.format("%s/%s", new Object[]{pkg, event});
		LogUtils.logDebug("BenchMarkAdjuster", "onTextSceneChangeLocked versionV2 = " + useBenchMarkV2 + ", key =  " + key);
		handleAttTestCode(event);
		dispatchOperation(key);
		acquireRefreshRate(pkg, pid, key);
	}
	
	/**
	 * The handle check makes a second release a no-op.
	 */
	private void releaseRefreshRequest() {
		if (this.refreshRequestHandle > 0L) {
			RefreshRateRequester.release(this.refreshRequestHandle);
			this.refreshRequestHandle = 0L;
			this.requestedRate = 0L;
			this.sceneId = 0;
		}

	}

	/**
	 * Maps the configured operation name for the key to exactly one AppBoostManager call. A key
	 * with no name, or a name not in the switch, does nothing.
	 */
	private void dispatchOperation(String key) {
		String value = (String) this.stringValues.get(key);
		if (value != null) {
			switch (value) {
				case "qrcode_scan":
					AppBoostManager.getInstance().requestBenchCheck();
					break;
				case "ux_video":
					AppBoostManager.getInstance().requestUxRelease();
					break;
				case "cpu_begin":
					AppBoostManager.getInstance().requestResetBoost();
					break;
				case "ux_pdf_op":
					AppBoostManager.getInstance().requestBoostTest();
					break;
				case "multiply_cpu_begin":
					AppBoostManager.getInstance().requestBoostRelease();
					break;
				case "multiply_cpu_parallel":
					AppBoostManager.getInstance().requestBoostState();
					break;
				case "multiply_cpu_gemm":
					AppBoostManager.getInstance().requestPostBench();
					break;
				case "ux_jpg":
					AppBoostManager.getInstance().requestCpuGemm();
					break;
				case "ux_begin":
					AppBoostManager.getInstance().requestCleanMemory();
					break;
				case "map_operation":
					AppBoostManager.getInstance().requestCpuReset();
					break;
				case "ux_hash_begin":
					AppBoostManager.getInstance().requestBenchForce();
					break;
				case "xml_parser_begin":
					AppBoostManager.getInstance().requestFreeformEnter();
					break;
				case "gpu_begin":
					AppBoostManager.getInstance().onBenchmarkStart();
					break;
				case "mem_begin":
					AppBoostManager.getInstance().onBenchmarkEnd();
					break;
				case "test_finish":
					AppBoostManager.getInstance().requestAntutuFinish();
					break;
				case "test_force_stop":
					AppBoostManager.getInstance().requestAntutuForceStop();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * A new request is made only when the configured rate differs from the one already held. For
	 * example, if 120 is held, another 120 event keeps the old handle and sceneId, while a 90
	 * event releases it and then acquires 90. A missing or 0 rate releases the request. A null pkg
	 * changes nothing, not even a release.
	 */
	private void acquireRefreshRate(String pkg, int pid, String key) {
		if (RefreshRateRequester.isFeatureSupported()) {
			if (pkg != null) {
				Integer monitorEvent = (Integer) this.intValues.get(key);
				if (monitorEvent != null && monitorEvent.intValue() != 0) {
					if (monitorEvent.intValue() != this.requestedRate) {
						this.releaseRefreshRequest();
						String tag = "AppRequest";
						Object[] formatArgs = new Object[]{pkg};
						this.refreshRequestHandle = RefreshRateRequester.acquire(tag, String.format("benchMark:%s", formatArgs), -1, 0, monitorEvent, 0, 0, 8, 5, 0, 0, 2, 0, 0);
						this.requestedRate = (long) monitorEvent.intValue();
						this.sceneId = pid;
					}
				} else {
					this.releaseRefreshRequest();
				}
			}

		}
	}

	/**
	 * Only the filter name that register subscribed to, chosen by useBenchMarkV2, is accepted.
	 * args must hold at least three items: package (String), pid (Integer) and event text
	 * (String).
	 */
	@Override
	public void onGather(String name, ArgPack args) {
		synchronized (this) {
			if (useBenchMarkV2) {
				if ("broadcast_action_filter".equals(name) && args != null && args.size() >= 3) {
					onTextSceneChangedLocked((String) args.get(0), ((Integer) args.get(1)).intValue(), (String) args.get(2));
				}
			} else if ("text_view_filter".equals(name) && args != null && args.size() >= 3) {
				onTextSceneChangedLocked((String) args.get(0), ((Integer) args.get(1)).intValue(), (String) args.get(2));
			}

		}
	}

	/**
	 * Clears only the configuration; a refresh request already held stays until one of the release
	 * paths runs.
	 */
	public void clearIntValues() {
		synchronized (this) {
			intValues.clear();
			stringValues.clear();
		}
	}

	/**
	 * Must run after FpsAdjusterThread has created its looper, because the observer's Handler is
	 * built on it. Calling onChange directly reads the current setting at once, instead of waiting
	 * for its first change.
	 */
	public void register() {
		ListenerRegistry.addCustomListener(this);
		if (useBenchMarkV2) {
			GarlaVexServer.getInstance().addListener("broadcast_action_filter", this);
		} else {
			GarlaVexServer.getInstance().addListener("text_view_filter", this);
		}
		BenchMarkObserver observer = new BenchMarkObserver(new Handler(FpsAdjusterThread.getInstance().getLooper()));
		BaseApplication.registerObserver(benchMarkModeUri, observer);
		observer.onChange(false, benchMarkModeUri);
	}

	@Override
	public void onProcessGone(int uid, int pid, String pkgName) {
		// sceneId is checked without the lock as a quick filter; the release itself is done under
		// the lock.
		if (sceneId > 0 && sceneId == pid) {
			synchronized (this) {
				releaseRefreshRequest();
			}
		}
	}

	/**
	 * value is split on '|'. Entries that parse as integers overwrite the key's rate, and all
	 * other entries overwrite its operation name, so the last entry of each kind wins. For
	 * example, "60|ux_begin|90" stores rate 90 and name "ux_begin". An empty value is ignored.
	 */
	public void parseSceneConfig(String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			synchronized (this) {
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
				splitter.setString(value);
				Iterator iterator = splitter.iterator();
				while (iterator.hasNext()) {
					String v = (String) iterator.next();
					// numeric entries are refresh rates, the rest are operation names
					try {
						int monitorEvent = Integer.parseInt(v);
						this.intValues.put(key, Integer.valueOf(monitorEvent));
					} catch (Exception e) {
						this.stringValues.put(key, v);
					}
				}
			}
		}
	}

	@Override
	public void onProcessForegroundChanged(int uid, boolean foreground, int pid, String pkgName) {
		if (RefreshRateRequester.isFeatureSupported()) {
			// Only the process that owns the current request releases it when it leaves the
			// foreground; other processes are ignored.
			if (sceneId > 0 && !foreground && pid == sceneId) {
				synchronized (this) {
					releaseRefreshRequest();
				}
			}
		}
	}

	private static class BenchMarkObserver extends ContentObserver {
		public BenchMarkObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (getBenchMarkModeUri().equals(uri)) {
				// Falls back to 0 when the setting is absent.
				int mode = BaseApplication.getSystemInt("bench_mark_mode", 0);
				setBenchMarkMode(mode);
				LogUtils.logDebug("BenchMarkAdjuster", "BenchMarkObserver  bench_mark_mode = " + getBenchMarkMode());
				AppBoostManager.getInstance().setBenchmarkActive(mode);
			}

		}
	}
}
