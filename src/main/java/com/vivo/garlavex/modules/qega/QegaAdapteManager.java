/*
 * Keeps the per-game rules for /data/vendor/qega and mirrors them into QEGA_Config.txt there. init
 * registers this object with ConfigManager for qega_config.xml, but only when that directory
 * existed at construction. onConfigLoaded parses the XML into QegaConfigBean and asks
 * QegaConfigParser for the rules matching this device. It then replaces the rules map and version
 * while holding the map's lock, and posts a write. The posted task creates the file if it is
 * missing and rewrites it as a tag-and-version line, a header line and one line per GameRule. A
 * single instance exists, created on first getInstance through the nested holder class.
 */
package com.vivo.garlavex.modules.qega;

import app.config.ConfigManager;
import app.thread.BackgroundThread;
import app.util.LogUtils;
import app.xmlmap.XmlToObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QegaAdapteManager implements ConfigManager.ConfigListener {

    /**
     * The map object itself is the lock that both onConfigLoaded and the file write hold, so the
     * write never iterates while the contents are being replaced.
     */
    private final Map rules;//Map<Integer, GameRule>, each <gameId, GameRule>
    private boolean inited;
    /**
     * Fixed at construction from whether /data/vendor/qega exists; the directory appearing later
     * is not noticed.
     */
    private boolean qegaSupported;
    private int version;
    /**
     * Prefix of the first written line, followed by a space and "version:" plus the current
     * version.
     */
    private static String extraInfoTag = "#vivoExtraInfo";

    private static class InstanceHolder {
        private static final QegaAdapteManager instance = new QegaAdapteManager();

        static QegaAdapteManager getInstance() {
            return instance;
        }
    }

    private QegaAdapteManager() {
        rules = new HashMap<>();
        inited = false;
        qegaSupported = false;
        version = 0;
        qegaSupported = new File("/data/vendor/qega").exists();
    }

    /**
     * Creates the file only when the directory exists and the file does not, making it readable by
     * everyone and writable by the owner only. Failures are logged and swallowed, so the following
     * writeSettingsToConfigFile finds no file and returns.
     */
    private void createConfigFile() {
        File dirFile = new File("/data/vendor/qega");
        if (!dirFile.exists()) {
            LogUtils.logWtf("QegaAdapteManager", "QegaAdapteManager not support qega!");
            return;
        }
        File configFile = new File("/data/vendor/qega/QEGA_Config.txt");
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
                configFile.setReadable(true, false);
                configFile.setWritable(true, true);
                LogUtils.logInfo("QegaAdapteManager", "QegaAdapteManager create configFile done");
            } catch (Exception e) {
                LogUtils.logError("QegaAdapteManager", "QegaAdapteManager creratefile exception", e);
            }
        } else {
            LogUtils.logInfo("QegaAdapteManager", "QegaAdapteManager configFile already exists");
        }
    }


    /**
     * Returns early if the file is missing. It first reads one line only to log it, and a read
     * failure aborts the whole write. It then truncates the file by opening a FileOutputStream and
     * writes UTF-8 text in HashMap iteration order. For example, version 3 and one rule (101,
     * game.app, 45, 3000, 2000) give "#vivoExtraInfo version:3", the header line, and "101
     * game.app 45 3000 2000".
     */
    private void writeSettingsToConfigFile() {
        File configFile = new File("/data/vendor/qega/QEGA_Config.txt");
        if (!configFile.exists()) {
            LogUtils.logWtf("QegaAdapteManager", "writeSettingsToConfigFile configFile not exists");
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(configFile));
            //第一行不管啥内容，往后都只读一行
            LogUtils.logDebug("QegaAdapteManager", "firstLine " + reader.readLine());
        } catch (Exception e) {
            LogUtils.logError("QegaAdapteManager", "readconfig exception", e);
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    LogUtils.logWarnWithThrowable("QegaAdapteManager", e);
                }
            }
        }

        FileOutputStream fos = null;
        BufferedWriter writer = null;
        try {
            fos = new FileOutputStream(configFile);
            writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            String versionStr = "version:" + version;
            writer.write(extraInfoTag + " " + versionStr);
            writer.newLine();
            writer.write(GameRule.header());
            writer.newLine();
            synchronized (rules) {
                for (Map.Entry rule : (Set<Map.Entry>) rules.entrySet()) {
                    writer.write(((QegaAdapteManager.GameRule) rule.getValue()).toConfigLine());
                    writer.newLine();
                }
            }
            // Needed because only fos is closed below, and closing fos does not drain the
            // BufferedWriter's buffer.
            writer.flush();
            LogUtils.logInfo("QegaAdapteManager", "writeSettingsToConfigFile success");
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable("QegaAdapteManager", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    LogUtils.logWarnWithThrowable("QegaAdapteManager", e);
                }
            }
        }
    }

    public static QegaAdapteManager getInstance() {
        return QegaAdapteManager.InstanceHolder.getInstance();
    }

    /**
     * Runs on the handler from BackgroundThread.getNamedHandler rather than inside onConfigLoaded;
     * creation must come before writing because the write returns when the file is missing.
     */
    private void scheduleConfigWrite() {
        BackgroundThread.getNamedHandler("QegaAdapteManager").postDelayed(new Runnable() {
            @Override
            public void run() {
                createConfigFile();
                writeSettingsToConfigFile();
            }
        }, 0);
    }

    /**
     * Ignores other file names and a null stream, and stops at the first null among bcb, configs
     * and qegaSettings, leaving the old rules in place.
     */
    @Override
    public void onConfigLoaded(String fileName, int resultCode, InputStream inputStream) {
        LogUtils.logDebug("QegaAdapteManager", "onChanged fileName = " + fileName + " state " + resultCode);
        if (!"qega_config.xml".equals(fileName)) {
            return;
        }
        if (inputStream == null) {
            return;
        }
        XmlToObject parser = new XmlToObject.Builder(inputStream).build();
        QegaConfigBean bcb = (QegaConfigBean) parser.parseObject(QegaConfigBean.class);
        if (bcb == null) {
            LogUtils.logDebug("QegaAdapteManager", "bcb==null ");
            return;
        }
        if (bcb.configs == null) {
            LogUtils.logDebug("QegaAdapteManager", "bcb.configs==null ");
            return;
        }
        if (bcb.configs.qegaSettings == null) {
            LogUtils.logDebug("QegaAdapteManager", "bcb.configs.qegaSettings==null ");
            return;
        }
        LogUtils.logDebug("QegaAdapteManager", "start parseQegaSettings");
        synchronized (rules) {
            // rules is cleared even when the parser returns null because nothing matches; version
            // still updates, and the file is rewritten with only the tag and header lines.
            Map rulePars = QegaConfigParser.getInstance().parseRuleItems(bcb.configs.qegaSettings);
            rules.clear();
            if (rulePars != null) {
                rules.putAll(rulePars);
            }
            version = bcb.configs.qegaSettings.version;
        }

        scheduleConfigWrite();
    }

    /**
     * inited is set before the support check, so every call after the first returns at once, even
     * on unsupported systems.
     */
    public void init() {
        LogUtils.logDebug("QegaAdapteManager", "init mInited " + inited);
        if (inited) {
            return;
        }
        inited = true;
        if (!qegaSupported) {
            LogUtils.logDebug("QegaAdapteManager", "SysNotSupportQega");
            return;
        }
        ConfigManager configManager = ConfigManager.getInstance();
        configManager.register("qega_config.xml", this);
    }

    /**
     * One rule per game, written in the column order that header() names: id, app, max
     * temperature, max current, average current.
     */
    public static class GameRule {
        public int gameId;
        public String gameApp;
        public int maxTemperature;
        public int maxCurrent;
        public int avgCurrent;

        public GameRule(int gameId, String gameApp, int maxTemperature, int maxCurrent, int avgCurrent) {
            this.gameId = gameId;
            this.gameApp = gameApp;
            this.maxTemperature = maxTemperature;
            this.maxCurrent = maxCurrent;
            this.avgCurrent = avgCurrent;
        }

        public static String header() {
            return "#GameID GameApk MaxTemperature MaxCurrent AvgCurrent";
        }

        public String toConfigLine() {
            return gameId + " " + gameApp + " " + maxTemperature + " " + maxCurrent + " " + avgCurrent;
        }
    }


}
