/*
 * Keeps an in-memory copy of the per-package frame-interpolation switch setting and forwards
 * switch requests to an external service by intent. Construction starts a worker thread. Only when
 * another application's manifest metadata reports support does it register a content observer on
 * that thread and load the setting once. Each later change of the setting reloads the map under
 * its own lock and then calls every registered listener on the worker thread. Readers query by
 * package through getGameSwitchState, which reports 0 for unknown packages or when support is
 * absent.
 */
package meltelio;

import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import app.BaseApplication;
import app.util.LogUtils;

import com.vivo.garlavex.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FrameInterSwitchManager implements Handler.Callback {
    /**
     * Content URI of the watched system setting; the observer compares incoming URIs against it.
     */
    private final Uri settingUri;
    /**
     * SettingsListener instances, guarded by their own monitor; being a set, adding the same
     * listener twice keeps one entry.
     */
    private final Set listeners;
    /**
     * Package name to FrameInterSwitchState, replaced wholesale by loadSettings and guarded by its
     * own monitor.
     */
    private final Map settingsByPkg;
    private Handler handler;
    final HandlerThread workerThread;
    /**
     * Posts UI work such as the failure toast to the main thread.
     */
    final Handler mainHandler;
    private boolean systemSupported;
    private SettingObserver settingObserver;
    private boolean initialized;

    public FrameInterSwitchManager() {
        this.settingUri = Settings.System.getUriFor("key_frame_interpolation_ecosystem");
        this.listeners = new HashSet();
        this.settingsByPkg = new HashMap();
        this.workerThread = new HandlerThread("FrameInterSwitchManager");
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.systemSupported = false;
        this.initialized = false;
        // Runs during construction, so the singleton is fully set up before getInstance hands it
        // out.
        this.init();
    }

    public static FrameInterSwitchManager getInstance() {
        return ManagerHolder.get();
    }

    private void init() {
        synchronized (this) {
            if (this.initialized) {
                LogUtils.logDebug("FrameInterSwitchManager", "already inited");
                return;
            }
            this.workerThread.start();
            // Needs the started thread's looper, so it must follow start().
            this.handler = new Handler(this.workerThread.getLooper(), this);
            this.systemSupported = this.isGameCubeSupported();
            // Without support nothing is registered or loaded and initialized stays false, so
            // every lookup falls back to 0.
            if (!this.systemSupported) {
                LogUtils.logDebug("FrameInterSwitchManager", "MelteLioInterpolationWrapper init sys not support");
                return;
            }
            this.settingObserver = new SettingObserver(this.handler);
            // Registering before the first load means a change that lands between the two still
            // triggers a reload.
            BaseApplication.registerObserver(this.settingUri, this.settingObserver);
            this.loadSettings();
            this.initialized = true;
            LogUtils.logDebug("FrameInterSwitchManager", "MelteLioInterpolationWrapper init done");
        }
    }

    private boolean isGameCubeSupported() {
        try {
            // Flag 128 is PackageManager.GET_META_DATA; a missing package or absent metadata
            // bundle throws and counts as unsupported, and only a positive value means support.
            int optInt = BaseApplication.getContext().getPackageManager().getApplicationInfo("com.vivo.gamecube", 128).metaData.getInt("support_game_ecosystem", 0);
            LogUtils.logDebug("FrameInterSwitchManager", "isGameCubeSupportEcoInterpolation version " + optInt);
            return optInt > 0;
        } catch (Exception e) {
            LogUtils.logError("FrameInterSwitchManager", "isGameCubeSupportEcoInterpolation exception", e);
            return false;
        }
    }

    private void loadSettings() {
        String data = BaseApplication.getSystemSettingString("key_frame_interpolation_ecosystem");
        LogUtils.logDebug("FrameInterSwitchManager", "loadSetting allData " + data);
        synchronized (this.settingsByPkg) {
            // Clearing and refilling under the same lock that getGameSwitchState takes means
            // readers see either the old or the new contents, never a mix.
            this.settingsByPkg.clear();
            Map settings = FrameInterSettingParser.parseSettings(data);
            if (settings != null) {
                this.settingsByPkg.putAll(settings);
            }
        }
    }

    private void notifyListeners() {
        // Listeners run while the set is locked, so an addListener call from another thread waits
        // until they return.
        synchronized (this.listeners) {
            for (SettingsListener listener : (Set<SettingsListener>) this.listeners) {
                listener.onSettingsChanged();
            }
        }
    }

    /**
     * Returns true only when startService did not throw; settingsByPkg changes only through
     * loadSettings, not here.
     */
    private boolean sendSwitchStateIntent(String pkg, int targetGear) {
        boolean success;
        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName("com.vivo.gamecube", "com.vivo.gameassistant.GameCubeGameEcosystemService"));
            serviceIntent.setAction("com.gamecube.assistant.action.GameCubeGameEcosystemService");
            serviceIntent.putExtra("actionType", "interpolation_setSwitchState");
            serviceIntent.putExtra("pkgName", pkg);
            serviceIntent.putExtra("setSwitchState", targetGear);
            BaseApplication.getContext().startService(serviceIntent);
            success = true;
        } catch (Exception e) {
            LogUtils.logError("FrameInterSwitchManager", "connectGameCubeException", e);
            success = false;
        }
        LogUtils.logDebug("FrameInterSwitchManager", "requestSwitchStateUseGameCube " + pkg + " " + targetGear + " ret " + success);
        return success;
    }

    public int getGameSwitchState(String pkg) {
        synchronized (this.settingsByPkg) {
            FrameInterSwitchState state = (FrameInterSwitchState) this.settingsByPkg.get(pkg);
            // Unknown packages report 0; e.g. with only package a at 2 loaded, querying b gives 0.
            return state == null ? 0 : state.getSwitchState();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        LogUtils.logDebug("FrameInterSwitchManager", "handleMessage msg.what " + message.what);
        if (message.what == 2) {
            try {
                Map map = (Map) message.obj;
                Set<Map.Entry> entrySet = map.entrySet();
                for (Map.Entry entry : entrySet) {
                    FrameInterSwitchState state = (FrameInterSwitchState) entry.getValue();
                }
            } catch (Exception e) {
                LogUtils.logWarn("FrameInterSwitchManager", e.getMessage());
                return false;
            }
        }
        return false;
    }

    public void addListener(SettingsListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public boolean requestSwitchState(String pkg, int targetGear) {
        boolean success = this.sendSwitchStateIntent(pkg, targetGear);
        if (!success) {
            // Toasts need a looper thread and this may be called from any thread, so the failure
            // message is posted to the main handler; 0 is Toast.LENGTH_SHORT.
            this.mainHandler.post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    Toast.makeText(BaseApplication.getContext(), R.string.service_wait_try_later, 0).show();
                }
            });
        }
        return success;
    }

    private abstract static class ManagerHolder {
        /**
         * Created when ManagerHolder is first touched by getInstance; class initialization makes
         * this happen once even across threads.
         */
        private static final FrameInterSwitchManager instance = new FrameInterSwitchManager();
        static FrameInterSwitchManager get() {
            return instance;
        }
    }

    private class SettingObserver extends ContentObserver {
        public SettingObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only changes to the watched setting cause a reload, and the reload finishes before
            // listeners are told.
            if (FrameInterSwitchManager.this.settingUri.equals(uri)) {
                FrameInterSwitchManager.this.loadSettings();
                FrameInterSwitchManager.this.notifyListeners();
            }
        }
    }

    public interface SettingsListener {
        void onSettingsChanged();
    }
}
