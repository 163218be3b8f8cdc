/*
 * Calls a platform performance service through reflection and keeps one helper per caller tag. The
 * constructor loads one of two framework classes, looks up its methods and creates an instance.
 * Each wrapper invokes its Method only when both the instance and that Method were found, and
 * otherwise returns -1 or "-1". The service version is queried into a static field shared by all
 * helpers, and that field gates the two static commands.
 */
package app.util;

import android.util.ArrayMap;

import app.device.GamePlatform;
import app.device.DeviceInfo;

import java.lang.reflect.Method;
import java.util.Map;

public class VivoPerfHelper implements SdkChecks {
	/**
	 * Maps each tag to its helper; getInstance fills it while synchronized on the map itself.
	 */
	private static final Map instances = new ArrayMap();
	/**
	 * Shared by every helper and set by queryVersion. It stays null while no helper has found the
	 * version method.
	 */
	private static String perfVersion;
	private Method acquireMethod;
	private Method releaseMethod;
	private Method hintMethod;
	private Method versionMethod;
	private Method commonMethod;
	private Method feedbackMethod;
	private Object perfObject;
	private Method setPathMethod;

	private VivoPerfHelper() {
		try {
			Class perfClz;
			// The second class is used only below API 29, and only when the DeviceInfo flag tested
			// here is false.
			if (SdkChecks.isSdkAtLeast(29) || DeviceInfo.isSamsung) {
				perfClz = Class.forName("com.vivo.framework.vperf.VivoPerfManager");
			} else {
				perfClz = Class.forName("android.util.BoostFramework");
			}
			// These three lookups are required: if any one is missing, the outer catch runs before
			// perfObject is set, so every wrapper becomes a no-op.
			this.acquireMethod = perfClz.getMethod("perfLockAcquire", new Class[]{Integer.TYPE, int[].class});
			this.releaseMethod = perfClz.getMethod("perfLockRelease", new Class[0]);
			this.hintMethod = perfClz.getMethod("perfHint", new Class[]{Integer.TYPE, String.class, Integer.TYPE, Integer.TYPE});
			try {
				// These lookups run in order within one block, so a missing perfCommon also leaves
				// perfGetFeedback null while getVperfVersion may still be set.
				this.versionMethod = perfClz.getMethod("getVperfVersion", new Class[0]);
				this.commonMethod = perfClz.getMethod("perfCommon", new Class[]{Integer.TYPE, int[].class});
				this.feedbackMethod = perfClz.getMethod("perfGetFeedback", new Class[]{Integer.TYPE, String.class});
			} catch (Exception e) {
				LogUtils.logWarn("VivoPerfHelper", "Get version method error!");
			}
			this.perfObject = perfClz.newInstance();
			try {
				// This lookup runs after the instance exists, so a missing setPerfPath disables
				// only setPath.
				this.setPathMethod = perfClz.getMethod("setPerfPath", new Class[]{Integer.TYPE, String.class, String.class, String.class});
			} catch (Exception e2) {
				LogUtils.logWarn("VivoPerfHelper", "Get setPerfPath error!");
			}
		} catch (Exception e3) {
			LogUtils.logError("VivoPerfHelper", "Init failed!", e3);
		}
	}

	public static VivoPerfHelper getInstance(String tag) {
		VivoPerfHelper helper;
		synchronized (instances) {
			// Repeated calls with the same tag return the same helper, so acquire and release from
			// one caller act on one object.
			helper = (VivoPerfHelper) instances.get(tag);
			if (helper == null) {
				helper = new VivoPerfHelper();
				instances.put(tag, helper);
			}
		}
		return helper;
	}

	public static void initSfPid(int sfPid, int renderEngineTid, int composerPid) {
		// Builds a fresh helper outside the cache for this one command, which is state 2 with the
		// cluster count plus the three ids as arguments.
		VivoPerfHelper helper = new VivoPerfHelper();
		if (helper.isAvailable()) {
			String queryResult = helper.perfCommand(2, GamePlatform.getClusterCount(), sfPid, renderEngineTid, composerPid);
			LogUtils.logInfo("VivoPerfHelper",
					String.format("initSFPid perfCommon CpuCluster = %d ,sfPid=%d,renderEngineTid=%d,composerPid=%d ,result =%s ",
							new Object[]{Integer.valueOf(GamePlatform.getClusterCount()), Integer.valueOf(sfPid), Integer.valueOf(renderEngineTid),
									Integer.valueOf(composerPid), queryResult}));
		}
	}

