/*
 * Sends raw Binder transactions to the SurfaceFlinger service to start and stop frame-rate
 * listening, look up a surface name, query a value and set a display rate. Each call takes this
 * object's lock, looks the service up again with checkService, writes the ISurfaceComposer
 * interface token first, and recycles its parcels in finally. Failures are logged, not thrown. The
 * listener and surface-name calls pass the GarlaVexServer binder and use codes shifted by
 * getTransactionBase, while queryFromSurfaceFlinger and setDfps use fixed codes.
 */
package com.vivo.garlavex.core.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;

import com.vivo.garlavex.common.ArgPack;

import app.device.DeviceInfo;
import app.util.LogUtils;
import app.util.SdkChecks;

public class GarlaVexManager implements SdkChecks {
	private static GarlaVexManager sInstance = new GarlaVexManager();
	private GarlaVexServer server;

	private GarlaVexManager() {
		this.server = GarlaVexServer.getInstance();
	}

	public void beginListener(final String name, String s, int n) {
	    LogUtils.logDebug("GarlaVexManager", "FpsTracker beginListener " + s);

		// On platforms whose name contains UMS, the begin, end and surface-name calls do nothing,
		// while the query and setDfps calls still run.
		if (DeviceInfo.platform.contains("UMS")) {
			return;
		}
		synchronized (this) {
			final IBinder checkService = ServiceManager.checkService("SurfaceFlinger");
			if (checkService == null) {
				return;
			}
			String surfaceName = s;
			// A null surface name is sent as an empty string, so the receiver always reads a
			// string in the second slot.
			if (s == null) {
				surfaceName = "";
			}
			final Parcel obtain = Parcel.obtain();
			try {
	            obtain.writeInterfaceToken("android.ui.ISurfaceComposer");
	            obtain.writeStrongBinder(this.server);
	            obtain.writeString(name);
	            obtain.writeString(surfaceName);
	            obtain.writeInt(n);
	            // The call is synchronous (flags 0) but passes no reply parcel, so nothing comes
	            // back; on SDK 33, for example, the code sent is 110005.
	            checkService.transact(getTransactionBase() + 20005, obtain, (Parcel)null, 0);
			} catch (Exception e) {
			    LogUtils.logError("GarlaVexManager", "FpsTracker beginListener", e);
			} finally {
				obtain.recycle();
			}
		}
	}

	public void endListener() {
		LogUtils.logDebug("GarlaVexManager", "FpsTracker endListener");

		if (DeviceInfo.platform.contains("UMS")) {
			return;
		}
		synchronized (this) {
			final IBinder checkService = ServiceManager.checkService("SurfaceFlinger");
			if (checkService == null) {
				return;
			}
			final Parcel obtain = Parcel.obtain();
			try {
				obtain.writeInterfaceToken("android.ui.ISurfaceComposer");
				obtain.writeStrongBinder(this.server);
				checkService.transact(getTransactionBase() + 20006, obtain, (Parcel) null, 0);
			} catch (Exception e) {
				LogUtils.logError("GarlaVexManager", "FpsTracker endListener", e);
			} finally {
				obtain.recycle();
			}
		}
	}

	public int queryFromSurfaceFlinger(int index) {
		synchronized (this) {
			final IBinder checkService = ServiceManager.checkService("SurfaceFlinger");
			if (checkService == null) {
				return -1;
			}
			final Parcel obtain = Parcel.obtain();
			final Parcel reply = Parcel.obtain();
			try {
				obtain.writeInterfaceToken("android.ui.ISurfaceComposer");
				obtain.writeInt(index);
				// The reply's first int is returned as is; -1 also signals a missing service or a
				// failed transaction, so it cannot be told apart from a real -1 reply.
				checkService.transact(110065, obtain, reply, 0);
				index = reply.readInt();
				return index;
			} catch (Exception e) {
				LogUtils.logError("GarlaVexManager", "FpsTracker getSurfaceName", e);
				return -1;
			} finally {
				obtain.recycle();
				reply.recycle();
			}
		}
	}

	public String getSurfaceName(final String s) {
		LogUtils.logDebug("GarlaVexManager", "FpsTracker getSurfaceName");
		if (DeviceInfo.platform.contains("UMS")) {
			return null;
		}
		synchronized (this) {
			final IBinder checkService = ServiceManager.checkService("SurfaceFlinger");
			if (checkService == null) {
				return null;
			}
			final Parcel obtain = Parcel.obtain();
			final Parcel reply = Parcel.obtain();
			try {
				obtain.writeInterfaceToken("android.ui.ISurfaceComposer");
				obtain.writeStrongBinder(this.server);
				obtain.writeString(s);
				checkService.transact(getTransactionBase() + 20007, obtain, reply, 0);
				// A reply is read only when it has capacity and starts with status 0, followed by
				// an ArgPack whose first element is taken as the name.
				if (reply.dataCapacity() > 0 && reply.readInt() == 0) {
					final ArgPack fromParcel = ArgPack.createFromParcel(reply);
					LogUtils.logDebug("GarlaVexManager", "FpsTracker getSurfaceName " + fromParcel.toString());
					return (String) fromParcel.get(0);
				}
				return null;
			} catch (Exception e) {
				LogUtils.logError("GarlaVexManager", "FpsTracker getSurfaceName", e);
				return null;
			} finally {
				obtain.recycle();
				reply.recycle();
			}
		}
	}

	public static GarlaVexManager getInstance() {
		return GarlaVexManager.sInstance;
	}

	// Offset added to the SurfaceFlinger transaction codes, depending on the SDK level
	public int getTransactionBase() {
		// For the begin code: SDK 33 and up gives 90000 + 20005 = 110005, SDK 31 or 32 gives
		// 21005, and older releases give 20005.
		if (SdkChecks.isSdkAtLeast(33)) {
			return 90000;
		}
		if (SdkChecks.isSdkAtLeast(31)) {
			return 1000;
		}
		return 0;
	}

	public void setDfps(int i) {
		synchronized (this) {
			final IBinder checkService = ServiceManager.checkService("SurfaceFlinger");
			// A missing service is skipped silently, and nothing is logged on success.
			if (checkService != null) {
				final Parcel obtain = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("android.ui.ISurfaceComposer");
					obtain.writeInt(i);
					checkService.transact(9998, obtain, (Parcel) null, 0);
				} catch (Exception ex) {
					LogUtils.logError("GarlaVexManager", "InterpolatedFpsAdjuster FPSTracker setDfps error : ", ex);
				} finally {
					obtain.recycle();
				}
			}
		}
	}
}
