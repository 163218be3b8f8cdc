/*
 * Applies and persists a model swap selection sent by broadcast. The model name goes to a system
 * property, and the game list is published as a bundle through RmsManager, stamped with the next
 * NameListConfigApplier version. handleSwapModel saves both to shared preferences so that
 * restoreState can replay them.
 */
package app.fps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.ArraySet;

import app.BaseApplication;
import app.log.TaggedLog;
import app.thread.BackgroundThread;
import com.vivo.garlavex.common.RmsManager;
import com.vivo.garlavex.modules.namelist.NameListConfigApplier;

import java.util.ArrayList;

public class SwapModelManager {
    private static SwapModelManager instance = new SwapModelManager();
    private SharedPreferences prefs;
    private SwapReceiver receiver;
    private Handler handler = BackgroundThread.getHandler();

    public static SwapModelManager getInstance() {
        return instance;
    }

    private SwapModelManager() {
        this.prefs = BaseApplication.getSharedPreferences("game_model_swap_prefs");
    }

    public synchronized void initialize() {
        // Registered once; later calls (every config reload) only restore the state.
        if (this.receiver == null) {
            this.receiver = new SwapReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.vivo.garlavex.ACTION_OPEN_SWAP_MODEL");
            BaseApplication.getContext().registerReceiver(this.receiver, intentFilter, "com.vivo.garlavex.permission.SWAPMODEL", this.handler, Context.RECEIVER_EXPORTED);
        }

        TaggedLog.debug("GameSwapModel", "initialize");
        restoreState();
    }

    /**
     * Replays only when the saved open state is 1, which handleSwapModel writes for any model name
     * other than "unknown".
     */
    private void restoreState() {
        if (this.prefs.getInt("key_open_state", 0) == 1) {
            String modelName = this.prefs.getString("key_model_name", "unknown");
            SystemProperties.set("persist.sys.game.swapmodel", modelName);
            ArrayList arrayList = new ArrayList();
            for (String gameName : this.prefs.getStringSet("key_model_swap_game_list", null)) {
                arrayList.add(gameName);
            }
            publishSwapGameList(arrayList);
        }
    }

    /**
     * A null list publishes a bundle holding only the version. The shared counter is
     * pre-incremented, so each publish carries a new version, e.g. 4 becomes 5 and 5 is sent.
     */
    private void publishSwapGameList(ArrayList gameList) {
        Bundle bundle = new Bundle();
        if (gameList != null) {
            bundle.putStringArrayList("key_model_swap_for_game", gameList);
        }
        bundle.putInt("key_version", ++NameListConfigApplier.getInstance().vspaSettingsVersion);
        RmsManager.setBundle("vspa_flags_list", bundle);
    }

    /**
     * A missing model name defaults to "unknown", which marks the swap closed so restoreState will
     * skip it. The list is saved as a set, which drops duplicates and order; a null list is saved
     * as an empty set.
     */
    private void handleSwapModel(Bundle bundle) {
        String modelName = bundle.getString("key_swap_model_name", "unknown");
        SystemProperties.set("persist.sys.game.swapmodel", modelName);
        ArrayList<String> swapGameList = bundle.getStringArrayList("key_swap_model_game_list");
        publishSwapGameList(swapGameList);

        if ("unknown".equals(modelName)) {
            this.prefs.edit().putInt("key_open_state", 0).apply();
        } else {
            this.prefs.edit().putInt("key_open_state", 1).apply();
        }
        this.prefs.edit().putString("key_model_name", modelName).apply();
        ArraySet<String> arraySet = new ArraySet<>();
        if (swapGameList != null) {
            for (String gameName : swapGameList) {
                arraySet.add(gameName);
            }
        }
        this.prefs.edit().putStringSet("key_model_swap_game_list", arraySet).apply();
    }

    /**
     * Delivered only from senders holding the permission given at registration. A null intent, any
     * other action or a missing bundle is ignored.
     */
    private class SwapReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.vivo.garlavex.ACTION_OPEN_SWAP_MODEL".equals(action)) {
                Bundle bundleExtra = intent.getBundleExtra("key_swap_model_bundle");
                if (bundleExtra != null) {
                    handleSwapModel(bundleExtra);
                }
            }
        }
    }

}
