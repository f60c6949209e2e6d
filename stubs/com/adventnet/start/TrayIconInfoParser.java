// Stand-in for the framework's TrayIconInfo.xml parser, which no registry serves: it reads only
// the SystemInfo element that SDClientUtil asks for.
package com.adventnet.start;

import com.manageengine.servicedesk.security.VulnerabilityUtil;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class TrayIconInfoParser {
    private final Element systemInfo;

    public TrayIconInfoParser(String path) throws Exception {
        systemInfo = (Element) VulnerabilityUtil.getInstance().applyXXEFix(DocumentBuilderFactory.newInstance())
                .parse(new File(path)).getElementsByTagName("SystemInfo").item(0);
    }

    /**
     * The attributes of the SystemInfo element, such as RequestScheme and ipToBind, or null when
     * the file has none.
     */
    public Properties getSystemInfo() {
        if (systemInfo == null) {
            return null;
        }
        Properties props = new Properties();
        NamedNodeMap attributes = systemInfo.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            props.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return props;
    }
}
