/*
 * Checks that SDConfig takes the solution link from the value attribute of solution_link in
 * conf/sdconfig.xml under server.home.
 */
package com.adventnet.servicedesk.server.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SDConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void solutionLinkIsReadFromSdconfig() throws Exception {
        File conf = tmp.newFolder("conf");
        Files.write(new File(conf, "sdconfig.xml").toPath(),
                "<sd_configuration><solution_link value=\"http://help.test/solutions\"/></sd_configuration>".getBytes("UTF-8"));
        System.setProperty("server.home", tmp.getRoot().getPath());
        try {
            assertEquals("http://help.test/solutions", SDConfig.getInstance().getSolutionLink());
        } finally {
            // Cleared in finally so other tests work out the install root from user.dir again.
            System.clearProperty("server.home");
        }
    }
}
