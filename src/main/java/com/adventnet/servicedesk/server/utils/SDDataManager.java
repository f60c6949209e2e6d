/*
 * Gives the install root directory through a lazily created singleton that holds no state of its
 * own.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;

public class SDDataManager {
    private static SDDataManager sdDataManager = null;

    /**
     * Synchronized, so two threads calling at once cannot both create an instance.
     */
    public static synchronized SDDataManager getInstance() {
        if (sdDataManager == null) {
            sdDataManager = new SDDataManager();
        }
        return sdDataManager;
    }

    /**
     * The install root, ending in a file separator: server.home when set, else the parent of the
     * user directory. Worked out on each call.
     */
    public String getRootDir() {
        String serverHome = System.getProperty("server.home");
        if (serverHome == null) {
            // With server.home unset and user.dir /opt/app/bin, the result is /opt/app/bin/.. plus
            // a separator; the .. is never resolved.
            serverHome = ResourcesUtil.getUserDir() + File.separator + "..";
        }
        return serverHome.endsWith(File.separator) ? serverHome : serverHome + File.separator;
    }
}
