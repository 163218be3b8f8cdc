/*
 * Keeps a list of observers that callers registered with the remote sps_rms service, and registers
 * them again after that service dies. All work runs on a dedicated HandlerThread. One message
 * links a death recipient to the service and retries every second until linking succeeds. Another
 * message re-registers saved observers and repeats each second while the service is missing or any
 * observer has retries left. On death, every observer's retry count is reset to ten,
 * re-registration is scheduled, and death listening starts again. The list has its own lock
 * because callers and the handler thread both touch it.
 */
package com.sp.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;

import com.sp.sdk.ams.SpAms;
import com.sp.sdk.log.SdkLog;
import com.sp.sdk.observer.ISpActivityObserver;
import com.sp.sdk.observer.ISpMiscObserver;
import com.sp.sdk.observer.ISpProcessObserver;
import com.sp.sdk.proc.SpProcessManager;
import com.sp.sdk.reflect.ServiceManagerDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 当SPS挂掉时，重新注册监听者
 */
public class SpObserverReRegisterMgr {
    /**
     * Re-registration attempts per observer after each service death; resetRetry restores this
     * count.
     */
    private static final int MAX_RETRY_TIMES = 10;
    /**
     * Touched by register and unregister callers and by the handler thread; every access
     * synchronizes on the list itself.
     */
    ArrayList<ObserverData> mObserver = new ArrayList<>();
    private H mHandler;
    private SpObserverReRegisterMgr(){
        // Linking and re-registration both run on this thread's looper, so those steps never
        // overlap each other.
        final HandlerThread t = new HandlerThread("sp_reregister");
        t.start();
        mHandler = new H(t.getLooper());
        // The first link attempt runs one second after construction.
        scheduleListenDeath();
    }

    /**
     * Holder idiom: the manager and its thread are created on the first getInstance call, and
     * class initialisation guarantees that happens once.
     */
    private static class Instance {
        private static final SpObserverReRegisterMgr INSTANCE = new SpObserverReRegisterMgr();
    }

    public static SpObserverReRegisterMgr getInstance(){
        return Instance.INSTANCE;
    }

    private void addRegister(String owner, IInterface observer, Object cookie) {
        synchronized (mObserver){
            mObserver.add(new ObserverData(owner, observer, cookie));
        }
    }

    private void removeRegister(IInterface observer) {
        synchronized (mObserver){
            Iterator<ObserverData> iter = mObserver.iterator();
            while (iter.hasNext()){
                // Matches by reference and removes only the first matching entry, so an observer
                // recorded twice keeps one record.
                if (observer == iter.next().observer){
                    SdkLog.d("remove observer");
                    iter.remove();
                    break;
                }
            }
        }
    }

    private ISpServiceManager getService(){
        IBinder service = ServiceManagerDelegate.getInstance().checkService("sps_rms");
        ISpServiceManager remote = null;
        if (service != null){
            remote = SpServiceStub.asInterface(service);
        }
        return remote;
    }


    private void scheduleListenDeath(){
        if (mHandler != null){
            mHandler.sendEmptyMessageDelayed(H.WHAT_LISTEN_DEATH, 1000);
        }
    }

