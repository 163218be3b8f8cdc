/*
 * Caches a proxy for the sps_rms service and hands it out as both ISpAms and ISpProcessManager.
 * The proxy is cached only after a death recipient has been linked to the service binder. When the
 * service dies, the recipient clears the cache and the linked flag, so the next getter call looks
 * the service up and links again. Getters read the volatile cache without locking; lookup and
 * death handling synchronize on the manager.
 */
package com.sp.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import com.sp.sdk.ams.ISpAms;
import com.sp.sdk.log.SdkLog;
import com.sp.sdk.proc.ISpProcessManager;
import com.sp.sdk.reflect.ServiceManagerDelegate;

public class SpServiceBinderMgr {
    private boolean mDeathListening = false;
    private volatile ISpServiceManager mRemote;
    private final DeathListener mLinster = new DeathListener();
    private SpServiceBinderMgr(){

    }

    private static class Instance {
        private static final SpServiceBinderMgr INSTANCE = new SpServiceBinderMgr();
    }

    public static SpServiceBinderMgr getInstance(){
        return Instance.INSTANCE;
    }

    private class DeathListener implements IBinder.DeathRecipient{
        @Override
        public void binderDied() {
            SdkLog.e("SpService has died");
            synchronized (SpServiceBinderMgr.this){
                mDeathListening = false;
                mRemote = null;
            }
        }
    }

    public ISpAms getAms(){
        if (mRemote != null){
            // The same cached object that getProcessManager returns, since the remote implements
            // both interfaces.
            return mRemote;
        }
        return getService();
    }

    public ISpProcessManager getProcessManager(){
        if (mRemote != null){
            return mRemote;
        }
        return getService();
    }

    private ISpServiceManager getService(){
        IBinder service = ServiceManagerDelegate.getInstance().checkService("sps_rms");
        if (service != null){
            synchronized (SpServiceBinderMgr.this) {
                leakToDeathIfNeed(service);
                // If linking failed, the cache is not updated, so the caller gets the previous
                // mRemote, which may be null.
                if (mDeathListening) {
                    mRemote = SpServiceStub.asInterface(service);
                }
            }
        }
        return mRemote;
    }

    private void leakToDeathIfNeed(IBinder service) {
        synchronized (SpServiceBinderMgr.this) {
            if (!mDeathListening) {
                // Set before linking so that a repeated call does not link twice; cleared again if
                // linkToDeath throws, which happens when the service is already dead.
                mDeathListening = true;
                try {
                    service.linkToDeath(mLinster, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mDeathListening = false;
                }
            }
        }
    }
}
