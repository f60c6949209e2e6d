/*
 * Answers whether this server runs load balanced, whether it is the primary, and which token it
 * uses, from a properties file that every getter reads anew. Because each getter reads on its own,
 * two calls can see different contents if the file changes between them.
 */
package com.manageengine.servicedesk.loadbalancer;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads conf/loadbalancer.conf under the install root on each call. With no file the server is
 * not load balanced.
 */
public class AELoadbalancerUtil {
    private static AELoadbalancerUtil lbUtil = new AELoadbalancerUtil();

    public static AELoadbalancerUtil getInstance() {
        return lbUtil;
    }

    private Properties readConf() throws IOException {
        Properties props = new Properties();
        File conf = new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "loadbalancer.conf");
        // With no file, props stays empty, so the getters fall back to false, false and an empty
        // token.
        if (conf.exists()) {
            try (InputStream in = new FileInputStream(conf)) {
                props.load(in);
            }
        }
        return props;
    }

    public boolean isEnabledFromFile() throws IOException {
        // parseBoolean ignores case and gives false for anything but true: enabled=TRUE with
        // trailing spaces reads true after trim, enabled=yes reads false.
        return Boolean.parseBoolean(readConf().getProperty("enabled", "false").trim());
    }

    public boolean isPrimaryFromFile() throws IOException {
        return Boolean.parseBoolean(readConf().getProperty("primary", "false").trim());
    }

    public String getLoadbalancerToken() throws IOException {
        return readConf().getProperty("token", "").trim();
    }
}
