/*
 * Routes a callback for one package back to that game. callBackToGame, bound by reflection in
 * resolveMethod, resolves the package to a pid and hands the value and code to
 * NotifyTool.dispatchCallback.
 */
package com.vivo.garlavex.gamesdk.notify;

import android.os.Bundle;
import android.support.annotation.Keep;

import app.game.GameSceneManager;
import app.gamesdk.GameSdkLog;
import app.util.LogUtils;

import com.vivo.garlavex.core.service.BaseExecutor;

public class NotifyToGameExecutor extends BaseExecutor {
    @Override
    protected void resolveMethod() {
        try {
            method = getClass().getMethod("callBackToGame", int.class, String.class, String.class);
        } catch (NoSuchMethodException e) {
            GameSdkLog.logWarning(e.toString());
        }
    }

    @Keep
    public void callBackToGame(int code, String pkgName, String value) {
        LogUtils.logDebug("callBackToGame", value);
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        // The pid comes from the scene manager's package lookup, and NotifyTool returns early on
        // an empty value.
        int pid = GameSceneManager.getInstance().findPidByPackage(pkgName);
        NotifyTool.dispatchCallback(pid, value, code);
    }

    protected NotifyToGameExecutor() {
        super(null);
    }
}
