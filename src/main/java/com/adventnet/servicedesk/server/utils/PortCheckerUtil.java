/*
 * Finds the port a service should use and tests whether a port can be bound. getPort first asks
 * getOldPort to read old_server_config.properties from the working directory, and searches
 * rootElement's service-config entries only when that gives no port; every failure path ends in
 * -1. checkPortAvailability judges a port free by opening and closing a ServerSocket, so its
 * answer holds only at the moment of the call. Callers get an instance from the lazily built
 * shared one or from the public constructor.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PortCheckerUtil {
    /**
     * Root of the parsed configuration that getPort searches; while it is null, getPort can answer
     * only from the properties file.
     */
    Element rootElement = null;
    private static PortCheckerUtil pcUtil = null;
    private static Logger logger = Logger.getLogger(PortCheckerUtil.class.getName());

    public PortCheckerUtil() {
    }

    public static PortCheckerUtil getInstance() {
        if(pcUtil == null) {
            pcUtil = new PortCheckerUtil();
        }
        return pcUtil;
    }

    public int getPort(String serviceName) {
        try {
            int port = -1;
            String filePath = System.getProperty("user.dir")  + File.separator + "old_server_config.properties";
            File f = new File(filePath);
            if(f.exists()){
                port = getOldPort(f);
            }
            // A port from the old file wins: WebPort=8080 returns 8080 without touching
            // rootElement, and WebPort=0 returns 0 because any value above -1 counts. A missing
            // file, an absent key or an unparsable value gives -1 and falls through.
            if(port>-1){
                return port;
            }

            if (rootElement == null) {
                return -1;
            }
            NodeList nlist = rootElement.getElementsByTagName("service-config");
            // The first service-config whose name attribute matches case-insensitively decides the
            // result; a missing binding or a non-numeric port throws into the catch below and
            // yields -1.
            for (int j = 0; j < nlist.getLength(); j++) {
                Node nl = nlist.item(j);
                String nodeName = ((Element) nl).getAttribute("name");
                if (nodeName.equalsIgnoreCase(serviceName)) {
                    NodeList portList = ((Element) nl).getElementsByTagName("binding");
                    Element portElement = ((Element) portList.item(0));
                    String portValue = portElement.getAttribute("port");
                    return Integer.parseInt(portValue);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error in getting port",e);
        }
        return -1;
    }

    private int getOldPort(File f) {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(f);
            prop.load(input);
            if (prop.containsKey("WebPort")) {
                String port = prop.getProperty("WebPort");
                if (port != null) {
                    return Integer.parseInt(port);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error in getting old port",e);
        }finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE,"Error in closing input stream {0}",e.getMessage());
                }
            }

        }
        return -1;
    }

    /**
     * Method to check if a particular port is free
     * @param portNum - the port to be checked
     * @param isPrintRequired - whether to print a message when the port is occupied
     * @return true if the port is free, else false.
     */
    public boolean checkPortAvailability(int portNum, boolean isPrintRequired) {
        if (portNum < 0) {
            return false;
        }
        // Binding succeeds only if nothing holds the port. Port 0 asks the system for any free
        // port and so returns true, and a port above 65535 makes the constructor throw, which
        // lands in the catch and returns false.
        try {
            ServerSocket sock = new ServerSocket(portNum);
            sock.close();
            return true;
        } catch (Exception ex) {
            if (isPrintRequired) {
                System.out.println("Port " + portNum + " occupied");
            }
        }
        return false;
    }

    /**
     * Method to check if a particular port is free
     * @param portNum - the port to be checked
     * @return true if the port is free, else false.
     */
    public boolean checkPortAvailability(int portNum) {
        return checkPortAvailability(portNum, true);
    }
}
