/*
 * Passes a full set of required options plus per-test extras to Main.configExportJob and inspects
 * the returned Job's configuration without running it. configure() supplies every required option,
 * so each test varies only its extras; the scan settings are read back by decoding the serialized
 * scan.
 */
package cn.wellaria.synlift.mrh2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Test;

/**
 * How configExportJob turns the command line into the job's configuration; no cluster is needed.
 */
public class OptionsTest {

    private static Job configure(String... options) throws Exception {
        String[] args = {"--hbase-table", "source", "--jdbc-table", "target", "--jdbc-driver", "org.h2.Driver",
            "--jdbc-url", "jdbc:h2:mem:options", "--jdbc-user", "sa", "--jdbc-password", "sa",
            "--columns", "id,i", "--types", "string,integer"};
        return Main.configExportJob((String[]) ArrayUtils.addAll(args, options));
    }

    private static int scanCaching(Job job) throws Exception {
        // The scan is kept in the configuration as a serialized string under TableInputFormat.SCAN
        // and must be decoded before its caching can be read.
        return TableMapReduceUtil.convertStringToScan(job.getConfiguration().get(TableInputFormat.SCAN)).getCaching();
    }

    @Test(expected = MissingOptionException.class)
    public void missingRequiredOptionThrows() throws Exception {
        // Only --hbase-table is given, so parsing rejects the missing required options.
        Main.configExportJob(new String[] {"--hbase-table", "source"});
    }

    @Test
    public void definitionOverridesTypes() throws Exception {
        // --types string,integer is also given, yet the -D value is expected under
        // ConfigName.TYPES.
        Job job = configure("-D", "synlift.types=integer,float");
        assertEquals("integer,float", job.getConfiguration().get(ConfigName.TYPES));
    }

    @Test
    public void libjarsGoOnClassPath() throws Exception {
        Path[] paths = configure("-libjars", "a.jar,b.jar").getFileClassPaths();
        assertEquals(2, paths.length);
        // Only file names are compared, so how the paths are qualified does not matter.
        assertArrayEquals(new String[] {"a.jar", "b.jar"}, new String[] {paths[0].getName(), paths[1].getName()});
    }

    @Test
    public void scanCacheSetsCaching() throws Exception {
        // Without --scan-cache, caching is expected to be 1000.
        assertEquals(1000, scanCaching(configure()));
        assertEquals(25, scanCaching(configure("--scan-cache", "25")));
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericScanCacheThrows() throws Exception {
        // "many" cannot be parsed as a number, so configuration stops with NumberFormatException.
        configure("--scan-cache", "many");
    }
}
