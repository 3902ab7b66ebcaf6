/*
 * Checks the plugin's file actions against the app's files directory on Robolectric. Each
 * writeFile takes a numeric file type, a name and the bytes as a JSON array string, and the tests
 * inspect both the answers and the stored files. The expected folders and extensions come from
 * these assertions: type 2 goes to dat with .txt and type 177 to lic with .lic. The tests also
 * cover listing, deleting and refusing bad arguments.
 */
package ch.hamilton.arcair.bleplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FileJobsTest extends PluginTestBase {

    @Test
    public void writeFileStoresTheBytesUnderTheTypesFolder() throws Exception {
        run("writeFile [2,\"day\",\"[1,2,16]\"]");
        assertEquals(0, last("writeFile@1").getInt("result"));
        File stored = new File(calls.host.app.getFilesDir(), "dat/day.txt");
        assertArrayEquals(new byte[]{1, 2, 16}, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void getFileAttributesListsTheFilesOfAType() throws Exception {
        // Two files of type 3 and one of type 4 are written, so the type-3 listing should hold two
        // entries; each entry is itself a JSON string, hence new JSONObject over getString. The
        // listing is expected to put "A" first and "b" (size 3) second, though "b" was written
        // first.
        run("writeFile [3,\"b\",\"[1,2,3]\"]", "writeFile [3,\"A\",\"[1]\"]", "writeFile [4,\"c\",\"[1]\"]",
                "getFileAttributes [3]");
        JSONArray attributes = last("getFileAttributes@4").getJSONArray("attributes");
        assertEquals(2, attributes.length());
        JSONObject first = new JSONObject(attributes.getString(0));
        assertEquals("A", first.getString("name"));
        assertEquals(3, first.getInt("type"));
        assertEquals(3, new JSONObject(attributes.getString(1)).getInt("size"));
    }

    @Test
    public void readFileAnswersTheContent() throws Exception {
        run("writeFile [1,\"report\",\"[72,105,255]\"]", "readFile [1,\"report\"]");
        assertEquals("[72,105,255]", last("readFile@2").getString("encodedContent"));
    }

    @Test
    public void deleteFileRemovesIt() throws Exception {
        run("writeFile [1,\"report\",\"[1]\"]", "deleteFile [1,\"report\"]", "readFile [1,\"report\"]",
                "deleteFile [1,\"report\"]");
        assertEquals(0, last("deleteFile@2").getInt("result"));
        // After the delete, reading the same name expects 132, and a second delete of the now
        // missing name still expects 0.
        assertEquals(132, last("readFile@3").getInt("result"));
        assertEquals("a missing file counts as deleted", 0, last("deleteFile@4").getInt("result"));
    }

    @Test
    public void licenceFilesAreStoredEncryptedAndReadBackPlain() throws Exception {
        run("writeFile [177,\"key\",\"[1,2,16,32,64]\"]", "readFile [177,\"key\"]");
        // The stored licence file keeps the plain length of 5 bytes but must not equal the plain
        // bytes, while readFile returns the plain array.
        byte[] stored = Files.readAllBytes(new File(calls.host.app.getFilesDir(), "lic/key.lic").toPath());
        assertEquals(5, stored.length);
        assertFalse(java.util.Arrays.equals(new byte[]{1, 2, 16, 32, 64}, stored));
        assertEquals("[1,2,16,32,64]", last("readFile@2").getString("encodedContent"));
    }

    @Test
    public void fileTypeOutOfRangeUnknownOrMissingArguments() throws Exception {
        // Both out-of-range types, 256 and -1, expect 124. Type 8 expects a different code for
        // each action: 125 for listing, 132 for reading, 128 for writing and 129 for deleting.
        // Missing arguments expect 114, including writeFile [300], whose type is also out of
        // range.
        run("getFileAttributes [256]", "getFileAttributes [8]", "getFileAttributes []",
                "readFile [-1,\"x\"]", "readFile [8,\"x\"]", "writeFile [8,\"x\",\"[1]\"]", "deleteFile [8,\"x\"]",
                "writeFile [300]");
        assertEquals(124, last("getFileAttributes@1").getInt("result"));
        assertEquals(125, last("getFileAttributes@2").getInt("result"));
        assertEquals(114, last("getFileAttributes@3").getInt("result"));
        assertEquals(124, last("readFile@4").getInt("result"));
        assertEquals(132, last("readFile@5").getInt("result"));
        assertEquals(128, last("writeFile@6").getInt("result"));
        assertEquals(129, last("deleteFile@7").getInt("result"));
        assertEquals("a later parse failure wins over the range", 114, last("writeFile@8").getInt("result"));
    }

    @Test
    public void aPathOutsideTheTypesFolderIsRefused() throws Exception {
        // Each name climbs out with ../ segments, and each action expects the same code it gives
        // for type 8. The final check makes sure nothing landed in the dat folder.
        run("writeFile [1,\"../dat/x\",\"[1]\"]", "readFile [1,\"../../files/sta/x\"]", "deleteFile [1,\"../x\"]");
        assertEquals(128, last("writeFile@1").getInt("result"));
        assertEquals(132, last("readFile@2").getInt("result"));
        assertEquals(129, last("deleteFile@3").getInt("result"));
        assertFalse(new File(calls.host.app.getFilesDir(), "dat/x.txt").exists());
    }

    @Test
    public void byteArraysTravelAsBracketedDecimals() throws Exception {
        // An empty array and an array with a space after the comma are both refused with 127.
        // readFile@4 then returns the third write, whose bytes 128 and 255 come back as unsigned
        // decimals.
        run("writeFile [1,\"a\",\"[]\"]", "writeFile [1,\"a\",\"[1, 2]\"]",
                "writeFile [1,\"a\",\"[0,128,255]\"]", "readFile [1,\"a\"]");
        assertEquals(127, last("writeFile@1").getInt("result"));
        assertEquals(127, last("writeFile@2").getInt("result"));
        assertEquals("[0,128,255]", last("readFile@4").getString("encodedContent"));
    }
}
