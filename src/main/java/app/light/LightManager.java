/*
 * Drives notification light effects for selected games. onLightNotify checks three cached system
 * settings and, for matching packages, maps the event argument and the theme colour property to a
 * light type and duration. Lights are started through the bridge class, and a delayed message on a
 * background-thread Handler stops each one by id once its duration ends. The same Handler reloads
 * the settings, first at construction and again whenever a ContentObserver sees one of them
 * change. The cached values are therefore written on that thread and read by onLightNotify on
 * whatever thread calls it.
 */
package app.light;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import app.BaseApplication;
import app.thread.BackgroundThread;
import app.util.LogUtils;

public class LightManager {
    private int mLastType;
    /**
     * Id of the last light started with sub-action 1, kept so a later sub-action 2 can stop it.
     */
    private int mLightId;
    private int mGameMode;
    private int mGameScene;
    private String mEnableLightPkgs;
    /**
     * Created eagerly when the class loads, so BaseApplication's context must already be available
     * at that point.
     */
    private static LightManager INSTANCE = new LightManager();
    private Context mContext = BaseApplication.getContext();
    private boolean mAutoOff = false;
    private LightHandler mHandler = new LightHandler();
    private class LightHandler extends Handler {
        LightHandler() {
            // Runs on the shared background looper, so stop calls and settings reloads never block
            // the caller of onLightNotify.
            super(BackgroundThread.getInstance().getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj holds the boxed id returned by startLight, which is -1 when the
                    // start failed.
                    int id = (Integer)msg.obj;
                    LogUtils.logDebug("LightManager", "STOP_LIGHT id = " + id);
                    VivoLightBridge.stopLightById(id);
                    break;
                case 2:
                    requestSettingsUpdate(LightManager.this);
                    break;
                default:
                    break;
            }
        }
    };
    public static LightManager getInstance(){
        return INSTANCE;
    }
    private LightManager() {
        // Settings load asynchronously. Until message 2 is handled, mGameScene is 0 and
        // mEnableLightPkgs is null, so onLightNotify ignores every event.
        mHandler.sendEmptyMessage(2);
        ContentResolver resolver = mContext.getContentResolver();
        if (resolver != null) {
            SettingsObserver observer = new SettingsObserver();

            // Registering with notifyForDescendants true also reports changes to URIs below each
            // setting.
            resolver.registerContentObserver(Settings.System.getUriFor("enabled_background_light_effect"), true, observer);
            resolver.registerContentObserver(Settings.System.getUriFor("game_do_not_disturb"), true, observer);
            resolver.registerContentObserver(Settings.System.getUriFor("game_scene"), true, observer);
        }
    }

    private void startSGameLight(String arg) {
        // arg must be a decimal integer; anything else makes parseInt throw NumberFormatException
        // out of onLightNotify.
        int res = Integer.parseInt(arg);
        int lightType = 0;
        int duration = 0;
        String theme = SystemProperties.get("persist.sys.theme.color", "null");
        // Only results 4, 5 and 6 light up, for 3000, 4000 and 6000 ms. For example, arg "5" with
        // theme "black" gives type 26 for 4000 ms. Any other value leaves lightType 0 and starts
        // nothing.
        if (res == 4) {
            if (theme.equals("black")) {
                lightType = 29;
            } else if (theme.equals("orange")) {
                lightType = 27;
            } else {
                lightType = 28;
            }
            duration = 3000;
        } else if (res == 5) {
            if (theme.equals("black")) {
                lightType = 26;
            } else if (theme.equals("orange")) {
                lightType = 24;
            } else {
                lightType = 25;
            }
            duration = 4000;
        } else if (res == 6) {
            if (theme.equals("black")) {
                lightType = 23;
            } else if (theme.equals("orange")) {
                lightType = 21;
            } else {
                lightType = 22;
            }
            duration = 6000;
        }
        LogUtils.logDebug("LightManager", "startSGameLight color " + theme + " type " + lightType + " duration = " + duration);
        if (lightType > 0) {
            Message msg = Message.obtain();
            msg.what = 1;
            int id = VivoLightBridge.startLight(lightType, 1115, duration);
            msg.obj = id;
            // The stop message fires after the same duration the light was started with, and
            // switches it off by id.
            mHandler.sendMessageDelayed(msg, duration);
        }
    }

