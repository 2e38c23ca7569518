/*
 * Pins down helper behavior: the parsers give -1 for null, empty or non-numeric text and accept
 * surrounding spaces; UTC time does not depend on the default zone; CircularBuffer indexes from
 * the newest entry and evicts the oldest; and hex text converts both ways.
 */
package utilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UtilitiesTest {

    @Test
    public void parsersGiveMinusOneWithoutANumber() {
        assertEquals(-1, Utilities.tryParseInt(null));
        assertEquals(-1, Utilities.tryParseInt(""));
        assertEquals(-1, Utilities.tryParseInt("12a"));
        assertEquals(42, Utilities.tryParseInt(" 42 "));
        // "ff" in base 16 is 15 * 16 + 15 = 255.
        assertEquals(255, Utilities.tryParseInt("ff", 16));
        assertEquals(-1, Utilities.tryParseDouble(null), 0);
        assertEquals(-1, Utilities.tryParseDouble("abc"), 0);
        assertEquals(12.5, Utilities.tryParseDouble("12.5"), 0);
    }

    @Test
    public void utcNowIsNowInAnyTimeZone() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            // A zone hours away from UTC would turn a local-time mistake into an offset of hours,
            // far past the 2000 ms tolerance.
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Mexico_City"));
            assertEquals(System.currentTimeMillis(), general.DateTimeFunctions.GetUTCDateTimeAsDate().getTime(), 2000);
        } finally {
            // Restoring the zone keeps the changed default from reaching other tests in the same
            // JVM.
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bufferGivesTheNewestByIndexAndDeletesTheOldest() {
        CircularBuffer buffer = new CircularBuffer(3);
        buffer.insert("a");
        assertEquals("a", buffer.delete());
        buffer.insert("b");
        buffer.insert("c");
        assertEquals("c", buffer.get(0));
        assertEquals("b", buffer.get(1));
        // With capacity 3, the buffer holds b, c and d after this insert, so inserting e replaces
        // b; delete then gives c, the oldest left.
        buffer.insert("d");
        buffer.insert("e"); // over b
        assertEquals("c", buffer.delete());
        assertEquals("e", buffer.get(0));
        assertEquals("d", buffer.get(1));
    }

    @Test
    public void hexTextIsLowerCaseAndRoundTrips() {
        // Mixed-case input parses, and the output is lower case, so "00FF7f80" comes back as
        // "00ff7f80".
        byte[] bytes = Utilities.hexStringToByteArray("00FF7f80");
        assertEquals("00ff7f80", Utilities.byteArrayToHexString(bytes));
    }
}
