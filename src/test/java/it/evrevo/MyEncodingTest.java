/*
 * Checks that MyEncoding maps all 256 byte values to a string and back unchanged, and that
 * getString with an offset and length decodes only that range.
 */
package it.evrevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyEncodingTest {

    @Test
    public void everyByteRoundTripsAndRangeIsTaken() throws Exception {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) all[i] = (byte) i;
        MyEncoding encoding = MyEncoding.getInstance();

        assertArrayEquals(all, encoding.getBytes(encoding.getString(all)));
        assertEquals("BCD", encoding.getString("ABCDE".getBytes(), 1, 3));
    }
}
