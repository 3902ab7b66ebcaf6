/*
 * Drives one sensor over Bluetooth LE GATT, turning register reads and writes into short request
 * frames and routing the replies back to a SensorDelegate. After service discovery it picks a
 * transmit/receive characteristic pair, does a dummy read of the receive characteristic when the
 * device is not bonded, and then either enables notifications or reports the connection as ready.
 * A request is written to the transmit characteristic. The answer arrives as a notification
 * guarded by a timeout or, without notifications, by a delayed read of the receive characteristic.
 * The shared operationState field tells every callback which delegate method an answer or failure
 * belongs to, and it is set back to ready before the reply or failure of a sent request is
 * signalled.
 */
package ch.hamilton.arcair.bleplugin.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import ch.hamilton.arcair.bleplugin.ErrorCodes;
import ch.hamilton.arcair.bleplugin.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The GATT handles below are found during discovery, cleared on disconnect, and all needed by
 * isConnected.
 */
public class Sensor extends HamiltonDevice {

    private static final String TAG = "Sensor";
    /**
     * Upper bound for 16-bit register addresses and counts; production-data addresses lie above
     * it, from HAMILTON_SENSORS_ARC_WI_PRODUCTION_DATA_OFFSET on.
     */
    private static final int UINT16_MAX = 65535;

    /**
     * First byte of each request and reply frame. The exception codes come back in place of read
     * or write when the sensor refuses a request, and only exception code 0x06 in byte 4 is mapped
     * to a sensor-locked error.
     */
    private static final int HAMILTON_SENSORS_FUNCTION_CODE_READ = 0x00;
    private static final int HAMILTON_SENSORS_FUNCTION_CODE_WRITE = 0x10;
    private static final int HAMILTON_SENSORS_FUNCTION_CODE_READ_EXCEPTION = 0x20;
    private static final int HAMILTON_SENSORS_FUNCTION_CODE_WRITE_EXCEPTION = 0x30;

    /**
     * Production data is read with its own function code, plus a command byte and a one-byte field
     * number in place of a register address.
     */
    private static final int HAMILTON_SENSORS_FUNCTION_CODE_READ_PRODUCTION_DATA = 0x50;
    private static final int HAMILTON_SENSORS_COMMAND_CODE_PRODUCTION_DATA = 0x6a;
    /**
     * Addresses from this offset up map to production-data fields, two addresses per field: field
     * n sits at 0x10000 + 2n.
     */
    private static final int HAMILTON_SENSORS_ARC_WI_PRODUCTION_DATA_OFFSET = 0x10000;
    private static final int HAMILTON_SENSORS_MODBUS_EXCEPTION_CODE_SENSOR_LOCKED = 0x06;

    /**
     * Delays between a completed request write and the read of the receive characteristic when
     * notifications are not used; writes to CALIBRATION_COMMAND_REGISTERS get the longer one.
     */
    private static final long HAMILTON_SENSORS_MODBUS_DEFAULT_WAIT_AFTER_WRITING_BEFORE_READING_MS = 60;
    private static final long HAMILTON_SENSORS_MODBUS_WAIT_AFTER_WRITING_CALIBRATION_COMMAND_BEFORE_READING_MS = 240;

    /**
     * All three are true, so getSupportedBluetoothFeatures returns three entries.
     */
    private static final boolean HAMILTON_SENSORS_ALLOW_UNENCRYPTION = true;
    private static final boolean HAMILTON_SENSORS_ALLOW_BLE_40_ENCRYPTION = true;
    private static final boolean HAMILTON_SENSORS_ALLOW_BLE_50_ENCRYPTION = true;

    /**
     * With notifications in use, a reply must arrive within this many milliseconds of a successful
     * request write, or notificationTimeout fails the operation.
     */
    private static final boolean HAMILTON_SENSORS_USE_NOTIFICATIONS = true;
    private static final boolean HAMILTON_SENSORS_ENABLE_BONDING_WORKAROUND = true;
    private static final long HAMILTON_SENSORS_NOTIFICATION_TIMEOUT_MS = 1200;

