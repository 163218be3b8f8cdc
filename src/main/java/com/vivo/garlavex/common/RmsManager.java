/*
 * Calls the "rms" system service with raw Binder transactions for process PSS, bundle delivery,
 * path reading and running-process lookup. Every call shares one cached binder, writes its
 * arguments into a fresh Parcel in a fixed order that forms the wire format, runs a blocking
 * transaction and recycles both parcels in finally. Failures are logged and turned into false, 0
 * or null. The running-process lookup asks the service first and scans ActivityManager only when
 * the service gives no answer.
 */
package com.vivo.garlavex.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import app.util.LogUtils;

import app.log.TaggedLog;

public class RmsManager {
    private static final String TAG = "RmsManager";
    public static final String BUNDLE_NAME_BG_HANGUP = "com.vivo.garlavex.bg_hangup";

    private static final String SERVICE_NAME = "rms";

    private static final int GET_PSS = 4;
    private static final int SET_BUNDLE = 6;
    private static final int GET_RUNNING_APP_PROCESSES = 18;
    private static final int READ_PATH = 11;

    /**
     * Cached once found; a null lookup is not stored, so a later call retries it.
     */
    private static IBinder gRMS = null;

    private static IBinder getDefault() {
        if (gRMS != null) {
            return gRMS;
        }

        synchronized (RmsManager.class) {
            if (gRMS == null) {
                gRMS = ServiceManager.checkService(SERVICE_NAME);
                LogUtils.logInfo(TAG, "SERVICE_NAME = " + gRMS);
            }
        }

        return gRMS;
    }

    /**
     * Null arguments are rejected before any IPC; writes the category then the bundle and returns
     * true only when the reply's first int is 1, so a missing service or failed call gives false.
     */
    public static boolean setBundle(String category, Bundle bundle) {
        if (category == null || bundle == null) {
            return false;
        }

        IBinder service = getDefault();
        if (service == null) {
            return false;
        }

        int result = 0;
        Parcel dataParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            dataParcel.writeString(category);
            bundle.writeToParcel(dataParcel, 0);
            gRMS.transact(SET_BUNDLE, dataParcel, replyParcel, 0);
            result = replyParcel.readInt();
            replyParcel.readException();
        } catch (Exception e) {
            LogUtils.logError(TAG, "setBundle", e);
        } finally {
            replyParcel.recycle();
            dataParcel.recycle();
        }

        return result == 1 ? true : false;
    }

    /**
     * Returns the int the service replies for pid, or 0 with no service or a thrown call, so 0
     * also stands for failure.
     */
    public static int getPss(int pid) {
        IBinder service = getDefault();
        if (service == null) {
            return 0;
        }

        int pss = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(pid);
            gRMS.transact(GET_PSS, data, reply, 0);
            pss = reply.readInt();
        } catch (Exception e) {
            LogUtils.logError(TAG, "Get pss failed.", e);
        } finally {
            reply.recycle();
            data.recycle();
        }

        return pss;
    }

    /**
     * Sends the path and a fixed int and reads back a list of strings; null means a null path, no
     * service or a failed call.
     */
    public static ArrayList<String> readPath(String path) {
        if (path == null) {
            return null;
        }

        IBinder service = getDefault();
        if (service == null) {
            return null;
        }

        ArrayList<String> result = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(path);
            data.writeInt(1 << 13);
            gRMS.transact(READ_PATH, data, reply, 0);
            result = reply.createStringArrayList();
        } catch (Exception e) {
            LogUtils.logError(TAG, "Read " + path, e);
        } finally {
            reply.recycle();
            data.recycle();
        }

        return result;
    }

    /**
     * A non-null answer whose pid differs from the one asked for yields null without trying
     * ActivityManager; only a null from the service triggers the fallback.
     */
    public static ActivityManager.RunningAppProcessInfo getRunningAppProcesses(Context context,
            int pid) {
        ActivityManager.RunningAppProcessInfo result = getRunningAppProcesses(pid);
        if (result != null) {
            return result.pid == pid ? result : null;
        }

        // Fall back to the ActivityManager when the service gave no answer.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Returns the first process with a matching pid, or null when none matches or the list
            // is null.
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info.pid == pid) {
                        return info;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the service's record for pid, or null for no service, an unhandled code or any
     * failure.
     */
    private static ActivityManager.RunningAppProcessInfo getRunningAppProcesses(int pid) {
        IBinder service = getDefault();
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo();
        // With no service there is no answer, so the caller falls back to ActivityManager.
        if (service == null) {
            return null;
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(pid);
            // Null is also returned when the code is unhandled, so the caller falls back to
            // ActivityManager.
            if (!gRMS.transact(GET_RUNNING_APP_PROCESSES, data, reply, 0)) {
                return null;
            }

            info.readFromParcel(reply);
            reply.readException();
            return info;
        } catch (Exception e) {
            TaggedLog.error(TAG, "getRunningAppProcesses failed.", e);
            // On failure there is no answer, so the caller falls back to ActivityManager.
            return null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
