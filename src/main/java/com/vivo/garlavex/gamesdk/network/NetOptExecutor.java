/*
 * Forwards network info for a package to the game scene manager. resolveMethod binds netOpt by
 * reflection so the BaseExecutor registered under the given key can call it with the package name
 * and value.
 */
package com.vivo.garlavex.gamesdk.network;

import android.support.annotation.Keep;

import app.game.GameSceneManager;
import app.gamesdk.GameSdkLog;

import com.vivo.garlavex.core.service.BaseExecutor;

public class NetOptExecutor extends BaseExecutor {
    private GameSceneManager mGameController = GameSceneManager.getInstance();

    public NetOptExecutor(String key) {
        super(key);
    }

    @Override
    protected void resolveMethod() {
        try {
            // The signature must stay (String, String) to match netOpt.
            method = getClass().getMethod("netOpt", String.class, String.class);
        } catch (NoSuchMethodException e) {
            GameSdkLog.logWarning(e.toString());
        }
    }

    @Keep
    public void netOpt(String pkgName, String value) {
        GameSdkLog.logDebug("NetOptExecutor netOpt");
        mGameController.onNetInfoReceive(pkgName, value);
    }
}
