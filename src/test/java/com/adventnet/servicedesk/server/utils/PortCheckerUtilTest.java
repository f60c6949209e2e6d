/*
 * Tests how PortCheckerUtil reads a saved web port and how it checks whether a port can be bound.
 */
package com.adventnet.servicedesk.server.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortCheckerUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void portComesFromOldServerConfigInTheWorkingDirectory() throws Exception {
        // user.dir is swapped for the temporary folder and put back in finally, because
        // ResourcesUtil reads it on every call and a leftover value would reach later tests.
        String userDir = System.getProperty("user.dir");
        try {
            System.setProperty("user.dir", tmp.getRoot().getPath());
            // The same instance must give -1 before the file exists and 8443 after, so the file is
            // expected to be read on each call, not cached.
            assertEquals(-1, PortCheckerUtil.getInstance().getPort("WebServer"));
            Files.write(new File(tmp.getRoot(), "old_server_config.properties").toPath(), "WebPort=8443\n".getBytes("UTF-8"));
            assertEquals(8443, PortCheckerUtil.getInstance().getPort("WebServer"));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    public void boundPortIsOccupiedAndFreedPortIsAvailable() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; while the socket is bound the port must read as
        // taken, and once try closes it, as available.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            assertFalse(PortCheckerUtil.getInstance().checkPortAvailability(port));
        }
        assertTrue(PortCheckerUtil.getInstance().checkPortAvailability(port));
    }
}
