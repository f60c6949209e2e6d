/*
 * Reads the user.dir system property anew on each call, so changes made at run time show.
 */
package com.adventnet.servicedesk.utils;

public class ResourcesUtil {

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }
}
