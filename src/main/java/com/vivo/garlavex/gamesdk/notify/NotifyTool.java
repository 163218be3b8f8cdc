/*
 * Static helpers that deliver a payload to one game over two channels. First a binder notification
 * goes through the callback proxy manager under the given code. Then a JSON write goes to the game
 * process record, when the scene manager has one for the pid.
 */
package com.vivo.garlavex.gamesdk.notify;

import android.os.Bundle;
import android.text.TextUtils;

import app.game.GameSceneManager;
import app.util.LogUtils;

import com.vivo.garlavex.gamesdk.mtservice.MtCallbackProxyManager;

import org.json.JSONObject;

import perf.metrics.ProcessInfo;

public abstract class NotifyTool {
    public static void dispatchCallback(int pid,  String value, int code) {
            // A null or empty value sends nothing on either channel.
            if (TextUtils.isEmpty(value)) {
                return;
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putString("value", value);
                MtCallbackProxyManager.getInstance().dispatchNotify(pid, code, bundle);
                ProcessInfo gamePro = GameSceneManager.getInstance().getGameProcess(pid);
                if (gamePro != null && gamePro.getRecord() != null) {
                    // A value that is not valid JSON throws here, after the binder notification
                    // has already gone out, so only the socket write is skipped.
                    gamePro.getRecord().sendJson(new JSONObject(value));
                }
            } catch (Exception e) {
                LogUtils.logError("NotifyTool", "onAppRequestSupport failed", e);
            }
    }

    /**
     * Same as dispatchCallback, except the object is serialized for sending and then written to the
     * game's socket as is.
     */
    public static void dispatchJsonCallback(int pid, JSONObject jObject, int code) {
        // A null object sends nothing; the Bundle carries its toString form.
        if (jObject == null) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("value", jObject.toString());
            MtCallbackProxyManager.getInstance().dispatchNotify(pid, code, bundle);
            ProcessInfo gamePro = GameSceneManager.getInstance().getGameProcess(pid);
            if (gamePro != null && gamePro.getRecord() != null) {
                gamePro.getRecord().sendJson(jObject);
            }
        } catch (Exception e) {
            LogUtils.logError("NotifyTool", "onAppRequestSupport failed", e);
        }
    }
}
