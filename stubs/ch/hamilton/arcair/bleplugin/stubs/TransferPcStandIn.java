package ch.hamilton.arcair.bleplugin.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Transfer PC, not the PC itself. It advertises the 16-bit service UUID 0xAD19 and
 * its complete local name. Connected, it offers the transfer service, keeps each value written to
 * TX and sends on RX what it is told to send.
 */
public class TransferPcStandIn extends DeviceStandIn {
    private static final UUID SERVICE = UUID.fromString("0000AD19-0000-1000-8000-00805f9b34fb");
    private static final UUID TX = UUID.fromString("AD19FFF2-4703-C3A0-824E-165A8A27EC01");
    private static final UUID RX = UUID.fromString("AD19FFF1-4703-C3A0-824E-165A8A27EC01");

    private final String name;
    public final List<byte[]> received = new ArrayList<>();
    /**
     * What TX offers: write without response unless set otherwise before connecting.
     */
    public int txProperties = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    public TransferPcStandIn(BluetoothAdapter adapter, String address, int rssi, String name) {
        super(adapter, address, rssi);
        this.name = name;
    }

    @Override
    protected void advertisementData(ByteArrayOutputStream record) {
        byte[] name = this.name.getBytes(StandardCharsets.UTF_8);
        record.write(new byte[]{3, 0x03, 0x19, (byte) 0xAD}, 0, 4); // complete list of 16-bit UUIDs
        record.write(1 + name.length);
        record.write(0x09); // complete local name
        record.write(name, 0, name.length);
    }

    @Override
    protected BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = characteristic(service, TX, txProperties, false);
        rx = characteristic(service, RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        return service;
    }

    @Override
    protected void received(byte[] value) {
        received.add(value);
    }

    public void send(byte[] data) {
        notifyPhone(data);
    }
}
