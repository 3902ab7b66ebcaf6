/*
 * Base GATT client for one Bluetooth device: it drives the connection, a per-attempt timeout with
 * one automatic retry, and notification enabling, and reports each final outcome to the subclass's
 * delegate. A connect call resets the counters and starts an attempt. The attempt arms a delayed
 * runnable on the bleThread handler, and either a GATT state callback or that runnable ends in
 * disconnected, which closes the GATT handle and then either starts the single retry or signals a
 * ConnectionState. Subclasses supply the scan data (signal strength, advertising age), the
 * connected test and the delegate, and extend the GATT callbacks, which here only check that each
 * callback belongs to this device.
 */
package ch.hamilton.arcair.bleplugin.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import ch.hamilton.arcair.bleplugin.Helper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class HamiltonDevice extends BluetoothGattCallback {
    private static final String TAG = "HamiltonDevice";
    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns a characteristic's
     * notifications on or off at the peripheral.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Per-attempt timeouts are 7000 ms on the first try and 5000 ms on the retry. Either becomes
     * 3000 ms when fast timeout is on and the last advertisement is at least 5000 ms old.
     */
    private static final long INITIAL_CONNECTION_TIMEOUT_MS = 7_000;
    private static final long RETRY_CONNECTION_TIMEOUT_MS = 5_000;
    private static final long FAST_FAIL_TIMEOUT_MS = 3_000;
    private static final long ADV_DATA_DECLARED_OUTDATED_AFTER_MS = 5_000;
    /**
     * Failures with this status count toward the limit below only if the attempt lasted at least
     * MINIMAL_CONNECT_DURATION_MS. With a limit of one, the first slow failure ends the attempt,
     * and quicker ones reconnect at once.
     */
    private static final int GATT_DIRECT_CONNECT_TIMEOUT_STATUS = 133;
    private static final int CONNECT_TIMEOUT_DIRECT_TIMEOUTS_COUNT = 1;
    private static final int MINIMAL_CONNECT_DURATION_MS = 2000;

    protected final Context appContext;
    private final Set<BluetoothGattCharacteristic> notifiedCharacteristics;
    protected BluetoothGatt gatt;
    protected BluetoothDevice device;
    protected Handler bleThread;
    private boolean fastConnectTimeoutEnabled = true;
    private boolean deviceRecentlyAdvertised = true;

    /**
     * True while a timeout runnable is posted; it stops startConnectionTimeout from posting a
     * second one and lets a late runnable see that it was cancelled.
     */
    private boolean customTimeoutActive = false;
    /**
     * Set by the timeout runnable and read, then cleared, in disconnected, so the failure's cause
     * is known when the outcome is chosen.
     */
    private boolean connectionFailedDueToTimeout = false;
    private Runnable customTimeoutRunnable;
    protected OperationState operationState = OperationState.OperationStateReady;
    /**
     * Zero during a connect's first attempt; performSecondConnectAttempt and disconnect raise it,
     * and any non-zero value stops further automatic retries.
     */
    private int connectFailures;
    private long connectStartTime;
    private int directTimeoutCounter;


    public HamiltonDevice(Context context, BluetoothDevice device, Handler bleThread) {
        super();
        Helper.assertNotNull(context);
        Helper.assertNotNull(device);
        Helper.assertNotNull(bleThread);

        this.appContext = context;
        this.device = device;
        this.bleThread = bleThread;
        notifiedCharacteristics = new HashSet<>();
    }

    public void setEnableFastConnectTimeout(boolean enable) {
        fastConnectTimeoutEnabled = enable;
    }

    public OperationState getOperationState() {
        return operationState;
    }

    public abstract ScanData getScanData();

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        String address = device.getAddress();
        Helper.assertNotNull(address);
        return address;
    }

    public boolean isReady() {
        return isConnected() && operationState == OperationState.OperationStateReady;
    }

    public abstract boolean isConnected();

    public void connect() {
        // Both counters are reset, so each new connect gets its own retry and its own allowance of
        // direct-connect timeouts.
        directTimeoutCounter = 0;
        connectFailures = 0;
        // Sampled here, not in getConnectionTimeout, which disconnected also calls.
        checkDeviceRecentlyAdvertised();
        connectAttempt();
    }

    private void connectAttempt() {
        connectStartTime = System.nanoTime();
        startConnectionTimeout();

        gatt = device.connectGatt(appContext, false, this);
        // A null handle means no callback will come, so the timeout is dropped and
        // disconnected(false) handles the failure at once, which starts the retry on a first
        // attempt.
        if (gatt == null) {
            cancelConnectionTimeout();
            disconnected(false);
        }
    }

    private void startConnectionTimeout() {
        // Only one timeout may be pending; arming again while one is active is ignored, and the
        // pending one keeps its original length.
        if (customTimeoutActive)
            return;

        customTimeoutActive = true;

        final long connectionTimeout = getConnectionTimeout();

        customTimeoutRunnable = () -> {
            if (customTimeoutActive && gatt != null) {
                Log.d(TAG, "Connection timeout (" + connectionTimeout + "ms) for device: " + getAddress());

                customTimeoutActive = false;
                connectionFailedDueToTimeout = true;

                gatt.disconnect();
                gatt.close();
                gatt = null;

                disconnected(false);
            }
        };

        bleThread.postDelayed(customTimeoutRunnable, connectionTimeout);
    }

    private long getConnectionTimeout() {
        // Example: a first attempt with a fresh advertisement gets 7000 ms; after one failure
        // connectFailures is 1, which gives 5000 ms; with fast timeout on and an advertisement
        // 6000 ms old, both attempts get 3000 ms.
        final boolean isFirstConnectAttempt = (connectFailures == 0);

        if (fastConnectTimeoutEnabled && !deviceRecentlyAdvertised) {
            return FAST_FAIL_TIMEOUT_MS;
        }

        return  isFirstConnectAttempt ? INITIAL_CONNECTION_TIMEOUT_MS : RETRY_CONNECTION_TIMEOUT_MS;
    }

    private void cancelConnectionTimeout() {
        if (!customTimeoutActive)
            return;

        customTimeoutActive = false;
        if (customTimeoutRunnable != null) {
            bleThread.removeCallbacks(customTimeoutRunnable);
            customTimeoutRunnable = null;
        }
    }

    /**
     * Example: a reading of -80 dBm counts as weak for an ARCwi3G sensor (below -75) but not for
     * other sensors (not below -85).
     */
    private static int getWeakSensorSignalThreshold(boolean isArcWi3GSensor) {
        // ARCwi3G sensors use a stricter threshold than other sensors
        return isArcWi3GSensor ? -75 : -85;
    }

    private boolean isWeakSignalStrength() {
        int weakSignalThreshold = getWeakSensorSignalThreshold(getScanData().isArcWi3G());
        return getScanData().strength < weakSignalThreshold;
    }

    private void checkDeviceRecentlyAdvertised() {
        // The timestamp must use the elapsedRealtime clock; an advertisement 6000 ms old gives
        // false, one 4000 ms old gives true.
        long advDataAge = SystemClock.elapsedRealtime() - getScanData().lastAdvertisingDataReceivedTimestamp;
        deviceRecentlyAdvertised = advDataAge < ADV_DATA_DECLARED_OUTDATED_AFTER_MS;
    }

    public void disconnect() {
        cancelConnectionTimeout();

        final boolean wasConnected = isConnected();
        if (gatt != null) {
            gatt.disconnect();
            Log.i("BLEPlugin", "waiting for disconnected event:" + (wasConnected ? "yes" : "no"));
            // a connected device reports the disconnection via onConnectionStateChange
            if (wasConnected)
                return;
        }

        // Reached when nothing was connected. The outcome is handled at once, because no
        // state-change callback will follow, and a pending connect is not retried.
        connectFailures++;
        disconnected(wasConnected);
    }

    /**
     * Single point where an attempt or a link ends: it chooses the outcome, releases the handle,
     * then either retries once or tells the delegate.
     */
    protected void disconnected(boolean wasConnected) {
        cancelConnectionTimeout();

        // Kept for failures that are neither a timeout nor the end of an established link, such as
        // a null handle, a direct-connect timeout or a disconnect before connecting.
        ConnectionState connectionState = ConnectionState.ConnectFailed;

        if (wasConnected) {
            connectionState = ConnectionState.DisconnectedSuccessfully;
        } else if (connectionFailedDueToTimeout) {
            // log connection failure
            final long connectionTimeout = getConnectionTimeout();
            // Recomputed from the current counters, which still match the failed attempt because a
            // retry increments connectFailures only afterwards.
            final boolean isFastTimeout = connectionTimeout == FAST_FAIL_TIMEOUT_MS;
            final boolean weakSignalStrength = isWeakSignalStrength();

            Log.d(TAG, "Connection timeout (" + connectionTimeout + "ms) with signal strength: (" + getScanData().strength + "dBm) for device: " + getAddress());
            // A fast timeout is put down to a stale advertisement, not to the signal. Example: a
            // 5000 ms retry timeout at -90 dBm from a non-ARCwi3G sensor gives
            // ConnectFailedLowBleSignal.
            if (isFastTimeout || !weakSignalStrength)
                connectionState = ConnectionState.ConnectFailed;
            else
                connectionState = ConnectionState.ConnectFailedLowBleSignal;
        }

        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connectionFailedDueToTimeout = false;

        // On a connect's first failure the chosen outcome is dropped and one retry runs instead;
        // the delegate hears only the retry's result or the end of an established link.
        final boolean noRetryAlreadyAttempted = connectFailures == 0;
        if (!wasConnected && noRetryAlreadyAttempted) {
            performSecondConnectAttempt();
        } else {
            signalConnectionStateChanged(connectionState);
        }
    }

    private void performSecondConnectAttempt() {
        // Incrementing before connectAttempt makes the retry use the retry timeout and makes its
        // own failure be signalled, not retried.
        connectFailures++;
        directTimeoutCounter = 0;
        connectAttempt();
    }

    public boolean startNotificationsForCharacteristic(BluetoothGattCharacteristic characteristic) {
        Helper.assertNotNull(characteristic);
        Helper.assertNotNull("not connected", gatt);
        Helper.assertTrue(!notifiedCharacteristics.contains(characteristic));
        notifiedCharacteristics.add(characteristic);

        return setCharacteristicNotification(gatt, characteristic, true);
    }

    public boolean stopNotificationsForCharacteristic(BluetoothGattCharacteristic characteristic) {
        Helper.assertNotNull(characteristic);
        Helper.assertNotNull("not connected", gatt);
        Helper.assertTrue(notifiedCharacteristics.contains(characteristic));
        notifiedCharacteristics.remove(characteristic);

        return setCharacteristicNotification(gatt, characteristic, false);
    }

    private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean flag) {
        Helper.assertNotNull(gatt);
        Helper.assertNotNull(characteristic);

        gatt.setCharacteristicNotification(characteristic, flag);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        // Without the descriptor the peripheral cannot be told, so false is returned even though
        // local delivery was already switched.
        if (descriptor == null)
            return false;

        byte[] value = flag ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        descriptor.setValue(value);

        // True only means the write was started; its result arrives in onDescriptorWrite, where a
        // failure ends the connection.
        return gatt.writeDescriptor(descriptor);
    }

    protected abstract HamiltonDeviceDelegate getDelegate();

    protected void signalConnectionStateChanged(ConnectionState state) {
        HamiltonDeviceDelegate delegate = getDelegate();
        Helper.assertNotNull(delegate);

        delegate.hamiltonDeviceConnectionStateChanged(this, state);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Helper.assertNotNull(gatt);
        Helper.assertEqual(device.getAddress(), gatt.getDevice().getAddress());

        Log.i(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);

        if (status == GATT_DIRECT_CONNECT_TIMEOUT_STATUS) {
            Log.i(TAG, "direct connect timeout " + newState);
            cancelConnectionTimeout();
            gatt.close();

            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - connectStartTime);
            // Example: a failure after 500 ms leaves the counter at 0 and reconnects at once; one
            // after 2500 ms raises it to 1, reaches the limit and goes to disconnected, which
            // retries or reports.
            if (elapsedMs >= MINIMAL_CONNECT_DURATION_MS)
                directTimeoutCounter++;

            if (directTimeoutCounter >= CONNECT_TIMEOUT_DIRECT_TIMEOUTS_COUNT) {
                disconnected(false);
            } else {
                connectAttempt();
            }
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            cancelConnectionTimeout();
            // Reaching the connected state only stops the timeout; discovery must then start, and
            // its result comes in onServicesDiscovered.
            boolean success = gatt.discoverServices();
            Helper.assertTrue("service discovery start failed", success);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            cancelConnectionTimeout();
            // Whether this counts as the end of an established link depends on what the subclass's
            // isConnected reports when the callback arrives.
            disconnected(isConnected());
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Helper.assertNotNull(gatt);
        Helper.assertEqual(getAddress(), gatt.getDevice().getAddress());
        Helper.assertEqual(OperationState.OperationStateReady, operationState);

        if (status == BluetoothGatt.GATT_SUCCESS)
            return;

        // Success is a required initial step -> close the connection
        Log.e(TAG, "onServicesDiscovered not successful");
        // A failed discovery is reported directly rather than through disconnected, so no retry
        // follows.
        signalConnectionStateChanged(ConnectionState.ConnectFailed);
        gatt.close();
        this.gatt = null;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Helper.assertNotNull(gatt);
        Helper.assertEqual(getAddress(), gatt.getDevice().getAddress());
        Helper.assertEqual(OperationState.OperationStateReady, operationState);

        // A failed notification descriptor write is handled like a failed discovery: reported at
        // once, without retry.
        if (status == BluetoothGatt.GATT_SUCCESS)
            return;

        // Success is a required initial step -> close the connection
        Log.e(TAG, "onDescriptorWrite not successful");
        signalConnectionStateChanged(ConnectionState.ConnectFailed);
        gatt.close();
        this.gatt = null;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Helper.assertNotNull(gatt);
        Helper.assertEqual(getAddress(), gatt.getDevice().getAddress());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Helper.assertNotNull(gatt);
        Helper.assertEqual(getAddress(), gatt.getDevice().getAddress());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        Helper.assertNotNull(gatt);
        Helper.assertEqual(getAddress(), gatt.getDevice().getAddress());
    }

    public enum OperationState {
        OperationStateReady,
        OperationStateReading,
        OperationStateWriting
    }

}