    private void handleListenDeath(){
        try {
            // A null service makes linkToDeath throw NullPointerException, which the catch treats
            // like any other failure: another attempt one second later.
            final IBinder service = ServiceManagerDelegate.getInstance().checkService("sps_rms");
            service.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    onBinderDied();
                }
            }, 0);
        } catch (Exception e) {
            SdkLog.w("linkToDeath failed", e);
            scheduleListenDeath();
        }
    }

    /**
     * Called from Binder's death notification rather than the handler thread; it only changes
     * counts under the list lock and posts messages.
     */
    private void onBinderDied(){
        SdkLog.i("server died");
        // The reset comes first, so the scheduled pass sees every observer as pending, including
        // those whose count ran out after an earlier death.
        resetRegister();
        scheduleTryReRegister();
        // The dead binder's link is gone, so a new link is made to whatever the next lookup
        // returns.
        scheduleListenDeath();
    }

    private void scheduleTryReRegister(){
        if (mHandler != null){
            mHandler.sendEmptyMessageDelayed(H.WHAT_TRY_REREGISTER, 1000);
        }
    }


    private void handleReRegister(){
        // The service object only shows that the service is up; callRegister itself goes through
        // SpAms and SpProcessManager.
        ISpServiceManager service = getService();
        if (service != null){
            doRegister(service);
        }

        // Example: after a death, with the service back at once, ten passes run one second apart.
        // Each pass re-registers every observer and lowers its count, until all counts reach zero
        // and no further pass is scheduled.
        if (service == null || hasPendingRegister()){
            scheduleTryReRegister();
        }
    }

    private boolean hasPendingRegister(){
        synchronized (mObserver){
            for (ObserverData data:mObserver){
                if (data.needRetry()){
                    return true;
                }
            }
        }
        return false;
    }

    private boolean callRegister(String owner, IInterface observer, Object cookie){
        if (observer instanceof ISpActivityObserver){
            return SpAms.getInstance().reRegisterActivityObserver(owner, (ISpActivityObserver)observer);
        } else if (observer instanceof ISpProcessObserver){
            // For process observers the cookie recorded by register is cast to a List; a cookie of
            // another type throws ClassCastException here.
            return SpProcessManager.getInstance().reRegisterProcessObserver(owner, (ISpProcessObserver)observer, (List<String>)cookie);
        } else if (observer instanceof ISpMiscObserver){
            return SpAms.getInstance().reRegisterMiscObserver(owner, (ISpMiscObserver)observer);
        }
        SdkLog.e("Can not match Observer!");
        // An unmatched observer type is logged and counted as handled by returning true.
        return true;
    }

    private void doRegister(ISpServiceManager service){
        synchronized (mObserver){
            for (ObserverData data:mObserver){
                if (data.needRetry()){
                    // The result is not checked, so each attempt uses up one retry whether or not
                    // it succeeded.
                    callRegister(data.owner, data.observer, data.cookie);
                    data.retried();
                }
            }
        }
    }

    private void resetRegister(){
        synchronized (mObserver){
            for (ObserverData data:mObserver){
               data.resetRetry();
            }
        }
    }

    /**
     * 记录监听者，服务重启后重新注册
     */
    public void register(String owner, IInterface observer, Object cookie) {
        // 1. save observer
        if (observer == null){
            SdkLog.e("record register failed.");
            return;
        }

        // Only records the observer. Nothing is sent to the service here; the record is replayed
        // after a death.
        addRegister(owner, observer, cookie);
    }

    public void unregister(IInterface observer) {
        if (observer == null){
            return;
        }
        removeRegister(observer);
    }

    private class H extends Handler {
        private static final int WHAT_LISTEN_DEATH = 1;
        private static final int WHAT_TRY_REREGISTER = 2;

        private H(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case WHAT_LISTEN_DEATH:
                    handleListenDeath();
                    break;
                case WHAT_TRY_REREGISTER:
                    handleReRegister();
                    break;
            }
        }
    }


    /**
     * Per-observer record; leftRetryTimes is read and changed only while the list lock is held.
     */
    private class ObserverData{
        String owner;
        IInterface observer;
        Object cookie;
        int leftRetryTimes;
        private ObserverData(String owner, IInterface obs, Object cookie){
            this.owner = owner;
            this.observer = obs;
            this.cookie = cookie;
            leftRetryTimes = MAX_RETRY_TIMES;
        }
        private boolean needRetry(){
            return leftRetryTimes > 0;
        }

        private void resetRetry(){
            leftRetryTimes = MAX_RETRY_TIMES;
        }

        /**
         * Stops at zero, so extra calls never make the count negative.
         */
        private void retried(){
            if (leftRetryTimes > 0){
                leftRetryTimes -= 1;
            }
        }
    }
}
