/*
 * Turns an XML file into a tree of XMLNode objects, and turns one level of such a tree into a
 * Hashtable. getNode parses with a factory first passed through VulnerabilityUtil.applyXXEFix,
 * picks one element, and hands it to toXMLNode, which copies it and every element below it by
 * recursion. getNodeAsHash then works on any node of that tree. No state is kept between calls.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.nms.util.XMLNode;
import com.manageengine.servicedesk.security.VulnerabilityUtil;

import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonUtil {

    /**
     * Parses the XML at the URL and returns its root element, named rootName, as an XMLNode tree;
     * null when it cannot be read.
     */
    public static XMLNode getNode(String url, String rootName) {
        try {
            // getElementsByTagName searches the whole document in document order, so the first
            // element named rootName anywhere is taken, not only the document element; item(0)
            // gives null when none exists.
            Element root = (Element) VulnerabilityUtil.getInstance().applyXXEFix(DocumentBuilderFactory.newInstance())
                    .parse(url).getElementsByTagName(rootName).item(0);
            return root == null ? null : toXMLNode(root);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the name and every attribute, then recurses into element children only; text,
     * comments and processing instructions are dropped, so text content inside elements is lost.
     */
    private static XMLNode toXMLNode(Element element) {
        XMLNode node = new XMLNode(element.getNodeName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            node.getAttributeList().put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                node.getChildNodes().add(toXMLNode((Element) children.item(i)));
            }
        }
        return node;
    }

    /**
     * Puts each child node's name, mapped to a Hashtable of that child's attributes.
     */
    public static void getNodeAsHash(XMLNode node, Hashtable hash) {
        // A later child with the same name replaces an earlier one: children a(x=1) then a(x=2)
        // leave a mapped to the attributes of the second.
        for (Object child : node.getChildNodes()) {
            hash.put(((XMLNode) child).getNodeName(), ((XMLNode) child).getAttributeList());
        }
    }
}
