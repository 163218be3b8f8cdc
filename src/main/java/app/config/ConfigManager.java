/*
 * Loads named config files from a zip archive and hands each file's stream to the listener
 * registered under that name. The archive is chosen on a background handler thread from three
 * sources: a bundled asset, a zip under the core directory and a blob from a content provider;
 * whichever has the highest version wins. Reloads are queued on start, on a game-config callback
 * and when the watched directory reports vge_configs.zip. Each reload compares the new archive's
 * entries with the previous ones and reports added, newer and removed files. register stores a
 * listener and queues a one-off load for its key, so init must run first to create the handler.
 */
package app.config;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config2.ConfigLog;
import app.config2.CorePaths;
import app.config2.StreamDecoder;
import app.fileio.IoUtils;
import app.listener.FileWatcher;
import app.listener.GameConfigListener;
import app.listener.ListenerRegistry;
import app.thread.BackgroundThread;
import app.zip.ZipArchive;
import app.zip.ZipEntry;

public class ConfigManager extends FileWatcher implements GameConfigListener {
    /**
     * Provider queried by queryProvider for the archive blob.
     */
    private static final Uri providerUri = Uri.parse("content://com.vivo.abe.unifiedconfig.provider/configs");
    /**
     * Config names mapped to a Boolean: true serves the asset through StreamDecoder, false serves
     * it raw. Names present here get their streams from assets and are skipped by change
     * notifications.
     */
    private static final Map assetFlags = new ArrayMap();
    /**
     * Listeners keyed by config name; also the lock shared by register and notifyListener.
     */
    private static final ArrayMap listeners = new ArrayMap();

    /**
     * Created in init; null until then, so every method that posts to it needs init first.
     */
    private LoadHandler handler;

    /**
     * Eager singleton; the private constructor passes the core directory to FileWatcher as the
     * watched path.
     */
    private static ConfigManager instance = new ConfigManager();

    @Override
    public void onGameConfigUpdated() {
        // Message 1 queues a full reload on the handler thread.
        LoadHandler loadHandler = handler;
        loadHandler.sendMessage(loadHandler.obtainMessage(1));
    }

