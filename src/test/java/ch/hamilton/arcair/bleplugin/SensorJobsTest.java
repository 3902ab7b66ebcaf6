/*
 * Exercises the sensor jobs through the same scripted runs: connecting and disconnecting while
 * registered for connection events, reading and writing registers by address, and the result codes
 * of refused requests. Every test scans first so that the sensor is known by its address. Most
 * tests then read either the connection states filed under the registration's id or the single
 * answer of a read or write; that id counts commands within the run call that issued it. A few
 * tests reach into the Robolectric shadows to check the exact bytes written to the GATT link.
 */
package ch.hamilton.arcair.bleplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class SensorJobsTest extends PluginTestBase {
    /**
     * JSON argument naming the BLE 4.0 sensor through the _btAddress key; ARC_WI_3G_SENSOR names
     * the extended-format sensor the same way.
     */
    private static final String SENSOR = "{\"_btAddress\":\"00:11:22:33:44:03\"}";
    private static final String ARC_WI_3G_SENSOR = "{\"_btAddress\":\"00:11:22:33:44:01\"}";

    /**
     * Scans until the BLE 4.0 sensor (not ArcWi 3G) is known, registers for connection events
     * (line 5) and connects to it.
     */
    private void connect(String sensorLine) throws Exception {
        // The address is the second space-separated token of the sensor line; 500 ms after
        // connectToSensor, the connected state has been reported.
        run("grant", sensorLine, "startAdvertiserScan []", "wait 6500", "registerForSensorConnectionEvents []",
                "connectToSensor [{\"_btAddress\":\"" + sensorLine.split(" ")[1] + "\"}]",
                "wait 500");
    }

    /**
     * Meaningful only after a run whose fifth command is the registration, as in connect.
     */
    private List<Integer> states() throws Exception {
        return states("registerForSensorConnectionEvents@5");
    }

    @Test
    public void connectAndDisconnectPauseAndResumeTheScan() throws Exception {
        connect(LEGACY_40_SENSOR);
        assertEquals(List.of(0), states());
        assertEquals("00:11:22:33:44:03",
                new JSONObject(last("registerForSensorConnectionEvents@5").getString("sensor")).getString("btAddress"));
        // While the sensor is connected the native scan is paused; after the disconnect, state 2,
        // it runs again.
        assertEquals(false, nativeScanRuns());
        run("disconnectFromSensor [" + SENSOR + "]", "wait 500");
        assertEquals(List.of(0, 2), states());
        assertEquals(true, nativeScanRuns());
    }

    @Test
    public void disconnectingAPendingConnectEndsItWithoutARetry() throws Exception {
        run("grant", LEGACY_40_SENSOR, "startAdvertiserScan []", "wait 6500", "registerForSensorConnectionEvents []");
        // The sensor no longer answers connection requests.
        ShadowBluetoothDevice device = shadowOf(calls.sensors.get("00:11:22:33:44:03").device);
        // Replacing the interceptor means connectGatt never gets its posted connection notice, so
        // the connect stays pending.
        device.setGattConnectionInterceptor(gatt -> { });
        // Over 8000 ms only state 1 is reported and the device holds a single GATT object, so no
        // retry followed the disconnect.
        run("connectToSensor [" + SENSOR + "]", "disconnectFromSensor [" + SENSOR + "]", "wait 8000");
        assertEquals(List.of(1), states());
        assertEquals(1, device.getBluetoothGatts().size());
    }

    @Test
    public void unknownAddressesAndMalformedArgumentsFailToConnectUntilUnregistered() throws Exception {
        connect(LEGACY_40_SENSOR);
        run("disconnectFromSensor [" + SENSOR + "]", "connectToSensor [{\"_btAddress\":\"00:00:00:00:00:99\"}]",
                "connectToSensor [{}]", "disconnectFromSensor [{}]", "unregisterFromSensorConnectionEvents []",
                "connectToSensor [{\"_btAddress\":\"00:00:00:00:00:99\"}]", "connectToSensor [" + SENSOR + "]");
        // Trace: 0 and 2 for the connect and disconnect, 1 each for the connects to the unknown
        // address and to the empty object, and then one 3, so neither connect after unregistering
        // reports a state.
        assertEquals(List.of(0, 2, 1, 1, 3), states());
    }

    @Test
    public void readFromSensorAnswersTheRegistersBytes() throws Exception {
        connect(LEGACY_40_SENSOR);
        run("readFromSensor [" + SENSOR + ",4096,2]", "wait 200");
        JSONObject answer = last("readFromSensor@1");
        assertEquals(0, answer.getInt("result"));
        assertEquals(4096, answer.getInt("regAddr"));
        // Nothing has been written yet, so the two registers read as four zero bytes.
        assertEquals("[0,0,0,0]", answer.getString("encodedRegContent"));
        assertEquals("00:11:22:33:44:03", new JSONObject(answer.getString("sensor")).getString("btAddress"));
    }

    @Test
    public void writeToSensorStoresWhatALaterReadReturns() throws Exception {
        connect(LEGACY_40_SENSOR);
        run("writeToSensor [" + SENSOR + ",4096,\"[1,2,3,4]\"]", "wait 200", "readFromSensor [" + SENSOR + ",4096,2]",
                "wait 200");
        assertEquals(0, last("writeToSensor@1").getInt("result"));
        assertEquals(4096, last("writeToSensor@1").getInt("regAddr"));
        // The two registers written and then read back give the same four bytes.
        assertEquals("[1,2,3,4]", last("readFromSensor@3").getString("encodedRegContent"));
    }

    @Test
    public void requestsAreFramedWithTheAddressLessOne() throws Exception {
        connect(LEGACY_40_SENSOR);
        BluetoothGatt gatt = shadowOf(calls.sensors.get("00:11:22:33:44:03").device).getBluetoothGatts().get(0);
        // Trace: 4096 less one is 4095, or 0x0FFF, framed after function 0x10 and followed by the
        // data bytes.
        run("writeToSensor [" + SENSOR + ",4096,\"[1,2]\"]");
        assertArrayEquals(new byte[]{0x10, 0x0F, (byte) 0xFF, 1, 2}, shadowOf(gatt).getLatestWrittenBytes());
        // The read frame is function 0x00, the same address, then the register count 3 as two
        // bytes.
        run("wait 200", "readFromSensor [" + SENSOR + ",4096,3]");
        assertArrayEquals(new byte[]{0x00, 0x0F, (byte) 0xFF, 0, 3}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void unitRegistersAreWidenedOnlyForSensorsThatAreNotArcWi3G() throws Exception {
        connect(LEGACY_40_SENSOR);
        run("writeToSensor [" + SENSOR + ",2090,\"[5,0,0,0]\"]", "wait 200", "readFromSensor [" + SENSOR + ",2090,2]",
                "wait 200");
        // On this BLE 4.0 sensor the two registers read back as seven bytes, not the four that
        // were written.
        assertEquals("[0,32,0,0,0,0,0]", last("readFromSensor@3").getString("encodedRegContent"));
    }

    @Test
    public void unitRegistersOfAnArcWi3GSensorComeAsTheyAre() throws Exception {
        connect(EXTENDED_SENSOR);
        run("writeToSensor [" + ARC_WI_3G_SENSOR + ",2090,\"[5,0,0,0]\"]", "wait 200",
                "readFromSensor [" + ARC_WI_3G_SENSOR + ",2090,2]",
                "wait 200");
        // The same write and read on the extended sensor return the bytes exactly as written.
        assertEquals("[5,0,0,0]", last("readFromSensor@3").getString("encodedRegContent"));
    }

    @Test
    public void aProductionDataFieldThatAnArcWi3GSensorLacksIsRefused() throws Exception {
        connect(EXTENDED_SENSOR);
        // 65548 is 0x1000C.
        run("readFromSensor [" + ARC_WI_3G_SENSOR + ",65548,1]");
        assertEquals(116, last("readFromSensor@1").getInt("result"));
    }

    @Test
    public void notConnectedMalformedOrUndecodableRequestsAreRefused() throws Exception {
        run("grant", LEGACY_40_SENSOR, "startAdvertiserScan []", "wait 6500", "readFromSensor [" + SENSOR + ",4096,2]",
                "writeToSensor [" + SENSOR + ",4096,\"[1]\"]", "readFromSensor [" + SENSOR + ",4096]",
                "writeToSensor [" + SENSOR + ",4096,\"[1,x]\"]", "readFromSensor [{\"_btAddress\":\"00:00:00:00:00:99\"},4096,2]");
        // Trace: commands 5 and 6 come before any connect, giving 108; 7 lacks the count and 8 has
        // a non-number byte, giving 114; 9 names an unknown address, giving 106.
        assertEquals(108, last("readFromSensor@5").getInt("result"));
        assertEquals(108, last("writeToSensor@6").getInt("result"));
        assertEquals(114, last("readFromSensor@7").getInt("result"));
        assertEquals(114, last("writeToSensor@8").getInt("result"));
        assertEquals(106, last("readFromSensor@9").getInt("result"));
    }
}
