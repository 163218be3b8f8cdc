/*
 * Extends RemoteCallbackList with a cap of five callbacks per owner name. Each registration wraps
 * the caller's cookie in an SpCookie holding the owner. It stores that in a map keyed by the
 * callback's binder. An owner's count is the number of map entries carrying its name.
 * Unregistering, or the death of the callback's process, removes the map entry. getBroadcastCookie
 * unwraps the SpCookie so broadcast loops see the original cookie.
 */
package com.sp.sdk;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.sp.sdk.log.SdkLog;

import java.util.HashMap;

public class SpRemoteCallbackList <E extends IInterface> extends RemoteCallbackList<E> {
    /**
     * One entry per binder: registering the same binder again replaces its entry. The cap check
     * runs before the replacement, though, so an owner already at five is refused even for a
     * binder it already holds.
     */
    private HashMap<IBinder, SpCookie> mRegisterCounter = new HashMap<>();
    private static final int MAX_CALLBACKS = 5;
    @Override
    public void onCallbackDied(E callback, Object cookie) {
        // The cookie passed here is the SpCookie stored at registration, which gives the owner
        // name for the log.
        SdkLog.d("onCallbackDied " + (cookie == null ? "null" : ((SpCookie)cookie).owner));
        if (callback != null) {
            decrease(callback.asBinder());
        }
        dumpSpCookieTest();
    }

    @Override
    public Object getBroadcastCookie(int index) {
        final Object cookie = super.getBroadcastCookie(index);
        if (cookie != null){
            // Returns the caller's own cookie rather than the SpCookie wrapper; null when no
            // cookie was stored for that entry.
            return ((SpCookie)cookie).cookie;
        }
        return null;
    }

    public boolean spRegister(String owner, E callback, Object cookie) {
        if (TextUtils.isEmpty(owner) || callback == null){
            return false;
        }

        final SpCookie spCookie = checkThenIncrease(owner, callback.asBinder(), cookie);
        if (spCookie == null){
            SdkLog.e(owner + " register too many callbacks");
            return false;
        }
        boolean ret = register(callback, spCookie);
        dumpSpCookieTest();
        return ret;
    }

    public boolean spUnregister(E callback) {
        if (callback != null) {
            decrease(callback.asBinder());
            unregister(callback);
        }
        dumpSpCookieTest();
        // Returns false in every case, whether or not a callback was removed.
        return false;
    }

    private SpCookie checkThenIncrease(String owner, IBinder binder, Object cookie){
        synchronized (mRegisterCounter){
            // Example: an owner with five entries is refused, so its sixth spRegister logs an
            // error and returns false.
            if (countForPackage(owner) < MAX_CALLBACKS){
                SpCookie spCookie = new SpCookie(owner, cookie);
                mRegisterCounter.put(binder, spCookie);
                return spCookie;
            }
        }
        return null;
    }

    private int countForPackage(String owner){
        int count = 0;
        // A linear scan over all entries; its only caller holds the map lock.
        for (SpCookie data:mRegisterCounter.values()){
            if (data.owner.equals(owner)){
              count += 1;
            }
        }
        return count;

    }

    private void decrease(IBinder binder) {
        synchronized (mRegisterCounter){
            mRegisterCounter.remove(binder);
        }
    }

    private class SpCookie{
        String owner;
        Object cookie;
        SpCookie(String owner, Object cookie){
            this.owner = owner;
            this.cookie = cookie;
        }
    }

    private void dumpSpCookieTest(){
        synchronized (mRegisterCounter){
            final int size = mRegisterCounter.size();
            int cc = 1;
            for (IBinder b:mRegisterCounter.keySet()) {
                SdkLog.d(cc + " in " + size + ", " + b + " : owner:" + mRegisterCounter.get(b).owner + " cookie:" + mRegisterCounter.get(b).cookie);
                cc += 1;
            }
        }
    }
}
