/*
 * Drives the plugin through scripted command lines passed to PluginTestBase's run and checks the
 * scan's answers. Each answer is filed under the command's name and its place within that run
 * call, as in startAdvertiserScan@4. The tests check which sensors and PCs the list holds, the
 * result codes the scan answers carry, and whether the native BLE scan still runs after stops,
 * permission grants and Bluetooth toggles. Two tests bypass the advertising sensors and push
 * hand-built advertisement records straight into the scanner's callbacks.
 */
package ch.hamilton.arcair.bleplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import ch.hamilton.arcair.bleplugin.example.Calls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ScanTest extends PluginTestBase {

    /**
     * Gathers the result field of every answer filed under callbackId, in the order answers
     * returns them.
     */
    private List<Integer> resultCodes(String callbackId) throws Exception {
        List<Integer> codes = new ArrayList<>();
        for (JSONObject answer : answers(callbackId)) {
            codes.add(answer.getInt("result"));
        }
        return codes;
    }

    @Test
    public void scanListsSensorsAndPcsUntilStopped() throws Exception {
        // The start is the fourth command of this call, hence the id startAdvertiserScan@4; the
        // list read below is the last answer after 3500 ms.
        run("grant", EXTENDED_SENSOR, PC, "startAdvertiserScan []", "wait 3500");
        JSONObject list = last("startAdvertiserScan@4");
        // Each entry of sensors and pcs is itself a JSON string, so it is parsed a second time.
        JSONObject sensor = new JSONObject(list.getJSONArray("sensors").getString(0));
        assertEquals("00:11:22:33:44:01", sensor.getString("btAddress"));
        assertEquals("pH", sensor.getString("sensorType"));
        assertEquals("TransferPC-7", new JSONObject(list.getJSONArray("pcs").getString(0)).getString("name"));

        run("stopAdvertiserScan []", "wait 7000");
        // The scan answered 1 and then 0, the 0 being the list read above. Stopping adds no
        // further answer to that id and turns the native scan off.
        assertEquals(List.of(1, 0), resultCodes("startAdvertiserScan@4"));
        assertEquals(false, nativeScanRuns());
    }

    @Test
    public void startStopStartAnswersAgain() throws Exception {
        // Counting the commands of this call puts the second start seventh; the first start's
        // answers are not looked at.
        run("grant", EXTENDED_SENSOR, "startAdvertiserScan []", "wait 3500", "stopAdvertiserScan []", "wait 4000",
                "startAdvertiserScan []", "wait 3500");
        // The restarted scan answers just as a first one does: 1, then 0.
        assertEquals(List.of(1, 0), resultCodes("startAdvertiserScan@7"));
    }

    @Test
    public void askingTheDeviceNameAfterAScanStartsNoScan() throws Exception {
        // The scan is stopped before the name is asked, so a native scan running at the end could
        // only have been started by getLocalDeviceName.
        run("grant", "startAdvertiserScan []", "wait 1000", "stopAdvertiserScan []", "getLocalDeviceName []",
                "wait 1000");
        assertEquals(0, last("getLocalDeviceName@5").getInt("result"));
        assertEquals(false, nativeScanRuns());
    }

    @Test
    public void withoutPermissionsTheScanAsksForThemAndStartsOnceGranted() throws Exception {
        // Without grant there is no answer at all in 4000 ms, and the native scanner stays off.
        run(EXTENDED_SENSOR, "startAdvertiserScan []", "wait 4000");
        assertEquals(List.of(), resultCodes("startAdvertiserScan@2"));
        assertEquals(false, nativeScanRuns());
        // Granting in a later call still answers under the earlier id @2, the start that waited
        // for the permissions.
        run("grant", "wait 3500");
        assertEquals(List.of(1, 0), resultCodes("startAdvertiserScan@2"));
    }

    @Test
    public void bluetoothOffStopsTheScanAndOnStartsItAgain() throws Exception {
        run("grant", EXTENDED_SENSOR, "startAdvertiserScan []", "wait 3500", "bluetooth off", "wait 4000",
                "bluetooth on", "wait 3500");
        // Trace: 1 and 0 from the first start, 2 when Bluetooth goes off, then 1 and 0 again once
        // it is back on. The native scan runs at the end without a new startAdvertiserScan.
        assertEquals(List.of(1, 0, 2, 1, 0), resultCodes("startAdvertiserScan@3"));
        assertEquals(true, nativeScanRuns());
    }

    @Test
    public void eachAdvertisementFormatComesOutRight() throws Exception {
        // Three sensors, one per advertisement format. 9500 ms instead of 3500 leaves time for the
        // legacy formats, which spread their data over several advertisements, as
        // SensorScanDataTest shows.
        run("grant", EXTENDED_SENSOR, LEGACY_50_SENSOR, LEGACY_40_SENSOR, "startAdvertiserScan []", "wait 9500");
        JSONArray sensors = last("startAdvertiserScan@5").getJSONArray("sensors");
        assertEquals(3, sensors.length());
        for (int i = 0; i < 3; i++) {
            JSONObject sensor = new JSONObject(sensors.getString(i));
            String measurements = sensor.getJSONArray("measurements").toString();
            // The assertions fix no order for the list, so each sensor is matched by its address;
            // the default case takes the remaining one.
            switch (sensor.getString("btAddress")) {
                case "00:11:22:33:44:01":
                    assertEquals("Tank 1", sensor.getString("measuringPoint"));
                    assertEquals("242428/0/12345", sensor.getString("rawReferenceNumber") + "/"
                            + sensor.getString("rawExtensionNumber") + "/" + sensor.getString("rawSerialNumber"));
                    assertEquals("[1,0,0,0]", sensor.getJSONArray("warningAct").toString());
                    assertEquals("[0,2,0,0]", sensor.getJSONArray("errorAct").toString());
                    assertEquals(-60, sensor.getInt("strength"));
                    assertEquals("[{\"channel\":1,\"value\":7.25,\"unit\":4096,\"min\":0,\"max\":0},"
                            + "{\"channel\":2,\"value\":25,\"unit\":4,\"min\":0,\"max\":0}]", measurements);
                    break;
                case "00:11:22:33:44:02":
                    assertEquals("Tank 2", sensor.getString("measuringPoint"));
                    assertEquals("pH", sensor.getString("sensorType"));
                    assertEquals("[{\"channel\":1,\"value\":6.5,\"unit\":4096,\"min\":0,\"max\":0},"
                            + "{\"channel\":2,\"value\":21.5,\"unit\":4,\"min\":0,\"max\":0}]", measurements);
                    break;
                default:
                    assertEquals("Tank 3", sensor.getString("measuringPoint"));
                    assertEquals("pH", sensor.getString("sensorType"));
                    // Only this sensor reports a nonzero min and max, and its second channel is 6
                    // rather than 2.
                    assertEquals("[{\"channel\":1,\"value\":7,\"unit\":4096,\"min\":0,\"max\":14},"
                            + "{\"channel\":6,\"value\":22,\"unit\":4,\"min\":-10,\"max\":130}]", measurements);
            }
        }
    }

    /**
     * Delivers one advertisement straight to the running scan.
     */
    private void advertise(String address, String hexRecord) {
        // Unlike DeviceStandIn's advertising, this ignores scan filters and hands the result to
        // every registered callback, with RSSI -50 and timestamp 0. Callback type 1 is
        // ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
        for (ScanCallback callback : shadowOf(calls.host.adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(calls.host.adapter.getRemoteDevice(address),
                    ScanRecord.parseFromBytes(Calls.hexBytes(hexRecord)), -50, 0));
        }
    }

    @Test
    public void pcsAreFoundByTheirServiceUuidInAnyListAndNamedByTheCompleteLocalName() throws Exception {
        // advertise reaches only callbacks registered at the moment it is called, so this start
        // must have registered one before the records below are sent.
        run("grant", "startAdvertiserScan []");
        // 128-bit list with 0xAD19 on the base UUID; the name ends at its first zero byte.
        advertise("00:00:00:00:00:01", "020106" + "1107FB349B5F800000800010000019AD0000" + "050941420000");
        // Incomplete 16-bit list with another UUID before 0xAD19.
        advertise("00:00:00:00:00:02", "020106" + "05020F1819AD" + "03094344");
        // Only a shortened name: the PC is not complete.
        advertise("00:00:00:00:00:03", "020106" + "030319AD" + "03084546");
        // The flags lack LE General Discoverable: ignored.
        advertise("00:00:00:00:00:04", "020104" + "030319AD" + "03094748");
        run("wait 3500");
        JSONArray pcs = last("startAdvertiserScan@2").getJSONArray("pcs");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pcs.length(); i++) {
            names.add(new JSONObject(pcs.getString(i)).getString("name"));
        }
        // Sorted in natural order because the list's order is not asserted. Only the first two
        // records qualify: the third lacks a complete name and the fourth lacks discoverability.
        names.sort(null);
        assertEquals(List.of("AB", "CD"), names);
    }

    @Test
    public void aSensorOfUnknownReferenceStaysOutOfTheList() throws Exception {
        // The extended sensor's payload with reference number 1 instead of 242428.
        String unknown = EXTENDED_SENSOR.replace("00:11:22:33:44:01", "00:11:22:33:44:09").replace("01000003B2FC", "010000000001");
        run("grant", unknown, PC, "startAdvertiserScan []", "wait 3500");
        JSONObject list = last("startAdvertiserScan@4");
        // The PC is still listed, which shows that the list answer arrived and that the empty
        // sensors array comes from the refused reference.
        assertEquals(0, list.getJSONArray("sensors").length());
        assertEquals(1, list.getJSONArray("pcs").length());
    }
}
