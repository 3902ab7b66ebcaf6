/*
 * Unlike a real peripheral, it advertises exactly every 1000 ms on the main looper with a fixed
 * RSSI and always the same flags, and it checks each active scan's filters itself. It accepts a
 * connection through a task posted on the calling thread's looper, which installs the service and
 * forwards the GATT callbacks to the plugin. Writes to TX reach received only after the plugin's
 * onCharacteristicWrite, and only while the link is open.
 */
package ch.hamilton.arcair.bleplugin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a BLE device in range of the phone, built on Robolectric's Bluetooth shadows; not
 * the device itself. While in range it advertises about once a second to the phone's running
 * scans, and it accepts a GATT connection after connectGatt has returned. Subclasses say what they
 * advertise, which service they offer and what they do with the bytes written to them.
 */
public abstract class DeviceStandIn {
    private static final UUID NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 1000;

    private final String address;
    private final int rssi;
    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            advertise();
            air.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };
    protected BluetoothGattCharacteristic tx;
    protected BluetoothGattCharacteristic rx;
    private BluetoothGatt gatt;
    private BluetoothGattCallback plugin;
    private Handler link;

    protected DeviceStandIn(BluetoothAdapter adapter, String address, int rssi) {
        this.adapter = adapter;
        this.address = address;
        this.rssi = rssi;
        this.device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * The AD structures after the flags.
     */
    protected abstract void advertisementData(ByteArrayOutputStream record);

    /**
     * Called with each value that the phone writes to TX.
     */
    protected abstract void received(byte[] value);

    public void comeIntoRange() {
        air.post(advertising);
    }

    /**
     * Sends one advertisement to each running scan whose filters let it through.
     */
    private void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3); // flags: LE General Discoverable, no BR/EDR
        advertisementData(record);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            if (callback != null && passes) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    protected static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid,
                                                                int properties, boolean notifies) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * The service with tx and rx, made anew for each connection.
     */
    protected abstract BluetoothGattService service();

    private void accept(BluetoothGatt gatt) {
        this.link = new Handler(Looper.myLooper());
        link.post(() -> {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            plugin = shadow.getGattCallback();
            shadow.addDiscoverableService(service());
            shadow.allowCharacteristicNotification(rx);
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    plugin.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    plugin.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                    plugin.onCharacteristicRead(g, c, value, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    plugin.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    plugin.onCharacteristicWrite(g, c, status);
                    if (c == tx && isConnected()) {
                        received(c.getValue().clone());
                    }
                }
            });
            shadow.notifyConnection(address);
        });
    }

    private boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /**
     * Sends value to the phone as an RX notification, on the link's thread, if still connected.
     */
    protected void notifyPhone(byte[] value) {
        if (link == null) {
            return;
        }
        link.post(() -> {
            if (isConnected()) {
                rx.setValue(value);
                plugin.onCharacteristicChanged(gatt, rx, value);
            }
        });
    }

    /**
     * The device drops the link.
     */
    public void dropLink() {
        link.post(() -> shadowOf(gatt).notifyDisconnection(address));
    }
}
