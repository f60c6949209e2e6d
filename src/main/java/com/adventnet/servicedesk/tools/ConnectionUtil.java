/*
 * Opens JDBC connections from a properties file that readParams loads afresh on every call, so
 * edits to it count at once. Callers pass the value of getActiveDBServer to getConnection, which
 * then reads the file a second time.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Database settings come from conf/database_params.conf under the install root: dbserver names
 * the active server, and &lt;dbserver&gt;.url, .username and .password its connection.
 */
public class ConnectionUtil {

    private static Properties readParams() throws IOException {
        Properties params = new Properties();
        // The path comes from SDDataManager.getRootDir, so server.home must be set before the call
        // when the install root lies elsewhere; a missing file throws FileNotFoundException.
        try (InputStream in = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "database_params.conf")) {
            params.load(in);
        }
        return params;
    }

    public static String getActiveDBServer() throws IOException {
        return readParams().getProperty("dbserver");
    }

    public static Connection getConnection(String dbServer) throws IOException, SQLException {
        Properties params = readParams();
        // Missing keys give null: for dbServer h2 the keys are h2.url, h2.username and
        // h2.password, and a null dbServer makes them null.url and so on. A null url makes
        // DriverManager throw SQLException.
        return DriverManager.getConnection(params.getProperty(dbServer + ".url"),
                params.getProperty(dbServer + ".username"), params.getProperty(dbServer + ".password"));
    }
}
