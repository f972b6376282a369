/*
 * Checks that a CommonRow written with write() and read back by readFields() into a fresh instance
 * equals the original.
 */
package cn.wellaria.synlift.mrh2r;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * CommonRow as a Writable.
 */
public class CommonRowTest {

    @Test
    public void writableRoundTripKeepsNulls() throws Exception {
        // The middle value is null, so the serialized form has to tell a null apart from a string
        // for equals to hold.
        CommonRow row = new CommonRow(new String[] {"string", "integer", "date"}, new String[] {"k", null, "2015-03-07"});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        row.write(new DataOutputStream(bytes));
        CommonRow copy = new CommonRow();
        copy.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(row, copy);
    }
}
