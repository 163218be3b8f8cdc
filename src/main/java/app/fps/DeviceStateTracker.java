/*
 * Tracks the fold state of a foldable device. rawState is 1 when opened, 0 when closed and -1
 * before anything is known; foldState is rawState passed through mapState. The tracker is itself
 * the Executor for DeviceStateManager callbacks, so state changes run on the FpsAdjuster thread,
 * and each change ends with FpsAdjuster.refreshAllMonitors. init() registers the callback through
 * reflection and, if no state has arrived yet, reads it once from the shell. Devices that are not
 * foldable, or whose SDK is below 33, get foldState 0.
 */
package app.fps;

import android.content.Context;
import android.hardware.devicestate.DeviceState;
import android.hardware.devicestate.DeviceStateManager;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.fileio.ShellManager;
import app.log.TaggedLog;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public class DeviceStateTracker implements Executor {
	private static DeviceStateTracker instance = new DeviceStateTracker();
	private boolean foldSupported;
	private int foldState;
	private int rawState;
	public static final boolean isDeviceStateSupported = (DeviceInfo.isFoldable && DeviceInfo.sdkVersion >= 33);
	public boolean enabled;
	DeviceStateManager.DeviceStateCallback stateCallback;

	private DeviceStateTracker() {
		this.foldState = -1;
		this.rawState = -1;
		this.enabled = true;
		this.stateCallback = new DeviceStateManager.DeviceStateCallback() {
			public void onStateChanged(int state) {
				// When onFoldStatusChanged exists on the platform, states come only through it and
				// identifiers are ignored here. Identifiers outside the listed values, such as 2
				// or 107, change nothing.
				if (isFoldSupported(DeviceStateTracker.this)) {
					return;
				}
				// states 1 and 100 count as opened, 0 and 101..106 as closed
				if (state == 1 || state == 100) {
					this.applyDeviceState(1);
				} else if (state == 0 || state >= 101 && state <= 106) {
					this.applyDeviceState(0);
				}
			}

			@Override
			public void onDeviceStateChanged(DeviceState state) {
				onStateChanged(state.getIdentifier());
			}

			public void onFoldStatusChanged(int status) {
				this.applyDeviceState(status);
			}

			// rawState is stored and foldState is recomputed before refreshAllMonitors is called.
			private void applyDeviceState(int state) {
				setRawState(DeviceStateTracker.this, state);
				setFoldState(DeviceStateTracker.this, mapState(readRawState(DeviceStateTracker.this)));
				TaggedLog.debug("DeviceState", "Device is : " + state + "(0-close, 1-opened); id=" + readFoldState(DeviceStateTracker.this) + " " + isFoldSupported(DeviceStateTracker.this));
				FpsAdjuster.getInstance().refreshAllMonitors();
			}
		};
	}

	static int readFoldState(DeviceStateTracker state) {
		return state.foldState;
	}

	static int readRawState(DeviceStateTracker state) {
		return state.rawState;
	}

	static boolean isFoldSupported(DeviceStateTracker state) {
		return state.foldSupported;
	}

	static void setFoldState(DeviceStateTracker state, int foldState) {
		state.foldState = foldState;
	}

	static void setRawState(DeviceStateTracker state, int rawState) {
		state.rawState = rawState;
	}

	/**
	 * Runs after registration inside registerCallback. Any callback delivered before this point
	 * still sees foldSupported as false and goes through the identifier mapping.
	 */
	private void detectFoldSupport() {
		try {
			DeviceStateManager.DeviceStateCallback.class.getDeclaredMethod("onFoldStatusChanged", int.class);
			foldSupported = true;
		} catch (Exception e) {
			TaggedLog.debug("DeviceState", "no onFoldStatusChanged");
			foldSupported = false;
		}
	}

	public static DeviceStateTracker getInstance() {
		return instance;
	}

	/**
	 * States -1 and 0 select promotionEnabled, and any other value selects promotion2ndEnabled.
	 */
	public static boolean isFolded(int state) {
		return state != -1 && state != 0 ? DeviceInfo.promotion2ndEnabled : DeviceInfo.promotionEnabled;
	}

	@Override
	public void execute(Runnable command) {
		FpsAdjusterThread.getInstance().getHandler().post(command);
	}

	/**
	 * When enabled the value is inverted: raw 1 gives 0, and anything else (0 or -1) gives 1. When
	 * disabled, 1 gives 1 and anything else gives 0. setEnabled does not recompute a foldState
	 * that is already stored.
	 */
	public int mapState(int state) {
		int result;
		if (enabled) {
			result = state == 1 ? 0 : 1;
		} else {
			result = state == 1 ? 1 : 0;
		}
		return result;
	}

	public int getFoldState() {
		return foldState;
	}

	public int getRawState() {
		return rawState;
	}

	public void init() {
		if (isDeviceStateSupported) {
			registerCallback();
			// A callback may already have delivered a state, in which case the shell query is
			// skipped. Output of "1" or "100", ignoring surrounding whitespace, counts as 1; anything else counts as 0.
			if (rawState == -1) {
				String ret = ShellManager.getInstance().runShell("cmd device_state print-state");
				rawState = ret != null && ("1".equals(ret.trim()) || "100".equals(ret.trim())) ? 1 : 0;
				foldState = mapState(rawState);
			}
		} else {
			foldState = 0;
		}
	}
	
	public void registerCallback() {
		try {
			Context context = BaseApplication.getContext();
			DeviceStateManager service = context.getSystemService(DeviceStateManager.class);
			
			// Any failure here is logged, and detectFoldSupport still runs afterwards.
			Method registerCallback = service.getClass().getMethod("registerCallback", Executor.class, DeviceStateManager.DeviceStateCallback.class);
			registerCallback.invoke(service, this, stateCallback);
		} catch (Exception e) {
			TaggedLog.error("DeviceState", "error DeviceStateCallback " + e.getMessage(), e.fillInStackTrace());
		}
		detectFoldSupport();
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}
}
