/*
 * Keeps a per-package refresh-rate configuration in step with the launcher-visible apps and pushes
 * it through RmsManager under key_app_fps_settings. All work runs on a Handler bound to the
 * MainHandler looper. Message 1 rebuilds the whole package set, 2 queues one added package and
 * posts 4, 4 pushes a bundle for just the queued packages, and 3 drops a package. Package-change
 * and user-present callbacks only post these messages. The option120, option90 and ignore sets,
 * filled through addToOptionList, decide which rate each package gets, and static state such as
 * ready, retryCount and lastPackage is shared across calls.
 */
package app.fps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.gamelist.CommonGameManager;
import app.listener.ListenerRegistry;
import app.listener.PackageChangeListener;
import app.listener.UserPresentListener;
import app.log.TaggedLog;

import com.vivo.garlavex.common.RmsManager;
import com.vivo.garlavex.modules.display.UserManualFpsProvider;
import com.vivo.garlavex.modules.namelist.NameListConfigApplier;

import java.util.HashSet;
import java.util.List;

public class ManualPriviZa implements PackageChangeListener, Handler.Callback, UserPresentListener {
    /**
     * Created eagerly, and its constructor builds the Handler, so MainHandler must be usable when
     * this class first loads.
     */
    private static ManualPriviZa instance = new ManualPriviZa();

    /**
     * Launcher packages known so far; initInstalledPackages replaces it wholesale and flushPending
     * grows it.
     */
    private HashSet installedPackages = new HashSet();
    private Handler handler;
    /**
     * Packages reported as added but not yet pushed. Each access locks on the set itself, since
     * the public addPending and flushPending may run off the handler thread.
     */
    private static HashSet pendingPackages = new HashSet();
    /**
     * Gates initialize, clearFpsDefaults, addToOptionList, scheduleDelayedUpdate and forceUpdate,
     * which return at once on other models.
     */
    public static boolean isPd2309Device = "PD2309".equals(DeviceInfo.productModel);
    private static final HashSet option120Packages = new HashSet();
    private static final HashSet option90Packages = new HashSet();
    private static final HashSet optionIgnorePackages = new HashSet();

    /**
     * Read once at class load. When false, buildSettingsBundle puts no package in any group, so
     * each pushed bundle is empty.
     */
    private static final boolean promotionChangeMode = SystemProperties.getBoolean("persist.sys.promotion_change_mode", false);

    /**
     * lastStatus and lastPackage remember the previous onPackageChanged call, so a status 1
     * followed by 0 for the same package can cancel the delayed removal.
     */
    private static int lastStatus;
    private static String lastPackage;
    /**
     * Counts initialization retries for the whole process and is never reset, so at most ten
     * retries happen in total.
     */
    private static int retryCount = 0;
    /**
     * Set by onUserPresent so that the next init message also unregisters the user-present
     * listener.
     */
    private static boolean initPending = false;

    private static boolean listenerRegistered = false;

    /**
     * Becomes true once a launcher query returns at least ten packages; until then scheduleApply
     * posts nothing and no package listener is registered.
     */
    public static boolean ready = false;

    private ManualPriviZa() {
        this.handler = new Handler(MainHandler.getInstance().getLooper(), this);
    }

    /**
     * Copies the pending set under its lock and pushes a bundle built only from that copy. It then
     * moves all pending packages into installedPackages through flushPending.
     */
    private void applyPendingSettings() {
        TaggedLog.debug("PromotionManualFpsSetting", "applyUpdateFpsSettings ");
        HashSet changedPackages = new HashSet();
        synchronized (pendingPackages) {
            if (pendingPackages.isEmpty()) {
                return;
            }
            changedPackages.addAll(pendingPackages);
        }
        if (!changedPackages.isEmpty()) {
            this.pushSettings(this.buildSettingsBundle(changedPackages));
            this.flushPending();
        }

    }

