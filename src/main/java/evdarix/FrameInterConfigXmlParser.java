/*
 * Turns a frame interpolation XML configuration into a FrameInterGamesInfo. parse opens either a
 * per-model asset or a system file and passes the stream to parseStream. parseStream walks the
 * stream with an XmlPullParser, sending version elements to readVersion and game elements to
 * readGame. readGame hands its value lists to readFrameInterValues and its tips to
 * readFrameRateTips. Each reader starts on its element's start tag and leaves the parser on that
 * element's end tag, so the caller's next() goes on with the following sibling. Unrecognised
 * elements go to skip, which consumes their whole subtree.
 */
package evdarix;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.device.DeviceInfo;
import app.util.FormatUtils;
import app.util.LogUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FrameInterConfigXmlParser {
    /**
     * Reads the item children of the element named str into FrameRateValues; str must be the
     * current START_TAG (event 2, where 3 is END_TAG). Each item's gameFps, depressValue and
     * frameInterValue are passed to the constructor in that order, and
     * FormatUtils.parseIntOrDefault is given -1 as the default for each.
     */
    private void readFrameInterValues(XmlPullParser xmlPullParser, List<FrameRateValues> list, String str) throws IOException, XmlPullParserException {
        String str2 = "frameInterValue";
        String str3 = "depressValue";
        String str4 = "gameFps";
        xmlPullParser.require(2, null, str);
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                int i = -1;
                // The hash switch plus equals sets i to 0 only for item, and every other child is
                // skipped together with its subtree.
                switch (name.hashCode()) {
                    case 3242771:
                        if (name.equals("item")) {
                            i = 0;
                            break;
                        }
                        break;
                }
                if (i != 0) {
                    skip(xmlPullParser);
                } else {
                    String attributeValue = xmlPullParser.getAttributeValue(null, str4);
                    String attributeValue2 = xmlPullParser.getAttributeValue(null, str3);
                    String attributeValue3 = xmlPullParser.getAttributeValue(null, str2);
                    int parseIntOrDefault = FormatUtils.parseIntOrDefault(attributeValue, -1);
                    int parseIntOrDefault2 = FormatUtils.parseIntOrDefault(attributeValue2, -1);
                    int parseIntOrDefault3 = FormatUtils.parseIntOrDefault(attributeValue3, -1);
                    // depressValue must stay below frameInterValue, otherwise it becomes half of
                    // it. With 120 against 90 it becomes 90 >> 1 = 45. With both attributes
                    // missing, -1 >= -1 holds and -1 >> 1 stays -1.
                    if (parseIntOrDefault2 >= parseIntOrDefault3) {
                        parseIntOrDefault2 = parseIntOrDefault3 >> 1;
                    }
                    list.add(new FrameRateValues(parseIntOrDefault, parseIntOrDefault2, parseIntOrDefault3));
                }
                // Steps past the empty item's end tag, so the loop's next() reaches the following
                // sibling or the list's end tag.
                xmlPullParser.next();
            }
        }
        xmlPullParser.require(3, null, str);
    }

    /**
     * Maps each item's parsed gameFps (-1 when absent) to a map holding its tipStringName and
     * tipString under those same keys. A repeated gameFps replaces the earlier entry.
     */
    private void readFrameRateTips(XmlPullParser xmlPullParser, Map<Integer, Map<String, String>> map) throws IOException, XmlPullParserException {
        String str = "gameFps";
        xmlPullParser.require(2, null, "frameRateTips");
        while (xmlPullParser.next() != 3) {
            if (xmlPullParser.getEventType() == 2) {
                if (!xmlPullParser.getName().equals("item")) {
                    skip(xmlPullParser);
                } else {
                    String attributeValue = xmlPullParser.getAttributeValue(null, str);
                    String attributeValue2 = xmlPullParser.getAttributeValue(null, "tipStringName");
                    String attributeValue3 = xmlPullParser.getAttributeValue(null, "tipString");
                    HashMap hashMap = new HashMap();
                    hashMap.put("tipStringName", attributeValue2);
                    hashMap.put("tipString", attributeValue3);
                    map.put(Integer.valueOf(FormatUtils.parseIntOrDefault(attributeValue, -1)), hashMap);
                }
                xmlPullParser.next();
            }
        }
        xmlPullParser.require(3, null, "frameRateTips");
    }

    /**
     * Reads the game's attributes, and a missing index becomes -1. It then dispatches the children
     * until the first END_TAG, which is the game's own end tag because each child reader and skip
     * stop on their child's end tag.
     */
    private FrameInterSupportGame readGame(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String str;
        xmlPullParser.require(2, null, "game");
        String attributeValue = xmlPullParser.getAttributeValue(null, "pkgName");
        String attributeValue2 = xmlPullParser.getAttributeValue(null, "label");
        String attributeValue3 = xmlPullParser.getAttributeValue(null, "channel");
        String attributeValue4 = xmlPullParser.getAttributeValue(null, "index");
        if (attributeValue4 == null) {
            attributeValue4 = "-1";
        }
        String attributeValue5 = xmlPullParser.getAttributeValue(null, "supportSDK");
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        HashMap hashMap = new HashMap(4);
        while (true) {
            int next = xmlPullParser.next();
            str = "optiPowerValues";
            if (next == 3) {
                break;
            } else if (xmlPullParser.getEventType() == 2) {
                String name = xmlPullParser.getName();
                int i = -1;
                switch (name) {
                    case "optiPowerValues":
                        i = 0;
                        break;
                    case "boostFrameValues":
                        i = 1;
                        break;
                    case "frameRateTips":
                        i = 2;
                        break;
                    default:
                        break;
                }
                // boostFrameValues fills arrayList and optiPowerValues fills arrayList2, matching
                // the constructor's parameter order. A repeated list element appends to the same
                // list.
                if (i == 0) {
                    readFrameInterValues(xmlPullParser, arrayList2, str);
                } else if (i != 1) {
                    if (i != 2) {
                        skip(xmlPullParser);
                    } else {
                        readFrameRateTips(xmlPullParser, hashMap);
                    }
                } else {
                    readFrameInterValues(xmlPullParser, arrayList, "boostFrameValues");
                }
            }
        }
        return new FrameInterSupportGame(attributeValue, attributeValue2, attributeValue3, FormatUtils.parseIntOrDefault(attributeValue4, -1), FormatUtils.parseBoolean(attributeValue5), arrayList, arrayList2, hashMap);
    }

    /**
     * Returns the TEXT (event 4) content and moves on to the end tag. For an empty element the
     * next event is already its END_TAG, so it returns an empty string without moving further.
     */
    private String readText(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        String str = "";
        if (xmlPullParser.next() != 4) {
            return str;
        }
        String text = xmlPullParser.getText();
        xmlPullParser.nextTag();
        return text;
    }

    /**
     * The require calls need the text to be followed directly by the version end tag, so a version
     * element containing a child element fails the parse.
     */
    private int readVersion(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        xmlPullParser.require(2, null, "version");
        String readText = readText(xmlPullParser);
        xmlPullParser.require(3, null, "version");
        return FormatUtils.tryParseInt(readText);
    }

    // Skips the current start tag together with all of its nested elements.
    private void skip(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        // Depth starts at 1 for the current tag. For <a><b/></a> the events give depths 2, 1, 0,
        // which leaves the parser on a's end tag. Any other event type throws
        // IllegalStateException.
        if (xmlPullParser.getEventType() == 2) {
            int i = 1;
            while (i != 0) {
                int next = xmlPullParser.next();
                if (next != 2) {
                    if (next == 3) {
                        i--;
                    }
                } else {
                    i++;
                }
            }
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Returns null when context is null, or logs the error and returns null when opening or
     * parsing throws. With z true the file is an asset in a folder named after
     * DeviceInfo.productModel. Otherwise the unsuffixed system file is used when it exists, else
     * the model-suffixed name, e.g. FrameInterConfigListABC.xml for model ABC.
     */
    public FrameInterGamesInfo parse(Context context, boolean z) {
        String str = "FrameInterConfigXmlParser";
        if (context == null) {
            return null;
        }
        FrameInterGamesInfo parseStream = null;
        String str2 = DeviceInfo.productModel;
        InputStream inputStream = null;
        try {
            if (z) {
                inputStream = context.getAssets().open(str2 + "/FrameInterConfigList.xml");
            } else {
                String str5 = new File("/system/etc/gamecube/FrameInterConfigList.xml").exists() ? "/system/etc/gamecube/FrameInterConfigList.xml" : "/system/etc/gamecube/FrameInterConfigList" + str2 + ".xml";
                inputStream = new FileInputStream(str5);
            }
            parseStream = parseStream(inputStream);
        } catch (Exception e) {
            LogUtils.logError(str, "parse: Error occurred!!!", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LogUtils.logError(str, "parse: Close stream, Error!!!", e);
                }
            }
        }
        return parseStream;
    }

    /**
     * Handles version and game elements among the root's children and skips every other child
     * element whole. The stream is closed in every case, and parser errors propagate to the
     * caller.
     */
    public FrameInterGamesInfo parseStream(InputStream inputStream) throws IOException, XmlPullParserException {
        FrameInterGamesInfo frameInterGamesInfo = new FrameInterGamesInfo();
        try {
            String str = "FrameInterConfigXmlParser";
            XmlPullParser newPullParser = Xml.newPullParser();
            newPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            newPullParser.setInput(inputStream, null);
            // Lands on the root start tag, so the loop's first next() enters the root's children
            // instead of skipping the root.
            newPullParser.nextTag();
            ArrayList arrayList = new ArrayList();
            while (newPullParser.next() != 1) {
                if (newPullParser.getEventType() == 2) {
                    String name = newPullParser.getName();
                    int hashCode = name.hashCode();
                    int i = -1;
                    if (hashCode != 3165170) {
                        if (hashCode == 351608024 && name.equals("version")) {
                            i = 0;
                        }
                    } else if (name.equals("game")) {
                        i = 1;
                    }
                    if (i != 0) {
                        if (i != 1) {
                            skip(newPullParser);
                        } else {
                            arrayList.add(readGame(newPullParser));
                            LogUtils.logInfo(str, "parse: Add one game for FrameInterConfigList.");
                        }
                    } else {
                        int readVersion = readVersion(newPullParser);
                        frameInterGamesInfo.setVersion(readVersion);
                        LogUtils.logInfo(str, "parse: FrameInterConfigList version is " + readVersion);
                    }
                }
            }
            // All games are added in one call, after the whole document has been read.
            frameInterGamesInfo.addGames(arrayList);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LogUtils.logError("FrameInterConfigXmlParser", "parse: close inputStream failed!", e);
                }
            }
        }
        LogUtils.logInfo("TAG", "parse: Result------frameInterGamesInfo=" + frameInterGamesInfo);
        return frameInterGamesInfo;
    }
}