    private void startYqlrwLight(int type, String pkg) {
        int lightType = 0;
        int duration = 0;
        mLastType = type;
        // pkg carries colon-separated fields, mode:x:subAction[:seconds], and the second field is
        // never read. For example, "2:0:1:10" with theme "orange" gives type 32 for 10000 ms.
        String[] args = pkg.split(":");
        // Fewer than three fields returns early, after mLastType has already been updated.
        if (args.length < 3) {
            return;
        }
        String theme = SystemProperties.get("persist.sys.theme.color", "null");
        int gameMode = Integer.parseInt(args[0]);
        int subAction = Integer.parseInt(args[2]);
        mAutoOff = (subAction == 1);
        if (gameMode == 1) {
            if (theme.equals("black")) {
                lightType = 26;
            } else if (theme.equals("orange")) {
                lightType = 24;
            } else {
                lightType = 25;
            }
            duration = 4000;
        } else if (gameMode == 2) {
            if (subAction == 1) {
                if (theme.equals("black")) {
                    lightType = 34;
                } else if (theme.equals("orange")) {
                    lightType = 32;
                } else {
                    lightType = 33;
                }
                // Without a fourth field, duration stays 0, so the light starts with duration 0
                // and no stop message is scheduled below.
                if (args.length == 4) {
                    duration = Integer.parseInt(args[3]) * 1000;
                }
            } else if (subAction == 2) {
                // Stopping leaves lightType 0, so nothing new is started below.
                VivoLightBridge.stopLightById(mLightId);
            } else if (subAction == 3) {
                if (theme.equals("black")) {
                    lightType = 62;
                } else if (theme.equals("orange")) {
                    lightType = 60;
                } else {
                    lightType = 61;
                }
                duration = 6000;
            }
        }
        LogUtils.logDebug("LightManager", "startYqlrwLight color " + theme + " type = " + lightType);
        if (lightType > 0) {
            Message msg = Message.obtain();
            msg.what = 1;
            int id = 0;
            if (subAction == 1) {
                // Remember the id so a later stop action can switch this light off
                id = VivoLightBridge.startLight(lightType, 1115, duration);
                msg.obj = id;
                mLightId = id;
            } else {
                id = VivoLightBridge.startLight(lightType, 1115, duration);
                msg.obj = id;
            }
            // A zero duration skips the timed stop. The id kept in mLightId is then the only
            // handle this class has for stopping that light.
            if (duration > 0) {
                mHandler.sendMessageDelayed(msg, duration);
            }
        }
    }

    /**
     * These static accessors let the inner Handler and observer reach the outer instance.
     */
    static void requestSettingsUpdate(LightManager manager) {
        manager.updateSettings();
    }

    static Handler getHandler(LightManager manager) {
        return manager.mHandler;
    }

    private class SettingsObserver extends ContentObserver {
        SettingsObserver() {
            super(LightManager.getHandler(LightManager.this));
        }

        @Override
        public void onChange(boolean selfChange) {
            // Removing any pending reload first collapses a burst of setting changes into one
            // updateSettings call.
            LightManager.getHandler(LightManager.this).removeMessages(2);
            LightManager.getHandler(LightManager.this).sendEmptyMessage(2);
        }
    }

    private void updateSettings() {
        mEnableLightPkgs = BaseApplication.getSystemString("enabled_background_light_effect");
        // Both ints are read with 1 as the second argument, the same value onLightNotify requires
        // before any light plays.
        mGameMode = BaseApplication.getSystemInt("game_do_not_disturb", 1);
        mGameScene = BaseApplication.getSystemInt("game_scene", 1);
        LogUtils.logDebug("LightManager", "updateSettings mEnableLightPkgs = " + mEnableLightPkgs + " mGameMode = " + mGameMode + " mGameScene = " + mGameScene);
    }

    public void onLightNotify(int type, String packageName, String arg) {
        if (packageName == null) {
            return;
        }
        LogUtils.logDebug("LightManager", "lightNotify mEnableLightPkgs " + mEnableLightPkgs + " mGameScene " + mGameScene + " packageName " + packageName + " mGameMode " + mGameMode);
        // contains is a substring test on the whole setting string, so a package matches when its
        // name appears anywhere in it.
        if (mGameScene == 1 && mEnableLightPkgs != null && mEnableLightPkgs.contains(packageName)) {
            // Lights play only when all three gates hold: game scene 1, the package in the enabled
            // list, and game mode 1.
            if (mGameMode == 1) {
                // Two package names route to the numeric-argument handler and one to the
                // colon-separated handler; all others are ignored.
                if (packageName.equals("com.tencent.tmgp.sgamece") || packageName.equals("com.tencent.tmgp.sgame")) {
                    startSGameLight(arg);
                } else if (packageName.equals("com.hero.yqlrw.vivo")) {
                    startYqlrwLight(type, arg);
                }
            }
        }
    }
}
