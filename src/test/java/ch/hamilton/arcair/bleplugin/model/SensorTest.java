/*
 * Tests Sensor without the plugin. Each test builds a Sensor on a main-looper handler and feeds it
 * one advertisement through its scan-data facade. It then connects it to a SensorStandIn or to a
 * device that never answers, and records the delegate's callbacks as strings. Replies are injected
 * straight into onCharacteristicChanged, and the main looper is idled by hand, so timeouts are
 * measured to the millisecond.
 */
package ch.hamilton.arcair.bleplugin.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import ch.hamilton.arcair.bleplugin.example.Calls;
import ch.hamilton.arcair.bleplugin.stubs.SensorStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sensor on its own, on the main looper: framing of production-data reads, the replies it refuses,
 * and its timeouts.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    private static final String LEGACY_40_MEASURING_POINT = "00063F61546B6E33202020202020202020202000";
    private static final String LEGACY_50_BLOCK_1 = "22000003B2FC0000000000303900000003000000";
    /**
     * The notifying characteristic that SensorStandIn offers; reply writes injected values into
     * it.
     */
    private static final UUID RX = UUID.fromString("AD18F102-4703-C3A0-824E-165A8A27EC01");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Records each callback as one string, with 0 as the code when error is null, so a test
     * compares the whole sequence at once.
     */
    private final SensorDelegate delegate = new SensorDelegate() {
        @Override
        public void hamiltonDeviceConnectionStateChanged(HamiltonDevice device, ConnectionState state) {
            events.add("state " + state);
        }

        @Override
        public void sensorRegisterWritten(Sensor sensor, int register, Error error) {
            events.add("written " + register + " " + (error == null ? 0 : error.code));
        }

        @Override
        public void sensorRegisterRead(Sensor sensor, int register, byte[] data, Error error) {
            events.add("read " + register + " " + Arrays.toString(data) + " " + (error == null ? 0 : error.code));
        }
    };
    private BluetoothAdapter adapter;
    private Sensor sensor;
    private BluetoothGatt gatt;

    @Before
    public void adapterOn() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private void advertised(BluetoothDevice device, String payload, int rssi) {
        // A new Sensor on every call; the payload and RSSI given here reach the facade as one
        // advertisement would.
        sensor = new Sensor(app, device, new Handler(Looper.getMainLooper()), delegate);
        sensor.getScanDataFacade().updateScanDataHandler(Calls.hexBytes(payload));
        sensor.getScanDataFacade().updateStrength(rssi);
    }

    private void connected(String payload) {
        SensorStandIn standIn = new SensorStandIn(adapter, "00:11:22:33:44:55", -60, List.of(Calls.hexBytes(payload)));
        advertised(standIn.device, payload, -60);
        sensor.connect();
        // Idling runs the connection accept that SensorStandIn posts on the main looper; only then
        // does the GATT object exist.
        shadowOf(Looper.getMainLooper()).idle();
        gatt = shadowOf(standIn.device).getBluetoothGatts().get(0);
        // Connection events are dropped so each test sees only what its own requests cause.
        events.clear();
    }

    /**
     * A reply that arrives before the stand-in's own.
     */
    private void reply(String hex) {
        // The payload is set on the characteristic and the two-argument onCharacteristicChanged is
        // called directly; idling then lets any posted handling finish before the test looks at
        // events.
        BluetoothGattCharacteristic rx = gatt.getServices().get(0).getCharacteristic(RX);
        rx.setValue(Calls.hexBytes(hex));
        sensor.onCharacteristicChanged(gatt, rx);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void productionDataFieldsAreShiftedOnArcWi3GAndSwapped() {
        connected(LEGACY_50_BLOCK_1);
        // 0x1000E is 65550, the register number reported back.
        sensor.readRegister(0x1000E, 0);
        // This is the request frame for the legacy BLE 5.0 sensor; the BLE 4.0 sensor below gets a
        // different last byte for the same register.
        assertArrayEquals(Calls.hexBytes("506A01"), shadowOf(gatt).getLatestWrittenBytes());
        reply("506A0112345678");
        // Trace: data bytes 0x12 0x34 0x56 0x78 come back as 52, 18, 120, 86, that is 0x34 0x12
        // 0x78 0x56, with each pair swapped.
        assertEquals(List.of("read 65550 [52, 18, 120, 86] 0"), events);
    }

    @Test
    public void productionDataOfOddLengthIsRefused() {
        connected(LEGACY_40_MEASURING_POINT);
        sensor.readRegister(0x1000E, 0);
        assertArrayEquals(Calls.hexBytes("506A07"), shadowOf(gatt).getLatestWrittenBytes());
        reply("506A07123456");
        // Three data bytes cannot be split into pairs, so the read fails with code 111 and no
        // data.
        assertEquals(List.of("read 65550 null 111"), events);
    }

    @Test
    public void exceptionRepliesWrongFunctionsAndShortRepliesFail() {
        connected(LEGACY_40_MEASURING_POINT);
        sensor.writeRegister(4096, new byte[]{1, 2});
        reply("300FFF0006");
        sensor.readRegister(4096, 1);
        reply("200FFF0006");
        sensor.readRegister(4096, 1);
        reply("200FFF0002");
        sensor.readRegister(4096, 1);
        reply("100FFF");
        sensor.writeRegister(4096, new byte[]{1, 2});
        reply("0001");
        // Trace: the replies starting 30 and 200FFF0006 give 130, the next two give 112, and the
        // two-byte reply gives 111 with register 0.
        assertEquals(List.of("written 4096 130", "read 4096 null 130", "read 4096 null 112", "read 4096 null 112",
                "written 0 111"), events);
    }

    @Test
    public void aRequestWithoutReplyTimesOut() {
        connected(LEGACY_40_MEASURING_POINT);
        // SensorStandIn answers only its read and write functions, and reply is not called, so no
        // answer comes.
        sensor.readRegister(0x10004, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1199));
        assertEquals(List.of(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The timeout falls at exactly 1200 ms and is reported with register 0 and code 151.
        assertEquals(List.of("read 0 null 151"), events);
    }

    private void connectWithoutAnswer(int rssi) {
        // This device has no SensorStandIn, so nothing accepts the connection.
        advertised(adapter.getRemoteDevice("00:11:22:33:44:66"), LEGACY_40_MEASURING_POINT, rssi);
        sensor.connect();
        // 11999 ms bring no event; the 12000th millisecond brings the failure of the retried
        // attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000 + 4999));
        assertEquals("the first timeout is retried silently", List.of(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    @Test
    public void aConnectionThatTimesOutTwiceFails() {
        connectWithoutAnswer(-85);
        // -85 gives state 1 and -86 gives 10, so the weak-signal state starts below -85.
        assertEquals(List.of("state 1"), events);
    }

    @Test
    public void aConnectionThatTimesOutTwiceOnAWeakSignalSaysSo() {
        connectWithoutAnswer(-86);
        assertEquals(List.of("state 10"), events);
    }
}
