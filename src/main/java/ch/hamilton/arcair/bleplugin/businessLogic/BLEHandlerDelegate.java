package ch.hamilton.arcair.bleplugin.businessLogic;

import ch.hamilton.arcair.bleplugin.model.BluetoothFeature;
import ch.hamilton.arcair.bleplugin.model.ConnectionState;
import ch.hamilton.arcair.bleplugin.model.Error;
import ch.hamilton.arcair.bleplugin.model.PcScanData;
import ch.hamilton.arcair.bleplugin.model.ScanData;
import ch.hamilton.arcair.bleplugin.model.SensorScanData;

import java.util.List;
import java.util.Set;

public interface BLEHandlerDelegate {

    /**
     * If BLE scan started.
     */
    void bleHandlerBleScanStarted();

    /**
     * If BLE scan stopped.
     */
    void bleHandlerBleScanStopped();

    /**
     * This returns the discovered devices.
     * @param sensors storing all data of discovered BLE sensors
     * @param pcs storing all data of discovered PC servers
     */
    void bleHandlerDiscoveredDevices(Set<SensorScanData> sensors, Set<PcScanData> pcs);

    /**
     * This returns the result of connecting or disconnecting from a BLE device.
     * @param device storing all data of a BLE device
     * @param connectionState storing the new connection state
     */
    void bleHandlerConnectionStateChanged(ScanData device, ConnectionState connectionState);

    /**
     * This returns the result of reading on a register.
     * @param scanData storing all data of a discovered sensor
     * @param regAddr address of the register to be read
     * @param data data (byte array) read on specific address
     * @param error null if successful or contains the error in case it failed
     */
    void bleHandlerRegisterRead(SensorScanData scanData,
                                int regAddr,
                                byte[] data,
                                Error error);

    /**
     * This returns the result of writing on a register.
     * @param scanData storing all data of a discovered sensor
     * @param regAddr address of the register to be written
     * @param error null if successful or contains the error in case it failed
     */
    void bleHandlerRegisterWritten(SensorScanData scanData,
                                   int regAddr,
                                   Error error);

    /**
     * This returns the device name.
     * @param deviceName contains the device name or empty string in case of error
     */
    void bleHandlerDeviceName(String deviceName);

    /**
     * This returns the supported Bluetooth features.
     * @param bluetoothFeatures array of supported Bluetooth features
     * @param error null if successful or contains the error in case it failed
     */
    void bleHandlerSupportedBluetoothFeatures(List<BluetoothFeature> bluetoothFeatures,
                                              Error error);

    /* Methods for File Write/File Read Service*/
    /**
     * Received a message from PC
     * @param scanData Storing all the PC data
     * @param data data received
     */
    void bleHandlerDataReceivedFromPc(final PcScanData scanData,
                                      final byte[] data);

    /**
     * Triggers result of sending data to the PC
     * @param scanData Storing all the PC data
     * @param error is null or contains the error
     */
    void bleHandlerDataSentToPc(final PcScanData scanData,
                                final Error error);
}
