// Stand-in for the framework's XML node class, which no registry serves: a name, attributes and
// child nodes, as CommonUtil builds and reads them.
package com.adventnet.nms.util;

import java.util.Hashtable;
import java.util.Vector;

public class XMLNode {
    private final String nodeName;
    private final Hashtable attributeList = new Hashtable();
    private final Vector childNodes = new Vector();

    public XMLNode(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public Hashtable getAttributeList() {
        return attributeList;
    }

    public Vector getChildNodes() {
        return childNodes;
    }
}
