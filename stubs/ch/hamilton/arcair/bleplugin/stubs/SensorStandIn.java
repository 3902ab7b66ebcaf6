package ch.hamilton.arcair.bleplugin.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a sensor, not the sensor itself. It advertises its payloads in turn, one an
 * advertisement, as service data for UUID 0x180A. Connected, it offers the sensor service and
 * answers the requests written to TX from a memory of 16-bit registers, which reads zero where
 * nothing was written: a read (function 0x00, address less one, register count) with the same
 * function and address followed by the registers' bytes, a write (function 0x10, address less
 * one, data) by storing the data and echoing function and address. It answers with an RX
 * notification; other requests get no answer.
 */
public class SensorStandIn extends DeviceStandIn {
    private static final UUID SERVICE = UUID.fromString("AD18F000-4703-C3A0-824E-165A8A27EC01");
    private static final UUID TX = UUID.fromString("AD18F101-4703-C3A0-824E-165A8A27EC01");
    private static final UUID RX = UUID.fromString("AD18F102-4703-C3A0-824E-165A8A27EC01");
    private static final int READ = 0x00;
    private static final int WRITE = 0x10;

    private final List<byte[]> payloads;
    private int nextPayload;
    /**
     * Register memory, byte by byte: register r holds the bytes 2r and 2r + 1.
     */
    private final Map<Integer, Byte> memory = new HashMap<>();

    public SensorStandIn(BluetoothAdapter adapter, String address, int rssi, List<byte[]> payloads) {
        super(adapter, address, rssi);
        this.payloads = payloads;
    }

    @Override
    protected void advertisementData(ByteArrayOutputStream record) {
        byte[] payload = payloads.get(nextPayload);
        nextPayload = (nextPayload + 1) % payloads.size();
        record.write(3 + payload.length);
        record.write(0x16); // service data, 16-bit UUID
        record.write(0x0A);
        record.write(0x18);
        record.write(payload, 0, payload.length);
    }

    @Override
    protected BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = characteristic(service, TX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        rx = characteristic(service, RX, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        rx.setValue(new byte[0]);
        return service;
    }

    @Override
    protected void received(byte[] request) {
        if (request.length < 3) {
            return;
        }
        int function = request[0] & 0xFF;
        int register = (((request[1] & 0xFF) << 8) | (request[2] & 0xFF)) + 1;
        byte[] header = Arrays.copyOf(request, 3);
        if (function == READ && request.length == 5) {
            int count = ((request[3] & 0xFF) << 8) | (request[4] & 0xFF);
            byte[] reply = Arrays.copyOf(header, 3 + 2 * count);
            for (int i = 0; i < 2 * count; i++) {
                reply[3 + i] = memory.getOrDefault(2 * register + i, (byte) 0);
            }
            notifyPhone(reply);
        } else if (function == WRITE) {
            for (int i = 3; i < request.length; i++) {
                memory.put(2 * register + i - 3, request[i]);
            }
            notifyPhone(header);
        }
    }
}