    /**
     * The SEC pair is searched before the plain pair during discovery; 0x2902 is the client
     * characteristic configuration descriptor written to turn notifications on.
     */
    private static final UUID SENSOR_SERVICE_UUID = UUID.fromString("AD18F000-4703-C3A0-824E-165A8A27EC01");
    private static final UUID SENSOR_TX_CHARACTERISTIC_UUID = UUID.fromString("AD18F101-4703-C3A0-824E-165A8A27EC01");
    private static final UUID SENSOR_RX_CHARACTERISTIC_UUID = UUID.fromString("AD18F102-4703-C3A0-824E-165A8A27EC01");
    private static final UUID SENSOR_TX_SEC_CHARACTERISTIC_UUID = UUID.fromString("AD18F103-4703-C3A0-824E-165A8A27EC01");
    private static final UUID SENSOR_RX_SEC_CHARACTERISTIC_UUID = UUID.fromString("AD18F104-4703-C3A0-824E-165A8A27EC01");
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A write to one of these registers waits
     * HAMILTON_SENSORS_MODBUS_WAIT_AFTER_WRITING_CALIBRATION_COMMAND_BEFORE_READING_MS before the
     * reply is read.
     */
    private static final int[] CALIBRATION_COMMAND_REGISTERS = {5162, 5194, 10298, 10314, 11034, 11754, 12474, 13194};

    /**
     * Matches advertisements that carry service data for the 0x180A UUID; the empty data and mask
     * put no condition on its bytes.
     */
    public static final ScanFilter SensorScanFilter = new ScanFilter.Builder()
            .setServiceData(ParcelUuid.fromString("0000180A-0000-1000-8000-00805F9B34FB"), new byte[]{}, new byte[]{})
            .build();

    /**
     * Set in onServicesDiscovered and cleared in disconnected; when discovery succeeds, tx and rx
     * come either both from the SEC pair or both from the plain pair.
     */
    private BluetoothGattService sensorService;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;
    private final SensorScanDataFacade scanDataFacade;
    /**
     * Until this is set, any read result is taken as the end of the dummy read, not as a register
     * reply.
     */
    private boolean dummyReadCompleted;

    /**
     * supportsNotifications is decided from characteristic properties in onDummyReadCompleted, and
     * notificationsEnabled is set once the rx descriptor write completes.
     * notificationTimeoutActive keeps the timeout from being posted twice and makes a run that
     * lost the race to a reply do nothing.
     */
    private boolean supportsNotifications = false;
    private boolean notificationsEnabled;
    private boolean notificationTimeoutActive = false;
    /**
     * Posted on bleThread; fails whichever operation is pending with a timeout error reported
     * against address 0.
     */
    private Runnable notificationTimeout = new Runnable() {
        @Override
        public void run() {
            if (!notificationTimeoutActive) {
                return;
            }
            notificationTimeoutActive = false;
            Error error = new Error(ErrorCodes.ERROR_CODE_NOTIFICATION_TIMEOUT);
            switch (operationState) {
                case OperationStateReading:
                    operationState = OperationState.OperationStateReady;
                    Log.i(TAG, "timeout while receiving notification");
                    signalRegisterRead(0, null, error);
                    break;
                case OperationStateWriting:
                    operationState = OperationState.OperationStateReady;
                    Log.i(TAG, "timeout while receiving notification");
                    signalRegisterWritten(0, error);
            }
        }
    };

    /**
     * Address of the last sent request, used only to pick the longer wait after calibration
     * writes.
     */
    private int lastOperationRegAddr;
    /**
     * Receives every register result and error; the constructor requires it to be non-null.
     */
    private SensorDelegate delegate;

    /**
     * Builds the list from the three constant flags; the initial capacity of 2 is only a size
     * hint, and the list still grows to hold all three.
     */
    public static List<BluetoothFeature> getSupportedBluetoothFeatures() {
        List<BluetoothFeature> bluetoothFeatures = new ArrayList<BluetoothFeature>(2);
        if (HAMILTON_SENSORS_ALLOW_UNENCRYPTION) {
            bluetoothFeatures.add(BluetoothFeature.EncryptionNone);
        }
        if (HAMILTON_SENSORS_ALLOW_BLE_40_ENCRYPTION) {
            bluetoothFeatures.add(BluetoothFeature.EncryptionBle40);
        }
        if (HAMILTON_SENSORS_ALLOW_BLE_50_ENCRYPTION) {
            bluetoothFeatures.add(BluetoothFeature.EncryptionBle50);
        }
        return bluetoothFeatures;
    }

    /**
     * The scan-data facade is keyed by the device address and is also asked for the 3G flag that
     * changes how requests and replies are handled.
     */
    public Sensor(Context ctx, BluetoothDevice device, Handler bleThread, SensorDelegate delegate) {
        super(ctx, device, bleThread);
        Helper.assertNotNull(delegate);
        this.delegate = delegate;
        scanDataFacade = new SensorScanDataFacade(device.getAddress());
    }

    @Override
    public SensorScanData getScanData() {
        return scanDataFacade.getSensorScanData();
    }

    public SensorScanDataFacade getScanDataFacade() {
        return scanDataFacade;
    }

