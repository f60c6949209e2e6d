/*
 * Reads the web server port out of a server.xml file on each call, parsing with a factory first
 * passed through VulnerabilityUtil.applyXXEFix.
 */
package com.adventnet.servicedesk.server.utils;

import com.manageengine.servicedesk.security.VulnerabilityUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class SDInstallUtil {

    /**
     * The port attribute of the first Connector element of the given server.xml.
     */
    public static int getWebServerPort(String serverXmlPath) throws Exception {
        // The Connector taken is the first in document order anywhere in the file; parse and read
        // errors go to the caller.
        Element connector = (Element) VulnerabilityUtil.getInstance().applyXXEFix(DocumentBuilderFactory.newInstance())
                .parse(new File(serverXmlPath)).getElementsByTagName("Connector").item(0);
        return Integer.parseInt(connector.getAttribute("port"));
    }
}
