/*
 * Parses an XML stream into a WelvaNexBean and merges the game list of the "common" model entry
 * with that of the entry named after the device's product model. Device games replace common games
 * that have the same name. Null input, a failed parse, or a missing root or model list return
 * null.
 */
package com.vivo.garlavex.usercare.config;

import java.io.InputStream;
import java.util.ArrayList;

import app.device.DeviceInfo;
import app.gamesdk.GameSdkLog;
import app.xmlmap.XmlToObject;

public abstract class WelvaNexParser {

    public static ArrayList parse(InputStream inputStream) {
        WelvaNexBean bean = null;
        ArrayList gameList = null;
        ArrayList deviceList = null;

        if (inputStream != null) {
            XmlToObject objParser = new XmlToObject.Builder(inputStream).build();
            bean = (WelvaNexBean) objParser.parseObject(WelvaNexBean.class);
        }

        if (bean == null || bean.hang == null || bean.hang.model == null) {
            return null;
        }

        int counts = bean.hang.model.size();
        // Later entries with the same name overwrite earlier ones.
        for (int i = 0; i < counts; i++) {
            String modelName = bean.hang.model.get(i).name;
            if ("common".equals(modelName)) {
                gameList = bean.hang.model.get(i).game;
            } else if (DeviceInfo.productModel.equals(modelName)) {
                deviceList = bean.hang.model.get(i).game;
            }
        }
        return mergeGames(gameList, deviceList);
    }

    /**
     * Returns the other list when one is null, and null when both are. Otherwise it edits gameList
     * in place: for common [A, B] and device [B', C], B is removed and B' appended, then C, giving
     * [A, B', C].
     */
    private static ArrayList mergeGames(ArrayList gameList, ArrayList deviceList) {
        GameSdkLog.logDebug("parseResourceControlXml replaceConfig ");
        if (gameList == null) {
            return deviceList;
        }

        if (deviceList == null) {
            return gameList;
        }

        int size = deviceList.size();
        for (int i = 0; i < size; i++) {
            try {
                String pkgName = ((WelvaNexBean.Hang.Model.Game) deviceList.get(i)).name;
                int cSize = gameList.size();
                // Walks backward so each removal leaves the indices still to be checked in place.
                for (int k = cSize - 1; k >= 0; k--) {
                    String commonPkgName = ((WelvaNexBean.Hang.Model.Game) gameList.get(
                            k)).name;
                    if (pkgName != null && pkgName.equals(commonPkgName)) { // device game priority -> common
                        gameList.remove(k);
                    }
                }
                gameList.add(deviceList.get(i));
            } catch (Exception exception) {
                gameList = null;
                break;
            }
        }
        return gameList;
    }
}
