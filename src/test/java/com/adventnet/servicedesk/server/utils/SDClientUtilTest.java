/*
 * Tests SDClientUtil.isServerAlreadyRunning against a StatusWebServer run in the same JVM. Each
 * test writes TrayIconInfo.xml and server.xml into a temporary conf folder, points server.home at
 * it, and only then builds the client; the Connector port in server.xml decides where the client
 * looks. tearDown clears server.home so later tests fall back to user.dir.
 */
package com.adventnet.servicedesk.server.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.start.StatusWebServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDClientUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("server.home");
    }

    private SDClientUtil clientFor(int port) throws Exception {
        return clientFor(port, "RequestScheme=\"http\" ipToBind=\"localhost\"");
    }

    private SDClientUtil clientFor(int port, String systemInfo) throws Exception {
        // newFolder fails if conf already exists, so a test may call clientFor only once.
        File conf = tmp.newFolder("conf");
        Files.write(new File(conf, "TrayIconInfo.xml").toPath(),
                ("<TrayIconInfo><SystemInfo " + systemInfo + "/></TrayIconInfo>").getBytes("UTF-8"));
        Files.write(new File(conf, "server.xml").toPath(),
                ("<Server><Service><Connector port=\"" + port + "\"/></Service></Server>").getBytes("UTF-8"));
        System.setProperty("server.home", tmp.getRoot().getPath());
        return new SDClientUtil();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int startStatusServer() throws Exception {
        // freePort closes its socket before returning, which leaves the port free for the server
        // to bind.
        int port = freePort();
        Thread server = new Thread(() -> {
            try {
                StatusWebServer.main(new String[] {String.valueOf(port)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Daemon thread, so the endless serving loop does not keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        // Polls until a connection succeeds: 51 tries with 100 ms pauses give up after about five
        // seconds and rethrow the last failure.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        return port;
    }

    @Test
    public void runningWhenTheStatusServletAnswers() throws Exception {
        assertTrue(clientFor(startStatusServer()).isServerAlreadyRunning());
    }

    @Test
    public void schemeDefaultsToHttpWhenTrayInfoNamesNone() throws Exception {
        // SystemInfo without RequestScheme must still reach the server, so the client is expected
        // to default to http.
        assertTrue(clientFor(startStatusServer(), "ipToBind=\"localhost\"").isServerAlreadyRunning());
    }

    @Test
    public void notRunningWhenNothingListens() throws Exception {
        // The socket of freePort is already closed, so nothing listens on this port.
        assertFalse(clientFor(freePort()).isServerAlreadyRunning());
    }
}
