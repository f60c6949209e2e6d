/*
 * Runs ReinitializeDBServer.main against a temporary install tree and an H2 file database, feeding
 * the confirmation reply through System.in. setUp lays out an index, report reference files, an
 * app relationships file and database_params.conf, creates one table, and sets server.home last;
 * tearDown restores System.in and clears server.home. Each test ends with assertUnchanged or
 * assertReinitialized, which give the before and after state of the same files.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReinitializeDBServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private String dbUrl;
    private final InputStream stdin = System.in;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("install");
        // The database file lives under the per-test temporary folder, so each test starts from a
        // new, empty database.
        dbUrl = "jdbc:h2:" + new File(root, "db").getAbsolutePath();
        write("LuceneIndex/sub/a.idx", "index");
        write("zreports/default/reference/ZRMEModulesCopy.xml", "<modules><module name=\"Requests\"/></modules>");
        write("zreports/default/reference/database_sql_queries.xml", "<queries><query>SELECT 1</query></queries>");
        // uploadtool/conf starts empty; reinitialization is expected to copy
        // database_sql_queries.xml into it.
        new File(root, "zreports/default/uploadtool/conf").mkdirs();
        // Relations marked isbundled="no" must go, dyn2 too though it is nested in a kept
        // relation; bundled, and plain with no isbundled attribute, must stay.
        write("app_relationships/rel.xml", "<relations>\n  <relation name=\"dyn\" isbundled=\"no\"/>\n"
                + "  <relation name=\"bundled\" isbundled=\"yes\">\n    <inner name=\"dyn2\" isbundled=\"no\"/>\n  </relation>\n"
                + "  <relation name=\"plain\"/>\n</relations>");
        // Same user and empty password that sql and tableCount use, so the code under test opens
        // the same database.
        write("conf/database_params.conf", "dbserver=h2\nh2.url=" + dbUrl + "\nh2.username=sa\nh2.password=\n");
        sql("CREATE TABLE WORKORDER(ID INT PRIMARY KEY)", "INSERT INTO WORKORDER VALUES (1), (2)");
        System.setProperty("server.home", root.getPath());
    }

    @After
    public void tearDown() {
        System.setIn(stdin);
        System.clearProperty("server.home");
    }

    private void write(String path, String content) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
    }

    private void sql(String... statements) throws Exception {
        try (Connection con = DriverManager.getConnection(dbUrl, "sa", ""); Statement stmt = con.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /**
     * Counts tables in the PUBLIC schema: 1 after setUp, 2 when a test adds GLOBALCONFIG, 0 once
     * reinitialized.
     */
    private int tableCount() throws Exception {
        try (Connection con = DriverManager.getConnection(dbUrl, "sa", "");
             ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private void run(String replies) throws Exception {
        // main reads its yes or no reply from System.in, so the replies are fed in as bytes;
        // tearDown puts the real stream back.
        System.setIn(new ByteArrayInputStream(replies.getBytes("UTF-8")));
        ReinitializeDBServer.main(new String[0]);
    }

    private void assertUnchanged() throws Exception {
        assertTrue(new File(root, "LuceneIndex/sub/a.idx").exists());
        assertEquals(1, tableCount());
        assertTrue(read("zreports/default/reference/ZRMEModulesCopy.xml").contains("Requests"));
        assertFalse(new File(root, "zreports/default/uploadtool/conf/database_sql_queries.xml").exists());
        assertTrue(read("app_relationships/rel.xml").contains("dyn"));
    }

    private void assertReinitialized() throws Exception {
        assertEquals(0, tableCount());
        // The modules file must be cut down to a single empty modules element.
        assertTrue(read("zreports/default/reference/ZRMEModulesCopy.xml").endsWith("<modules/>"));
        assertEquals(read("zreports/default/reference/database_sql_queries.xml"),
                read("zreports/default/uploadtool/conf/database_sql_queries.xml"));
        String relations = read("app_relationships/rel.xml");
        // One contains check covers both dyn and dyn2, since dyn is part of dyn2.
        assertFalse(relations.contains("dyn"));
        assertTrue(relations.contains("bundled") && relations.contains("plain"));
    }

    @Test
    public void yesAfterAnUnknownReplyReinitializesEverything() throws Exception {
        // An unknown reply must ask again rather than abort; yes then goes ahead, and the whole
        // LuceneIndex folder of the install, not only its files, is removed.
        run("maybe\nyes\n");
        assertFalse(new File(root, "LuceneIndex").exists());
        assertReinitialized();
    }

    @Test
    public void noChangesNothing() throws Exception {
        run("n\n");
        assertUnchanged();
    }

    /**
     * The timeout turns a prompt that loops forever on ended input into a failure.
     */
    @Test(timeout = 10000)
    public void endOfInputChangesNothing() throws Exception {
        run("");
        assertUnchanged();
    }

    @Test
    public void primaryServerDeletesTheIndexUnderEachAttachmentPath() throws Exception {
        // As primary with load balancing on, the index is cleared under each Attachment_Path from
        // GLOBALCONFIG instead of under the install root, whose index must survive; the second
        // path's index folder is empty and must go too.
        write("conf/loadbalancer.conf", "enabled=true\nprimary=true\ntoken=t\n");
        File first = tmp.newFolder("attach1", "LuceneIndex");
        File second = tmp.newFolder("attach2", "LuceneIndex");
        new File(first, "x.idx").createNewFile();
        sql("CREATE TABLE GLOBALCONFIG(CATEGORY VARCHAR(50), PARAMETER VARCHAR(50), PARAMVALUE VARCHAR(250))",
                "INSERT INTO GLOBALCONFIG VALUES ('FileAttachment', 'Attachment_Path', '" + first.getParent() + "'), "
                        + "('FileAttachment', 'Attachment_Path', '" + second.getParent() + "')");
        run("y\n");
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(new File(root, "LuceneIndex/sub/a.idx").exists());
        assertReinitialized();
    }

    @Test
    public void secondaryServerIsRefused() throws Exception {
        // Load balancing on but not primary: the reply is y, yet nothing may change.
        write("conf/loadbalancer.conf", "enabled=true\nprimary=false\n");
        run("y\n");
        assertUnchanged();
    }
}
