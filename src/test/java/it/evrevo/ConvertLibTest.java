/*
 * Pins down ConvertLib's text conversions: decimal degrees to degree-minute-second strings with a
 * hemisphere letter, lenient number parsing with a fallback value, hex, and Base64 of UTF-8 text.
 */
package it.evrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ConvertLibTest {

    @Test
    public void degreesToDmsWithHemisphereAndCarry() {
        // 0.0285 degrees is 1.71 minutes, so 01'; 0.71 minutes is 42.6 seconds, shown as 43, so
        // seconds are rounded.
        assertEquals("21º01'43N", ConvertLib.DD_to_LAT_DMS(21.0285));
        // A negative latitude is shown unsigned, with S.
        assertEquals("10º30'00S", ConvertLib.DD_to_LAT_DMS(-10.5));
        // 10.9999999 rounds to 60 seconds, which carries into minutes and then degrees, giving
        // 11º00'00.
        assertEquals("11º00'00N", ConvertLib.DD_to_LAT_DMS(10.9999999));
        // A negative longitude gives W and a positive one E.
        assertEquals("106º37'48W", ConvertLib.DD_to_LNG_DMS(-106.63));
        assertEquals("106º00'00E", ConvertLib.DD_to_LNG_DMS(105.9999999));
    }

    @Test
    public void lenientNumbersFallBackToDefault() {
        // Comma grouping is accepted; null, empty or non-numeric text gives the default.
        assertEquals(1234.5, ConvertLib.TryToDouble("1,234.5", -1), 0);
        assertEquals(-1, ConvertLib.TryToDouble(null, -1), 0);
        assertEquals(-1, ConvertLib.TryToDouble("abc", -1), 0);
        assertEquals(2.5f, ConvertLib.TryToFloat("2.5", -1), 0);
        assertEquals(-1f, ConvertLib.TryToFloat("", -1), 0);
        assertEquals(42, ConvertLib.TryToInt("42", -1));
        // The int parse rejects a decimal point rather than truncating.
        assertEquals(-1, ConvertLib.TryToInt("4.2", -1));
        assertEquals("1,234.50", ConvertLib.formatNumberUS(1234.5, "#,##0.00"));
    }

    @Test
    public void hexHasTwoDigitsPerByte() {
        assertEquals("000AFF", ConvertLib.toHex(new byte[] {0, 10, -1}));
        assertEquals("0D0A", ConvertLib.toHex("\r\n"));
    }

    @Test
    public void base64OfUtf8RoundTripsAndBadInputGivesNull() {
        // The encoded text ends with a newline.
        assertEquals("aGVsbG8gd29ybGQ=\n", ConvertLib.toBase64FromUTF8("hello world"));
        byte[] back = ConvertLib.tryFromBase64(ConvertLib.toBase64FromUTF8("Hà Nội"));
        assertEquals("Hà Nội", new String(back, StandardCharsets.UTF_8));
        // A single char left over after a full 4-char group can't make a byte, so bad input gives
        // null rather than an exception.
        assertNull(ConvertLib.tryFromBase64("abcde"));
    }
}
