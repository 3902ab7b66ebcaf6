/*
 * Converts between byte arrays and Java numbers and strings in big-endian order. Helpers swap the
 * bytes inside each 16-bit word, or swap the two words inside each 32-bit group, so register
 * contents can be reordered before or after conversion. Strings go through ISO-8859-1, which maps
 * each byte to exactly one character, so byte and character counts always match. The class also
 * resolves a sensor-type label from a reference number, optionally refined by an extension number.
 * It uses two read-only tables that the static initializer fills once when the class loads.
 */
package ch.hamilton.arcair.bleplugin;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Helper {

    /**
     * Maps a reference number on its own to its sensor-type label. It is filled in the static
     * block and consulted as the fallback in getSensorTypeFromReferenceNumber.
     */
    private static final Map<String, String> REFERENCE_NO_SENSOR_TYPE_MAP;

    /**
     * Maps keys of the form reference-extension, for example "238999-4188", to a sensor-type
     * label. It is checked before the reference-only table, so an extension can give a type to a
     * reference number that has no entry of its own.
     */
    private static final Map<String, String> SENSOR_TYPE_BY_REF_AND_EXT_MAP;

    private static final String DefaultStringEncodingCharset = "ISO-8859-1"; // default ASCII character set for Modbus communication

    private static final String MB_CDC_PMC1_NAME = "VCD";

    private static final String MB_CDO_PMC1_NAME = "TCD";

    private static final String MB_COO_PMC1_NAME = "CO2";

    /**
     * Swaps the two 16-bit halves of each 4-byte group and keeps the byte order inside each half,
     * so bytes A B C D become C D A B. The input length must be a multiple of 4; otherwise the
     * last loop pass indexes past the end and throws ArrayIndexOutOfBoundsException. An empty
     * array yields an empty result, and the input array is never written.
     */
    public static byte[] exchangeByteArrayPairwise(byte[] data) {
        assertNotNull(data);
        assertTrue(data.length >= 4);
        assertTrue((data.length % 4) == 0);

        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i+=4) {
            result[i] = data[i + 2];
            result[i + 1] = data[i + 3];
            result[i + 2] = data[i];
            result[i + 3] = data[i + 1];
        }
        assertNotNull(result);
        assertEqual(data.length, result.length);
        return result;
    }

    /**
     * Swaps the two bytes of each 16-bit word, so A B C D becomes B A D C. An odd length makes the
     * final pass read data[i + 1] past the end and throw ArrayIndexOutOfBoundsException. An empty
     * array yields an empty copy.
     */
    public static byte[] exchangeByteArrayOneByOne(byte[] data) {
        assertNotNull(data);
        assertTrue((data.length % 2) == 0);

        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i+=2) {
            result[i] = data[i + 1];
            result[i + 1] = data[i];
        }
        assertNotNull(result);
        assertEqual(data.length, result.length);
        return result;
    }

    /**
     * Reads the two bytes as a signed big-endian value, so {0xFF, 0xFE} gives -2 and {0x01, 0x00}
     * gives 256. Fewer than two bytes makes getShort throw BufferUnderflowException.
     */
    public static short byteArrayToShort(byte[] data) {
        assertNotNull(data);
        assertTrue(data.length == 2);

        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getShort();
    }

    /**
     * Does the same read as byteArrayToShort, then masks with 0xFFFF. The mask removes the sign
     * extension added when the short widens to int, so {0xFF, 0xFE} gives 65534 instead of -2.
     */
    public static int byteArrayToUShort(byte[] data) {
        assertNotNull(data);
        assertTrue(data.length == 2);

        final int result = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
        assertTrue((result >= 0) && (result <= 65535));
        return result;
    }

    /**
     * Reads four bytes as a signed big-endian int, so {0x80, 0x00, 0x00, 0x01} gives -2147483647.
     * Fewer than four bytes throws BufferUnderflowException.
     */
    public static int byteArrayToInt(byte[] data) {
        assertNotNull(data);
        assertTrue(data.length == 4);

        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Builds an unsigned big-endian value from 1 to 8 bytes. Each pass shifts the running total
     * left by one byte and ORs in the next byte, so {0x01, 0x02} gives 0x0102 = 258. Masking each
     * byte with 0xFF stops a negative byte from sign-extending over the higher bits. With all 8
     * bytes and a first byte of 0x80 or more, the top bit lands in the sign bit and the long comes
     * out negative. An empty array gives 0 because the loop never runs.
     */
    public static long byteArrayToUInt(byte[] data) {
        assertNotNull(data);
        assertTrue(data.length <= 8);
        assertTrue(data.length > 0);

        long result = 0L;
        for (int i = 0; i < data.length; i++) {
            result = (result << 8) | (data[i] & 0xFF);
        }
        return result;
    }

    /**
     * Interprets the four bytes as a big-endian IEEE 754 single, so {0x3F, 0x80, 0x00, 0x00} gives
     * 1.0f.
     */
    public static float byteArrayToFloat(byte[] data) {
        assertNotNull(data);
        assertTrue(data.length == 4);

        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getFloat();
    }

    /**
     * Decodes one character per byte with ISO-8859-1. Every byte value from 0 to 255 maps to the
     * character with the same code, so no byte is rejected or replaced and the string length
     * equals the array length.
     */
    public static String byteArrayToAsciiString(byte[] data) {
        assertNotNull(data);

        final String result = new String(data, Charset.forName(DefaultStringEncodingCharset));
        assertNotNull(result);
        assertEqual(data.length, result.length());
        return result;
    }

    /**
     * Swaps the bytes inside each 16-bit word before decoding, so bytes 'B' 'A' 'D' 'C' become
     * "ABCD". trim then removes leading and trailing characters at or below U+0020, which includes
     * NUL padding. The data length must be even, as exchangeByteArrayOneByOne requires.
     */
    public static String byteArrayFromModbusRegistersToAsciiString(byte[] data) {
        assertNotNull(data);
        final String result = byteArrayToAsciiString(exchangeByteArrayOneByOne(data)).trim();
        assertNotNull(result);
        return result;
    }

    /**
     * Narrows an unsigned value from 0 to 255 to a byte and keeps the bit pattern, so 200 becomes
     * -56; byteToUInt8 reverses this. A value outside that range keeps only its low 8 bits, so 256
     * becomes 0.
     */
    public static byte uint8ToByte(int value) {
        assertTrue((value >= 0) && (value <= 0xFF));
        return (byte)value;
    }

    /**
     * A newly allocated ByteBuffer already uses big-endian order, so putShort writes the high byte
     * first and 258 gives {0x01, 0x02}. The result is the buffer's backing array.
     */
    public static byte[] shortToByteArray(short value) {
        final ByteBuffer bytes = ByteBuffer.allocate(2);
        bytes.putShort(value);
        final byte[] result = bytes.order(ByteOrder.BIG_ENDIAN).array();
        assertNotNull(result);
        assertTrue(result.length == 2);
        return result;
    }

    /**
     * Accepts the unsigned range 0 to 65535. Casting to short keeps the low 16 bits, so 65535 is
     * stored as the short -1 and comes out as {0xFF, 0xFF}. This is the inverse of
     * byteArrayToUShort.
     */
    public static byte[] ushortToByteArray(int value) {
        assertTrue((value >= 0) && (value <= 65535));
        final ByteBuffer bytes = ByteBuffer.allocate(2);
        bytes.putShort((short) (value & 0xFFFF));
        final byte[] result = bytes.order(ByteOrder.BIG_ENDIAN).array();
        assertNotNull(result);
        assertEqual(result.length,2);
        return result;
    }

    /**
     * Writes the int high byte first, so 0x01020304 gives {0x01, 0x02, 0x03, 0x04}. This is the
     * inverse of byteArrayToInt.
     */
    public static byte[] intToByteArray(int value) {
        final ByteBuffer bytes = ByteBuffer.allocate(4);
        bytes.putInt(value);
        final byte[] result = bytes.order(ByteOrder.BIG_ENDIAN).array();
        assertNotNull(result);
        assertEqual(result.length,4);
        return result;
    }

    /**
     * Accepts 0 to 4294967295. The cast to int keeps the low 32 bits, so 3000000000L (0xB2D05E00)
     * is written as {0xB2, 0xD0, 0x5E, 0x00} even though it does not fit in a signed int. This is
     * the inverse of the 4-byte case of byteArrayToUInt.
     */
    public static byte[] uintToByteArray(long value) {
        assertTrue((value >= 0) && (value <= 4294967295L));
        final ByteBuffer bytes = ByteBuffer.allocate(4);
        bytes.putInt((int) (value & 0xFFFFFFFF));
        final byte[] result = bytes.order(ByteOrder.BIG_ENDIAN).array();
        assertNotNull(result);
        assertEqual(result.length,4);
        return result;
    }

    /**
     * Writes the IEEE 754 bits high byte first, so 1.0f becomes {0x3F, 0x80, 0x00, 0x00}. This is
     * the inverse of byteArrayToFloat.
     */
    public static byte[] floatToByteArray(float value) {
        final ByteBuffer bytes = ByteBuffer.allocate(4);
        bytes.putFloat(value);
        final byte[] result = bytes.order(ByteOrder.BIG_ENDIAN).array();
        assertNotNull(result);
        assertTrue(result.length == 4);
        return result;
    }

    /**
     * Encodes one byte per character with ISO-8859-1, so the result length equals the string
     * length. A character above U+00FF cannot be represented and is written as the charset's
     * replacement byte '?'.
     */
    public static byte[] asciiStringToByteArray(String data) {
        assertNotNull(data);
        final byte[] result;
        try {
            result = data.getBytes(DefaultStringEncodingCharset);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support ISO-8859-1, so this branch, which returns null, is
            // not expected to run.
            assertTrue(false);
            return null;
        }
        assertNotNull(result);
        assertEqual(data.length(), result.length);
        return result;
    }

    /**
     * Tries the composite key first when an extension is given, then falls back to the reference
     * number alone, and returns null when neither table has an entry. For example, ("238999",
     * "4188") gives "DO" from the composite table. ("10100623", "9999") misses the composite table
     * and gives "pH" from the reference table. ("238999", null) skips the composite table and
     * returns null, because "238999" has no entry of its own.
     */
    public static String getSensorTypeFromReferenceNumber(final String referenceNumber, final String extensionNumber) {
        String result = null;
        if ((null != extensionNumber) && !extensionNumber.isEmpty()) {
            // The "-" separator must match the format of the keys in
            // SENSOR_TYPE_BY_REF_AND_EXT_MAP.
            result = SENSOR_TYPE_BY_REF_AND_EXT_MAP.get(referenceNumber + "-" + extensionNumber);
        }
        // This is also reached when an extension is present but the composite key is unknown, so a
        // known reference number still resolves.
        if (null == result) {
            result = REFERENCE_NO_SENSOR_TYPE_MAP.get(referenceNumber);
        }
        return result;
    }

    /**
     * Treats the unsigned unit byte as a bit index and returns a mask with only that bit set, so
     * unit 5 gives 32 and unit 31 gives 2147483648. The shift is done on a long, so bit 31 stays
     * positive. Indices above 31 give 0, and that includes every negative byte, since those read
     * as 128 to 255.
     */
    public static long extendUnitByte(byte unit) {
        final int u8Unit = byteToUInt8(unit);
        assertTrue(u8Unit >= 0);
        return (u8Unit > 31) ? 0 : (1L << u8Unit);
    }

    /**
     * Masking with 0xFF undoes sign extension, so the byte -1 gives 255 and -56 gives 200. The
     * result is always between 0 and 255.
     */
    public static int byteToUInt8(byte value) {
        return (int)value & 0xFF;
    }

    public static void assertTrue(boolean condition) {}

    public static void assertTrue(String message, boolean condition) {}

    public static void assertNull(Object obj) {}

    public static void assertNotNull(Object obj) {}

    public static void assertNotNull(String message, Object obj) {}

    public static void assertEqual(Object obj1, Object obj2) {
        if ((obj1 == null) && (obj2 == null)) {
            return;
        }
        if (obj1 == null) {
            return;
        }
        if (obj1.equals(obj2)) {
            return;
        }
    }

    public static void assertEqual(int i1, int i2) {}

    static {
        // Both tables are built in mutable HashMaps and then wrapped read-only. The local maps are
        // not kept anywhere else, so neither table can change after class initialization. If a key
        // were put twice, the later value would replace the earlier one.
        final Map<String, String> referenceNoSensorTypeMap = new HashMap<>();
        referenceNoSensorTypeMap.put("242428", "pH");
        referenceNoSensorTypeMap.put("243632", "pH");
        referenceNoSensorTypeMap.put("238633", "pH");
        referenceNoSensorTypeMap.put("243233", "pH");
        referenceNoSensorTypeMap.put("10110152", "pH");
        referenceNoSensorTypeMap.put("10083604", "pH");
        referenceNoSensorTypeMap.put("10083606", "pH");
        referenceNoSensorTypeMap.put("10100623", "pH");
        referenceNoSensorTypeMap.put("10102721", "pH");
        referenceNoSensorTypeMap.put("10103573", "pH");
        referenceNoSensorTypeMap.put("10103579", "pH");
        referenceNoSensorTypeMap.put("10105342", "pH");
        referenceNoSensorTypeMap.put("10105343", "pH");
        referenceNoSensorTypeMap.put("10108078", "pH");
        referenceNoSensorTypeMap.put("10110209", "pH");
        referenceNoSensorTypeMap.put("10111960", "pH");
        referenceNoSensorTypeMap.put("10117345", "pH");
        referenceNoSensorTypeMap.put("10117346", "pH");
        referenceNoSensorTypeMap.put("10148943", "pH");
        referenceNoSensorTypeMap.put("10148944", "pH");
        referenceNoSensorTypeMap.put("10148946", "pH");
        referenceNoSensorTypeMap.put("10151798", "pH");
        referenceNoSensorTypeMap.put("10152142", "pH");
        referenceNoSensorTypeMap.put("10152705", "pH");
        referenceNoSensorTypeMap.put("10153245", "pH");
        referenceNoSensorTypeMap.put("10153246", "pH");
        referenceNoSensorTypeMap.put("10155171", "pH");
        referenceNoSensorTypeMap.put("10155445", "pH");
        referenceNoSensorTypeMap.put("10155870", "pH");
        referenceNoSensorTypeMap.put("10168509", "pH");
        referenceNoSensorTypeMap.put("10170476", "pH");
        referenceNoSensorTypeMap.put("10172971", "pH");
        referenceNoSensorTypeMap.put("10173266", "pH");
        referenceNoSensorTypeMap.put("10175854", "pH");
        referenceNoSensorTypeMap.put("10178437", "pH");
        referenceNoSensorTypeMap.put("10179740", "pH");
        referenceNoSensorTypeMap.put("10187551", "pH");
        referenceNoSensorTypeMap.put("10188014", "pH");
        referenceNoSensorTypeMap.put("10188214", "pH");
        referenceNoSensorTypeMap.put("10188685", "pH");
        referenceNoSensorTypeMap.put("10190470", "pH");
        referenceNoSensorTypeMap.put("10191643", "pH");
        referenceNoSensorTypeMap.put("10191653", "pH");
        referenceNoSensorTypeMap.put("10191655", "pH");
        referenceNoSensorTypeMap.put("10192425", "pH");
        referenceNoSensorTypeMap.put("10194040", "pH");
        referenceNoSensorTypeMap.put("10194071", "pH");
        referenceNoSensorTypeMap.put("10195826", "pH");
        referenceNoSensorTypeMap.put("10195837", "pH");
        referenceNoSensorTypeMap.put("243235", "pH");
        referenceNoSensorTypeMap.put("10205327", "pH");
        referenceNoSensorTypeMap.put("243060", "ORP");
        referenceNoSensorTypeMap.put("243061", "ORP");
        referenceNoSensorTypeMap.put("243062", "ORP");
        referenceNoSensorTypeMap.put("243063", "ORP");
        referenceNoSensorTypeMap.put("243050", "ORP");
        referenceNoSensorTypeMap.put("243051", "ORP");
        referenceNoSensorTypeMap.put("243052", "ORP");
        referenceNoSensorTypeMap.put("243053", "ORP");
        referenceNoSensorTypeMap.put("10148947", "ORP");
        referenceNoSensorTypeMap.put("10195098", "ORP");
        referenceNoSensorTypeMap.put("10199173", "ORP");
        referenceNoSensorTypeMap.put("243590", "Cond");
        referenceNoSensorTypeMap.put("10071707", "Cond");
        referenceNoSensorTypeMap.put("242730", "Cond");
        referenceNoSensorTypeMap.put("242720", "Cond");
        referenceNoSensorTypeMap.put("242159", "Cond");
        referenceNoSensorTypeMap.put("242160", "Cond");
        referenceNoSensorTypeMap.put("242161", "Cond");
        referenceNoSensorTypeMap.put("242162", "Cond");
        referenceNoSensorTypeMap.put("243579", "Cond");
        referenceNoSensorTypeMap.put("243578", "Cond");
        referenceNoSensorTypeMap.put("10168201", "Cond");
        referenceNoSensorTypeMap.put("10070218", "Cond");
        referenceNoSensorTypeMap.put("10074084", "Cond");
        referenceNoSensorTypeMap.put("10077848", "Cond");
        referenceNoSensorTypeMap.put("10082914", "Cond");
        referenceNoSensorTypeMap.put("10089708", "Cond");
        referenceNoSensorTypeMap.put("10107180", "Cond");
        referenceNoSensorTypeMap.put("10139978", "Cond");
        referenceNoSensorTypeMap.put("10144509", "Cond");
        referenceNoSensorTypeMap.put("10150330", "Cond");
        referenceNoSensorTypeMap.put("10152094", "Cond");
        referenceNoSensorTypeMap.put("10153244", "Cond");
        referenceNoSensorTypeMap.put("10155844", "Cond");
        referenceNoSensorTypeMap.put("10155848", "Cond");
        referenceNoSensorTypeMap.put("10155976", "Cond");
        referenceNoSensorTypeMap.put("10156805", "Cond");
        referenceNoSensorTypeMap.put("10157104", "Cond");
        referenceNoSensorTypeMap.put("10157105", "Cond");
        referenceNoSensorTypeMap.put("10157788", "Cond");
        referenceNoSensorTypeMap.put("10159354", "Cond");
        referenceNoSensorTypeMap.put("10159355", "Cond");
        referenceNoSensorTypeMap.put("10159356", "Cond");
        referenceNoSensorTypeMap.put("10159357", "Cond");
        referenceNoSensorTypeMap.put("10165973", "Cond");
        referenceNoSensorTypeMap.put("10166105", "Cond");
        referenceNoSensorTypeMap.put("10170055", "Cond");
        referenceNoSensorTypeMap.put("10172797", "Cond");
        referenceNoSensorTypeMap.put("10173236", "Cond");
        referenceNoSensorTypeMap.put("10176009", "Cond");
        referenceNoSensorTypeMap.put("10176202", "Cond");
        referenceNoSensorTypeMap.put("10176357", "Cond");
        referenceNoSensorTypeMap.put("10176400", "Cond");
        referenceNoSensorTypeMap.put("10178446", "Cond");
        referenceNoSensorTypeMap.put("10180213", "Cond");
        referenceNoSensorTypeMap.put("10184630", "Cond");
        referenceNoSensorTypeMap.put("10186620", "Cond");
        referenceNoSensorTypeMap.put("10187031", "Cond");
        referenceNoSensorTypeMap.put("10187033", "Cond");
        referenceNoSensorTypeMap.put("10187480", "Cond");
        referenceNoSensorTypeMap.put("10187805", "Cond");
        referenceNoSensorTypeMap.put("10194041", "Cond");
        referenceNoSensorTypeMap.put("10197165", "Cond");
        referenceNoSensorTypeMap.put("10199485", "Cond");
        referenceNoSensorTypeMap.put("243605", "Cond");
        referenceNoSensorTypeMap.put("243606", "Cond");
        referenceNoSensorTypeMap.put("243607", "Cond");
        referenceNoSensorTypeMap.put("243608", "Cond");
        referenceNoSensorTypeMap.put("243100", "DO");
        referenceNoSensorTypeMap.put("243101", "DO");
        referenceNoSensorTypeMap.put("243102", "DO");
        referenceNoSensorTypeMap.put("243103", "DO");
        referenceNoSensorTypeMap.put("243104", "DO");
        referenceNoSensorTypeMap.put("243115", "DO");
        referenceNoSensorTypeMap.put("243116", "DO");
        referenceNoSensorTypeMap.put("243110", "DO");
        referenceNoSensorTypeMap.put("243111", "DO");
        referenceNoSensorTypeMap.put("243140", "DO");
        referenceNoSensorTypeMap.put("10118255", "DO");
        referenceNoSensorTypeMap.put("10140046", "DO");
        referenceNoSensorTypeMap.put("10070760", "DO");
        referenceNoSensorTypeMap.put("10140043", "DO");
        referenceNoSensorTypeMap.put("10068709", "DO");
        referenceNoSensorTypeMap.put("10066566", "DO");
        referenceNoSensorTypeMap.put("10078255", "DO");
        referenceNoSensorTypeMap.put("10087920", "DO");
        referenceNoSensorTypeMap.put("10088245", "DO");
        referenceNoSensorTypeMap.put("10088246", "DO");
        referenceNoSensorTypeMap.put("10088247", "DO");
        referenceNoSensorTypeMap.put("10114436", "DO");
        referenceNoSensorTypeMap.put("237035", "DO");
        referenceNoSensorTypeMap.put("237036", "DO");
        referenceNoSensorTypeMap.put("242163", "DO");
        referenceNoSensorTypeMap.put("242164", "DO");
        referenceNoSensorTypeMap.put("242165", "DO");
        referenceNoSensorTypeMap.put("242166", "DO");
        referenceNoSensorTypeMap.put("243294", "DO");
        referenceNoSensorTypeMap.put("243474", "DO");
        referenceNoSensorTypeMap.put("243650", "DO");
        referenceNoSensorTypeMap.put("243666", "DO");
        referenceNoSensorTypeMap.put("10067114", "DO");
        referenceNoSensorTypeMap.put("10067115", "DO");
        referenceNoSensorTypeMap.put("10068452", "DO");
        referenceNoSensorTypeMap.put("10068453", "DO");
        referenceNoSensorTypeMap.put("10070647", "DO");
        referenceNoSensorTypeMap.put("10070649", "DO");
        referenceNoSensorTypeMap.put("10074927", "DO");
        referenceNoSensorTypeMap.put("10082213", "DO");
        referenceNoSensorTypeMap.put("10088271", "DO");
        referenceNoSensorTypeMap.put("10099160", "DO");
        referenceNoSensorTypeMap.put("10104896", "DO");
        referenceNoSensorTypeMap.put("10104989", "DO");
        referenceNoSensorTypeMap.put("10114188", "DO");
        referenceNoSensorTypeMap.put("10117828", "DO");
        referenceNoSensorTypeMap.put("10118253", "DO");
        referenceNoSensorTypeMap.put("10118576", "DO");
        referenceNoSensorTypeMap.put("10120117", "DO");
        referenceNoSensorTypeMap.put("10120122", "DO");
        referenceNoSensorTypeMap.put("10120686", "DO");
        referenceNoSensorTypeMap.put("10142059", "DO");
        referenceNoSensorTypeMap.put("10147717", "DO");
        referenceNoSensorTypeMap.put("10147720", "DO");
        referenceNoSensorTypeMap.put("10149429", "DO");
        referenceNoSensorTypeMap.put("10150167", "DO");
        referenceNoSensorTypeMap.put("10150168", "DO");
        referenceNoSensorTypeMap.put("10150326", "DO");
        referenceNoSensorTypeMap.put("10154329", "DO");
        referenceNoSensorTypeMap.put("10155808", "DO");
        referenceNoSensorTypeMap.put("10156069", "DO");
        referenceNoSensorTypeMap.put("10161689", "DO");
        referenceNoSensorTypeMap.put("10162324", "DO");
        referenceNoSensorTypeMap.put("10171541", "DO");
        referenceNoSensorTypeMap.put("10180027", "DO");
        referenceNoSensorTypeMap.put("10180030", "DO");
        referenceNoSensorTypeMap.put("10193102", "DO");
        referenceNoSensorTypeMap.put("243182", "DO");
        referenceNoSensorTypeMap.put("243300", "DO");
        referenceNoSensorTypeMap.put("243400", "DO");
        referenceNoSensorTypeMap.put("243401", "DO");
        referenceNoSensorTypeMap.put("243402", "DO");
        referenceNoSensorTypeMap.put("243403", "DO");
        referenceNoSensorTypeMap.put("243420", "DO");
        referenceNoSensorTypeMap.put("243421", "DO");
        referenceNoSensorTypeMap.put("243422", "DO");
        referenceNoSensorTypeMap.put("243423", "DO");
        referenceNoSensorTypeMap.put("243560", "DO");
        referenceNoSensorTypeMap.put("243561", "DO");
        referenceNoSensorTypeMap.put("243667", "DO");
        referenceNoSensorTypeMap.put("243902", "DO");
        referenceNoSensorTypeMap.put("243924", "DO");
        referenceNoSensorTypeMap.put("243950", "VCD");
        referenceNoSensorTypeMap.put("10073158", "VCD");
        referenceNoSensorTypeMap.put("10087686", "VCD");
        referenceNoSensorTypeMap.put("10147530", "VCD");
        referenceNoSensorTypeMap.put("10163717", "VCD");
        referenceNoSensorTypeMap.put("10163719", "VCD");
        referenceNoSensorTypeMap.put("10163721", "VCD");
        referenceNoSensorTypeMap.put("243951", "VCD");
        referenceNoSensorTypeMap.put("10064919", "TCD");
        referenceNoSensorTypeMap.put("10087810", "CO2");
        referenceNoSensorTypeMap.put("10179366", "CO2");
        referenceNoSensorTypeMap.put("10182173", "CO2");
        referenceNoSensorTypeMap.put("10182175", "CO2");
        referenceNoSensorTypeMap.put("10184106", "GLC");
        referenceNoSensorTypeMap.put("10170751", "pH");

        // The map is wrapped only after every put, so lookups always see the complete table. Any
        // attempt to modify it through this field throws UnsupportedOperationException.
        REFERENCE_NO_SENSOR_TYPE_MAP = Collections.unmodifiableMap(referenceNoSensorTypeMap);

        // Keys must follow the "reference-extension" form that getSensorTypeFromReferenceNumber
        // builds. All entries but one share reference 238999 and differ only by extension.
        final Map<String, String> sensorTypeByRefAndExtMap = new HashMap<>();
        sensorTypeByRefAndExtMap.put("238999-3373", "Cond");
        sensorTypeByRefAndExtMap.put("238999-3374", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4081", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4254", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4342", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4350", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4353", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4389", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4584", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4848", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4915", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5003", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5048", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5072", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5161", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5237", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5258", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5294", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5295", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5300", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5336", "Cond");
        sensorTypeByRefAndExtMap.put("238999-5337", "Cond");
        sensorTypeByRefAndExtMap.put("238999-4188", "DO");
        sensorTypeByRefAndExtMap.put("238999-4195", "DO");
        sensorTypeByRefAndExtMap.put("238999-4302", "DO");
        sensorTypeByRefAndExtMap.put("238999-4511", "DO");
        sensorTypeByRefAndExtMap.put("238999-5100", "DO");
        sensorTypeByRefAndExtMap.put("238999-5132", "DO");
        sensorTypeByRefAndExtMap.put("238999-5200", "DO");
        sensorTypeByRefAndExtMap.put("238999-5308", "DO");
        sensorTypeByRefAndExtMap.put("238999-5351", "DO");
        sensorTypeByRefAndExtMap.put("238999-5373", "DO");
        sensorTypeByRefAndExtMap.put("238999-5396", "DO");
        sensorTypeByRefAndExtMap.put("238999-5405", "DO");
        sensorTypeByRefAndExtMap.put("10100622-2313", "pH");
        sensorTypeByRefAndExtMap.put("238999-4239", "pH");
        sensorTypeByRefAndExtMap.put("238999-4402", "pH");
        sensorTypeByRefAndExtMap.put("238999-4479", "pH");
        sensorTypeByRefAndExtMap.put("238999-4490", "pH");
        sensorTypeByRefAndExtMap.put("238999-4536", "pH");
        sensorTypeByRefAndExtMap.put("238999-4808", "pH");
        sensorTypeByRefAndExtMap.put("238999-4831", "pH");
        sensorTypeByRefAndExtMap.put("238999-4919", "pH");
        sensorTypeByRefAndExtMap.put("238999-4939", "pH");
        sensorTypeByRefAndExtMap.put("238999-5236", "pH");
        sensorTypeByRefAndExtMap.put("238999-5241", "pH");
        sensorTypeByRefAndExtMap.put("238999-5404", "pH");
        sensorTypeByRefAndExtMap.put("238999-4421", "ORP");

        // Like the reference table, this map is read-only from here on, and modifying it through
        // the field throws UnsupportedOperationException.
        SENSOR_TYPE_BY_REF_AND_EXT_MAP = Collections.unmodifiableMap(sensorTypeByRefAndExtMap);
    }
}
