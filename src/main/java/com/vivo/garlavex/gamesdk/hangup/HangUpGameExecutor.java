/*
 * Asks the shared GameSceneManager whether a game may come to the foreground and returns that
 * answer to the caller at once. The resulting hang-up state is then published later on the
 * background thread's handler, as a Bundle under a fixed key through RmsManager, so the caller
 * does not wait on that write.
 */
package com.vivo.garlavex.gamesdk.hangup;

import android.os.Bundle;
import android.support.annotation.Keep;

import app.game.GameSceneManager;
import app.gamesdk.GameSdkLog;
import app.thread.BackgroundThread;

import com.vivo.garlavex.common.RmsManager;
import com.vivo.garlavex.core.service.BaseExecutor;

public class HangUpGameExecutor extends BaseExecutor {
    private GameSceneManager engine;

    public HangUpGameExecutor(String name) {
        super(name);
        this.engine = GameSceneManager.getInstance();
    }

    private void postHangUpState(int packageId, int state, int isHangUp) {
        applyHangUpState(packageId, state, isHangUp);
    }

    private void sendStateBundle(int packageId, int state) {
        Bundle b = new Bundle();
        b.putInt("state", state);
        b.putInt("pid", packageId);
        RmsManager.setBundle("com.vivo.garlavex.bg_hangup", b);
    }

    /**
     * Maps the pair to the published state: any state other than 1 publishes 0, state 1 with
     * isHangUp 1 publishes 1, and state 1 with any other isHangUp publishes nothing.
     */
    private void applyHangUpState(int packageId, int state, int isHangUp) {
        if (state != 1) {
            sendStateBundle(packageId, 0);
        } else if (isHangUp == 1) {
            sendStateBundle(packageId, 1);
        }
    }

    @Override
    protected void resolveMethod() {
        try {
            this.method = getClass().getMethod("hangUpGame", new Class[]{Integer.TYPE, Integer.TYPE});
        } catch (NoSuchMethodException e) {
            GameSdkLog.logWarning(e.toString());
        }
    }

    @Keep
    public int hangUpGame(int packageId, int state) {
        GameSdkLog.logDebug("HangUpGameExecutor hangUpGame");
        // The Runnable captures this value, so the published state and the return value come from
        // the same call.
        int isHangUp = this.engine.requestGameForeground(packageId, state);
        final int i = packageId;
        final int i2 = state;
        BackgroundThread.getHandler().post(new Runnable() {
            public void run() {
                HangUpGameExecutor.this.postHangUpState(i, i2, isHangUp);
            }
        });
        return isHangUp;
    }
}
