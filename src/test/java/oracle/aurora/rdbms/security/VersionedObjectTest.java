/*
 * Tests VersionedObject against tables named NAME$TABLE in schema APP, each with one INTEGER
 * VERSION column, and reads published data back through Handle.lookupSharedData. All tests share
 * the session connection and the static Handle store, so each test uses its own object name.
 */
package oracle.aurora.rdbms.security;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Schema;
import oracle.jdbc.driver.OracleDriver;
import org.junit.Test;

public class VersionedObjectTest {
    static final Schema APP = new Schema("APP");

    /**
     * Commits because the session connection has autocommit off, and returns c so callers can keep
     * using it.
     */
    static Connection table(Connection c, String name) throws SQLException {
        c.createStatement().execute("CREATE TABLE \"APP\".\"" + name + "$TABLE\" (VERSION INTEGER)");
        c.commit();
        return c;
    }

    static Connection table(String name) throws SQLException {
        return table(new OracleDriver().defaultConnection(), name);
    }

    /**
     * Builds an unordered set to compare with existingVersions; with no arguments the set is
     * empty.
     */
    static HashSet<Integer> set(Integer... versions) {
        return new HashSet<Integer>(Arrays.asList(versions));
    }

    @Test
    public void openRefusesBadNamesAndLoadsTheNewestVersion() throws Exception {
        try {
            new VersionedObject(APP, "bad;name");
            fail();
        } catch (Error e) {
            assertEquals("Invalid VersionedObject name: bad;name", e.getMessage());
        }
        table("OPEN");
        VersionedObject first = new VersionedObject(APP, "OPEN");
        assertNull(first.get());
        assertEquals(0, first.currentVersion());
        first.replace("a");
        first.replace("b");
        VersionedObject second = new VersionedObject(APP, "OPEN");
        assertEquals("b", second.get());
        assertEquals(2, second.currentVersion());
    }

    @Test
    public void openWithTheCallersConnection() throws Exception {
        // This is a separate in-memory Derby database, so this table and its writes live apart
        // from the session database.
        Connection own = table(DriverManager.getConnection("jdbc:derby:memory:own;create=true"), "OWN");
        VersionedObject o = new VersionedObject(APP, "OWN", own);
        o.replace("x");
        assertEquals(set(1), o.existingVersions());
        own.commit();
        // The session database never saw the version written through own, so an object on the
        // default connection finds latest 0.
        assertEquals(0, new VersionedObject(APP, "OWN").latest());
    }

    @Test
    public void replacePublishesNumberedVersionsAndDropsOthers() throws Exception {
        table("PUB");
        VersionedObject a = new VersionedObject(APP, "PUB");
        a.prepareForReplace();
        a.replace("one");
        assertEquals("one", a.get());
        assertEquals(1, a.currentVersion());
        VersionedObject b = new VersionedObject(APP, "PUB");
        b.replace("two");
        assertEquals("two", b.get());
        assertEquals(2, b.currentVersion());
        // a is expected to list b's version 2 without a refresh.
        assertEquals(set(1, 2), a.existingVersions());
        a.replace("three");
        // a's replace takes the next number, 3; version 2 is gone while version 1 stays.
        assertEquals(set(1, 3), a.existingVersions());
        // Shared data names are NAME$ followed by eight hex digits, so version 2 is PUB$00000002;
        // a dropped version is no longer in the store.
        assertNull(Handle.lookupSharedData("PUB$00000002", APP, true));
        assertEquals("three", Handle.lookupSharedData("PUB$00000003", APP, true).access());
    }

    @Test
    public void replaceThatCannotStoreCreatesNothingAndFreesTheTable() throws Exception {
        // NOTABLE has no table, so replace must neither throw nor publish anything.
        VersionedObject o = new VersionedObject(APP, "NOTABLE");
        o.replace("x");
        assertNull(o.get());
        assertEquals(0, o.currentVersion());
        assertNull(Handle.lookupSharedData("NOTABLE$00000001", APP, true));
        Connection c = new OracleDriver().defaultConnection();
        // The CHECK makes inserting version 2 fail, so the second replace must leave "one"
        // current.
        c.createStatement().execute("CREATE TABLE \"APP\".\"FULL$TABLE\" (VERSION INTEGER CHECK (VERSION < 2))");
        c.commit();
        VersionedObject full = new VersionedObject(APP, "FULL");
        full.replace("one");
        full.replace("two");
        assertEquals("one", full.get());
        // A count of 0 shows that the failed replace left no locks on FULL$TABLE.
        ResultSet locks = c.createStatement().executeQuery(
            "SELECT COUNT(*) FROM SYSCS_DIAG.LOCK_TABLE WHERE TABLENAME = 'FULL$TABLE'");
        locks.next();
        assertEquals(0, locks.getInt(1));
    }

    @Test
    public void refreshCatchesUpAndFallsBackToTheRefresher() throws Exception {
        Connection c = table("REF");
        VersionedObject a = new VersionedObject(APP, "REF");
        new VersionedObject(APP, "REF").replace("new");
        a.refresh();
        assertEquals("new", a.get());
        assertEquals(1, a.currentVersion());
        // Row 2 is inserted with no matching shared data, so refreshSlow sees version 2 but finds
        // nothing to load.
        PreparedStatement insert = c.prepareStatement("INSERT INTO \"APP\".\"REF$TABLE\" VALUES(?)");
        insert.setInt(1, 2);
        insert.executeUpdate();
        a.refreshSlow();
        assertNull(a.get());
        // With a refresher set, refreshSlow takes the refresher's value for the missing version 2.
        a.setRefresher(new VersionedObject.Refresher() {
            public Object get() { return "fallback"; }
        });
        a.refreshSlow();
        assertEquals("fallback", a.get());
        assertEquals(2, a.currentVersion());
    }

    @Test
    public void getVersionReadsOneVersion() throws Exception {
        table("READ");
        VersionedObject o = new VersionedObject(APP, "READ");
        o.replace("first");
        o.replace("second");
        assertEquals("first", o.getVersion(1));
        try {
            // Only versions 1 and 2 exist, so version 3 must fail, and the message carries the
            // name and the number.
            o.getVersion(3);
            fail();
        } catch (ClassNotFoundException e) {
            assertEquals("Versioned Object READ<3>", e.getMessage());
        }
    }

    @Test
    public void listsVersions() throws Exception {
        table("LIST");
        VersionedObject o = new VersionedObject(APP, "LIST");
        assertEquals(0, o.latest());
        assertEquals(set(), o.existingVersions());
        o.replace("x");
        o.replace("y");
        assertEquals(set(1, 2), o.existingVersions());
        assertEquals(2, o.latest());
    }

    @Test
    public void names() {
        VersionedObject o = new VersionedObject(APP, "NAMES");
        // 26 is 0x1a, written as eight zero-padded lowercase hex digits after NAMES$.
        assertEquals("NAMES$0000001a", o.vName(26));
        assertEquals("\"APP\".\"NAMES$TABLE\"", o.sqlName(o.vName("TABLE")));
    }
}
