/*
 * Tree node that holds an intermediate copy of the XML while it is converted to JSON. Each node
 * keeps a slash path used for configuration lookups, a tag used as the JSON key, optional text
 * content and its children in the order they were added. Attributes are stored as leaf child
 * nodes. groupByTag buckets the children so the converter can tell single children from repeated
 * ones.
 */
package app.xmlmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class XmlNode {
    private String content;
    /**
     * Holds both the attribute leaf nodes and the element nodes, in the order appendNode adds
     * them.
     */
    private ArrayList children = new ArrayList();
    private String path;
    private String tag;

    XmlNode(String path, String tag) {
        this.path = path;
        this.tag = tag;
    }

    void addChild(XmlNode node) {
        this.children.add(node);
    }

    String getContent() {
        return this.content;
    }

    /**
     * The groups sit in a HashMap, so their order does not follow the document. Nodes within each
     * group keep their insertion order.
     */
    HashMap groupByTag() {
        HashMap hashMap = new HashMap();
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            XmlNode node = (XmlNode) it.next();
            String tag = node.getTag();
            ArrayList group = (ArrayList) hashMap.get(tag);
            if (group == null) {
                group = new ArrayList();
                hashMap.put(tag, group);
            }
            group.add(node);
        }
        return hashMap;
    }

    String getTag() {
        return this.tag;
    }

    String getPath() {
        return this.path;
    }

    boolean hasChildren() {
        return this.children.size() > 0;
    }

    // Only stores text that contains something other than spaces and line breaks
    void setContent(String str) {
        // A null string is ignored. Only spaces and '\n' count as empty, so "\t" or "\r\n" is
        // stored, while "  \n" leaves the previous content unchanged.
        if (str != null) {
            boolean contentEmpty = true;
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if (!(ch == ' ' || ch == '\n')) {
                    contentEmpty = false;
                    break;
                }
            }
            if (!contentEmpty) {
                this.content = str;
            }
        }
    }

    @Override
    public String toString() {
        return "Tag: " + this.tag + ", " + this.children.size() + " children, Content: " + this.content;
    }
}