    @Override
    public boolean isConnected() {
        // Connected only once every discovery step is done: handles found, dummy read finished
        // and, if the sensor can notify, notifications turned on.
        return gatt != null && sensorService != null && txCharacteristic != null && rxCharacteristic != null && dummyReadCompleted && (!supportsNotifications || notificationsEnabled);
    }

    @Override
    protected SensorDelegate getDelegate() {
        return delegate;
    }

    @Override
    protected void disconnected(boolean wasConnected) {
        // Clearing the handles first lets a delayed read runnable that checks rxCharacteristic see
        // the disconnect and do nothing.
        sensorService = null;
        txCharacteristic = null;
        rxCharacteristic = null;
        dummyReadCompleted = false;
        supportsNotifications = false;
        notificationsEnabled = false;
        // A pending request is failed with a disconnect error before the base class handles the
        // disconnect.
        switch (operationState) {
            case OperationStateReading:
                operationState = OperationState.OperationStateReady;
                signalRegisterRead(0, null, new Error(ErrorCodes.ERROR_CODE_DISCONNECTED));
                break;
            case OperationStateWriting:
                operationState = OperationState.OperationStateReady;
                signalRegisterWritten(0, new Error(ErrorCodes.ERROR_CODE_DISCONNECTED));
                break;
        }
        super.disconnected(wasConnected);
    }

    //
    // PUBLIC API
    //

    public void readRegister(int address, int numRegisters) {
        // Each request either fails at once through the delegate or is written to tx; the answer
        // always comes back later through a callback.
        byte[] requestData;
        if (!isReady()) {
            signalRegisterRead(address, null, new Error(ErrorCodes.ERROR_CODE_DEVICE_NOT_READY));
            return;
        }
        // Production-data addresses are above UINT16_MAX, so they must be recognised before the
        // range check below, or they would be rejected with error 116. The test takes the 3G
        // flag, so an address with no field on this sensor is rejected there.
        boolean arcWi3G = scanDataFacade.isArcWi3G();
        if (isArcWiProductionDataRegister(address, arcWi3G)) {
            requestData = buildArcWiProductionDataReadCommand(address, arcWi3G);
        } else if (address < 0 || address > UINT16_MAX) {
            signalRegisterRead(address, null, new Error(ErrorCodes.ERROR_CODE_READ_FAILED));
            return;
        } else {
            requestData = buildModbusReadCommand(address, numRegisters);
        }
        // The state is set before the write so the callbacks for this request find it in progress.
        lastOperationRegAddr = address;
        operationState = OperationState.OperationStateReading;
        // When the sensor notifies, the request goes without a write response and the reply
        // arrives as a notification; otherwise the write response triggers the delayed read in
        // onCharacteristicWrite.
        int writeType = supportsNotifications ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        txCharacteristic.setWriteType(writeType);
        txCharacteristic.setValue(requestData);
        Statistics.getInstance().recordSendingModbusRequest();
        // writeCharacteristic only queues the write; false means it was not started, so the state
        // is reset and the failure signalled here.
        if (!gatt.writeCharacteristic(txCharacteristic)) {
            operationState = OperationState.OperationStateReady;
            signalRegisterRead(address, null, new Error(ErrorCodes.ERROR_CODE_WRITE_FAILED));
        } else {
            startNotificationTimeout();
        }
    }

    /**
     * Maps an address to a production-data field number, or 0 when it is none. Example: 0x10000 +
     * 14 = 65550 gives (65550 - 65536) / 2 = 7, and on a 3G sensor 6 is taken off to give field 1.
     * Odd addresses and fields outside 1 to 22 give 0, as does field 6 on a 3G sensor.
     */
    private static int getArcWiProductionDataFieldNumber(int address, boolean arcWi3G) {
        if (address < HAMILTON_SENSORS_ARC_WI_PRODUCTION_DATA_OFFSET || address % 2 != 0) {
            return 0;
        }
        int fieldNumber = (address - HAMILTON_SENSORS_ARC_WI_PRODUCTION_DATA_OFFSET) / 2;
        if (fieldNumber < 1 || fieldNumber > 22) {
            return 0;
        }
        if (arcWi3G && fieldNumber >= 6) {
            fieldNumber -= 6;
        }
        return fieldNumber;
    }

    private static boolean isArcWiProductionDataRegister(int address, boolean arcWi3G) {
        return getArcWiProductionDataFieldNumber(address, arcWi3G) != 0;
    }