    /**
     * Enables this app's UserManualFpsProvider component without killing the app whenever its
     * state is anything other than enabled, including the default state.
     */
    private void ensureProviderEnabled() {
        Context context = BaseApplication.getContext();
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context.getPackageName(), UserManualFpsProvider.class.getName());
        if (pm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            TaggedLog.debug("PromotionManualFpsSetting", "disabled,  setComponentEnabledSetting enable .. ");
        }
    }

    public static ManualPriviZa getInstance() {
        return instance;
    }

    /**
     * Collects the package of every activity that answers MAIN with the LAUNCHER category; a
     * package with several such activities appears once because the result is a set.
     */
    private HashSet queryLauncherPackages() {
        PackageManager pm = BaseApplication.getContext().getPackageManager();
        HashSet installedPackages = new HashSet();
        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> it = pm.queryIntentActivities(homeIntent, 0);
        for (ResolveInfo resolveInfo : it) {
            String pkgName = resolveInfo.activityInfo.packageName;
            installedPackages.add(pkgName);
        }
        return installedPackages;
    }

    /**
     * Nests the requested rate under key_req_fps in an inner bundle stored under the key "1". For
     * example, 90 gives {"1": {key_req_fps: 90}}.
     */
    private Bundle buildFpsBundle(int fps) {
        Bundle configsBundle = new Bundle();
        Bundle configBundle = new Bundle();
        configsBundle.putBundle(String.valueOf(1), configBundle);
        configBundle.putInt("key_req_fps", fps);
        return configsBundle;
    }

    /**
     * Sorts packages into three groups and maps each non-empty group, joined by '|', to its rate
     * bundle. Membership in option120 wins over option90. Anything else that is neither ignored
     * nor a game gets 60, so ignored packages and games get no entry. Example: {a, b, g}, with a
     * in option120 and g a game, gives key "a" at 120 and key "b" at 60.
     */
    private Bundle buildSettingsBundle(HashSet packages) {
        Bundle bundle = new Bundle();
        HashSet packages120 = new HashSet();
        HashSet packages90 = new HashSet();
        HashSet packages60 = new HashSet();
        for (String pkg : (HashSet<String>) packages) {
            if (promotionChangeMode) {
                if (option120Packages.contains(pkg)) {
                    packages120.add(pkg);
                } else if (option90Packages.contains(pkg)) {
                    packages90.add(pkg);
                } else if (!optionIgnorePackages.contains(pkg) && !CommonGameManager.getInstance().isGamePackage(pkg)) {
                    packages60.add(pkg);
                }
            }
        }
        if (packages120.size() > 0) {
            bundle.putBundle(joinPackages(packages120), buildFpsBundle(120));
        }
        if (packages90.size() > 0) {
            bundle.putBundle(joinPackages(packages90), buildFpsBundle(90));
        }
        if (packages60.size() > 0) {
            bundle.putBundle(joinPackages(packages60), buildFpsBundle(60));
        }
        return bundle;
    }

    /**
     * Puts '|' between names with none at the end: {x, y} gives "x|y" or "y|x", depending on
     * HashSet order. Null or empty input gives the empty string.
     */
    private String joinPackages(HashSet packages) {
        if (packages != null && packages.size() != 0) {
            String[] pkgs = (String[]) packages.toArray(new String[packages.size()]);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < pkgs.length; i++) {
                stringBuilder.append(pkgs[i]);
                if (i < pkgs.length - 1) {
                    stringBuilder.append("|");
                }
            }
            return stringBuilder.toString();
        } else {
            return "";
        }
    }

    /**
     * Handles message 2; the package waits in pendingPackages and is pushed only once ready is
     * true.
     */
    private void addPendingAndApply(String packageName) {
        this.addPending(packageName);
        this.scheduleApply();
    }

    /**
     * Handles the delayed removal. Clearing lastPackage makes a later status 0 for the same
     * package queue it again instead of cancelling anything.
     */
    private void removePackage(String packageName) {
        if (this.installedPackages.contains(packageName)) {
            this.installedPackages.remove(packageName);
        }
        lastPackage = null;
    }

    /**
     * Rebuilds the package set from the launcher query, always pushes a full bundle for it, then
     * enables the provider. Fewer than ten packages counts as an incomplete result: message 1 is
     * posted again after 2000 ms, up to ten times. For example, results of 3 then 40 packages set
     * ready on the second pass. The package listener is added once ready holds, and
     * listenerRegistered keeps it from being added twice.
     */
    private void initInstalledPackages() {
        this.installedPackages = this.queryLauncherPackages();
        TaggedLog.debug("PromotionManualFpsSetting", "init, mInstalledPkg size= " + this.installedPackages.size());
        if (this.installedPackages.size() < 10) {
            if (retryCount < 10) {
                retryCount += 1;
                TaggedLog.debug("PromotionManualFpsSetting", "retry get, mInstalledPkg size= " + this.installedPackages.size() + " mRetryCount=" + retryCount);
                this.handler.sendEmptyMessageDelayed(1, 2000L);
            }
        } else {
            ready = true;
        }
        if (ready && !listenerRegistered) {
            ListenerRegistry.addPackageListener(this);
            listenerRegistered = true;
        }
        this.pushSettings(this.buildSettingsBundle(this.installedPackages));
        this.ensureProviderEnabled();
    }

    /**
     * key_version is omitted when appFpsSettingsVersion is -1. key_pending is always true.
     */
    private void pushSettings(Bundle bundle) {
        Bundle setting = new Bundle();
        setting.putBundle("key_xml_settings", bundle);
        // The version is read at push time, so each push carries whichever version
        // NameListConfigApplier holds then.
        int version = NameListConfigApplier.getInstance().appFpsSettingsVersion;
        if (version != -1) {
            setting.putInt("key_version", version);
        }
        setting.putBoolean("key_pending", true);
        RmsManager.setBundle("key_app_fps_settings", setting);
        TaggedLog.debug("PromotionManualFpsSetting", "setRefreshRateConfigs KEY_VERSION = " + version);
    }

    /**
     * Status 1 schedules removal 3000 ms later, and status 0 normally queues the package as added.
     * If status 0 arrives for the same package right after status 1, the pending removal is
     * cancelled and nothing is queued. removeMessages matches the message object by reference;
     * this works because lastPackage holds the same String put into that message. Other statuses
     * only update lastPackage and lastStatus.
     */
    @Override
    public void onPackageChanged(String packageName, int status) {
        TaggedLog.debug("PromotionManualFpsSetting", "onAppChange pkg = " + packageName + " status = " + status);
        switch (status) {
            default:
                break;
            case 0:
                if (packageName != null && packageName.equals(lastPackage) && lastStatus == 1) {
                    this.handler.removeMessages(3, lastPackage);
                } else {
                    this.handler.sendMessage(this.handler.obtainMessage(2, packageName));
                }
                break;
            case 1:
                this.handler.sendMessageDelayed(this.handler.obtainMessage(3, packageName), 3000L);
                break;
        }
        lastPackage = packageName;
        lastStatus = status;
    }

    /**
     * Emptying the three sets means later bundles, when promotionChangeMode is on, place every
     * non-game package in the 60 group.
     */
    public void clearFpsDefaults() {
        if (!isPd2309Device) {
            return;
        }
        TaggedLog.debug("PromotionManualFpsSetting", "clearManualFpsDefaultOnList......");
        option120Packages.clear();
        option90Packages.clear();
        optionIgnorePackages.clear();
    }

    /**
     * Dispatches the four codes this class posts. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg .what) {
            default:
                break;
            case 1:
                TaggedLog.debug("PromotionManualFpsSetting", "handle MSG_INIT_MANUAL_FPS_SET");
                this.initInstalledPackages();
                // Only an init triggered by onUserPresent unregisters the listener; retries and
                // forced updates leave listener state alone.
                if (initPending) {
                    ListenerRegistry.removeUserPresentListener(this);
                    initPending = false;
                }
                break;
            case 2:
                this.addPendingAndApply((String) msg.obj);
                break;
            case 3:
                this.removePackage((String) msg.obj);
                break;
            case 4:
                this.applyPendingSettings();
                break;
        }
        return false;
    }

    /**
     * Debounces init: any queued init message is dropped and a single one is posted 1000 ms later.
     */
    @Override
    public void onUserPresent() {
        TaggedLog.debug("PromotionManualFpsSetting", " onUserPresent ..  ");
        initPending = true;
        if (this.handler.hasMessages(1)) {
            this.handler.removeMessages(1);
        }
        this.handler.sendEmptyMessageDelayed(1, 1000L);
    }

    /**
     * Registers only for user-present events; the first init comes after unlock, or when
     * scheduleDelayedUpdate or forceUpdate post message 1.
     */
    public void initialize() {
        if (!isPd2309Device) {
            return;
        }
        TaggedLog.debug("PromotionManualFpsSetting", "initialize");
        ListenerRegistry.addUserPresentListener(this);
    }

    /**
     * Adds each '|'-separated, trimmed name to the set chosen by option; an unrecognised option
     * changes nothing. Example: "a | b" with "changeToOption90" adds a and b to option90Packages.
     * The sets take effect only at the next bundle build.
     */
    public void addToOptionList(String pkgs, String option) {
        if (!isPd2309Device) {
            return;
        }
        HashSet hashSet = null;
        switch (option) {
            case "changeToOption120":
                hashSet = option120Packages;
                break;
            case "changeToOption90":
                hashSet = option90Packages;
                break;
            case "changeToOptionIgnore":
                hashSet = optionIgnorePackages;
                break;
        }
        if (hashSet != null) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(pkgs);
            for (String pkg : splitter) {
                hashSet.add(pkg.trim());
            }
        }
    }

    /**
     * Before ready is set this posts nothing, and queued packages stay in pendingPackages.
     */
    public void scheduleApply() {
        if (ready) {
            this.handler.sendEmptyMessage(4);
        }
    }

    /**
     * Called after each pending push, so pushed packages count as installed from then on.
     */
    public void flushPending() {
        synchronized (pendingPackages) {
            installedPackages.addAll(pendingPackages);
            pendingPackages.clear();
        }
    }

    /**
     * Posts init 7000 ms later without dropping init messages already queued, unlike
     * onUserPresent.
     */
    public void scheduleDelayedUpdate() {
        if (!isPd2309Device) {
            return;
        }
        TaggedLog.debug("PromotionManualFpsSetting", "setUserManualConfigs......");
        this.handler.sendEmptyMessageDelayed(1, 7000L);

    }

    /**
     * Runs init as soon as the handler thread reaches it.
     */
    public void forceUpdate() {
        if (!isPd2309Device) {
            return;
        }
        TaggedLog.debug("PromotionManualFpsSetting", "setUserManualConfigs always update......");
        this.handler.sendEmptyMessage(1);
    }

    /**
     * The package is pushed only when message 4 later runs applyPendingSettings.
     */
    public void addPending(String packageName) {
        synchronized (pendingPackages) {
            pendingPackages.add(packageName);
        }
    }
}
