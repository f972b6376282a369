/*
 * Turns each HBase row into a CommonRow for export. setup reads the column names, their types and
 * the include-key flag from the job configuration and checks them. For each row, map puts the row
 * key in slot 0 when the flag is on and fills each other slot with the newest value of that column
 * in family "cf", or null if the row lacks it.
 */
package cn.wellaria.synlift.mrh2r;

import java.io.IOException;

import org.apache.commons.lang.Validate;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.NullWritable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * map a row of hbase to de-couple DB.
 */
public class HBaseExportMapper extends TableMapper<CommonRow, NullWritable> {
    private static final Logger LOG = LoggerFactory.getLogger(HBaseExportMapper.class);
    public static final String UTF8 = "UTF-8";
    // default family in HBase
    public static final byte[] CF = "cf".getBytes();

    private String[] columns = null;
    private String[] types = null;
    private boolean includeKey = true;

    @Override
    protected void map(ImmutableBytesWritable key, Result value, Context context)
            throws IOException, InterruptedException {
        String[] data = new String[columns.length];
        if (includeKey) {
            // With include-key on, columns[0] names the target column for the key, so the loop
            // starts at 1 and never looks that name up in HBase.
            data[0] = new String(key.get(), UTF8);
        }
        for (int i = includeKey ? 1 : 0; i < columns.length; i++) {
            byte[] col = columns[i].getBytes(UTF8);
            if (value.containsColumn(CF, col)) {
                data[i] = new String(CellUtil.cloneValue(value.getColumnLatestCell(CF, col)), UTF8);
            } else {
                data[i] = null;
            }
        }
        // setup checked that columns and types have equal length, so data lines up with types.
        CommonRow row = new CommonRow(types, data);
        context.write(row, NullWritable.get());
    }

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);
        LOG.debug("columns config: {}", context.getConfiguration().get(ConfigName.COLUMNS));
        LOG.debug("types config: {}", context.getConfiguration().get(ConfigName.TYPES));
        LOG.debug("includeKey config: {}", context.getConfiguration().get(ConfigName.INCLUDE_KEY));
        Validate.notEmpty(context.getConfiguration().get(ConfigName.COLUMNS), "can't find columns in configuration.");
        Validate.notEmpty(context.getConfiguration().get(ConfigName.TYPES), "can't find types in configuration.");
        // split drops trailing empty strings, so "a,b," yields two names and "," yields none,
        // which fails the notEmpty check below.
        this.columns = context.getConfiguration().get(ConfigName.COLUMNS).split(",");
        this.types = context.getConfiguration().get(ConfigName.TYPES).split(",");
        // Any value other than "true", ignoring case, turns the key off.
        this.includeKey = Boolean.valueOf(context.getConfiguration().get(ConfigName.INCLUDE_KEY, "true"));
        Validate.notEmpty(columns, String.format("config item '%s' is required.", ConfigName.COLUMNS));
        Validate.notEmpty(types, String.format("config item '%s' is required.", ConfigName.TYPES));
        Validate.isTrue(columns.length == types.length, "columns and types must have the same length.");
        // Rejects an unknown type name before any row is mapped.
        for (String type : types) {
            DataType.checkType(type);
        }
    }
}
