/*
 * Starts one mini HBase cluster for the whole class, loads rows r1 and r2 into family
 * HBaseExportMapper.CF of table "source", and opens a connection to an in-memory H2 database. Each
 * test calls export(), which creates a new H2 table, builds the command line with the cluster's
 * ZooKeeper port and the H2 URL, and runs it through Main.configExportJob and Main.runJob. The
 * test then queries that table. The tests share the cluster, the two source rows and the
 * connection, so each test uses its own target table name.
 */
package cn.wellaria.synlift.mrh2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs export jobs as main() does, from a mini HBase cluster into an in-memory H2 database.
 */
public class ExportJobTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * rows written by the job stay visible to this class's connection.
     */
    private static final String URL = "jdbc:h2:mem:mrh2r;DB_CLOSE_DELAY=-1";
    private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
    private static Connection db;

    @BeforeClass
    public static void startCluster() throws Exception {
        UTIL.startMiniCluster();
        try (Table table = UTIL.createTable(TableName.valueOf("source"), HBaseExportMapper.CF)) {
            // Every value is stored as the bytes of its text, so cf:i holds "42" as characters,
            // not as a binary long.
            table.put(row("r1", "i", "42", "s", "hello", "f", "1.5", "d", "2015-03-07", "dt", "2015-03-07 12:30:00"));
            // no cell cf:s
            table.put(row("r2", "i", "-7", "f", "0.25", "d", "2016-12-31", "dt", "2016-12-31 23:59:59"));
        }
        // The connection is opened after the cluster starts and is closed before the cluster shuts
        // down.
        db = DriverManager.getConnection(URL, "sa", "sa");
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        db.close();
        UTIL.shutdownMiniCluster();
    }

    /**
     * Arguments alternate qualifier and value, so an odd count fails at columnsAndValues[i + 1].
     */
    private static Put row(String key, String... columnsAndValues) {
        Put put = new Put(Bytes.toBytes(key));
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            put.addColumn(HBaseExportMapper.CF, Bytes.toBytes(columnsAndValues[i]), Bytes.toBytes(columnsAndValues[i + 1]));
        }
        return put;
    }

    /** Creates the target table, runs the export into it and returns the job's exit code. */
    private static int export(String jdbcTable, String ddl, String... options) throws Exception {
        db.createStatement().execute("CREATE TABLE " + jdbcTable + " (" + ddl + ")");
        // The mini cluster picks its ZooKeeper port at startup, so the port is passed as a -D
        // definition rather than fixed.
        String[] args = {"-D", "hbase.zookeeper.property.clientPort=" + UTIL.getZkCluster().getClientPort(),
            "--hbase-table", "source", "--jdbc-table", jdbcTable, "--jdbc-driver", "org.h2.Driver",
            "--jdbc-url", URL, "--jdbc-user", "sa", "--jdbc-password", "sa"};
        // Extra options are appended after the fixed ones.
        return Main.runJob(Main.configExportJob((String[]) ArrayUtils.addAll(args, options)));
    }

    private static ResultSet select(String sql) throws SQLException {
        return db.createStatement().executeQuery(sql);
    }

    @Test
    public void exportsAllTypesWithKeyAndMissingCell() throws Exception {
        // The type names are mixed in case, so this run expects case-insensitive matching; id is
        // filled from the row key.
        assertEquals(Main.OK, export("all_types",
                "id VARCHAR(10), i BIGINT, s VARCHAR(20), f DOUBLE, d DATE, dt TIMESTAMP",
                "--columns", "id,i,s,f,d,dt", "--types", "String,INTEGER,string,Float,date,DateTime"));
        ResultSet rs = select("SELECT id, i, s, f, d, dt FROM all_types ORDER BY id");
        assertTrue(rs.next());
        assertEquals("r1", rs.getString(1));
        assertEquals(42L, rs.getLong(2));
        assertEquals("hello", rs.getString(3));
        assertEquals(1.5, rs.getDouble(4), 0);
        assertEquals("2015-03-07", rs.getDate(5).toString());
        // Timestamp.toString always prints a fraction, hence the trailing ".0".
        assertEquals("2015-03-07 12:30:00.0", rs.getTimestamp(6).toString());
        assertTrue(rs.next());
        assertEquals("r2", rs.getString(1));
        assertEquals(-7L, rs.getLong(2));
        // r2 has no cf:s cell, so the exported s must be SQL NULL.
        assertNull(rs.getString(3));
        assertEquals(0.25, rs.getDouble(4), 0);
        assertEquals("2016-12-31", rs.getDate(5).toString());
        assertEquals("2016-12-31 23:59:59.0", rs.getTimestamp(6).toString());
        assertFalse(rs.next());
    }

    @Test
    public void readsEveryColumnFromFamilyWithoutKey() throws Exception {
        // With the key left out, i and s map to the family's columns only; ORDER BY i puts r2 (-7)
        // before r1 (42).
        assertEquals(Main.OK, export("no_key", "i BIGINT, s VARCHAR(20)",
                "--include-key", "false", "--columns", "i,s", "--types", "integer,string"));
        ResultSet rs = select("SELECT i, s FROM no_key ORDER BY i");
        assertTrue(rs.next());
        assertEquals(-7L, rs.getLong(1));
        assertNull(rs.getString(2));
        assertTrue(rs.next());
        assertEquals(42L, rs.getLong(1));
        assertEquals("hello", rs.getString(2));
        assertFalse(rs.next());
    }

    @Test
    public void failsWithoutRowsOnBadTypeOrCountMismatch() throws Exception {
        // The target table is created before the job runs, so each of these tables exists even
        // though the export fails.
        assertEquals(Main.ERROR, export("bad_type", "id VARCHAR(10), i BIGINT",
                "--columns", "id,i", "--types", "string,number"));
        assertEquals(Main.ERROR, export("bad_count", "id VARCHAR(10), i BIGINT",
                "--columns", "id,i", "--types", "string"));
        // Summing both counts in one query checks that neither failed job inserted a row.
        ResultSet rs = select("SELECT (SELECT COUNT(*) FROM bad_type) + (SELECT COUNT(*) FROM bad_count)");
        assertTrue(rs.next());
        assertEquals(0, rs.getInt(1));
    }
}
