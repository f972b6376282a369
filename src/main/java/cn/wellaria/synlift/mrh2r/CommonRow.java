/*
 * Carries one export record as two parallel string arrays: the type name of each column and its
 * text value, where null means SQL NULL. The mapper builds one per HBase row. Hadoop moves it
 * between tasks through the Writable methods as two JSON arrays, and DBOutputFormat binds it to
 * its insert through write(PreparedStatement), which converts each value by its DataType.
 */
package cn.wellaria.synlift.mrh2r;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * common row with format rather than ORM.
 */
public class CommonRow implements Writable, DBWritable {
    private static final Logger LOG = LoggerFactory.getLogger(CommonRow.class);

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static ObjectMapper mapper = new ObjectMapper();

    private String[] data = new String[0];
    private String[] types = new String[0];

    public CommonRow() {
    }

    /**
     * constructor
     *
     * @param types data types, see {@code DataType}.
     * @param data  data being output.
     */
    public CommonRow(String[] types, String[] data) {
        // Validate.notEmpty throws IllegalArgumentException for a null or zero-length array, so a
        // row has at least one column; the length check keeps types[i] describing data[i].
        Validate.notEmpty(types, "the parameter 'types' is required.");
        Validate.notEmpty(data, "the parameter 'data' is required.");
        Validate.isTrue(types.length == data.length, "types and data must have the same length.");
        if (LOG.isDebugEnabled()) {
            LOG.debug("parameter: types={}, data={}", Arrays.toString(types), Arrays.toString(data));
        }
        this.data = data;
        this.types = types;
    }


    /**
     * @see org.apache.hadoop.mapreduce.lib.db.DBWritable#write(java.sql.PreparedStatement)
     */
    @Override
    public void write(PreparedStatement ps) throws SQLException {
        try {
            // JDBC parameter indexes start at 1, hence i + 1, and position i must match the i-th
            // insert column. Example: types {"integer","string"} with data {"42", null} gives
            // setLong(1, 42) and setNull(2, Types.VARCHAR).
            for (int i = 0; i < data.length; i++) {
                // Type names match ignoring case; an unknown name throws IllegalArgumentException,
                // rethrown below.
                DataType type = DataType.ignoreCaseValueOf(types[i]);
                // special case: null
                if (data[i] == null) {
                    ps.setNull(i + 1, type.toSqlType());
                    continue;
                }
                // non-null values, by type.
                if (DataType.INTEGER.equals(type)) {
                    ps.setLong(i + 1, Long.valueOf(data[i]));
                } else if (DataType.STRING.equals(type)) {
                    ps.setString(i + 1, data[i]);
                } else if (DataType.FLOAT.equals(type)) {
                    ps.setDouble(i + 1, Double.valueOf(data[i]));
                } else if (DataType.DATE.equals(type)) {
                    // Parsing starts at the beginning of the text and ignores anything after the
                    // pattern, so a datetime string typed DATE keeps only its day.
                    ps.setDate(i + 1, new Date(new SimpleDateFormat(DATE_FORMAT).parse(data[i]).getTime()));
                } else if (DataType.DATETIME.equals(type)) {
                    ps.setTimestamp(i + 1,
                            new Timestamp(new SimpleDateFormat(DATETIME_FORMAT).parse(data[i]).getTime()));
                }
            }
        } catch (Exception ex) {
            // Any failure, including NumberFormatException from a non-numeric INTEGER or FLOAT,
            // becomes an unchecked RuntimeException that fails the task.
            LOG.error("Error when write CommonRow to statement.", ex);
            throw new RuntimeException("Error when write data to statement.", ex);
        }
    }

    /**
     * @see org.apache.hadoop.mapreduce.lib.db.DBWritable#readFields(java.sql.ResultSet)
     */
    @Override
    public void readFields(ResultSet in) throws SQLException {
        throw new NotImplementedException("Common.readFields is not implemented.");
    }

    /**
     * @see org.apache.hadoop.io.Writable#readFields(java.io.DataInput)
     */
    @Override
    public void readFields(DataInput in) throws IOException {
        // Reads in the order write(DataOutput) writes: types, then data, each as a length-prefixed
        // UTF-8 JSON string; null entries come back as null.
        types = mapper.readValue(Text.readString(in), String[].class);
        data = mapper.readValue(Text.readString(in), String[].class);
    }

    /**
     * @see org.apache.hadoop.io.Writable#write(java.io.DataOutput)
     */
    @Override
    public void write(DataOutput out) throws IOException {
        Text.writeString(out, mapper.writeValueAsString(types));
        Text.writeString(out, mapper.writeValueAsString(data));
    }

    @Override
    public int hashCode() {
        // Reflection compares the instance fields types and data element by element; static fields
        // such as the logger and mapper are skipped.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
