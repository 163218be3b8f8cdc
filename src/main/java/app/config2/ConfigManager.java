/*
 * Keeps named config entries loaded from a versioned zip archive and hands each entry's stream to
 * the listener registered for its name. All loading runs as messages on a dedicated background
 * looper. Message 1 rebuilds the entry map from whichever archive wins between a fresh copy of the
 * bundled asset and the file in Paths.dir. Message 2 gives a newly registered listener the current
 * content. A reload diffs old against new entries and reports each name as added (0), removed (1)
 * or upgraded (2). init must run first, because it creates the handler that onFileEvent and
 * registerListener post to.
 */
package app.config2;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.GuardedBy;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.io.Logs;
import app.io.Paths;
import app.io.StreamWrapper;
import app.listener.FileEventListener;
import app.listener.Listeners;
import app.stream.StreamCloser;
import task.BackgroundThread;
import app.zip.VgeZipEntry;
import app.zip.VgeZipReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Store configs in "files" directory
 */
public class ConfigManager extends FileEventListener {

    /**
     * A key present here means that file is served from the app's assets when a listener registers
     * and is skipped when the archive changes; the value chooses whether the asset stream is
     * wrapped by StreamWrapper.
     */
    private static final Map<String, Boolean> compressedFlags = new ArrayMap<>();

    private static ConfigManager INSTANCE = new ConfigManager();
    /**
     * Holds at most one listener per file name, and the first registration for a name is kept;
     * every access synchronizes on this map itself.
     */
    @GuardedBy("CONFIG_CHANGED_LISTENERS")
    private final static ArrayMap<String, ConfigListener> listeners = new ArrayMap<>();

    private ConfigManager() {
        super(Paths.dir);
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null until init, so onFileEvent and registerListener must not run before init.
     */
    private ConfigHandler handler;

    /**
     * fileStatus is 0 for an initial or newly added entry, 1 for an entry dropped from the archive
     * (stream is null), and 2 when the archive carries a higher version; the stream is passed open
     * and is not closed here after the call.
     */
    public interface ConfigListener {
        void onConfigChanged(@Nullable String path, int fileStatus, InputStream stream);
    }

    @Override
    public void onFileEvent(boolean reset, @NonNull Bundle bundle) {
        // A reset re-registers this observer; any other event only matters when its path is the
        // archive name, and then queues a reload.
        if (reset) {
            Listeners.unregisterFileListener(this);
            Listeners.registerFileListener(this);
        } else if ("vge_configs.zip".equals(bundle.getString("path"))) {
            handler.sendMessage(handler.obtainMessage(1));
        }
    }

    public void init(Context context) {
        handler = new ConfigHandler(BackgroundThread.looperFor("gw_configs"),
                context);
        Listeners.registerFileListener(this);
        handler.sendMessage(handler.obtainMessage(1));
    }

    public void registerListener(String fileName, ConfigListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            // A later listener for an already registered name is not stored, so it gets only the
            // initial delivery below, not later changes.
            if (!listeners.containsKey(fileName)) {
                listeners.put(fileName, listener);
            }
        }
        // Posting to the looper orders the initial delivery after any queued reload and keeps
        // configs on that single thread.
        Message msg = handler.obtainMessage(2);
        msg.obj = new ListenerEntry(fileName, listener);
        msg.sendToTarget();
    }

    private static class ConfigHandler extends Handler {
        /**
         * Maps file name to archive entry from the last successful reload; it is read and replaced
         * only from handleMessage, so only the looper thread touches it.
         */
        private ArrayMap<String, VgeZipEntry> configs = new ArrayMap<>();
        private Context context;