    private ConfigManager() {
        super(CorePaths.bbkCoreDir);
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    @Override
    public void onFileEvent(boolean restart, Bundle bundle) {
        // A restart re-registers this watcher; other events trigger a reload only when the
        // reported path is vge_configs.zip.
        if (restart) {
            ListenerRegistry.unregisterFileWatcher(this);
            ListenerRegistry.registerFileWatcher(this);
        } else if ("vge_configs.zip".equals(bundle.getString("path"))) {
            LoadHandler loadHandler = handler;
            loadHandler.sendMessage(loadHandler.obtainMessage(1));
        }
    }

    /**
     * Runs every load on one looper, so configs is only read and replaced on that thread and needs
     * no lock.
     */
    private static class LoadHandler extends Handler {
        /**
         * File name to entry map for the archive applied last; empty until the first successful
         * reload.
         */
        private ArrayMap configs;
        private Context context;

        private LoadHandler(Looper looper, Context context) {
            super(looper);
            configs = new ArrayMap();
            this.context = context;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            // What 1 reloads the archive, what 2 serves a ConfigRequest; any other value is
            // ignored.
            if (what != 1) {
                if (what == 2) {
                    handleLoad(message);
                }
            } else {
                applyConfigs();
            }
        }

        private void handleLoad(Message message) {
            Object obj = message.obj;
            if (obj instanceof ConfigRequest) {
                ConfigRequest request = (ConfigRequest) obj;
                // A bundled asset takes precedence over the archive entry of the same name.
                InputStream assetStream = openAsset(ConfigRequest.getKey(request));
                if (assetStream != null) {
                    // Uses the listener carried in the request, not the stored one, so a repeat
                    // register for a taken key still gets this one load.
                    ConfigRequest.getListener(request).onConfigLoaded(ConfigRequest.getKey(request), 0, assetStream);
                    return;
                }
                ZipEntry zipEntry = (ZipEntry) configs.get(ConfigRequest.getKey(request));
                // If the key is in neither place, nothing is called back.
                if (zipEntry != null) {
                    InputStream archiveStream = zipEntry.openStream();
                    ConfigRequest.getListener(request).onConfigLoaded(ConfigRequest.getKey(request), 0, archiveStream);
                }
            }
        }

        private void applyConfigs() {
            // If no source yields an archive, the current configs are kept and nobody is notified.
            ZipArchive best = selectBest();
            if (best != null) {
                List entries = best.getEntries();
                ArrayMap newConfigs = new ArrayMap(entries.size());
                Iterator it = entries.iterator();
                while (it.hasNext()) {
                    ZipEntry zipEntry = (ZipEntry) it.next();
                    // A repeated file name keeps the last entry.
                    newConfigs.put(zipEntry.getFileName(), zipEntry);
                }
                // Both passes compare against the old configs, so the field is replaced only after
                // them.
                dispatchChanges(newConfigs);
                notifyRemoved(newConfigs);
                configs = newConfigs;
            }
        }

        private void dispatchChanges(ArrayMap newConfigs) {
            for (ZipEntry zipEntry : (Collection<ZipEntry>) newConfigs.values()) {
                if (zipEntry != null) {
                    String fileName = zipEntry.getFileName();
                    int version = zipEntry.getVersion();
                    ZipEntry oldEntry = (ZipEntry) configs.get(fileName);
                    // Status 2 only for a strictly higher version: old 3, new 4 notifies; old 4,
                    // new 4 stays silent.
                    if (oldEntry != null) {
                        if (version > oldEntry.getVersion()) {
                            notifyListener(fileName, 2, zipEntry.openStream());
                        }
                    } else {
                        // Status 0 for a name absent from the previous archive.
                        notifyListener(fileName, 0, zipEntry.openStream());
                    }
                }
            }
        }

        private void notifyRemoved(ArrayMap newConfigs) {
            for (String configName : (Set<String>) configs.keySet()) {
                if (!newConfigs.containsKey(configName)) {
                    // Status 1 with a null stream for a name the new archive dropped.
                    notifyListener(configName, 1, null);
                }
            }
        }

        // Picks the newest valid archive among the bundled, saved and provider configs.
        private ZipArchive selectBest() {
            ZipArchive best = loadLocalConfigs();
            boolean localValid = isValid(best);
            ZipArchive saved = loadSavedZip();
            boolean savedValid = isValid(saved);
            ZipArchive provider = loadProviderConfigs();
            boolean providerValid = isValid(provider);
            // Saved replaces bundled only if valid and strictly newer.
            if (savedValid && (best == null || saved.getVersion() > best.getVersion())) {
                best = saved;
            }
            // Provider wins only if valid and strictly newer; ties keep the earlier pick. Example:
            // bundled 3, saved 5, provider 5 gives saved; provider 6 gives provider.
            return !providerValid || (best != null && provider.getVersion() <= best.getVersion()) ? best : provider;
        }

        // Copies the highest-numbered bundled vge_configs_N.zip asset (or vge_configs.zip) to the files dir.
        private ZipArchive loadLocalConfigs() {
            String assetName = "vge_configs.zip";
            // Overwritten on every reload with the chosen asset.
            File file = new File(this.context.getFilesDir(), "vge_configs.zip");
            AssetManager assetManager = this.context.getAssets();
            try {
                String[] list = assetManager.list("");
                if (list.length > 0) {
                    // Starting at 0 means a suffix of 0 or below is never picked.
                    int bestVersion = 0;
                    int bestIndex = -1;
                    for (int index = 0; index < list.length; index++) {
                        // "vge_configs_" plus ".zip" is 16 characters, so at least one character
                        // must sit between them. Example: "vge_configs_12.zip" yields 12 and beats
                        // "vge_configs_3.zip".
                        if (list[index].length() > 16 && list[index].contains("vge_configs_")) {
                            // A non-numeric middle throws here, the catch below ends the scan, and
                            // assetName stays "vge_configs.zip".
                            int intValue = Integer.valueOf(list[index].substring("vge_configs_".length(), list[index].length() - ".zip".length())).intValue();
                            if (intValue > bestVersion) {
                                bestVersion = intValue;
                                bestIndex = index;
                            }
                        }
                    }
                    if (bestIndex >= 0 && bestIndex < list.length) {
                        assetName = list[bestIndex];
                    }
                }
            } catch (Exception ex) {
                ConfigLog.logWarn(ex.getMessage());
            }
            ConfigLog.logInfo("getLocalConfigs configFile = " + assetName);
            ZipArchive zipArchive = null;
            // If the asset cannot be opened or copied, null is returned and the other sources
            // still compete.
            try (InputStream open = assetManager.open(assetName);
                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                IoUtils.copyStream(open, fileOutputStream);
                ConfigLog.logInfo("Copy asset consume time (millisecond): " + ((SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1000000.0f));
                // Wraps the copy in the files dir, not the asset itself.
                zipArchive = new ZipArchive(file);
            } catch (IOException ex) {
                ConfigLog.logWarn(ex.getMessage());
            }
            return zipArchive;
        }

        private ZipArchive loadSavedZip() {
            File file = new File(CorePaths.bbkCoreDir, "vge_configs.zip");
            // Requires a readable regular file; otherwise this source is skipped.
            if (!file.isFile() || !file.canRead()) {
                return null;
            }
            return new ZipArchive(file);
        }

        private ZipArchive loadProviderConfigs() {
            byte[] archiveBytes = queryProvider(getProviderUri(), "GarlaVex", "1", "8", "vge");
            if (archiveBytes == null) {
                return null;
            }
            // Each reload overwrites this file with the latest blob.
            File file = new File(this.context.getFilesDir(), "vge_configs_provider.zip");
            ZipArchive zipArchive = null;
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(archiveBytes);
                zipArchive = new ZipArchive(file);
            } catch (Exception ex) {
                ConfigLog.logWarn(ex.getMessage());
            }
            return zipArchive;
        }

        public byte[] queryProvider(Uri uri, String module, String type, String version, String tag) {
            ContentProviderClient client = null;
            try {
                client = this.context.getContentResolver().acquireUnstableContentProviderClient(uri);
                if (client != null) {
                    // The four values go as selection arguments with a null selection string.
                    try (Cursor query = client.query(uri, null, null, new String[]{module, type, version, tag}, null)) {
                        if (query != null) {
                            query.moveToFirst();
                            if (query.getCount() > 0) {
                                int i = 0;
                                byte[] blob = null;
                                // Keep the blob of the row with the highest value in the first column.
                                while (!query.isAfterLast()) {
                                    // Example: first-column values 3, 7, 5 keep the blob of the 7
                                    // row; column 3 holds the archive bytes.
                                    if (i == 0 || query.getInt(0) > i) {
                                        i = query.getInt(0);
                                        blob = query.getBlob(3);
                                    }
                                    query.moveToNext();
                                }
                                query.close();
                                // An empty cursor, a null cursor or any exception falls through to
                                // null.
                                return blob;
                            }
                            ConfigLog.logDebug("no data!");
                        } else {
                            ConfigLog.logDebug("cursor is null, lock failed, continue checking for update!");
                        }
                    } catch (Exception e) {
                        ConfigLog.logDebug("open database error!");
                    }
                } else {
                    ConfigLog.logDebug("调用统一配置接口失败1");
                }
            } catch (Exception ex) {
                ConfigLog.logDebug("调用统一配置接口失败2");
                return null;
            } finally {
                // The client is closed on every path, including the early returns.
                if (client != null) {
                    client.close();
                }
            }
            return null;
        }

        private boolean isValid(ZipArchive zipArchive) {
            // Null-safe so callers can pass a missing archive.
            return zipArchive != null && zipArchive.isValid();
        }

        private InputStream openAsset(String configName) {
            // Names without a flag never come from assets.
            Boolean bool = (Boolean) getAssetFlags().get(configName);
            if (bool == null) {
                return null;
            }
            try {
                AssetManager assets = context.getAssets();
                String[] list = assets.list("");
                if (list == null) {
                    return null;
                }
                // Only the asset root is searched, by exact name match.
                for (String name : list) {
                    if (TextUtils.equals(name, configName)) {
                        if (bool) {
                            return StreamDecoder.decodeStream(assets.open(configName));
                        } else {
                            return assets.open(configName);
                        }
                    }
                }
                return null;
            } catch (IOException ex) {
                return null;
            }
        }

        private void notifyListener(String configName, int status, InputStream inputStream) {
            // Callbacks run while holding the listeners lock, so a concurrent register waits until
            // they finish.
            synchronized (ConfigManager.getListeners()) {
                if (getAssetFlags().containsKey(configName)) {
                    // Asset-backed names are served only by handleLoad; the archive stream is
                    // closed here.
                    IoUtils.closeQuietly(inputStream);
                    return;
                }
                ConfigListener listener = (ConfigListener) getListeners().get(configName);
                if (listener != null) {
                    listener.onConfigLoaded(configName, status, inputStream);
                } else {
                    // The stream is closed here when nobody is registered for the name.
                    IoUtils.closeQuietly(inputStream);
                }
            }
        }
    }

    public void init(Context context) {
        // All loading runs on the looper named "gw_configs".
        handler = new LoadHandler(BackgroundThread.getNamedLooper("gw_configs"), context);
        ListenerRegistry.registerFileWatcher(this);
        ListenerRegistry.addGameConfigListener(this);
        LoadHandler loadHandler = handler;
        // Initial reload; requests queued by register before it completes see an empty configs map
        // unless served from assets.
        loadHandler.sendMessage(loadHandler.obtainMessage(1));
    }

    public void register(String key, ConfigListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            // The first listener for a key is kept; later ones are not stored and get no change
            // notifications.
            if (!listeners.containsKey(key)) {
                listeners.put(key, listener);
            }
        }
        // The load is queued even when the key already had a listener.
        Message msg = handler.obtainMessage(2);
        msg.obj = new ConfigRequest(key, listener);
        msg.sendToTarget();
    }

    static Uri getProviderUri() {
        return providerUri;
    }

    static ArrayMap getListeners() {
        return listeners;
    }

    static Map getAssetFlags() {
        return assetFlags;
    }

    /**
     * Status 0 means newly loaded, 2 a higher version and 1 removed with a null stream.
     */
    public interface ConfigListener {
        void onConfigLoaded(String configName, int status, InputStream inputStream);
    }

    /**
     * Carries the key and listener in Message.obj to handleLoad.
     */
    private static class ConfigRequest {
        private String key;
        private ConfigListener listener;

        private ConfigRequest(String key, ConfigListener listener) {
            this.key = key;
            this.listener = listener;
        }

        static String getKey(ConfigRequest request) {
            return request.key;
        }

        static ConfigListener getListener(ConfigRequest request) {
            return request.listener;
        }
    }
}
