/*
 * Sends a network callback value to every tracked game process. resolveMethod binds netCallback by
 * reflection so the BaseExecutor machinery can call it. netCallback wraps the value in a Bundle
 * and notifies each pid in the tracker's snapshot with code 256.
 */
package com.vivo.garlavex.gamesdk.network;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;
import android.util.SparseArray;

import app.game.GamePidTracker;
import app.gamesdk.GameSdkLog;

import com.vivo.garlavex.core.service.BaseExecutor;
import com.vivo.garlavex.gamesdk.mtservice.MtCallbackProxyManager;

public class NetCallbackExecutor extends BaseExecutor {

    @Override
    protected void resolveMethod() {
        try {
            // The parameter types must match netCallback exactly; otherwise getMethod throws, only
            // a warning is logged and method stays unset.
            method = getClass().getMethod("netCallback", int.class, String.class, String.class);
        } catch (NoSuchMethodException e) {
            GameSdkLog.logWarning(e.toString());
        }
    }

    @Keep
    public void netCallback(int code, String pkgName, String value) {
        Log.v("netcallback", value);
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        final SparseArray<String> games = GamePidTracker.getInstance().snapshot();
        for (int i = 0; i < games.size(); i++) {
            // The same Bundle instance goes to every pid, and an empty snapshot sends nothing.
            MtCallbackProxyManager.getInstance().dispatchNotify(games.keyAt(i), 256, bundle);
        }
    }

    protected NetCallbackExecutor() {
        super(null);
    }
}