        private ConfigHandler(@NonNull Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        /**
         * The callback runs while the listeners lock is held; each path that does not hand the
         * stream to a listener closes it.
         */
        private void notifyListener(String fileName, int fileStatus, @Nullable InputStream stream) {
            synchronized (listeners) {
                if (compressedFlags.containsKey(fileName)) {
                    closeQuietly(stream);
                    return;
                }
                ConfigListener listener = listeners.get(fileName);
                if (listener == null) {
                    closeQuietly(stream);
                    return;
                }
                listener.onConfigChanged(fileName, fileStatus, stream);
            }
        }

        private static void closeQuietly(@Nullable InputStream stream) {
            if (stream == null) {
                return;
            }
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }

        /**
         * With no valid archive the previous map stays and no listener is told anything.
         */
        private void reloadConfigs() {
            VgeZipReader reader = selectConfig();
            if (reader == null) {
                return;
            }
            List<VgeZipEntry> entries = reader.getEntries();
            ArrayMap<String, VgeZipEntry> newConfigs = new ArrayMap<>(entries.size());
            for (VgeZipEntry entry : entries) {
                newConfigs.put(entry.getFileName(), entry);
            }
            // Both diffs compare against the old configs, so they must run before the field is
            // replaced on the next lines.
            mergeConfigs(newConfigs);
            removeStale(newConfigs);
            configs = newConfigs;
        }

        /**
         * An asset copy takes priority over the archive entry, and with neither the listener gets
         * no initial call; the listener comes from the message, not the map, so it receives this
         * even when it was not stored.
         */
        private void handleRegister(@NonNull Message msg) {
            final Object obj = msg.obj;
            if (!(obj instanceof ListenerEntry)) {
                return;
            }
            ListenerEntry entry = (ListenerEntry) obj;
            InputStream stream = openAsset(entry.key);
            if (stream != null) {
                entry.listener.onConfigChanged(entry.key, 0, stream);
                return;
            }
            VgeZipEntry vgeZipEntry = configs.get(entry.key);
            if (vgeZipEntry != null) {
                final InputStream inputStream = vgeZipEntry.openStream();
                entry.listener.onConfigChanged(entry.key, 0, inputStream);
            }
        }

        /**
         * Null when the file is missing, a directory or unreadable; whether its content is usable
         * is checked later by isValid.
         */
        private VgeZipReader getLocalConfig() {
            File file = new File(Paths.dir, "vge_configs.zip");
            if (!file.isFile() || !file.canRead()) {
                return null;
            }
            return new VgeZipReader(file);
        }

        /**
         * Returns null unless the name has a flag in compressedFlags and exactly matches a file at
         * the asset root; any IOException also gives null.
         */
        private InputStream openAsset(String fileName) {
            Boolean compressed = compressedFlags.get(fileName);
            if (compressed == null) {
                return null;
            }
            final AssetManager assetManager = context.getAssets();
            try {
                final String[] list = assetManager.list("");
                if (list == null) {
                    return null;
                }
                boolean exits = false;
                for (String item : list) {
                    if (TextUtils.equals(item, fileName)) {
                        exits = true;
                        break;
                    }
                }
                if (!exits) {
                    return null;
                }
                if (compressed) {
                    return StreamWrapper.wrap(assetManager.open(fileName));
                }
                return assetManager.open(fileName);
            } catch (IOException ex) {
                return null;
            }
        }

        private VgeZipReader selectConfig() {
            VgeZipReader assetConfig = copyAssetConfig();
            boolean assetValid = isValid(assetConfig);

            VgeZipReader localConfig = getLocalConfig();
            boolean localValid = isValid(localConfig);

            if (localValid && assetValid) {
                // The higher version wins and a tie goes to the asset copy: asset 5 and local 5
                // picks the asset, asset 4 and local 5 picks local.
                return assetConfig.getVersion() >= localConfig.getVersion() ? assetConfig : localConfig;
            }
            if (localValid) {
                return localConfig;
            }
            if (assetValid) {
                return assetConfig;
            }
            return null;
        }

        /**
         * Copies the bundled archive into the files directory, overwriting an earlier copy, and
         * opens the copy; without a versioned asset the plain vge_configs.zip asset is used, and a
         * failed open or copy yields null.
         */
        private VgeZipReader copyAssetConfig() {
            String configFile = "vge_configs.zip";
            File file = new File(context.getFilesDir(), "vge_configs.zip");
            AssetManager assetManager = context.getAssets();
            try {
                String[] configFiles = assetManager.list("");
                if (configFiles.length > 0) {
                    int version = 0;
                    int index = -1;
                    // pick the asset "vge_configs_<version>.zip" with the highest version
                    for (int i = 0; i < configFiles.length; i++) {
                        if (configFiles[i].length() > 16
                                && configFiles[i].contains("vge_configs_")) {
                            // Strips the 12-character prefix and 4-character extension, so
                            // vge_configs_7.zip becomes 7; a non-numeric part throws, the catch
                            // below logs it and the default name is kept.
                            String configVersion = configFiles[i].substring(12, configFiles[i].length() - 4);
                            // Since version starts at 0 only positive versions are chosen; with
                            // vge_configs_3.zip and vge_configs_12.zip the index ends on the 12.
                            if (Integer.valueOf(configVersion) > version) {
                                version = Integer.valueOf(configVersion);
                                index = i;
                            }
                        }
                    }
                    if (index >= 0 && index < configFiles.length) {
                        configFile = configFiles[index];
                    }
                }
            } catch (Exception ex) {
                Logs.error(ex.getMessage());
            }
            Logs.debug("getLocalConfigs configFile = " + configFile);
            VgeZipReader zipReader = null;
            try (InputStream assetStream = assetManager.open(configFile);
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                long start = SystemClock.elapsedRealtimeNanos();
                StreamCloser.copy(assetStream, outputStream);
                Logs.debug("Copy asset consume time (millisecond): "
                        + ((SystemClock.elapsedRealtimeNanos() - start) / 1000000f));
                zipReader = new VgeZipReader(file);
            } catch (IOException ex) {
                Logs.error(ex.getMessage());
            }
            return zipReader;
        }

        private boolean isValid(VgeZipReader reader) {
            return reader != null && reader.isValid();
        }

        /**
         * An existing name with a higher version is reported as 2, an equal or lower one is not
         * reported and its stream is not opened, and an unseen name is reported as 0; old version
         * 3 with new 4 gives 2, new 3 gives nothing.
         */
        private void mergeConfigs(@NonNull ArrayMap<String, VgeZipEntry> newConfigs) {
            for (VgeZipEntry newEntry : newConfigs.values()) {
                if (newEntry == null) {
                    continue;
                }
                String fileName = newEntry.getFileName();
                int version = newEntry.getVersion();
                VgeZipEntry oldEntry = configs.get(fileName);
                if (oldEntry != null) {
                    if (version > oldEntry.getVersion()) {
                        notifyListener(fileName, 2, newEntry.openStream());
                    }
                    continue;
                }
                notifyListener(fileName, 0, newEntry.openStream());
            }
        }

        /**
         * Names in the old map but absent from the new archive are reported as 1 with a null
         * stream.
         */
        private void removeStale(@NonNull ArrayMap<String, VgeZipEntry> newConfigs) {
            for (String key : configs.keySet()) {
                if (!newConfigs.containsKey(key)) {
                    notifyListener(key, 1, null);
                }
            }
        }

        @Override /* Handler */
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Other message codes are ignored.
            switch (msg.what) {
                case 1:
                    reloadConfigs();
                    break;
                case 2:
                    handleRegister(msg);
                    break;
            }
        }
    }

    private static class ListenerEntry {
        private String key;
        private ConfigListener listener;

        private ListenerEntry(@NonNull String key, @NonNull ConfigListener listener) {
            this.key = key;
            this.listener = listener;
        }
    }
}
