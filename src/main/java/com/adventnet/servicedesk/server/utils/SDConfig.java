/*
 * Loads conf/sdconfig.xml once into a table keyed by node name and exposes the solution link read
 * from it, along with a path under the extracted web application. The single instance is built on
 * the first getInstance call, which is synchronized so that concurrent first callers share one
 * instance.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.nms.util.XMLNode;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDConfig {
    private static final Logger LOGGER = Logger.getLogger(SDConfig.class.getName());
    private static SDConfig sdConfig = null;
    private static String solutionLink = null;
    private static Hashtable netutilsData;
    /**
     * Instance field initializers run before the constructor body, so rootDir is already set when
     * the constructor logs it.
     */
    final String rootDir = SDDataManager.getInstance().getRootDir();
    private final String netutilsDataFile = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"sdconfig.xml"; //conf/sdconfig.xml file absolute path

    private SDConfig() {
        LOGGER.log(Level.INFO,"rootDir :: {0}",rootDir);
        // The table must exist before readNetUtilsData fills it and before readSolutionLink reads
        // the solution_link entry from it.
        netutilsData = new Hashtable();
        readNetUtilsData();
        LOGGER.log(Level.INFO,"netutilsData :: {0}",netutilsData);
        solutionLink = readSolutionLink();
    }

    public static synchronized SDConfig getInstance() {
        if (sdConfig == null) {
            sdConfig = new SDConfig();
        }
        return sdConfig;
    }

    private void readNetUtilsData() {
        XMLNode root = CommonUtil.getNode("file:" + netutilsDataFile, "sd_configuration");
        CommonUtil.getNodeAsHash(root, netutilsData);
    }

    private Hashtable getPropertiesOfNode(String nodeName) {
        return (Hashtable) netutilsData.get(nodeName);
    }

    private String readSolutionLink() {
        String link = (String)getPropertiesOfNode("solution_link").get("value");
        // A solution_link entry without a value attribute yields an empty string rather than null.
        if( link == null)
        {
            return "";
        }
        return link;
    }
    
    public String getSolutionLink(){
        return solutionLink;
    }
    
    //Path of the doctool folder inside the extracted web application
    public String getRootDir(){
        // This differs from the rootDir field, which holds the bare root directory.
        return SDDataManager.getInstance().getRootDir()+"/applications/extracted/AdventNetServiceDesk.eear/AdventNetServiceDeskWC.ear/AdventNetServiceDesk.war/doctool";
    }
}
