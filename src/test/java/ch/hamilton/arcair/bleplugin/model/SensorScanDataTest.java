/*
 * Feeds SensorScanData raw advertisement payloads one at a time and checks when its scan data
 * counts as complete. The two legacy formats spread their data over four payloads, while the
 * extended format carries it in one. After resetScanDataReception, a sensor already seen needs
 * only one payload again. The last test also checks that a scan whose payload differs in the bytes
 * replaced for otherSerial still compares and hashes equal.
 */
package ch.hamilton.arcair.bleplugin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.hamilton.arcair.bleplugin.example.Calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorScanDataTest {
    /**
     * Four payloads per legacy format, in the order a sensor advertises them; index 0 is block or
     * register 1.
     */
    private static final String[] LEGACY_50 = {"22000003B2FC0000000000303900000003000000",
            "4354616E6B203220202020202020202020000000", "64000000000C40D000000241AC00000000000000",
            "8500000000000000000000000000000000000000"};
    private static final String[] LEGACY_40 = {"00063F61546B6E33202020202020202020202000",
            "00081F4870000000000000000000000000000000", "0008290C000040E0000000000000000000004160",
            "00096902000041B0000000000000C12000004302"};

    private final SensorScanData data = new SensorScanData("00:11:22:33:44:55");

    private void receive(String hex) {
        byte[] bytes = Calls.hexBytes(hex);
        // Each payload must pass the format check first, so a failure here points at the payload
        // and not at completion.
        assertTrue(SensorScanData.isValidSensorAdvertiserData(bytes));
        data.setAdvScanData(bytes);
    }

    @Test
    public void ble50LegacyFirstDiscoveryNeedsEveryBlockThenAnyOne() throws Exception {
        receive(LEGACY_50[2]);
        receive(LEGACY_50[3]);
        receive(LEGACY_50[0]);
        receive(LEGACY_50[1]);
        assertFalse("blocks 3 and 4 before block 1's channel mask do not count", data.getScanDataComplete());
        receive(LEGACY_50[2]);
        assertFalse(data.getScanDataComplete());
        receive(LEGACY_50[3]);
        // Trace: blocks 3, 4, 1, 2 leave it incomplete; 3 and 4 again, now after block 1, complete
        // it.
        assertTrue(data.getScanDataComplete());
        assertTrue(data.isArcWi3G());

        data.resetScanDataReception();
        assertFalse(data.getScanDataComplete());
        // After the reset any single block completes it, here block 2.
        receive(LEGACY_50[1]);
        assertTrue(data.getScanDataComplete());
    }

    @Test
    public void ble40LegacyNeedsEveryRegisterAndAChangedMeasuringPointResets() throws Exception {
        receive(LEGACY_40[0]);
        receive(LEGACY_40[2]);
        receive(LEGACY_40[1]);
        receive(LEGACY_40[2]);
        assertFalse(data.getScanDataComplete());
        receive(LEGACY_40[3]);
        // Registers 1, 3, 2, 3 are not enough; register 4 completes it.
        assertTrue(data.getScanDataComplete());
        assertFalse(data.isArcWi3G());
        assertTrue(data.getJson().contains("\"measuringPoint\":\"Tank 3\""));

        data.resetScanDataReception();
        receive(LEGACY_40[0]);
        assertTrue("after the first report one register counts", data.getScanDataComplete());
        receive(LEGACY_40[0].replace("6E33", "6E39"));
        assertFalse("another measuring point: another sensor", data.getScanDataComplete());
        assertTrue(data.getJson().contains("\"measuringPoint\":\"Tank 9\""));
    }

    @Test
    public void anExtendedPacketIsCompleteOnlyForAKnownReference() throws Exception {
        String extended = "01000003B2FC000000000030390054616E6B2031202020202020202020200000000000000001000000000000000000000000000000000000000200000000000000000000000340E800000000100041C8000000000004";
        // The reference bytes are replaced as in ScanTest's unknown sensor; the original packet
        // then completes the data in one step.
        receive(extended.replace("01000003B2FC", "010000000001"));
        assertFalse(data.getScanDataComplete());
        receive(extended);
        assertTrue(data.getScanDataComplete());
        assertEquals(2, data.measurements.size());

        SensorScanData otherSerial = new SensorScanData("00:11:22:33:44:55");
        otherSerial.setAdvScanData(Calls.hexBytes(extended.replace("30390054", "30400054")));
        // otherSerial gets its payload without the validity check and differs from data only in
        // the replaced bytes, yet equals it. Equal objects must hash alike, which the next line
        // checks.
        assertEquals(data, otherSerial);
        assertEquals("equal scans hash alike", data.hashCode(), otherSerial.hashCode());
    }
}
