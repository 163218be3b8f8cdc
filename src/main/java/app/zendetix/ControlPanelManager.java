/*
 * Keeps per-app graphics settings (anisotropic filtering, texture filtering, mipmap LOD) in a
 * static map and persists them to a properties-style file. It also answers queries for those
 * settings. File work and most map clean-up are posted as messages to a handler on a background
 * looper, which runs them one at a time. applyPackageSetting must be called first, because it runs
 * init, which creates that handler, queues the first load and registers for package changes; every
 * method that posts a message depends on it. Writes through setAppConfig happen only while the "*"
 * entry has turned globalEnabled on and the Binder caller's package is whitelisted.
 */
package app.zendetix;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.BaseApplication;
import app.device.DeviceInfo;
import app.fileio.ShellManager;
import app.listener.ListenerRegistry;
import app.listener.PackageChangeListener;
import app.pkg.PackageRegistry;
import app.pkg.PackageUtils;
import app.thread.BackgroundThread;
import app.util.LogUtils;
import app.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ControlPanelManager implements PackageChangeListener {
    private static final String TAG = "ControlPanelManager";
    /**
     * Package names that isCallerAllowed accepts as callers of setAppConfig.
     */
    private final ArrayList whitelist = new ArrayList(){{
        add("com.vivo.gamecube");
    }};
    /**
     * Message codes; MessageHandler maps each to exactly one run or clear method.
     */
    private static final int MSG_PREPARE_CONFIG = 1000;
    private static final int MSG_LOAD_CONFIG = 1001;
    private static final int MSG_SAVE_CONFIG = 1002;
    private static final int MSG_REMOVE_PENDING = 1003;
    private static final int MSG_CLEAR_ALL = 1004;
    private static final String FILE_PATH = "/data/system/mcd";
    private static final String FILE_NAME = "qt.cfg";
    /**
     * Written as the first line of the saved file. Properties reads it back as a key with an empty
     * value, so loadConfig skips it by name.
     */
    private static final String CUSTOMIZE_FILTER = "[CUSTOMIZE_FILTER]";

    /**
     * Null until init runs; scheduleSave, requestLoad, setAppConfig and the MTK branch of
     * applyPackageSetting all dereference it.
     */
    private MessageHandler handler;

    /**
     * Static map from package name to AppConfig, guarded by synchronizing on the map itself.
     */
    private static final HashMap appConfigs = new HashMap();
    /**
     * Packages given status 0 on MTK. setAppConfig refuses them, and removePendingConfigs drops
     * their entries. The list is guarded by its own lock and only emptied by clearPendingPackages.
     */
    private final ArrayList pendingPackages = new ArrayList();
    /**
     * Filled from "|"-separated names on Qcom with status 1, and handed out by getCustomPackages.
     */
    private final ArrayList customPackages = new ArrayList();

    /**
     * Static, and changed only when applyPackageSetting receives the "*" entry.
     */
    private static boolean globalEnabled = false;
    private boolean initialized = false;

    /**
     * One saved line of settings. All values stay strings exactly as stored. equals compares all
     * five fields so setAppConfig can skip a save when nothing changed.
     */
    static class AppConfig {
        private String packageName;
        private String anisotropicFilter; // AF
        private String textureFilter; // TF
        private String mipmapLodMin ; // ML
        private String mipmapLod;

        public AppConfig(String pkg, String anisotropic, String texture, String lodMin, String lod){
            packageName = pkg;
            anisotropicFilter = anisotropic;
            textureFilter = texture;
            mipmapLodMin = lodMin;
            mipmapLod = lod;
        }

        public String getAnisotropicFilter(){
            return anisotropicFilter;
        }

        public String getMipmapLod(){
            return mipmapLod;
        }

        public String getTextureFilter(){
            return textureFilter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AppConfig config = (AppConfig) o;
            return packageName.equals(config.packageName) &&
                    anisotropicFilter.equals(config.anisotropicFilter) &&
                    textureFilter.equals(config.textureFilter) &&
                    mipmapLodMin.equals(config.mipmapLodMin) &&
                    mipmapLod.equals(config.mipmapLod);
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(packageName)
                    .append("=")
                    .append("\"")
                    .append(anisotropicFilter)
                    .append(" ")
                    .append(textureFilter)
                    .append(" ")
                    .append(mipmapLodMin)
                    .append(" ")
                    .append(mipmapLod)
                    .append("\"");
            return s.toString();
        }
    }

    /**
     * Private so the holder's INSTANCE is the only object. The JVM creates it lazily and once when
     * getInstance first touches SingletonHolder.
     */
    private ControlPanelManager() {
    }

    private static class SingletonHolder {
        private static final ControlPanelManager INSTANCE = new ControlPanelManager();
    }

    public static ControlPanelManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Turns one LOD value into a pair [non-positive, non-negative] of equal magnitude. operator 0
     * halves the value and any other operator doubles it. Example: "1.0" with 0 gives 0.5, so
     * ["-0.5","0.5"]. getAppConfig later doubles "0.5" with 1 to get ["-1.0","1.0"] and takes
     * "1.0". The sign is not kept, so "-1.0" also comes back as "1.0".
     */
    private String[] computeMipmapLod(String mipmapLodVal, int operator) {
        String newLodVal;
        String oldLodVal;
        String[] mipMapLodVal = new String[2];
        // Both slots start as the sentinel, so an input equal to 1001.0 or a non-numeric input
        // returns the sentinel pair unchanged.
        mipMapLodVal[1] = mipMapLodVal[0] = String.valueOf(1001.0f); // 默认属性特殊值

        try {
            oldLodVal = mipmapLodVal;
            float oldLod = Float.parseFloat(oldLodVal);
            if (oldLod != 1001.0f) {
                if (operator == 0) {
                    newLodVal = String.valueOf(oldLod / 2.0f);
                } else {
                    newLodVal = String.valueOf(oldLod * 2.0f);
                }

                float evenValue = Float.parseFloat(newLodVal);
                // The sign of the scaled value picks which slot gets it, keeping slot 0 at or
                // below zero and slot 1 at or above.
                if (evenValue < 0) {
                    mipMapLodVal[0] = newLodVal;
                    mipMapLodVal[1] = String.valueOf(evenValue*(-1.0f));
                } else {
                    mipMapLodVal[0] = String.valueOf(evenValue*(-1.0f));
                    mipMapLodVal[1] = newLodVal;
                }
            }
        }catch (NumberFormatException e){
            LogUtils.logWarn(TAG, "mipmap value is not legal !!");
        }

        return mipMapLodVal;
    }

    /**
     * Only acts when the file is missing. It makes the directory if needed, then touches the file
     * and sets its mode. Each command goes through ShellManager.runCommandWithResult with a key
     * string formatted from the same path arguments, and the results are not checked.
     */
    private void prepareConfigFile()
    {
        File configFileDir = new File(FILE_PATH + "/" + FILE_NAME);
        String makeWorkDirCommand = String.format(Locale.US, "mkdir -m 777 %s", FILE_PATH);
        String cmdKey = String.format(Locale.US, "%s?%s",
                "SuFyDzCdRAmNlkrZ7YuLaB4xuVB3BpwbJQ9gSw+vry3LeEHdJ22tDJMET1d0oOUoSkRz9Dn3+ogUykufMtheNsK01CGAgmo5WupRiMeJyL4j3grMggvtnu0SHunEoQW+R8hTkYzcXFmXNbLUNdmgj6270pzK976zkkiCZ+BaV8nGISGRfOkrNieXeYrwzmgRDXtcYfYXx0C9hlA1s/z1lyBDlro0KdC7uoc28slvF6VIo/gVTdSikrUjmeZZdodKnvLZi18jGFtpO9KPa4dY2Rxq8RtDdf2fXWoSFTSZMNWZtE715u6S0Szea10fgaF0udVXMjPjSqhGg7q6BeHaYw==",
                FILE_PATH);
        ShellManager manager = ShellManager.getInstance();
        if(!configFileDir.exists()) {
            // The path always has a directory part, so the parent is present. The check only
            // guards the mkdir and touch steps.
            if (configFileDir.getParentFile() != null){
                if (!configFileDir.getParentFile().exists()){
                    manager.runCommandWithResult(makeWorkDirCommand, cmdKey);
                }
                String command = String.format(Locale.US, "touch %s && chmod 666 %s", configFileDir.getPath(), configFileDir.getPath());
                cmdKey = String.format(Locale.US, "%s?%s?%s",
                        "gGMN6jGMT7In8Z81+3JU0IqP+YKoH4CYZgJO4qifvfxmYJ27qydf0Np6Qx6ETi77i5DMmVJRHKvk5JToU1i1v4NKwg8tWJxRejjxMOOh5808361tOe6ZbFfyevmSTr8Ql5APoHQqjsasPjNQP+1gQVapdvBYi7XpRQ9IZNviH+nb7RyLSbpYjE0BPN1gDc8oSEl/Ra4CyFyhUXqLP/B5bctnrvUghuljgNqNywuICUx79aEiKgGb7xbGTde0Ru+W6myJZJlk7O2AEbWxSUB9JdNIiVn1qrMtdeqgNjxdukn43WP922+4SOr7nSj0PpBmaDgQlxAJLC9msLQXZKgcNg==",
                        configFileDir.getPath(),
                        configFileDir.getPath());
                manager.runCommandWithResult(command, cmdKey);
            }
        }
    }

    /**
     * Runs on the handler thread. If the file is missing it queues preparation and returns with
     * the map unchanged; nothing in this class queues a reload after that. Otherwise it merges
     * each valid line for an installed app into the map with put. Entries already in the map but
     * absent from the file are kept.
     */
    private void loadConfig()
    {
        File configFileDir = new File(FILE_PATH + "/" + FILE_NAME);
        if (!configFileDir.exists()) {
            final Message msg = handler.obtainMessage(MSG_PREPARE_CONFIG);
            handler.sendMessage(msg);
            return;
        }

        Properties appConfig = new Properties();
        InputStream is = null;
        int appNotInstallCount = 0;

        try {
            is = new FileInputStream(configFileDir);
            // ISO-8859-1, the same encoding runSaveConfig writes with.
            appConfig.load(new InputStreamReader(is, "8859_1"));
            Enumeration names = appConfig.propertyNames();
            synchronized(appConfigs) {
                while (names.hasMoreElements()) {
                    String packageName = (String) names.nextElement();
                    if (packageName.equals(CUSTOMIZE_FILTER)) {
                        continue;
                    }
                    PackageRegistry manager = PackageRegistry.getInstance();
                    // Lines for apps that are not installed are skipped and counted. A nonzero
                    // count triggers a save, and because saves write only the map, those lines
                    // disappear from the file.
                    if (manager.getAppInfo(packageName) != null) {
                        String values = appConfig.getProperty(packageName);
                        // The value keeps its quotes. Splitting "\"16 2 -0.5 0.5\"" on space or
                        // quote gives ["", "16", "2", "-0.5", "0.5"], because the leading quote
                        // yields an empty first item and the trailing one is dropped. That is why
                        // fields start at index 1.
                        String[] pp = values.split(" |\"");
                        if (pp.length < 5) {
                            continue;
                        }
                        AppConfig entry = new AppConfig(packageName, pp[1], pp[2], pp[3], pp[4]);
                        appConfigs.put(packageName, entry);
                    } else {
                        appNotInstallCount++;
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            LogUtils.logWarn(TAG, "load app config list failed " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (appNotInstallCount > 0) {
            scheduleSave();
        }
    }

    /**
     * Sets the flag before anything else. It builds the handler on the shared background looper,
     * queues the first load, then starts listening for package changes.
     */
    private void init()
    {
        initialized = true;
        Looper looper = BackgroundThread.getInstance().getLooper();
        handler = new MessageHandler(looper);
        requestLoad();
        ListenerRegistry.addPackageListener(this);
    }

    private boolean isPending(String packageName)
    {
        synchronized (this.pendingPackages) {
            if (this.pendingPackages.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the package of the current Binder caller from its uid and pid. Inside a binder
     * transaction that is the remote process; outside one, Binder reports this process's own ids.
     */
    private boolean isCallerAllowed()
    {
        int callingPid = Binder.getCallingPid();
        int callingUid = Binder.getCallingUid();
        String packageName = PackageUtils.getPackageNameByUid(BaseApplication.getContext(), callingUid, callingPid);
        return whitelist.contains(packageName);
    }

    /**
     * Requires an installed package, an integer af in 0..16, an integer tf in 0..2 and a float ml
     * in -1000..1001, all inclusive. Any unparsable value, such as "4.0" for af, returns false
     * through the catch.
     */
    private boolean isValidSettings(String packageName, String af, String tf, String ml)
    {
        if (packageName != null) {
            PackageRegistry manager = PackageRegistry.getInstance();
            if (manager.getAppInfo(packageName) != null) {
                try {
                    if (Integer.parseInt(af) > 16 || Integer.parseInt(af) < 0) {
                        LogUtils.logDebug(TAG, "Anisotropic Filtering values is not legal");
                        return false;
                    }
                    if (Integer.parseInt(tf) > 2 || Integer.parseInt(tf) < 0) {
                        LogUtils.logDebug(TAG, "Texture Filtering values is not legal");
                        return false;
                    }
                    if (Float.parseFloat(ml) > 1001.0f || Float.parseFloat(ml) < -1000.0f) {
                        LogUtils.logDebug(TAG, "MipMap Lod values is not legal");
                        return false;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.logWarn(TAG, "value is not legal " + e.toString());
                    return false;
                }
                return true;
            }
        }
        LogUtils.logDebug(TAG, "packageName is null or wrong");
        return false;
    }

    private void runLoadConfig() {
        loadConfig();
    }

    /**
     * Copies the map under its lock, then writes outside it so readers are not blocked during file
     * IO. The file is overwritten with the header line followed by one line per entry, in HashMap
     * iteration order. Any failure, including a missing directory, is only logged.
     */
    private void runSaveConfig() {
        File configFileDir = new File(FILE_PATH + "/" + FILE_NAME);
        HashMap configCopy;
        synchronized(appConfigs) {
            configCopy = (HashMap) appConfigs.clone();
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(configFileDir);
            BufferedWriter f = new BufferedWriter(new OutputStreamWriter(os, "8859_1"));
            f.write(CUSTOMIZE_FILTER);
            f.newLine();
            Iterator it = configCopy.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry entry = (Map.Entry) it.next();
                AppConfig config = (AppConfig)entry.getValue();
                f.write(config.toString());
                f.newLine();
            }
            f.flush();
        } catch (Exception e) {
            LogUtils.logWarn(TAG, "GPU settings save app config failed " + e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void runPrepareConfigFile() {
        prepareConfigFile();
    }

    /**
     * The load runs later on the handler thread, not inside init.
     */
    private void requestLoad() {
        final Message msg = handler.obtainMessage(MSG_LOAD_CONFIG);
        handler.sendMessage(msg);
    }

    /**
     * Ignored until init has run. Type 1 drops that package's entry and schedules a save; every
     * other type is ignored.
     */
    @Override
    public void onPackageChanged(String pkg, int type){
        if (!initialized) {
            return;
        }

        if (type == 1){
            synchronized(appConfigs) {
                if (!appConfigs.isEmpty() && appConfigs.containsKey(pkg)) {
                    appConfigs.remove(pkg);
                    scheduleSave();
                }
            }
        }
    }

    /**
     * Only customPackages is cleared without taking a lock.
     */
    public void clearPendingPackages()
    {
        synchronized (pendingPackages) {
            pendingPackages.clear();
        }
        customPackages.clear();
    }

    /**
     * Returns a String[4]: [0] anisotropic, [1] texture, [2] LOD maximum, [3] the ZendetixManager
     * status. The status is queried before the empty-name check. When globalEnabled is off, slots
     * 0 to 2 are null. When it is on, they stay null unless both an entry and the file exist.
     */
    public Object getAppConfig(String packageName)
    {
        String zendeTixStatus = ZendetixManager.getInstance().queryAppStatus(packageName);
        LogUtils.logInfo(TAG, "zendeTixStatus==" + zendeTixStatus);
        if (StringUtils.isEmpty(packageName)) return null;
        if (!globalEnabled){
            String[] defaultPro = new String[4];
            defaultPro[3] = zendeTixStatus;
            LogUtils.logInfo(TAG, "getAppConfig: packageName = " + packageName + " AnisotropicFilter = " + defaultPro[0] +
                    " TextureFilter = " + defaultPro[1] + " MipMapLod = " + defaultPro[2] + " isZendeTix = " + defaultPro[3]);
            return defaultPro; // 默认值
        }

        String[] properties = new String[4];
        synchronized(appConfigs){
            AppConfig configs = (AppConfig) appConfigs.get(packageName);
            File configFileDir = new File(FILE_PATH + "/" + FILE_NAME);
            if (configs != null && configFileDir.exists()){
                // Anisotropic Filtering value
                properties[0] = configs.getAnisotropicFilter();
                // Texture Filtering value
                properties[1] = configs.getTextureFilter();
                // MipMap Lod value (max)
                String[] mipMapLodVals = computeMipmapLod(configs.getMipmapLod(), 1);
                properties[2] = mipMapLodVals[1];
            }
        }
        properties[3] = zendeTixStatus;
        LogUtils.logInfo(TAG, "getAppConfig: packageName = " + packageName + " AnisotropicFilter = " + properties[0] +
                " TextureFilter = " + properties[1] + " MipMapLod = " + properties[2] + " isZendeTix = " + properties[3]);
        return properties;
    }

    /**
     * Returns null rather than an empty array when nothing was collected; otherwise it returns a
     * new array copy.
     */
    public Object getCustomPackages()
    {
        if (customPackages.isEmpty()) {
            return null;
        }

        return customPackages.toArray(new String[customPackages.size()]);
    }

    /**
     * The debounced save that follows writes a file holding only the header line.
     */
    public void clearAllConfigs()
    {
        synchronized(appConfigs) {
            appConfigs.clear();
        }
        scheduleSave();
    }

    /**
     * Works from a snapshot of the pending list so its lock is not held while the map is edited.
     * The pending list itself is left intact. A save is scheduled only if at least one entry was
     * actually removed.
     */
    public void removePendingConfigs()
    {
        ArrayList packages = null;
        synchronized(pendingPackages){
            packages = (ArrayList) pendingPackages.clone();
        }
        int removed = 0;
        synchronized(appConfigs) {
            for (String p : (ArrayList<String>)packages) {
                if (appConfigs.containsKey(p)) {
                    appConfigs.remove(p);
                    removed++;
                }
            }
            if (removed > 0) {
                scheduleSave();
            }
        }
    }

    /**
     * Entry point that lazily runs init, even when status later fails to parse. "*" sets
     * globalEnabled to status == 1. On Qcom with status 1, the name is split on '|' and each
     * trimmed part is added, "*" included. On MTK with status 0, "*" posts a clear-all. Any other
     * name is marked pending, and its removal is posted after 1 s. A non-numeric status is caught
     * and logged.
     */
    public void applyPackageSetting(String packageName, String status){

        if (StringUtils.isEmpty(packageName)) return;

        try {
            if (!initialized) {
                init();
            }
            if (packageName.equals("*")){
                globalEnabled = (Integer.parseInt(status) == 1) ? true : false;
            }
            if (DeviceInfo.isQcom && Integer.parseInt(status) == 1) {
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
                splitter.setString(packageName);
                Iterator iterator = splitter.iterator();
                while (iterator.hasNext()) {
                    String item = (String) iterator.next();
                    customPackages.add(item.trim());
                }
            } else if (DeviceInfo.isMtk){
                if (Integer.parseInt(status) == 0) {
                    if (!packageName.equals("*")) {
                        synchronized (pendingPackages) {
                            pendingPackages.add(packageName);
                        }
                        // Dropping any queued removal first means a burst of status-0 calls within
                        // a second results in one removePendingConfigs run covering every name
                        // queued so far.
                        handler.removeMessages(MSG_REMOVE_PENDING);
                        final Message msg = handler.obtainMessage(MSG_REMOVE_PENDING);
                        handler.sendMessageDelayed(msg, 1000);
                    } else {
                        final Message msg = handler.obtainMessage(MSG_CLEAR_ALL);
                        handler.sendMessage(msg);
                    }
                }
            }
        } catch (NumberFormatException e) {
            LogUtils.logWarn(TAG, "control panel parseText xml error");
        }
    }

    /**
     * Checks in order: enabled and not pending, then a whitelisted caller, then valid values. The
     * LOD is stored as the halved pair from computeMipmapLod.
     */
    public boolean setAppConfig(String packageName, String af, String tf, String ml)
    {
        if (!globalEnabled || isPending(packageName)) {
            return false;
        }
        if (!isCallerAllowed()) {
            return false;
        }
        if (!isValidSettings(packageName, af, tf, ml)) {
            return false;
        }

        File configFileDir = new File(FILE_PATH + "/" + FILE_NAME);
        String[] mipmapLod = computeMipmapLod(ml, 0);

        AppConfig config = new AppConfig(packageName, af, tf, mipmapLod[0], mipmapLod[1]);
        synchronized(appConfigs){
            // Without the file, preparation is queued and false is returned, so the caller has to
            // call again once the file exists.
            if (!configFileDir.exists()) {
                final Message msg = handler.obtainMessage(MSG_PREPARE_CONFIG);
                handler.sendMessage(msg);
                return false;
            }
            // An identical stored entry returns true without touching the file.
            if (appConfigs.containsKey(packageName) && ((AppConfig) appConfigs.get(packageName)).equals(config)) {
                return true;
            }
            appConfigs.put(config.packageName, config);
        }
        // Posted immediately rather than debounced, although a later scheduleSave call removes it
        // if it is still queued.
        final Message msg = handler.obtainMessage(MSG_SAVE_CONFIG);
        handler.sendMessage(msg);
        return true;
    }

    /**
     * Debounces writes. Removing queued saves before posting a new one 500 ms out turns a run of
     * changes into a single file write.
     */
    public void scheduleSave()
    {
        final Message msg = handler.obtainMessage(MSG_SAVE_CONFIG);
        handler.removeMessages(MSG_SAVE_CONFIG);
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * Runs every message on the background looper, so loads, saves, file preparation and removals
     * never overlap. Unknown codes are ignored.
     */
    private final class MessageHandler extends Handler
    {
        MessageHandler(Looper looper)
        {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case MSG_PREPARE_CONFIG :
                    runPrepareConfigFile();
                    break ;
                case MSG_LOAD_CONFIG :
                    runLoadConfig();
                    break ;
                case MSG_SAVE_CONFIG :
                    runSaveConfig();
                    break ;
                case MSG_REMOVE_PENDING :
                    removePendingConfigs();
                    break ;
                case MSG_CLEAR_ALL :
                    clearAllConfigs();
                    break ;
                default:
                    break ;
            }
        }
    }
}
