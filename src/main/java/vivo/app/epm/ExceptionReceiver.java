/*
 * Singleton that lets a process answer exception notifications from a system service. initialize
 * registers a receiver for a process-specific action on a private handler thread. Each
 * notification carries a type, an id, a reply binder and extras; the first binder seen is kept and
 * watched for death. Registered Receivers are tried in registration order until one claims the
 * event; if none does, an unhandled result is sent back at once. Replies go out as one-way
 * transactions on the kept binder and are dropped while none is held.
 */
package vivo.app.epm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import app.log.TaggedLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ExceptionReceiver implements IBinder.DeathRecipient {
    /**
     * Result codes written as the ret field of a reply; RESULT_DEFERRED is the one replyDefferred
     * sends.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_HANDLED = 1;
    public static final int RESULT_UNHANDLED = 2;
    public static final int RESULT_DEFERRED = 4;
    public static final String KEY_EX_TYPE = "exType";
    public static final String KEY_EX_ID = "exId";
    public static final String KEY_CALLBACK = "callback";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_REASON = "reason";
    public static final String KEY_DEFERRED_MILLIS = "deferredMillis";
    private static final String TAG = "ExceptionReceiver";
    private static final int TRANSACTION_EXCEPTION_REPLY = 1;
    private static final int MIN_DEFERRED_MILLIS = 1000;

    /**
     * Fixed at class load from the process name. If that name can't be read, the suffix is the
     * string "null".
     */
    public static final String NOTIFY_ACTION = "EPM.EXCEPTION_NOTIFY." + getProcName();

    private static class Instance {
        /**
         * The holder class builds the singleton on the first getInstance call, and class
         * initialisation keeps it to a single instance.
         */
        private static final ExceptionReceiver INSTANCE = new ExceptionReceiver();
    }

    public interface Receiver {
        boolean onReceive(int type, int exceptionId, Bundle info);
    }

    /**
     * Static, but only read or changed while holding the singleton's monitor, the same lock that
     * guards mRemote.
     */
    private static final ArrayList<Receiver> CALLBACKS = new ArrayList<Receiver>();

    private Handler mHandler;

    private boolean mInitialised;

    /**
     * Reply binder from the first accepted notification. binderDied clears it so a later
     * notification can supply a new one.
     */
    private IBinder mRemote;

    private ExceptionReceiver() {
    }

    public static ExceptionReceiver getInstance() {
        return Instance.INSTANCE;
    }

    private static String getProcName() {
        File f = new File(String.format("/proc/%d/cmdline", Process.myPid()));
        if (!f.exists()) return null;
        FileInputStream in = null;
        try {
            // Reads at most 128 bytes, so a longer command line is cut to that length.
            byte[] buff = new byte[128];
            in = new FileInputStream(f);
            int len = in.read(buff);
            if (len <= 0) return null;
            // cmdline is NUL-separated; keep only the first entry
            int i = 0;
            while (i < len) {
                if (buff[i] == '\0') {
                    break;
                }
                i++;
            }
            return new String(buff, 0, i);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void initialize(Context context) {
        synchronized (this) {
            // Later calls keep the first handler thread and receiver, so notifications, and with
            // them all Receiver callbacks, run on that one thread.
            if (!mInitialised) {
                final HandlerThread thread = new HandlerThread(TAG);
                thread.start();
                mHandler = new Handler(thread.getLooper());
                IntentFilter filter = new IntentFilter(NOTIFY_ACTION);
                // Not exported: only the system's exception service may name the reply binder.
                context.registerReceiver(mReceiver, filter, null, mHandler, Context.RECEIVER_NOT_EXPORTED);
                mInitialised = true;
                TaggedLog.debug(TAG, "initialize " + NOTIFY_ACTION);
            }
        }
    }

    public void register(Receiver receiver) {
        if (receiver == null) return;
        synchronized (this) {
            // Duplicates are ignored, so a receiver is tried at most once per notification.
            if (!CALLBACKS.contains(receiver)) {
                CALLBACKS.add(receiver);
            }
        }
    }

    public void unregister(Receiver receiver) {
        if (receiver == null) return;
        synchronized (this) {
            CALLBACKS.remove(receiver);
        }
    }

    // 正常完成处理或无法处理的情况
    public void reply(int type, int exceptionId, int ret) {
        reply(type, exceptionId, ret, null);
    }

    // 需要延后处理，此时ret状态为RESULT_DEFERRED；deferredMillis不大于MIN_DEFERRED_MILLIS时不附带。
    public void replyDefferred(int type, int exceptionId, long deferredMillis) {
        Bundle info = null;
        // Example: 500 sends RESULT_DEFERRED with no bundle, while 5000 attaches a bundle holding
        // deferredMillis 5000.
        if (deferredMillis > MIN_DEFERRED_MILLIS) {
            info = new Bundle();
            info.putLong(KEY_DEFERRED_MILLIS, deferredMillis);
        }
        reply(type, exceptionId, RESULT_DEFERRED, info);
    }

    // 带提示信息的异常处理情况返回
    public void replyWithReason(int type, int exceptionId, int ret, String reason) {
        Bundle info = null;
        // A null or empty reason sends no bundle.
        if (!TextUtils.isEmpty(reason)) {
            info = new Bundle();
            info.putString(KEY_REASON, reason);
        }
        reply(type, exceptionId, ret, info);
    }

    public void reply(int type, int exceptionId, int ret, Bundle info) {
        synchronized (this) {
            IBinder binder = mRemote;
            // With no kept binder, the reply is dropped without notice.
            if (binder != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Field order is type, id, result, bundle, and the receiving service must read
                    // them in that order.
                    data.writeInt(type);
                    data.writeInt(exceptionId);
                    data.writeInt(ret);
                    data.writeBundle(info);
                    // One-way, so this does not wait for the service. Any failure, including a
                    // dead binder, is swallowed.
                    binder.transact(TRANSACTION_EXCEPTION_REPLY, data, reply, IBinder.FLAG_ONEWAY);
                    reply.readException();
                } catch (Exception e) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    private boolean checkRemote(IBinder callback) {
        boolean result = true;
        synchronized (this) {
            if (mRemote == null) {
                try {
                    // Set before linkToDeath so a failure can undo it. Once a binder is kept,
                    // later callbacks are accepted and true is returned, but they are not stored.
                    mRemote = callback;
                    callback.linkToDeath(this, 0);
                } catch (RemoteException e) {
                    mRemote = null;
                    result = false;
                }
            }
        }
        return result;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (NOTIFY_ACTION.equals(action)) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    final int type = extras.getInt(KEY_EX_TYPE, -1);
                    final int exceptionId = extras.getInt(KEY_EX_ID, -1);
                    final IBinder callback = extras.getBinder(KEY_CALLBACK);
                    final Bundle info = extras.getBundle(KEY_EXTRA);
                    // A missing type, id or binder drops the broadcast with no reply, since -1 is
                    // the default read for absent ints.
                    if (type != -1 && exceptionId != -1 && callback != null) {
                        handleException(type, exceptionId, callback, info);
                    }
                }
            }
        }
    };

    private void handleException(int type, int exceptionId, IBinder callback, Bundle extra) {
        // If the binder is already dead, no Receiver is asked and no reply can be sent.
        if (!checkRemote(callback)) return;
        final ArrayList<Receiver> callbacks;
        synchronized (this) {
            // Takes a snapshot so Receivers run without the lock and may register or unregister
            // during dispatch.
            callbacks = new ArrayList<Receiver>(CALLBACKS);
        }
        boolean handled = false;
        for (Receiver r : callbacks) {
            // Skips receivers unregistered after the snapshot was taken.
            if (isRemoved(r)) continue;
            if (r.onReceive(type, exceptionId, extra)) {
                handled = true;
                break;
            }
        }
        // When a Receiver returns true, no reply is sent here; any reply for that event has to
        // come through the reply methods.
        if (!handled) {
            reply(type, exceptionId, RESULT_UNHANDLED);
        }
    }

    private boolean isRemoved(Receiver receiver) {
        boolean result = false;
        synchronized (this) {
            result = !CALLBACKS.contains(receiver);
        }
        return result;
    }

    @Override
    public void binderDied() {
        synchronized (this) {
            // The next valid notification's binder will then be adopted by checkRemote.
            mRemote = null;
        }
    }

}
