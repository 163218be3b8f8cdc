/*
 * Moves the lists of packages whose frame rate the user switched on or off, using one XML file in
 * the app's files directory. onInit picks the work by mode: 2 writes the file from the current
 * settings, 4 opens it so onRead can stream its bytes out, 5 opens it so onWrite can store
 * incoming bytes, and 3 parses the file, applies it and deletes it. The mode and the open stream
 * are kept in fields, and onClose closes only the stream that matches the stored mode. onBackup,
 * onRestore and getInfo report fixed figures rather than anything measured from the file.
 */
package com.vivo.garlavex.modules.easytransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArraySet;
import android.util.Log;
import android.util.Xml;

import app.fps.ManualPriviZa;
import app.fps.UserManualFpsSetting;

import com.vivo.easytransfer.chunk.DataBackupRestore;
import com.vivo.easytransfer.chunk.ProgressCallBack;

import app.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 通过单个 XML 文件迁移用户手动设置的帧率开关列表
 */
public class BackupRestoreOneFile extends DataBackupRestore {
    private static final String TAG = "BackupRestoreOneFile";
    /**
     * Opened only by onInit in mode 4 and read by onRead; while it is null, onRead returns -1.
     */
    private InputStream inputStream = null;
    /**
     * Opened only by onInit in mode 5 and written by onWrite; while it is null, onWrite does
     * nothing.
     */
    private OutputStream outputStream = null;
    /**
     * Set by each onInit call and read by onClose, so onClose must follow the onInit that opened
     * the stream it should close.
     */
    private int mode;
    private SharedPreferences fpsPrefs = BaseApplication.getSharedPreferences("user_manual_fps_set_prefs");

    private final String filePath = "gamewatchfps.xml";
    /**
     * Stays null until onInit gets a non-null context; with a null parent, new File(null, name)
     * resolves the bare file name against the process working directory.
     */
    private File configDir = null;

    private File configFile() {
        return new File(configDir, filePath);
    }

    /**
     * Writes the on and off package sets from UserManualFpsSetting into the config file; if the
     * file is missing and cannot be created, nothing is written and the failure is only printed.
     */
    private void exportConfig() {
        Set<String> on = UserManualFpsSetting.getInstance().getPkgStateSet(true);
        Set<String> off = UserManualFpsSetting.getInstance().getPkgStateSet(false);

        // Copied into lists because saveConfigXml takes ArrayList arguments; the iteration order
        // of each set becomes the item order in the file.
        ArrayList<String> arrayListOn = new ArrayList<>(on);
        ArrayList<String> arrayListOff = new ArrayList<>(off);

        File file = configFile();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        saveConfigXml(file, arrayListOn, arrayListOff);
    }