    /**
     * Three-byte frame of function code 0x50, command 0x6a and the field number; address 65550 on
     * a 3G sensor gives {0x50, 0x6a, 1}.
     */
    private static byte[] buildArcWiProductionDataReadCommand(int address, boolean arcWi3G) {
        Helper.assertTrue(address % 2 == 0);
        int fieldNumber = getArcWiProductionDataFieldNumber(address, arcWi3G);
        Helper.assertTrue(fieldNumber != 0);
        return new byte[]{(byte) HAMILTON_SENSORS_FUNCTION_CODE_READ_PRODUCTION_DATA, (byte) HAMILTON_SENSORS_COMMAND_CODE_PRODUCTION_DATA, Helper.uint8ToByte(fieldNumber)};
    }

    /**
     * Frame of function code 0x00, then the address minus one and the register count, each as
     * bytes from Helper.ushortToByteArray. For address 2090 the address field carries 2089, and
     * the reply handler adds the 1 back.
     */
    private static byte[] buildModbusReadCommand(int address, int numRegisters) {
        Helper.assertTrue(address % 2 == 0);
        Helper.assertTrue("invalid register address", address >= 0 && address <= UINT16_MAX);
        Helper.assertTrue("invalid register length", numRegisters >= 0 && numRegisters <= UINT16_MAX);
        byte[] addressBytes = Helper.ushortToByteArray(address - 1);
        byte[] numRegistersBytes = Helper.ushortToByteArray(numRegisters);
        byte[] requestData = new byte[1 + addressBytes.length + numRegistersBytes.length];
        requestData[0] = (byte) HAMILTON_SENSORS_FUNCTION_CODE_READ;
        System.arraycopy(addressBytes, 0, requestData, 1, addressBytes.length);
        System.arraycopy(numRegistersBytes, 0, requestData, 1 + addressBytes.length, numRegistersBytes.length);
        return requestData;
    }

    /**
     * Writes have no production-data path: any address above UINT16_MAX, the production-data range
     * included, fails with a write error.
     */
    public void writeRegister(int address, byte[] data) {
        if (!isReady()) {
            signalRegisterWritten(address, new Error(ErrorCodes.ERROR_CODE_DEVICE_NOT_READY));
        } else if (address < 0 || address > UINT16_MAX) {
            signalRegisterWritten(address, new Error(ErrorCodes.ERROR_CODE_WRITE_FAILED));
        } else {
            byte[] requestData = buildModbusWriteCommand(address, data);
            lastOperationRegAddr = address;
            operationState = OperationState.OperationStateWriting;
            // Same write-type choice as readRegister, which decides whether the reply comes by
            // notification or by delayed read.
            int writeType = supportsNotifications ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            txCharacteristic.setWriteType(writeType);
            txCharacteristic.setValue(requestData);
            Statistics.getInstance().recordSendingModbusRequest();
            if (!gatt.writeCharacteristic(txCharacteristic)) {
                operationState = OperationState.OperationStateReady;
                signalRegisterWritten(address, new Error(ErrorCodes.ERROR_CODE_WRITE_FAILED));
            } else {
                startNotificationTimeout();
            }
        }
    }

    /**
     * Arms the reply timeout only while notifications are in use; the active flag keeps a second
     * call from posting the runnable twice.
     */
    private void startNotificationTimeout() {
        if (!HAMILTON_SENSORS_USE_NOTIFICATIONS) {
            return;
        } else if (!supportsNotifications) {
            return;
        } else if (notificationTimeoutActive) {
            return;
        }
        notificationTimeoutActive = true;
        bleThread.postDelayed(notificationTimeout, HAMILTON_SENSORS_NOTIFICATION_TIMEOUT_MS);
    }

    /**
     * Cancels the pending timeout when a notification reply arrives; clearing the flag also makes
     * the runnable return early should it still run.
     */
    private void stopNotificationTimeout() {
        if (!HAMILTON_SENSORS_USE_NOTIFICATIONS) {
            return;
        } else if (!supportsNotifications) {
            return;
        } else if (!notificationTimeoutActive) {
            return;
        }
        notificationTimeoutActive = false;
        bleThread.removeCallbacks(notificationTimeout);
    }

    /**
     * Same layout as buildModbusReadCommand with the payload in place of the count: code 0x10, the
     * bytes of address minus one (2089 for 2090), then data as given.
     */
    private static byte[] buildModbusWriteCommand(int address, byte[] data) {
        Helper.assertTrue(address % 2 == 0);
        Helper.assertNotNull(data);
        Helper.assertTrue("invalid register address", address >= 0 && address <= UINT16_MAX);
        byte[] addressBytes = Helper.ushortToByteArray(address - 1);
        byte[] modDataBytes = new byte[1 + addressBytes.length + data.length];
        modDataBytes[0] = (byte) HAMILTON_SENSORS_FUNCTION_CODE_WRITE;
        System.arraycopy(addressBytes, 0, modDataBytes, 1, addressBytes.length);
        System.arraycopy(data, 0, modDataBytes, 1 + addressBytes.length, data.length);
        return modDataBytes;
    }

