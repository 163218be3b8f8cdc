/*
 * Builds the list of per-package scenes that apply to this device from the scene-control XML.
 * parseSceneConfig maps the stream into GameSceneBean and keeps models named after the device
 * model, platform or product model whose SDK list, if any, holds the running version. It expands
 * multi-package scenes with splitScenesByPackage and merges the three lists with replaceConfig.
 * The result is a raw list of Scene objects, or null when there is no input, no model list or no
 * matching scenes.
 */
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
    /**
     * Read once, when the class loads.
     */
    private static final String deviceModel = Build.MODEL;

    public static ArrayList parseSceneConfig(InputStream inputStream) {
        if (inputStream != null) {
            // The four subscene paths must be registered before build so that perfConfig,
            // heavyFocus, miniConfig and heavyConfig map into int[] fields.
            GameSceneBean gameSceneBean = (GameSceneBean) new XmlToObject.Builder(inputStream).mapToIntArray("/gwcontrol/model/scene/subscene/perfConfig").mapToIntArray("/gwcontrol/model/scene/subscene/heavyFocus").mapToIntArray("/gwcontrol/model/scene/subscene/miniConfig").mapToIntArray("/gwcontrol/model/scene/subscene/heavyConfig").build().parseObject(GameSceneBean.class);
            ArrayList<GameSceneBean.Performance.Model.Scene> platformScenes = null;
            if (!(gameSceneBean == null || gameSceneBean.performance == null || gameSceneBean.performance.model == null)) {
                int size = gameSceneBean.performance.model.size();
                ArrayList<GameSceneBean.Performance.Model.Scene> productModelScenes = null;
                ArrayList<GameSceneBean.Performance.Model.Scene> deviceModelScenes = null;
                // Holds names whose SDK list already matched, and any later model with such a name
                // is skipped. For example, with A(sdk "30|31") followed by A(no sdk): on SDK 31
                // only the first applies, on SDK 29 only the second does.
                ArrayList sdkMatchedModels = new ArrayList();
                for (int i = 0; i < size; i++) {
                    String modelName = gameSceneBean.performance.model.get(i).name;
                    String sdkList = gameSceneBean.performance.model.get(i).sdk;
                    if (!sdkMatchedModels.contains(modelName)) {
                        // a model with an sdk list only applies when the current SDK version is listed
                        if (sdkList != null) {
                            boolean sdkMatched = false;
                            TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter('|');
                            simpleStringSplitter.setString(sdkList);
                            Iterator<String> it = simpleStringSplitter.iterator();
                            while (it.hasNext()) {
                                String next = it.next();
                                try {
                                    // Tokens are trimmed, so "30 | 31" still matches. A token that
                                    // is not a number is logged and the rest are still tried.
                                    if (DeviceInfo.sdkVersion == Integer.parseInt(next.trim())) {
                                        sdkMatched = true;
                                        sdkMatchedModels.add(modelName);
                                        break;
                                    }
                                } catch (NumberFormatException e) {
                                    GameSdkLog.logDebug("parseResourceControlXml " + e.getMessage());
                                }
                            }
                            if (!sdkMatched) {
                                continue;
                            }
                        }
                        // Because of the else-if order, a name equal to several identifiers counts
                        // only once, with device model checked first, then platform.
                        if (deviceModel.equals(modelName)) {
                            deviceModelScenes = splitScenesByPackage(gameSceneBean.performance.model.get(i).scene);
                        } else if (DeviceInfo.platform.equals(modelName)) {
                            platformScenes = splitScenesByPackage(gameSceneBean.performance.model.get(i).scene);
                        } else if (DeviceInfo.productModel.equals(modelName)) {
                            productModelScenes = splitScenesByPackage(gameSceneBean.performance.model.get(i).scene);
                        }
                    }
                }
                // device model scenes override product model scenes, which override platform scenes
                return replaceConfig(platformScenes, replaceConfig(productModelScenes, deviceModelScenes));
            }
        }
        return null;
    }

    /**
     * Each field is copied into a new instance, but threadcmd, processcmd and subscene are shared
     * references. Changing those lists in one copy changes them in every copy and in the source.
     */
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

    /**
     * Modifies and returns baseScenes. For each override scene, every base scene with the same
     * packageName is removed and the override is appended. For example, base [p1, p2] with
     * override [p2'] gives [p1, p2']. If either argument is null the other is returned, and an
     * exception returns null.
     */
    private static ArrayList replaceConfig(ArrayList baseScenes, ArrayList overrideScenes) {
        GameSdkLog.logDebug("parseResourceControlXml replaceConfig ");
        ArrayList noScenes = null;
        if (baseScenes == null) {
            return overrideScenes;
        }
        if (overrideScenes == null) {
            return baseScenes;
        }
        try {
            int size = overrideScenes.size();
            for (int i = 0; i < size; i++) {
                String packageName = ((GameSceneBean.Performance.Model.Scene) overrideScenes.get(i)).packageName;
                // Walks backwards so that removing an index never shifts an entry that is still
                // unchecked. An override with a null packageName removes nothing but is still
                // appended.
                for (int size2 = baseScenes.size() - 1; size2 >= 0; size2--) {
                    if (packageName != null && packageName.equals(((GameSceneBean.Performance.Model.Scene) baseScenes.get(size2)).packageName)) {
                        baseScenes.remove(size2);
                    }
                }
                baseScenes.add((GameSceneBean.Performance.Model.Scene) overrideScenes.get(i));
            }
            return baseScenes;
        } catch (Exception e) {
            return noScenes;
        }
    }

    /**
     * A packageName containing '|' yields one copy per trimmed name, so "a | b" gives "a" and "b".
     * Other scenes are added as the same object. Null input returns null, and an exception returns
     * the input list.
     */
    private static ArrayList splitScenesByPackage(ArrayList scenes) {
        if (scenes == null) {
            return null;
        }
        try {
            int size = scenes.size();
            ArrayList splitScenes = new ArrayList();
            for (int i = 0; i < size; i++) {
                GameSceneBean.Performance.Model.Scene scene = (GameSceneBean.Performance.Model.Scene) scenes.get(i);
                String packageName = scene.packageName;
                if (packageName != null && packageName.contains("|")) {
                    TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter('|');
                    simpleStringSplitter.setString(packageName);
                    Iterator<String> it = simpleStringSplitter.iterator();
                    while (it.hasNext()) {
                        GameSceneBean.Performance.Model.Scene copyScene = copyScene(scene);
                        copyScene.packageName = it.next().trim();
                        splitScenes.add(copyScene);
                    }
                } else {
                    splitScenes.add(scene);
                }
            }
            return splitScenes;
        } catch (Exception e) {
            e.printStackTrace();
            return scenes;
        }
    }
}