    /**
     * A null file or a disabled feature returns before the file is opened, so the current settings
     * stay untouched.
     */
    private void importConfigFile(File file) {
        if (file == null) {
            return;
        }
        if (!UserManualFpsSetting.featureEnabled) {
            return;
        }
        ArrayList<String> tmpOnlist = new ArrayList<>();
        ArrayList<String> tmpOfflist = new ArrayList<>();
        // items before any <on>/<off> tag are collected here and ignored
        ArrayList<String> list = new ArrayList<>();
        // Defaults to false, so a file without the isInterTransmission_V2 tag is saved with false.
        boolean is2 = false;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(in, "UTF-8");
            int event = pullParser.getEventType();
            // Only START_TAG events are handled, so the newline text nodes written by
            // saveConfigXml are skipped. A parse error is logged, and items read before it are
            // not applied.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = pullParser.getName();
                        // Each on or off start tag sends later items to that list until the other
                        // tag appears, e.g. <on><item>a</item></on><off><item>b</item></off> gives
                        // on [a] and off [b].
                        if ("on".equals(pullParser.getName())) {
                            list = tmpOnlist;
                        } else if ("off".equals(pullParser.getName())) {
                            list = tmpOfflist;
                        } else if ("item".equals(name)) {
                            // nextText returns the element's text and leaves the parser on the
                            // item's end tag, so the following next() continues after it.
                            String item = pullParser.nextText();
                            if (item != null) {
                                list.add(item);
                            }
                        } else if ("isInterTransmission_V2".equals(name)) {
                            // Only the exact text "true" sets the flag; "TRUE" or " true" leaves
                            // it false.
                            is2 = "true".equals(pullParser.nextText());
                        }
                        break;
                }
                event = pullParser.next();
            }
        } catch (Exception e) {
            Log.d(TAG, "parse error: " + e.getMessage());
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) { }
            }
        }

        // If both lists are empty nothing is saved, so a file carrying only the flag keeps the
        // current settings.
        boolean markChanged = false;
        // ArraySet drops repeated names, e.g. items a, a, b become {a, b}.
        ArraySet<String> onSet = new ArraySet<>();
        ArraySet<String> offSet = new ArraySet<>();
        if (!tmpOnlist.isEmpty()) {
            markChanged = true;
            for (String aTmpOnlist : tmpOnlist) {
                onSet.add(aTmpOnlist);
            }
            Log.d(TAG, "parse onlist: " + tmpOnlist.toString());
        }

        if (!tmpOfflist.isEmpty()) {
            markChanged = true;
            for (String aTmpOfflist : tmpOfflist) {
                offSet.add(aTmpOfflist);
            }
            Log.d(TAG, "parse offList: " + tmpOfflist.toString());
        }
        if (!markChanged) {
            return;
        }
        Log.d(TAG, "update:  isInterTransmission_V2 =" + is2);
        // Both sets are replaced together with the flag before the two force-update calls run, so
        // those calls see the new sets.
        UserManualFpsSetting.getInstance().savePkgStateSets(onSet, offSet, is2);
        UserManualFpsSetting.getInstance().forceUpdateConfigs();
        ManualPriviZa.getInstance().forceUpdate();
    }

    /**
     * Returns true once the document is flushed and false on any exception, closing the stream
     * either way. The flag is always written as "true", and an on or off block appears only for a
     * non-empty list, so on [a] and off [] yield the flag element followed by
     * <on><item>a</item>\n</on> and no off element.
     */
    private boolean saveConfigXml(File file, ArrayList onList, ArrayList offList) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);

            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(out, "utf-8");
            // Declares UTF-8, the same encoding importConfigFile passes to the parser.
            serializer.startDocument("utf-8", true);

            serializer.startTag(null, "isInterTransmission_V2");
            serializer.text("true");
            serializer.endTag(null, "isInterTransmission_V2");
            serializer.text("\n");

            if (!onList.isEmpty()) {
                serializer.text("\n");
                serializer.startTag(null, "on");
                for (Object o : onList) {
                    serializer.startTag(null, "item");
                    serializer.text((String) o);
                    serializer.endTag(null, "item");
                    serializer.text("\n");
                }
                serializer.endTag(null, "on");
            }
            if (!offList.isEmpty()) {
                serializer.text("\n");
                serializer.startTag(null, "off");
                for (Object o : offList) {
                    serializer.startTag(null, "item");
                    serializer.text((String) o);
                    serializer.endTag(null, "item");
                    serializer.text("\n");
                }
                serializer.endTag(null, "off");
            }

            serializer.endDocument();
            serializer.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Only id 256 gets an answer, a fixed JSON of 10 items and 2048000 bytes not taken from the
     * file; every other id gets an empty string.
     */
    @Override
    public String getInfo(int id) {
        Log.i(TAG, "getInfo:" + id);
        String info = "";
        if (id == 256) {
            //返回备份数据的信息：
            //   1、data_total_count:备份数据的总条数
            //   2、data_total_size:备份数据的总字节数
            info = "{\"data_total_count\":10, \"data_total_size\":2048000}";
        }
        return info;
    }

    @Override
    public boolean onBackup(ProgressCallBack progressCallBack) {
        Log.d(TAG, "onBackup() called. ");
        //备份总个数
        long totalCount = 10;
        //开始备份
        progressCallBack.onStart(0);
        //模拟执行过程
        for (int i = 0; i < totalCount; i++) {
            //更新进度（备份总个数，已执行个数）
            progressCallBack.onProgressCount(totalCount, i + 1);
            //更新进度（备份总大小，已执行大小）
            progressCallBack.onProgressSize(totalCount, 1);
        }
        //完成备份
        progressCallBack.onFinish(0);

        return true;
    }

    @Override
    public void onClose() {
        try {

            if (mode == 4 && null != inputStream) {
                inputStream.close();
                inputStream = null;
            } else if (mode == 5 && null != outputStream) {
                outputStream.close();
                outputStream = null;
            }

        } catch (IOException e) {
            Log.d(TAG, "onClose error: " + e.getMessage());
        }
    }

    @Override
    public boolean onInit(Context context, int mode) {
        Log.d(TAG, "onInit() called with: mode = [" + mode + "]");
        this.mode = mode;
        if (context != null) {
            configDir = context.getFilesDir();
        }
        fpsPrefs = BaseApplication.getSharedPreferences("user_manual_fps_set_prefs");

        switch (mode) {
            case 0: {
                break;
            }
            case 2: {
                // Overwrites the file with the current settings so a later mode-4 onInit has
                // something to open.
                exportConfig();
                break;
            }
            case 4: {
                try {
                    // Fails with false when no exported file exists, e.g. when no mode-2 export
                    // ran or onReadFinish already deleted it.
                    inputStream = new FileInputStream(configFile());
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "onInit error: " + e.getMessage());
                    return false;
                }
                break;
            }
            case 5: {
                try {
                    // FileOutputStream without append truncates any existing file, so incoming
                    // bytes start from an empty file.
                    outputStream = new FileOutputStream(configFile());
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "onInit error: " + e.getMessage());
                    return false;
                }
                break;
            }
            case 1: {
                break;
            }
            case 3: {
                File file = configFile();
                if (file.exists()) {
                    importConfigFile(file);
                    // Deleted after import so a later mode-3 call does not apply the same file
                    // again.
                    file.delete();
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    @Override
    public int onRead(byte[] bytes) {
        if (null == inputStream) {
            return -1;
        }
        final int length;
        try {
            length = inputStream.read(bytes);
        } catch (IOException e) {
            Log.d(TAG, "onRead error: " + e.getMessage());
            return -1;
        }

        Log.d(TAG, "onRead: length = " + length);
        return length;
    }

    @Override
    public void onReadFinish(int code) {
        Log.d(TAG, "onReadFinish() called with: code = [" + code + "]");
        File file = configFile();
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public boolean onRestore(ProgressCallBack progressCallBack) {
        Log.d(TAG, "onRestore() called. ");
        //要迁入的总个数
        long totalCount = 10;
        //开始迁入
        progressCallBack.onStart(0);
        //模拟执行过程
        for (int i = 0; i < totalCount; i++) {
            //更新进度（备份总个数，已执行个数）
            progressCallBack.onProgressCount(totalCount, i + 1);
            //更新进度（备份总大小，已执行大小）
            progressCallBack.onProgressSize(totalCount, 1);
        }
        //完成迁入
        progressCallBack.onFinish(0);

        return true;
    }

    @Override
    public void onWrite(byte[] bytes, int off, int len) {
        Log.d(TAG, "onWrite() called with: bytes = [" + bytes + "], off = [" + off + "], len = [" + len + "]");
        if (null == outputStream) {
            return;
        }
        try {
            outputStream.write(bytes, off, len);
            outputStream.flush();
        } catch (IOException e) {
            Log.d(TAG, "onWrite error: " + e.getMessage());
        }
    }

    @Override
    public void onWriteFinish(int code) {
        Log.d(TAG, "onWriteFinish() called with: code = [" + code + "]");
    }

    @Override
    public boolean setInfo(int id, String value) {
        Log.i(TAG, "type:" + id + ", value:" + value);
        return true;
    }
}