    /**
     * For the listed addresses, the first reply byte is widened by Helper.extendUnitByte into a
     * four-byte value, its bytes are swapped in pairs, and the rest of the data is appended; other
     * addresses pass through unchanged. A 4-byte reply becomes 4 + 3 = 7 bytes, matching the 3 +
     * data.length allocation.
     */
    private static byte[] extendRegister(int address, byte[] data) {
        Helper.assertNotNull(data);
        Helper.assertTrue(data.length >= 1);
        Helper.assertTrue(address % 2 == 0);
        byte[] result;
        switch (address) {
            case 2090:
            case 2154:
            case 2218:
            case 2282:
            case 2346:
            case 2410:
            case 2472:
            case 2504:
            case 2536:
            case 2568:
            case 2600:
            case 2632:
            case 2664:
            case 2696:
            case 2728:
            case 2760:
            case 2792:
            case 2824:
            case 2856:
            case 2888:
            case 2920:
            case 2952:
            case 2984:
            case 3016:
            case 3048: {
                byte[] changedArray = Helper.uintToByteArray(Helper.extendUnitByte(data[0]));
                changedArray = Helper.exchangeByteArrayPairwise(changedArray);
                result = new byte[3 + data.length];
                System.arraycopy(changedArray, 0, result, 0, 4);
                System.arraycopy(data, 1, result, 4, data.length - 1);
                break;
            }
            default: {
                result = data;
            }
        }
        return result;
    }

    /**
     * Parses a reply frame and signals it according to operationState; with no operation pending
     * nothing is signalled. Byte 0 is the function code and bytes 1 and 2 hold the register minus
     * one, so a reply echoing 2089 is reported for register 2090.
     */
    private void handleReadCharacteristicValue(byte[] data) {
        // Replies under three bytes cannot hold a code and an address, so the pending operation
        // fails before any field is read.
        if (data.length < 3) {
            Error error = new Error(ErrorCodes.ERROR_CODE_RESPONSE_TOO_SHORT);
            switch (operationState) {
                case OperationStateReading:
                    operationState = OperationState.OperationStateReady;
                    signalRegisterRead(0, null, error);
                    break;
                case OperationStateWriting:
                    operationState = OperationState.OperationStateReady;
                    signalRegisterWritten(0, error);
                    break;
            }
            return;
        }
        // A frame that also passes the advertiser-data check refreshes the stored scan data; it is
        // still parsed as a reply below.
        if (SensorScanDataFacade.isValidSensorAdvertiserData(data)) {
            SensorScanData scanData = scanDataFacade.getSensorScanData();
            if (scanData != null) {
                scanData.setScanData(data, false);
            }
        }
        int functionCode = Helper.byteToUInt8(data[0]);
        byte[] addressBytes = new byte[2];
        System.arraycopy(data, 1, addressBytes, 0, addressBytes.length);
        int register = Helper.byteArrayToUShort(addressBytes) + 1;
        // Sensor-locked needs at least five bytes, an exception function code and exception code
        // 0x06 in byte 4; any other exception falls through to the invalid-function-code error.
        boolean isException = data.length >= 5 && (functionCode == HAMILTON_SENSORS_FUNCTION_CODE_READ_EXCEPTION || functionCode == HAMILTON_SENSORS_FUNCTION_CODE_WRITE_EXCEPTION) && Helper.byteToUInt8(data[4]) == HAMILTON_SENSORS_MODBUS_EXCEPTION_CODE_SENSOR_LOCKED;
        switch (operationState) {
            case OperationStateReading: {
                operationState = OperationState.OperationStateReady;
                // For production-data replies, byte 1 is the command code and byte 2 the field
                // number, so the register parsed above is not used on that path.
                int productionDataCommandCode = Helper.byteToUInt8(data[1]);
                boolean arcWi3G = scanDataFacade.isArcWi3G();
                if (functionCode == HAMILTON_SENSORS_FUNCTION_CODE_READ) {
                    byte[] readData = new byte[data.length - 3];
                    System.arraycopy(data, 3, readData, 0, readData.length);
                    byte[] result;
                    // Only non-3G sensors get extendRegister applied to the payload after the
                    // three header bytes.
                    if (!arcWi3G) {
                        result = extendRegister(register, readData);
                    } else {
                        result = readData;
                    }
                    signalRegisterRead(register, result, null);
                } else if (functionCode == HAMILTON_SENSORS_FUNCTION_CODE_READ_EXCEPTION && isException) {
                    signalRegisterRead(register, null, new Error(ErrorCodes.ERROR_CODE_SENSOR_LOCKED));
                } else if (functionCode != HAMILTON_SENSORS_FUNCTION_CODE_READ_PRODUCTION_DATA || productionDataCommandCode != HAMILTON_SENSORS_COMMAND_CODE_PRODUCTION_DATA) {
                    signalRegisterRead(register, null, new Error(ErrorCodes.ERROR_CODE_INVALID_FUNCTION_CODE));
                } else {
                    int fieldNumber = Helper.byteToUInt8(data[2]);
                    byte[] productionData = new byte[data.length - 3];
                    System.arraycopy(data, 3, productionData, 0, productionData.length);
                    // These fields are byte-swapped as a whole and need an even length; an odd
                    // length is reported as too short. Other fields pass through as received.
                    if ((fieldNumber >= 1 && fieldNumber <= 12) || (fieldNumber >= 14 && fieldNumber <= 17)) {
                        if (productionData.length % 2 == 0) {
                            productionData = Helper.exchangeByteArrayOneByOne(productionData);
                        } else {
                            productionData = null;
                        }
                    }
                    // Turns the field back into an address: on a 3G sensor field 1 gives 0x10000 +
                    // (1 + 6) * 2 = 65550, the address traced in
                    // getArcWiProductionDataFieldNumber. A field outside 1 to 22 is reported at
                    // address 0.
                    int arcWiProductionDataReg = getRegisterAddressFromArcWiProductionDataField(fieldNumber, arcWi3G);
                    if (productionData == null) {
                        signalRegisterRead(arcWiProductionDataReg, null, new Error(ErrorCodes.ERROR_CODE_RESPONSE_TOO_SHORT));
                    } else {
                        signalRegisterRead(arcWiProductionDataReg, productionData, null);
                    }
                }
                break;
            }
            case OperationStateWriting: {
                operationState = OperationState.OperationStateReady;
                // A write reply is acknowledged by code 0x10 alone; its payload is not checked.
                if (functionCode == HAMILTON_SENSORS_FUNCTION_CODE_WRITE) {
                    signalRegisterWritten(register, null);
                } else if (functionCode == HAMILTON_SENSORS_FUNCTION_CODE_WRITE_EXCEPTION && isException) {
                    signalRegisterWritten(register, new Error(ErrorCodes.ERROR_CODE_SENSOR_LOCKED));
                } else {
                    signalRegisterWritten(register, new Error(ErrorCodes.ERROR_CODE_INVALID_FUNCTION_CODE));
                }
            }
        }
    }