	public static void updateVperfConfig() {
		// This helper is also uncached; it sends state 3 with no arguments and only logs the
		// result.
		VivoPerfHelper helper = new VivoPerfHelper();
		if (helper.isAvailable()) {
			LogUtils.logInfo("VivoPerfHelper", String.format("updateVperfConfig reuslt =%s", helper.perfCommand(3, new int[0])));
		}
	}

	public void queryVersion() {
		if (this.perfObject != null && this.versionMethod != null) {
			try {
				perfVersion = (String) this.versionMethod.invoke(this.perfObject, new Object[0]);
			} catch (Exception e) {
				// Storing "-1" here stops later isAvailable calls from querying again.
				perfVersion = "-1";
				LogUtils.logError("VivoPerfHelper", "getVperfVersion method invoke failed!", e);
			}
		}
	}

	// A version of "-1" marks a failed query
	public boolean isAvailable() {
		// With no version method, perfVersion stays null, so every call queries again and returns
		// false.
		if (perfVersion == null) {
			queryVersion();
		}
		return (perfVersion == null || "-1".equals(perfVersion)) ? false : true;
	}

	public String perfCommand(int state, int... action) {
		if (this.perfObject != null && this.commonMethod != null) {
			try {
				// The varargs arrive as one int[], which is passed through unchanged as
				// perfCommon's second argument.
				return (String) this.commonMethod.invoke(this.perfObject, new Object[]{Integer.valueOf(state), action});
			} catch (Exception e) {
				LogUtils.logError("VivoPerfHelper", "perfCommon method invoke failed!", e);
			}
		}
		return "-1";
	}

	public int getGameType(int hint, String str) {
		if (this.perfObject != null && this.feedbackMethod != null) {
			try {
				int gameType = ((Integer) this.feedbackMethod.invoke(this.perfObject, new Object[]{Integer.valueOf(hint), str})).intValue();
				LogUtils.logDebug("VivoPerfHelper", "qcomGetGameType method invoke gameType " + gameType);
				return gameType;
			} catch (Exception e) {
				LogUtils.logWarn("VivoPerfHelper", "perfLockHint method invoke failed!" + e);
			}
		}
		return -1;
	}

	public int acquireLock(int duration, int[] boostResources) {
		if (this.perfObject != null && this.acquireMethod != null) {
			try {
				return ((Integer) this.acquireMethod.invoke(this.perfObject, new Object[]{Integer.valueOf(duration), boostResources})).intValue();
			} catch (Exception e) {
				LogUtils.logError("VivoPerfHelper", "perfLockAcquire method invoke failed!", e);
			}
		}
		return -1;
	}

	public void perfHint(int hintId, String userDataStr, int userData, int profileId) {
		if (this.perfObject != null && this.hintMethod != null) {
			try {
				this.hintMethod.invoke(this.perfObject, new Object[]{Integer.valueOf(hintId), userDataStr, Integer.valueOf(userData), Integer.valueOf(profileId)});
			} catch (Exception e) {
				LogUtils.logWarn("VivoPerfHelper", "perfLockHint method invoke failed!" + e);
			}
		}
	}

	public int releaseLock() {
		if (this.perfObject != null && this.releaseMethod != null) {
			try {
				return ((Integer) this.releaseMethod.invoke(this.perfObject, new Object[0])).intValue();
			} catch (Exception e) {
				LogUtils.logError("VivoPerfHelper", "perfLockRelease method invoke failed!", e);
			}
		}
		return -1;
	}

	public void setPath(int level, String pkg, String clsName, String path) {
		if (this.perfObject != null && this.setPathMethod != null) {
			try {
				this.setPathMethod.invoke(this.perfObject, new Object[]{Integer.valueOf(level), pkg, clsName, path});
			} catch (Exception e) {
				LogUtils.logWarn("VivoPerfHelper", "setPerfPath method invoke failed!" + e);
			}
		}
	}
}
