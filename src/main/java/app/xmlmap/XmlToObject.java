/*
 * Converts an XML stream into a fastjson JSONObject and its string form when build() is called,
 * optionally first narrowing the input to the first node an XPath expression matches. The DOM is
 * copied by appendNode into an XmlNode tree keyed by slash paths such as "/a/b". buildJson then
 * turns repeated or configured tags into arrays, elements with children into nested objects and
 * leaves into values typed by putTypedValue. The Builder gathers the path-keyed settings, and
 * parseObject deserializes the cached string into a class. Any parse failure leaves the result
 * null.
 */
package app.xmlmap;

import android.text.TextUtils;

import app.fileio.IoUtils;
import app.util.LogUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlToObject {
    private static final boolean[] EMPTY_BOOLEANS = new boolean[0];
    private static final double[] EMPTY_DOUBLES = new double[0];
    private static final int[] EMPTY_INTS = new int[0];
    private static final long[] EMPTY_LONGS = new long[0];
    /**
     * Element paths that always become arrays, even when only one such element exists.
     */
    private HashSet arrayTags;
    /**
     * Attribute path mapped to the JSON key used in place of the attribute name.
     */
    private HashMap attrNames;
    private HashSet ignoredAttributes = new HashSet();
    private HashSet ignoredElements = new HashSet();
    private InputSource inputSource;
    private JSONObject jsonObject;
    private String jsonString;
    /**
     * Element path mapped to the key under which its own text is stored; the default key is
     * "content".
     */
    private HashMap elementNames;
    private String xpathExpr;
    private XPath xPath = XPathFactory.newInstance().newXPath();
    /**
     * Path mapped to the target class for putTypedValue; paths with no entry keep their value as a
     * string.
     */
    private HashMap typeMap;

    private XmlToObject(Builder builder) {
        this.inputSource = Builder.getInputSource(builder);
        this.xpathExpr = Builder.getXPath(builder);
        this.arrayTags = Builder.getArrayTags(builder);
        this.attrNames = Builder.getAttrNames(builder);
        this.elementNames = Builder.getElementNames(builder);
        this.typeMap = Builder.getTypeMap(builder);
        this.ignoredAttributes = Builder.getIgnoredAttributes(builder);
        this.ignoredElements = Builder.getIgnoredElements(builder);
        // All parsing happens here, so build() consumes and closes the input stream. On failure
        // jsonString stays null.
        this.jsonObject = parseToJson();
        if (this.jsonObject != null)
            this.jsonString = this.jsonObject.toString();
    }

    private void resolveXPath() throws XPathExpressionException {
        if (!TextUtils.isEmpty(this.xpathExpr)) {
            // Evaluating the expression reads the input, so the streams are closed afterward. On a
            // match the source is replaced by a string reader over the serialized first match, and
            // any later matches are dropped.
            NodeList nodeList = (NodeList) this.xPath.evaluate(this.xpathExpr, this.inputSource, XPathConstants.NODESET);
            closeStreams();
            if (nodeList != null && nodeList.getLength() > 0) {
                this.inputSource = nodeToInputSource(nodeList.item(0));
            }
        }
    }

    /**
     * Example: <a x="1"><b>2</b><b>3</b></a> becomes
     * {"a":{"content":"23","x":"1","b":[{"content":"2"},{"content":"3"}]}}. The "23" appears
     * because an element's text includes the text of its descendants.
     */
    private JSONObject buildJson(XmlNode node, boolean isInArray) {
        JSONObject jsonObject = new JSONObject();
        // The node's own trimmed text goes in first, under the key from elementNames or "content".
        if (node.getContent() != null) {
            String content = node.getContent().trim();
            if (!TextUtils.isEmpty(content)) {
                String path = node.getPath();
                putTypedValue(path, jsonObject, getElementName(path, "content"), content);
            }
        }
        JSONArray jsonArray;
        try {
            Iterator iterator = node.groupByTag().values().iterator();
            while (iterator.hasNext()) {
                ArrayList sameTagNodes = (ArrayList) iterator.next();
                // A single child becomes an array if its path is configured, a nested object if it
                // has children, and otherwise a plain typed value. This is how attributes and
                // text-only elements end up as ordinary fields.
                if (sameTagNodes.size() == 1) {
                    XmlNode xmlNode = (XmlNode) sameTagNodes.get(0);
                    if (isArray(xmlNode)) {
                        jsonArray = new JSONArray();
                        // A configured array with one element is still wrapped, so its shape
                        // matches the repeated case.
                        jsonArray.add(buildJson(xmlNode, true));
                        jsonObject.put(xmlNode.getTag(), jsonArray);
                    } else if (xmlNode.hasChildren()) {
                        jsonObject.put(xmlNode.getTag(), buildJson(xmlNode, false));
                    } else {
                        putTypedValue(xmlNode.getPath(), jsonObject, xmlNode.getTag(), xmlNode.getContent());
                    }
                } else {
                    // Two or more siblings with the same tag always form an array of objects, so
                    // even leaf siblings appear as {"content": ...} and not as bare values.
                    jsonArray = new JSONArray();
                    Iterator iterator2 = sameTagNodes.iterator();
                    while (iterator2.hasNext())
                        jsonArray.add(buildJson((XmlNode) iterator2.next(), true));
                    jsonObject.put(((XmlNode) sameTagNodes.get(0)).getTag(), jsonArray);
                }
            }
            return jsonObject;
        } catch (Exception e) {
            // Any exception makes this level return null, and a nested call's null is then stored
            // as that child's value.
            e.printStackTrace();
            return null;
        }
    }

    private JSONObject parseToJson() {
        try {
            resolveXPath();
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(false);
            // Do not resolve external entities; parsers without these features go on unchanged
            try {
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // Parsing uses whichever source resolveXPath left in place, which may be the narrowed
            // string source.
            Node document = documentBuilder.parse(this.inputSource);
            closeStreams();
            // normalize merges adjacent text nodes, so getTextContent later sees each text run as
            // one string.
            document.normalize();
            if (document.hasChildNodes()) {
                NodeList nodeList = document.getChildNodes();
                // Only a document with exactly one top-level node is converted. A doctype or
                // comment beside the root element makes the result null.
                if (nodeList.getLength() == 1) {
                    Node xmlNode = nodeList.item(0);
                    // The wrapper has an empty path, so the root element's path becomes "/name"
                    // and the JSON holds the root tag as its single key.
                    XmlNode node = new XmlNode("", "xml");
                    appendNode(node, xmlNode);
                    return buildJson(node, false);
                }
            }
        } catch (Exception e) {
            LogUtils.logWarn("XmlToObject", LogUtils.throwableToString(e));
        } finally {
            // Closing runs again here so the streams are released on every exit path, including
            // after an exception.
            closeStreams();
        }
        return null;
    }

    private String getAttrName(String xPath, String defaultValue) {
        // Falls back to the attribute's own name when no mapping exists for its path.
        String value = (String) this.attrNames.get(xPath);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    private String getElementName(String xPath, String defaultValue) {
        // Falls back to the given default, which buildJson passes as "content".
        String value = (String) this.elementNames.get(xPath);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    private boolean isArray(XmlNode node) {
        String path = node.getPath();
        // Matches on the full path, such as "/list/item", not on the tag alone.
        return this.arrayTags.contains(path);
    }

    /**
     * Converts by the class registered for the path. An untyped null becomes "", a number that
     * fails to parse becomes 0 (for example "12a" as Integer), and a boolean other than "true" or
     * "false" in any case becomes false. A failed array parse stores an empty primitive array.
     */
    private void putTypedValue(String xPath, JSONObject jsonObject, String key, String value) {
        Class clazz = null;
        try {
            clazz = (Class) this.typeMap.get(xPath);
            // A class with no branch below, such as String, adds no key at all.
            if (clazz == null && value == null) {
                jsonObject.put(key, "");
            } else if (clazz == null) {
                jsonObject.put(key, value);
            } else if (clazz == Integer.class) {
                try {
                    jsonObject.put(key, Integer.valueOf(Integer.parseInt(value)));
                } catch (NumberFormatException e) {
                    jsonObject.put(key, Integer.valueOf(0));
                }
            } else if (clazz == Long.class) {
                try {
                    jsonObject.put(key, Long.valueOf(Long.parseLong(value)));
                } catch (NumberFormatException e) {
                    jsonObject.put(key, Long.valueOf(0));
                }
            } else if (clazz == Double.class) {
                try {
                    // parseDouble throws NullPointerException rather than NumberFormatException on
                    // null, so a null Double value falls to the outer catch and no key is added.
                    jsonObject.put(key, Double.valueOf(Double.parseDouble(value)));
                } catch (NumberFormatException e) {
                    jsonObject.put(key, Double.valueOf(0));
                }
            } else if (clazz == Boolean.class) {
                if (value == null) {
                    jsonObject.put(key, Boolean.FALSE);
                } else {
                    if (value.equalsIgnoreCase("true")) {
                        jsonObject.put(key, Boolean.TRUE);
                    } else if (value.equalsIgnoreCase("false")) {
                        jsonObject.put(key, Boolean.FALSE);
                    } else {
                        jsonObject.put(key, Boolean.FALSE);
                    }
                }
            } else if (clazz == Integer[].class) {
                try {
                    jsonObject.put(key, JSON.parseObject(value, Integer[].class));
                } catch (Exception e) {
                    try {
                        jsonObject.put(key, EMPTY_INTS);
                    } catch (Exception e2) {
                    }
                }
            } else if (clazz == Long[].class) {
                try {
                    jsonObject.put(key, JSON.parseObject(value, Long[].class));
                } catch (Exception e) {
                    try {
                        jsonObject.put(key, EMPTY_LONGS);
                    } catch (Exception e2) {
                    }
                }
            } else if (clazz == Double[].class) {
                try {
                    jsonObject.put(key, JSON.parseObject(value, Double[].class));
                } catch (Exception e) {
                    try {
                        jsonObject.put(key, EMPTY_DOUBLES);
                    } catch (Exception e2) {
                    }
                }
            } else if (clazz == Boolean[].class) {
                try {
                    jsonObject.put(key, JSON.parseObject(value, Boolean[].class));
                } catch (Exception e) {
                    try {
                        jsonObject.put(key, EMPTY_BOOLEANS);
                    } catch (Exception e2) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void appendNode(XmlNode xNode, Node node) {
        String name = node.getNodeName();
        // Paths are built by joining the parent's path and this node's name with "/", starting
        // from "" at the wrapper. For example, <b> under <a> gets "/a/b".
        String nodePath = xNode.getPath() + "/" + name;
        boolean skip = this.ignoredElements.contains(nodePath);
        XmlNode newNode = new XmlNode(nodePath, name);
        // An ignored element is still built but never attached, so its whole subtree, attributes
        // included, is dropped.
        if (!skip) {
            xNode.addChild(newNode);
        }
        XmlNode attrNode;
        if (node.hasAttributes()) {
            NamedNodeMap nameNodeMap = node.getAttributes();
            for (int index = 0; index < nameNodeMap.getLength(); index++) {
                Node attrXmlNode = nameNodeMap.item(index);
                String attrName = attrXmlNode.getNodeName();
                String attrValue = attrXmlNode.getNodeValue();
                // Attribute paths extend the element path, for example "/a/x" for attribute x on
                // root element a.
                String attrPath = xNode.getPath() + "/" + newNode.getTag() + "/" + attrName;
                if (!this.ignoredAttributes.contains(attrPath)) {
                    // Each attribute that is not ignored becomes a leaf child keyed by its mapped
                    // name. An empty value leaves its content null, which putTypedValue turns into
                    // "" when the path has no type.
                    String objAttrName = getAttrName(attrPath, attrName);
                    attrNode = new XmlNode(attrPath, objAttrName);
                    attrNode.setContent(attrValue);
                    newNode.addChild(attrNode);
                }
            }
        }
        if (node.hasChildNodes()) {
            NodeList childNodeList = node.getChildNodes();
            for (int index = 0; index < childNodeList.getLength(); index++) {
                Node childNode = childNodeList.item(index);
                // Type 1 is the DOM element node type, so only elements recurse; text is handled
                // below.
                if (childNode.getNodeType() == 1) {
                    appendNode(newNode, childNode);
                }
            }
        }
        // getTextContent joins the text of all descendants, so a parent of text elements also gets
        // their combined text.
        String context = node.getTextContent();
        if (!TextUtils.isEmpty(context)) {
            newNode.setContent(context);
        }
    }

    private static InputSource nodeToInputSource(Node node) {
        try {
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // An identity transform serializes the node to a string. A null return on failure
            // makes the following parse fail, so the whole result is null.
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return new InputSource(new StringReader(writer.toString()));
        } catch (TransformerException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void closeStreams() {
        // Both the character stream and the byte stream of the current source are closed, and
        // closeQuietly keeps the repeated calls from throwing.
        if (this.inputSource != null) {
            IoUtils.closeQuietly(this.inputSource.getCharacterStream());
            IoUtils.closeQuietly(this.inputSource.getByteStream());
        }
    }

    public Object parseObject(Class clazz) {
        try {
            // Returns null when conversion produced nothing or deserialization into the class
            // throws.
            if (!TextUtils.isEmpty(this.jsonString)) {
                return JSON.parseObject(this.jsonString, clazz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // Null when the conversion failed.
        return this.jsonString;
    }

    /**
     * Collects the path-keyed settings before build(). The collections start empty, and the outer
     * constructor reads them only once, through the static accessors below.
     */
    public static class Builder {
        private HashSet arrayTags = new HashSet();
        private HashMap attrNames = new HashMap();
        private HashSet ignoredAttributes = new HashSet();
        private HashSet ignoredElements = new HashSet();
        private InputSource inputSource;
        private HashMap elementNames;
        private String xpath;
        private HashMap typeMap = new HashMap();
        private String encoding = "utf-8";

        public Builder(InputStream inputStream) {
            this(inputStream, null);
        }

        public Builder(InputStream inputStream, String encoding) {
            this.elementNames = new HashMap();
            this.inputSource = new InputSource(inputStream);
            // A null encoding falls back to "utf-8".
            this.inputSource.setEncoding(encoding == null ? "utf-8" : encoding);
        }

        static HashMap getAttrNames(Builder builder) {
            return builder.attrNames;
        }

        static HashMap getElementNames(Builder builder) {
            return builder.elementNames;
        }

        static HashMap getTypeMap(Builder builder) {
            return builder.typeMap;
        }

        static HashSet getArrayTags(Builder builder) {
            return builder.arrayTags;
        }

        static InputSource getInputSource(Builder builder) {
            return builder.inputSource;
        }

        static HashSet getIgnoredAttributes(Builder builder) {
            return builder.ignoredAttributes;
        }

        static HashSet getIgnoredElements(Builder builder) {
            return builder.ignoredElements;
        }

        static String getXPath(Builder builder) {
            return builder.xpath;
        }

        public XmlToObject build() {
            // Conversion runs inside the constructor, so this call does the parsing and consumes
            // the builder's input stream.
            return new XmlToObject(this);
        }

        /**
         * Registers a path whose text is parsed as a JSON array, so "/cfg/ids" holding "[1,2,3]"
         * becomes an Integer array. It returns the builder so calls can be chained.
         */
        public Builder mapToIntArray(String xPath) {
            this.typeMap.put(xPath, Integer[].class);
            return this;
        }

    }
}
