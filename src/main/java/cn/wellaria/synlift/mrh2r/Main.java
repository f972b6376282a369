/*
 * Builds and runs a map-only MapReduce job that copies an HBase table into a JDBC table.
 * configExportJob parses the command line against options(). It stores column names, types and the
 * include-key flag under ConfigName keys for HBaseExportMapper, configures the JDBC connection and
 * output table, and adds a full-table scan as input. Each mapped CommonRow goes straight to
 * DBOutputFormat for insertion, and main exits with 0 on success and 1 on failure or when run
 * without arguments.
 */
package cn.wellaria.synlift.mrh2r;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.db.DBConfiguration;
import org.apache.hadoop.mapreduce.lib.db.DBOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * export HBase table to JDBC database.
 */
public class Main {

    public static final int ERROR = 1;
    public static final int OK = 0;

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        // With no arguments, usage is printed and the process exits before parsing; a missing
        // required option instead makes parse throw.
        if (args.length == 0) {
            help();
            System.exit(ERROR);
        }
        Job job = configExportJob(args);
        System.exit(runJob(job));
    }

    static int runJob(Job job) throws ClassNotFoundException, IOException, InterruptedException {
        // waitForCompletion(true) blocks until the job ends and prints progress while it runs.
        return job.waitForCompletion(true) ? OK : ERROR;
    }

    static Job configExportJob(String[] args) throws ParseException, IOException {
        CommandLineParser parser = new BasicParser();
        CommandLine cl = parser.parse(options(), args);
        String hbaseTable = cl.getOptionValue("hbase-table");
        String jdbcTable = cl.getOptionValue("jdbc-table");
        String jdbcDriver = cl.getOptionValue("jdbc-driver");
        String jdbcUrl = cl.getOptionValue("jdbc-url");
        String jdbcUser = cl.getOptionValue("jdbc-user");
        String jdbcPwd = cl.getOptionValue("jdbc-password");
        String columns = cl.getOptionValue("columns");
        String types = cl.getOptionValue("types");
        // Defaults when absent: include-key "true" and scan-cache 1000 rows.
        String includeKey = cl.getOptionValue("include-key", "true");
        String libjars = cl.getOptionValue("libjars");
        // Integer.valueOf throws NumberFormatException for a non-numeric scan-cache.
        int scanCache = Integer.valueOf(cl.getOptionValue("scan-cache", "1000"));

        LOG.debug("hbase-table = {}", hbaseTable);
        LOG.debug("jdbc-table = {}", jdbcTable);
        LOG.debug("jdbc-driver = {}", jdbcDriver);
        LOG.debug("jdbc-url = {}", jdbcUrl);
        LOG.debug("jdbc-user = {}", jdbcUser);
        // Only a mask is logged, never the password value.
        LOG.debug("jdbc-password = {}", "******");
        LOG.debug("columns = {}", columns);
        LOG.debug("types = {}", types);
        LOG.debug("include-key = {}", includeKey);
        LOG.debug("libjars = {}", libjars);

        Configuration conf = HBaseConfiguration.create();
        conf.set(ConfigName.COLUMNS, columns);
        conf.set(ConfigName.TYPES, types);
        conf.set(ConfigName.INCLUDE_KEY, includeKey);

        // from WebHCat's parameter
        for (Map.Entry<?, ?> ent : cl.getOptionProperties("D").entrySet()) {
            // Properties given as -Dname=value are set after the synlift keys, so a -D entry with
            // the same key overrides them.
            conf.set(ent.getKey().toString(), ent.getValue().toString());
        }

        // configuration jdbc connection to database.
        DBConfiguration.configureDB(conf, jdbcDriver, jdbcUrl, jdbcUser, jdbcPwd);

        // Job.getInstance copies conf, so every setting above must be made before this line.
        Job job = Job.getInstance(conf, String.format("Export from %s to %s", hbaseTable, jdbcUrl));
        if (StringUtils.isNotBlank(libjars)) {
            // Each comma-separated path is added to the task classpath.
            for (String jar : libjars.split(",")) {
                job.addFileToClassPath(new Path(jar));
            }
        }

        // The same comma-separated list names the target columns and, in the mapper, the HBase
        // qualifiers, so the insert's column order equals the value order in each CommonRow.
        DBOutputFormat.setOutput(job, jdbcTable, columns.split(","));

        // export table from hbase to jdbc.
        Scan scan = new Scan();
        // Turning block caching off keeps this one-pass full scan from filling the region servers'
        // block cache; setCaching sets how many rows each round trip fetches.
        scan.setCacheBlocks(false);
        scan.setCaching(scanCache);
        TableMapReduceUtil.initTableMapperJob(hbaseTable, scan, HBaseExportMapper.class, CommonRow.class,
                NullWritable.class, job);

        job.setOutputKeyClass(CommonRow.class);
        job.setOutputValueClass(NullWritable.class);
        // With zero reducers, mapper output goes directly to the output format, with no shuffle or
        // sort.
        job.setNumReduceTasks(0);
        job.setJarByClass(HBaseExportMapper.class);
        return job;
    }

    /**
     * config all option.
     *
     * @return Options
     */
    static Options options() {
        Options options = new Options();
        // OptionBuilder keeps its settings in static state until create() uses and resets them, so
        // each option's calls must come right before its own create.
        OptionBuilder.withArgName("name=value");
        // Taking two values split at '=' lets getOptionProperties("D") pair each name with its
        // value.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator('=');
        OptionBuilder.withDescription("Parameter from WebHCat.");
        Option webHCat = OptionBuilder.create("D");

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("libjars");
        OptionBuilder.withDescription("libjars parameter from WebHCat.");
        Option libJars = OptionBuilder.create("libjars");

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("files");
        OptionBuilder.withDescription("files parameter from WebHCat.");
        Option files = OptionBuilder.create("files");

        // create() with no argument gives an option only a long name, used as --include-key.
        OptionBuilder.withLongOpt("include-key");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("true|false");
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("if include rowKey from HBase, default is true. "
                + "if include-key is true, the rowKey must be the first column in the parameter 'columns'.");
        Option includeKey = OptionBuilder.create();

        OptionBuilder.withLongOpt("hbase-table");
        OptionBuilder.withArgName("hbaseTable");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("the table name of source, in hbase. format as 'db:table'.");
        Option hbaseTable = OptionBuilder.create();

        OptionBuilder.withLongOpt("jdbc-table");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("the table name of destination, in RMDB.");
        Option jdbcTable = OptionBuilder.create();

        OptionBuilder.withLongOpt("jdbc-driver");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("driverClassName");
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("driver class name for jdbc.");
        Option jdbcDriver = OptionBuilder.create();

        OptionBuilder.withLongOpt("jdbc-url");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("url for jdbc connection.");
        Option jdbcUrl = OptionBuilder.create();

        OptionBuilder.withLongOpt("jdbc-user");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("user name for jdbc connection.");
        Option jdbcUser = OptionBuilder.create();

        OptionBuilder.withLongOpt("jdbc-password");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("password for jdbc connection.");
        Option jdbcPwd = OptionBuilder.create();

        OptionBuilder.withLongOpt("columns");
        OptionBuilder.withArgName("col1,col2,...");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("column name for data. format as 'col1,col2,...'. ");
        Option columns = OptionBuilder.create();

        OptionBuilder.withLongOpt("types");
        OptionBuilder.withArgName("type1,type2,...");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("column type for data. format as 'type1,type2,...'.");
        Option types = OptionBuilder.create();

        OptionBuilder.withLongOpt("scan-cache");
        OptionBuilder.withArgName("numberOfRow");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired(false);
        // The type is declared here, but configExportJob reads the value as text and parses it
        // with Integer.valueOf.
        OptionBuilder.withType(Integer.class);
        OptionBuilder.withDescription("cache size when scan, default is 1000");
        Option cache = OptionBuilder.create();

        // If an option marked isRequired() is absent, parse throws MissingOptionException.
        options.addOption(webHCat).addOption(libJars).addOption(files)
                .addOption(includeKey).addOption(hbaseTable).addOption(jdbcTable)
                .addOption(jdbcDriver).addOption(jdbcUrl).addOption(jdbcUser).addOption(jdbcPwd)
                .addOption(columns).addOption(types).addOption(cache);
        return options;
    }

    private static void help() {
        HelpFormatter formatter = new HelpFormatter();
        // Usage text is generated from the same options() definitions that parsing uses.
        formatter.printHelp("java cn.wellaria.synlift.mrh2r.Main <options>", options());
    }

    private Main() {
    }
}
