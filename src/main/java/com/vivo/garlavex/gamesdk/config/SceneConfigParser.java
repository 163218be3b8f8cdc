package com.vivo.garlavex.gamesdk.config;

import android.os.Build;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import app.device.DeviceInfo;
import app.gamesdk.GameSdkLog;
import app.xmlmap.XmlToObject;

public abstract class SceneConfigParser {
    private static final String deviceModel = Build.MODEL;

    public static ArrayList parseSceneConfig(InputStream inputStream) {
        if (inputStream != null) {
            GameSceneBean gameSceneBean = (GameSceneBean) new XmlToObject.Builder(inputStream).mapToIntArray("/gwcontrol/model/scene/subscene/perfConfig").mapToIntArray("/gwcontrol/model/scene/subscene/heavyFocus").mapToIntArray("/gwcontrol/model/scene/subscene/miniConfig").mapToIntArray("/gwcontrol/model/scene/subscene/heavyConfig").build().parseObject(GameSceneBean.class);
            ArrayList<GameSceneBean.Performance.Model.Scene> arrayList = null;
            if (!(gameSceneBean == null || gameSceneBean.performance == null || gameSceneBean.performance.model == null)) {
                int size = gameSceneBean.performance.model.size();
                ArrayList<GameSceneBean.Performance.Model.Scene> arrayList2 = null;
                ArrayList<GameSceneBean.Performance.Model.Scene> arrayList3 = null;
                ArrayList arrayList4 = new ArrayList();
                for (int i = 0; i < size; i++) {
                    String str = gameSceneBean.performance.model.get(i).name;
                    String str2 = gameSceneBean.performance.model.get(i).sdk;
                    if (!arrayList4.contains(str)) {
                        // a model with an sdk list only applies when the current SDK version is listed
                        if (str2 != null) {
                            boolean z = false;
                            TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter('|');
                            simpleStringSplitter.setString(str2);
                            Iterator<String> it = simpleStringSplitter.iterator();
                            while (it.hasNext()) {
                                String next = it.next();
                                try {
                                    if (DeviceInfo.sdkVersion == Integer.parseInt(next.trim())) {
                                        z = true;
                                        arrayList4.add(str);
                                        break;
                                    }
                                } catch (NumberFormatException e) {
                                    GameSdkLog.logDebug("parseResourceControlXml " + e.getMessage());
                                }
                            }
                            if (!z) {
                                continue;
                            }
                        }
                        if (deviceModel.equals(str)) {
                            arrayList3 = splitScenesByPackage(gameSceneBean.performance.model.get(i).scene);
                        } else if (DeviceInfo.platform.equals(str)) {
                            arrayList = splitScenesByPackage(gameSceneBean.performance.model.get(i).scene);
                        } else if (DeviceInfo.productModel.equals(str)) {
                            arrayList2 = splitScenesByPackage(gameSceneBean.performance.model.get(i).scene);
                        }
                    }
                }
                // device model scenes override product model scenes, which override platform scenes
                return replaceConfig(arrayList, replaceConfig(arrayList2, arrayList3));
            }
        }
        return null;
    }

    public static GameSceneBean.Performance.Model.Scene copyScene(GameSceneBean.Performance.Model.Scene scene) {
        GameSceneBean.Performance.Model.Scene scene2 = new GameSceneBean.Performance.Model.Scene();
        scene2.packageName = scene.packageName;
        scene2.threadcmd = scene.threadcmd;
        scene2.processcmd = scene.processcmd;
        scene2.subscene = scene.subscene;
        scene2.isGame = scene.isGame;
        scene2.cmd = scene.cmd;
        scene2.flag = scene.flag;
        scene2.useShellTemp = scene.useShellTemp;
        scene2.isInputNeedControl = scene.isInputNeedControl;
        scene2.adjustsubname = scene.adjustsubname;
        scene2.allowLoad = scene.allowLoad;
        return scene2;
    }

    private static ArrayList replaceConfig(ArrayList arrayList, ArrayList arrayList2) {
        GameSdkLog.logDebug("parseResourceControlXml replaceConfig ");
        ArrayList arrayList3 = null;
        if (arrayList == null) {
            return arrayList2;
        }
        if (arrayList2 == null) {
            return arrayList;
        }
        try {
            int size = arrayList2.size();
            for (int i = 0; i < size; i++) {
                String str = ((GameSceneBean.Performance.Model.Scene) arrayList2.get(i)).packageName;
                for (int size2 = arrayList.size() - 1; size2 >= 0; size2--) {
                    if (str != null && str.equals(((GameSceneBean.Performance.Model.Scene) arrayList.get(size2)).packageName)) {
                        arrayList.remove(size2);
                    }
                }
                arrayList.add((GameSceneBean.Performance.Model.Scene) arrayList2.get(i));
            }
            return arrayList;
        } catch (Exception e) {
            return arrayList3;
        }
    }

    private static ArrayList splitScenesByPackage(ArrayList arrayList) {
        if (arrayList == null) {
            return null;
        }
        try {
            int size = arrayList.size();
            ArrayList arrayList2 = new ArrayList();
            for (int i = 0; i < size; i++) {
                GameSceneBean.Performance.Model.Scene scene = (GameSceneBean.Performance.Model.Scene) arrayList.get(i);
                String str = scene.packageName;
                if (str != null && str.contains("|")) {
                    TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter('|');
                    simpleStringSplitter.setString(str);
                    Iterator<String> it = simpleStringSplitter.iterator();
                    while (it.hasNext()) {
                        GameSceneBean.Performance.Model.Scene copyScene = copyScene(scene);
                        copyScene.packageName = it.next().trim();
                        arrayList2.add(copyScene);
                    }
                } else {
                    arrayList2.add(scene);
                }
            }
            return arrayList2;
        } catch (Exception e) {
            e.printStackTrace();
            return arrayList;
        }
    }
}