    /**
     * Enabling takes two steps: the local notification switch, then a write of the 0x2902
     * descriptor. The write is asynchronous, and its completion arrives in onDescriptorWrite,
     * which finishes the connection.
     */
    private boolean setCharacteristicNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) { // Enable or disable notification of changes on the characteristic
        Helper.assertNotNull(gatt);
        Helper.assertNotNull(characteristic);
        boolean ok = gatt.setCharacteristicNotification(characteristic, enabled);
        if (!ok) {
            return ok;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID); // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
        byte[] notificationValue = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        descriptor.setValue(notificationValue);
        ok = gatt.writeDescriptor(descriptor);
        return ok;
    }

    /**
     * All results reach the delegate through these two methods; timeout, transport and disconnect
     * failures carry address 0.
     */
    private void signalRegisterRead(int address, byte[] data, Error error) {
        delegate.sensorRegisterRead(this, address, data, error);
    }

    private void signalRegisterWritten(int address, Error error) {
        delegate.sensorRegisterWritten(this, address, error);
    }

    //
    // BluetoothGattCallback
    //

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Picks the sensor service, then a tx/rx pair. Any failure reports ConnectFailed, closes
        // gatt and drops the reference so isConnected stays false.
        super.onServicesDiscovered(gatt, status);

        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getUuid().equals(SENSOR_SERVICE_UUID)) {
                sensorService = service;
                break;
            }
        }

        if (sensorService == null) {
            signalConnectionStateChanged(ConnectionState.ConnectFailed);
            gatt.close();
            this.gatt = null;
            return;
        }

        boolean arcWi3G = scanDataFacade.isArcWi3G();
        // The workaround flag is true, so the SEC pair is always searched first.
        if (HAMILTON_SENSORS_ENABLE_BONDING_WORKAROUND || arcWi3G) {
            searchForCharacteristics(sensorService.getCharacteristics(), SENSOR_TX_SEC_CHARACTERISTIC_UUID, SENSOR_RX_SEC_CHARACTERISTIC_UUID);
        }

        // The plain pair is tried only if neither SEC characteristic was found; a half-found SEC
        // pair is not completed and fails below.
        if (this.txCharacteristic == null && this.rxCharacteristic == null) {
            searchForCharacteristics(sensorService.getCharacteristics(), SENSOR_TX_CHARACTERISTIC_UUID, SENSOR_RX_CHARACTERISTIC_UUID);
        }

        if (this.txCharacteristic == null || this.rxCharacteristic == null) {
            signalConnectionStateChanged(ConnectionState.ConnectFailed);
            gatt.close();
            this.gatt = null;
            return;
        }

        // Perform a dummy read first if the device is not bonded yet.
        if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            // A bonded device skips the dummy read and goes straight to the notification setup.
            this.onDummyReadCompleted(gatt);
        } else if (!gatt.readCharacteristic(this.rxCharacteristic)) {
            // The dummy read's result, whatever its status, lands in onCharacteristicRead; only a
            // read that cannot start fails the connection here.
            signalConnectionStateChanged(ConnectionState.ConnectFailed);
            gatt.close();
            this.gatt = null;
        }
    }

    /**
     * Stores the matching characteristics in the fields and stops once both are set; a
     * characteristic that is not found leaves its field as it was.
     */
    private void searchForCharacteristics(List<BluetoothGattCharacteristic> characteristics, UUID txUUID, UUID rxUUID) {
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().equals(txUUID)) {
                this.txCharacteristic = characteristic;
                if (this.rxCharacteristic != null) {
                    break;
                }
            } else if (characteristic.getUuid().equals(rxUUID)) {
                this.rxCharacteristic = characteristic;
                if (this.txCharacteristic != null) {
                    break;
                }
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Helper.assertNotNull(sensorService);
        Helper.assertNotNull(txCharacteristic);
        Helper.assertNotNull(rxCharacteristic);
        // Only a descriptor of the rx characteristic completes the connection.
        if (rxCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
            notificationsEnabled = true;
            signalConnectionStateChanged(ConnectionState.ConnectedSuccessfully);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Helper.assertNotNull(sensorService);
        Helper.assertNotNull(txCharacteristic);
        Helper.assertNotNull(rxCharacteristic);
        // A write that completes with no operation pending is aborted and ignored.
        if (operationState != OperationState.OperationStateReading && operationState != OperationState.OperationStateWriting) {
            Log.e(TAG, "onCharacteristicWrite error: operationState is " + operationState);
            gatt.abortReliableWrite();
            return;
        } else if (HAMILTON_SENSORS_USE_NOTIFICATIONS && supportsNotifications) {
            return;
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "onCharacteristicWrite error: " + Integer.toString(status));
            Error error = new Error(ErrorCodes.ERROR_CODE_WRITE_FAILED);
            switch (operationState) {
                case OperationStateReading: {
                    operationState = OperationState.OperationStateReady;
                    signalRegisterRead(0, null, error);
                    break;
                }
                case OperationStateWriting: {
                    operationState = OperationState.OperationStateReady;
                    signalRegisterWritten(0, error);
                    break;
                }
                default: {
                    Helper.assertTrue("unexpected sensor operation state", false);
                    break;
                }
            }
            return;
        } else if (characteristic.getUuid().equals(SENSOR_TX_CHARACTERISTIC_UUID) || characteristic.getUuid().equals(SENSOR_TX_SEC_CHARACTERISTIC_UUID)) {
            long millis = HAMILTON_SENSORS_MODBUS_DEFAULT_WAIT_AFTER_WRITING_BEFORE_READING_MS; // Wait after sending the request before sending the read request.
            for (int register : CALIBRATION_COMMAND_REGISTERS) {
                if (register == lastOperationRegAddr && operationState == OperationState.OperationStateWriting) {
                    millis = HAMILTON_SENSORS_MODBUS_WAIT_AFTER_WRITING_CALIBRATION_COMMAND_BEFORE_READING_MS;
                    break;
                }
            }
            Statistics.getInstance().recordModbusRequestSent();
            bleThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Handles cleared by disconnected mean the link is gone and the pending
                    // operation was already failed there.
                    if (rxCharacteristic == null) {
                        return; // disconnected
                    }
                    Helper.assertNotNull(gatt);
                    Helper.assertEqual(getAddress(), gatt.getDevice().getAddress());
                    Helper.assertNotNull(sensorService);
                    Helper.assertNotNull(txCharacteristic);
                    Helper.assertTrue(operationState == OperationState.OperationStateReading || operationState == OperationState.OperationStateWriting);
                    Statistics.getInstance().recordReceivingModbusResponse();
                    // A read that cannot start fails the operation; a read that starts answers in
                    // onCharacteristicRead.
                    if (!gatt.readCharacteristic(rxCharacteristic)) {
                        Error error = new Error(ErrorCodes.ERROR_CODE_READ_FAILED);
                        switch (operationState) {
                            case OperationStateReading: {
                                operationState = OperationState.OperationStateReady;
                                signalRegisterRead(0, null, error);
                                break;
                            }
                            case OperationStateWriting: {
                                operationState = OperationState.OperationStateReady;
                                signalRegisterWritten(0, error);
                                break;
                            }
                        }
                    }
                }
            }, millis);
        } else {
            // A write on any other characteristic drops the operation without signalling the
            // delegate.
            operationState = OperationState.OperationStateReady;
            Log.e(TAG, "unknown characteristic written");
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Helper.assertNotNull(sensorService);
        Helper.assertNotNull(txCharacteristic);
        Helper.assertNotNull(rxCharacteristic);
        // The first read after discovery is the dummy read; its value and status are ignored.
        if (!dummyReadCompleted) {
            onDummyReadCompleted(gatt);
        } else {
            // Later reads are replies fetched by the delayed read after a request write.
            Helper.assertTrue(operationState == OperationState.OperationStateReading || operationState == OperationState.OperationStateWriting);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onCharacteristicRead error: " + Integer.toString(status));
                Error error = new Error(ErrorCodes.ERROR_CODE_READ_FAILED);
                switch (operationState) {
                    case OperationStateReading: {
                        operationState = OperationState.OperationStateReady;
                        signalRegisterRead(0, null, error);
                        break;
                    }
                    case OperationStateWriting: {
                        operationState = OperationState.OperationStateReady;
                        signalRegisterWritten(0, error);
                        break;
                    }
                    default: {
                        Helper.assertTrue("unexpected sensor operation state", false);
                        break;
                    }
                }
            } else if (characteristic.getUuid().equals(SENSOR_RX_CHARACTERISTIC_UUID) || characteristic.getUuid().equals(SENSOR_RX_SEC_CHARACTERISTIC_UUID)) {
                // false marks the reply as polled rather than notified.
                Statistics.getInstance().recordModbusResponseReceived(false);
                handleReadCharacteristicValue(characteristic.getValue());
            } else {
                // Any other characteristic drops the pending operation without a signal.
                operationState = OperationState.OperationStateReady;
                Log.e(TAG, "unknown characteristic read");
            }
        }
    }

    private void onDummyReadCompleted(BluetoothGatt gatt) {
        int rxProp = this.rxCharacteristic.getProperties();
        int txProp = this.txCharacteristic.getProperties();
        // Notifications are used only if rx can notify and tx takes writes without response,
        // because requests are then sent without response and answered by notification.
        supportsNotifications = (rxProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 && (txProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
        // Set before the notify setup so that a later read is no longer taken for the dummy read.
        dummyReadCompleted = true;
        // Connected is signalled here only on the polling path; on the notification path it waits
        // for onDescriptorWrite.
        if (supportsNotifications && HAMILTON_SENSORS_USE_NOTIFICATIONS) {
            if (!setCharacteristicNotify(gatt, rxCharacteristic, true)) {
                signalConnectionStateChanged(ConnectionState.ConnectFailed);
                gatt.close();
                this.gatt = null;
            }
        } else {
            signalConnectionStateChanged(ConnectionState.ConnectedSuccessfully);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Only rx notifications count; one arriving with no operation pending is logged and
        // dropped.
        if (rxCharacteristic.getUuid().equals(characteristic.getUuid())) {
            if (operationState == OperationState.OperationStateReading || operationState == OperationState.OperationStateWriting) {
                // The timeout is stopped before parsing so it cannot fail an operation that this
                // reply completes.
                stopNotificationTimeout();
                Statistics.getInstance().recordModbusResponseReceived(true);
                handleReadCharacteristicValue(characteristic.getValue());
            } else {
                Log.i(TAG, "onCharacteristicChanged - sensor is not performing");
            }
        }
    }

    //
    // STATIC UTIL
    //

    private static int getRegisterAddressFromArcWiProductionDataField(int fieldNumber, boolean arcWi3G) {
        // Inverse of getArcWiProductionDataFieldNumber: field n gives 0x10000 + 2n, with 6 added
        // to n on a 3G sensor, and fields outside 1 to 22 give 0. Example: field 22 on a non-3G
        // sensor gives 65536 + 44 = 65580.
        if (fieldNumber < 1 || fieldNumber > 22) {
            return 0;
        }
        if (arcWi3G) {
            fieldNumber += 6;
        }
        return HAMILTON_SENSORS_ARC_WI_PRODUCTION_DATA_OFFSET + fieldNumber * 2;
    }

}
