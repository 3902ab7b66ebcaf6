package ch.hamilton.arcair.bleplugin.businessLogic;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.hamilton.arcair.bleplugin.ErrorCodes;
import ch.hamilton.arcair.bleplugin.Helper;
import ch.hamilton.arcair.bleplugin.model.BluetoothFeature;
import ch.hamilton.arcair.bleplugin.model.ConnectionState;
import ch.hamilton.arcair.bleplugin.model.HamiltonDevice;
import ch.hamilton.arcair.bleplugin.model.HamiltonDeviceDelegate;
import ch.hamilton.arcair.bleplugin.model.PcScanData;
import ch.hamilton.arcair.bleplugin.model.ScanData;
import ch.hamilton.arcair.bleplugin.model.Sensor;
import ch.hamilton.arcair.bleplugin.model.SensorDelegate;
import ch.hamilton.arcair.bleplugin.model.SensorScanData;
import ch.hamilton.arcair.bleplugin.model.SensorScanDataFacade;
import ch.hamilton.arcair.bleplugin.model.TransferPc;
import ch.hamilton.arcair.bleplugin.model.TransferPcDelegate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

//The main purpose of this implementation is to receive advertisement data.
//The scanResult filters for certain devices and checks if they use certain services which
//are used to identify sensors and transfer PCs.

/**
 * <p>Provides mechanisms for scanning, connecting, and disconnecting from BLE Devices.
 * * Can be observed for events via instances implementing {@link BLEHandlerDelegate} through
 * calling {@link #addDelegate(BLEHandlerDelegate)} and
 * {@link #removeDelegate(BLEHandlerDelegate)}</p>
 */
public class BLEHandlerImpl implements HamiltonDeviceDelegate, SensorDelegate, TransferPcDelegate,
        Application.ActivityLifecycleCallbacks {
    //region Tag
    private final static String TAG = "BLEHandlerImpl";
    //endregion

    //region Private Constants
    private static final int FAST_CONNECT_TIMEOUT_MAX_DEVICES_COUNT = 20;    //the fast connect timeout is only enabled if the count of discovered sensors is below this number
    private final static String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    private final static String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private final static String FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private final static int BT_PERMISSION_REQUEST_CODE = 89492;
    private final static boolean PAUSE_SCAN_WHILE_CONNECTING = true;
    private final static boolean PAUSE_SCAN_WHILE_CONNECTED = true;
    //endregion

    //region Members
    private final Context appContext;                                             //context of the application
    private final Handler bleThreadHandler;                                       //handler for the thread on which the object will run
    private final Set<BLEHandlerDelegate> delegates;                              //set of delegates which need to be informed about activities inside this object
    private final Handler mainHandler;                                            //handler for the thread on which the bluetooth delegates will be called
    private final AbstractMap<String, Sensor> sensors;                            //all sensors discovered so far, keyed by their address
    private final AbstractMap<String, TransferPc> transferPcs;                    //same as sensors (see above) but for all discovered pcs

    private ch.hamilton.arcair.bleplugin.model.Error bleSetupError = null;        //is not null if the plugin could not be initialized
    private BluetoothAdapter mBluetoothAdapter;                                   //interface to scan for bluetooth devices and to find out their states
    private BluetoothLeScanner mLeScanner;                                        //this object is used to make the bluetooth scan
    private ScanSettings mLeScanSettings;                                         //this object configures how the BLE scan will be executed
    private ScanCallback leScanCallback;                                          //this object will be called by the OS as soon as an advertisement is received
    private HamiltonDevice connectedDevice;                                       //the device which is connected or being connected, null if there is none
    private boolean isConnecting;                                                 //is true from connectDevice until the connection attempt has finished with error or success
    private boolean isScanning;                                                   //bluetooth scan state machine setting value 1 - is true once the scan has been started after the permission was granted, false once it has been stopped or failed
    private boolean isInternallyScanning;                                         //bluetooth scan state machine setting value 2 - is set to true once the internalStartScanning has been triggered and is false if the internalStopScanning has been triggered or the adapter went off
    /**
     * True from startScanning until stopScanning. It records what the caller wants, while
     * isScanning records what is actually running.
     */
    private boolean shouldScan;
    private Runnable bleScanRestartRunnable;                                      //it is a runnable which stops the actual scan and restarts it - it will be called by the handlerThread once the interval has been reached
    private boolean isAppInForeground = false;                                    //tracks if the app is currently in foreground for lifecycle-aware BLE scanning

    /**
     * Without a permission delegate every permission check fails, so scans report stopped at once.
     * Reads and writes go through synchronized (this).
     */
    private BLEHandlerPermissionDelegate permissionDelegate = null;
    //endregion

    BLEHandlerImpl(Context appContext, Handler bleThreadHandler) {
        Helper.assertNotNull(appContext);
        Helper.assertNotNull(bleThreadHandler);
        this.appContext = appContext;
        this.bleThreadHandler = bleThreadHandler;

        //the internal bleScanRestartRunnable will get called by the OS if
        //it will be registered with a postDelayed on the thread which handles the thread handler.
        //this behaviour will be used when the following runnable will be triggered:
        //stops a bluetooth scan and runs it directly after
        bleScanRestartRunnable = new Runnable() {
            @Override
            public void run() {
                // Both flags must hold. isScanning alone stays true while the native scan is
                // paused for a connection, and restarting then would undo that pause.
                if (isScanning && isInternallyScanning) {
                    //we avoid unnecessary restarts of the scan as those can disturb
                    //the connection establishment which is eventually still running / has been
                    //started before the scan restart was called (race condition!)
                    if (isConnecting) {
                        return;
                    }
                    // Stop-then-start reposts this runnable through internalStartScanning, so the
                    // restart repeats every interval (5 * 60 * 1000 = 300000 ms) for as long as
                    // scanning runs. The early return above does not repost it.
                    int error = internalStopScanning();
                    if (error == 0) {
                        error = internalStartScanning();
                        if (error != 0) {
                            Log.e(TAG, "start scanning for scan restart failed");
                        }
                    } else {
                        Log.e(TAG, "stop scanning for scan restart failed");
                    }
                }
            }
        };

        this.delegates = new HashSet<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sensors = new HashMap<>();
        this.transferPcs = new HashMap<>();

        // Register for activity lifecycle callbacks to handle background/foreground transitions
        try {
            // Lifecycle callbacks need an Application. If neither the context nor its application
            // context is one, nothing is registered and resume-driven restarts never happen.
            if (appContext instanceof Application) {
                ((Application) appContext).registerActivityLifecycleCallbacks(this);
            } else if (appContext.getApplicationContext() instanceof Application) {
                ((Application) appContext.getApplicationContext()).registerActivityLifecycleCallbacks(this);
            }
            Log.d(TAG, "Successfully registered for activity lifecycle callbacks");
        } catch (Exception e) {
            Log.w(TAG, "Could not register lifecycle callbacks: " + e.getMessage());
        }

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(this.mReceiver, filter);


            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                // From here on mLeScanSettings stays null. The setup error makes startScanning
                // report a stopped scan at once, so the settings are never used.
                bleSetupError = new ch.hamilton.arcair.bleplugin.model.Error(ErrorCodes.ERROR_CODE_BLE_UNSUPPORTED);
                return;
            }

            // Setup scan settings
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();

            //set report delay
            scanSettingsBuilder.setReportDelay(0);

            //setScanMode
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            //limit the number of advertisements matched per filter
            scanSettingsBuilder.setNumOfMatches(3);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //BLE 5 Long Range Coded support - Code for enabling EXTENDED MODE
                scanSettingsBuilder.setLegacy(false);  //this will ensure BLE 5 extended advertisements are scanned for
                scanSettingsBuilder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
            }

            //construct scan settings
            mLeScanSettings = scanSettingsBuilder.build();

        } else {
            bleSetupError = new ch.hamilton.arcair.bleplugin.model.Error(ErrorCodes.ERROR_CODE_BLE_UNSUPPORTED);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to BluetoothAdapter.ERROR, which matches no case and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        //disconnect the connected sensor
                        if (connectedDevice != null) {
                            connectedDevice.disconnect();
                        }
                        //this is important because the signaling must be done
                        //after the connection has been closed
                        if (isScanning) {
                            isScanning = false;
                            // The system ends the native scan with the adapter, so STATE_ON
                            // starts it anew.
                            isInternallyScanning = false;
                            bleThreadHandler.removeCallbacks(bleScanRestartRunnable);
                            signalBLEScanStopped();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // When Bluetooth comes back on, the scan resumes only if the caller still
                        // wants it and it is not already running. It goes through the same
                        // permission round trip as startScanning.
                        if (shouldScan && !isScanning) {
                            requestPermission();
                        }
                        break;
                }
            }
        }
    };

    // Activity lifecycle callbacks for lifecycle-aware BLE scanning
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Not needed for our implementation
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Not needed for our implementation
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // isAppInForeground starts false, so the first resume also counts as coming from the
        // background. Switching between activities pauses one and resumes another, so the check
        // can run on every switch. It acts only when shouldScan is set and isScanning is not.
        boolean wasInBackground = !isAppInForeground;
        isAppInForeground = true;

        if (wasInBackground) {
            Log.d(TAG, "App resumed from background - checking BLE scan state");
            // Use handler to ensure we're on BLE thread
            bleThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkAndRestartScanningAfterResume();
                }
            });
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isAppInForeground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Not needed for our implementation
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Not needed for our implementation
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Not needed for our implementation
    }

    /**
     * Checks and restarts BLE scanning if needed after app resume from background.
     */
    private void checkAndRestartScanningAfterResume() {
        Log.d(TAG, "Checking scan state after app resume");

        // Check if scanning should be active but isn't
        if (shouldScan && !isScanning) {
            Log.i(TAG, "Scanning should be active but isn't - restarting");

            // Verify Bluetooth is still ready before restarting
            if (!isBleTurnedOnAndReady()) {
                Log.w(TAG, "Bluetooth not ready after resume");
                signalBLEScanStopped();
                return;
            }

            // Get the scanner if it became null during background
            mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mLeScanner == null) {
                Log.e(TAG, "Failed to get BLE scanner after resume");
                signalBLEScanStopped();
                return;
            }

            // requestPermission asks the permission delegate; the scan is started
            // once permissionGranted is called
            requestPermission();
        }
    }

    private boolean isBleTurnedOnAndReady() {
        return ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled()));
    }

    private long getContinuouslyRestartNativeScanIntervalMs() {
        long interval = 5 * 60 * 1000;  //restart every five minutes
        if ((android.os.Build.BRAND.equals("samsung"))
                && (android.os.Build.MODEL.equals("SM-T360"))) {
        }
        return interval;
    }

    /**
     * <p>Starts a BLE scan for remote devices (sensors & PCs).
     * If PauseScanWhileConnecting is turned on, the scan might be stopped as long as one device is connected.
     * Once a device disconnects, the scanning will be restarted if not paused by the method
     * <code>stopScanning</code>.</p>
     * <p><b>WARNING:</b> It is not allowed to send commands to a sensor before this delegate's
     * {@link BLEHandlerDelegate#bleHandlerBleScanStarted()}
     * is called</p>
     */
    public void startScanning() {
        // This returns before shouldScan is set, so after a setup error the STATE_ON broadcast and
        // the resume check never reach requestPermission, which reads mBluetoothAdapter.
        if (bleSetupError != null) {
            Log.e(TAG, "BLE setup error" + bleSetupError.toString());
            signalBLEScanStopped();
            return;
        }

        // A second call while shouldScan is still true does nothing, even if the earlier attempt
        // ended with bleHandlerBleScanStopped. stopScanning has to run first.
        if (this.shouldScan) {
            return;
        } else {
            this.shouldScan = true;
        }

        // If Bluetooth is off, shouldScan stays true, so the STATE_ON broadcast or the next app
        // resume starts the scan once the adapter is back.
        if (isBleTurnedOnAndReady()) {
            requestPermission();
        } else {
            signalBLEScanStopped();
        }
    }

    /**
     * Stops a BLE scan for remote devices (sensors & PCs). It prevents restarting the scan
     * if this is triggered or prevents starting it as long as the scan has not been started first.
     */
    public void stopScanning() {
        if (this.shouldScan) {
            this.shouldScan = false;
        }
        if (this.isScanning) {
            // isScanning is cleared only when the native stop succeeds. If the scan was paused for
            // a connection, internalStopScanning returns 0 at once, and clearing isScanning here
            // also keeps signalConnectionStateChanged from restarting it later.
            if (internalStopScanning() == 0) {
                this.isScanning = false;
                signalBLEScanStopped();
            }
        }
    }

    private void requestPermission() {
        // The scanner is fetched again on every request because the adapter may hand out null
        // while Bluetooth is off. This method only asks for permission; scanning starts in
        // permissionGranted.
        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        boolean permissionDelegateAvailable = false;
        // From API level S on, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older versions
        // need fine location to receive BLE scan results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissions = new String[2];
            permissions[0] = BLUETOOTH_SCAN;
            permissions[1] = BLUETOOTH_CONNECT;

            permissionDelegateAvailable = checkPermission(permissions, BT_PERMISSION_REQUEST_CODE);
        } else {
            String[] permissions = new String[1];
            permissions[0] = FINE_LOCATION;
            permissionDelegateAvailable = checkPermission(permissions, BT_PERMISSION_REQUEST_CODE);
        }
        if (!permissionDelegateAvailable) {
            Log.w(TAG, "Permission for BLE Scan not granted to scan");
            signalBLEScanStopped();
        }
    }

    private int internalStartScanning() {
        if (this.isInternallyScanning) {
            Log.i(TAG, "internalStartScanning ignored");
            return 0;
        }

        long scanRestartIntervalMs = this.getContinuouslyRestartNativeScanIntervalMs();
        // A non-positive interval disables the periodic restart.
        if (scanRestartIntervalMs > 0) {
            this.bleThreadHandler.postDelayed(this.bleScanRestartRunnable, scanRestartIntervalMs);
        }

        ScanFilter sensorFilter = Sensor.SensorScanFilter;

        ScanFilter pcFilter = TransferPc.TransferPcScanFilter;

        // The scanner reports an advertisement that matches either filter in the list.
        List<ScanFilter> filters = Arrays.asList(sensorFilter, pcFilter);

        // Starts scanning
        if (this.mLeScanner == null) {
            return ErrorCodes.ERROR_CODE_BLE_SCANNING_FAILED;
        }

        this.isInternallyScanning = true;

        boolean permissionDelegateAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissions = new String[2];
            permissions[0] = BLUETOOTH_SCAN;
            permissions[1] = BLUETOOTH_CONNECT;

            permissionDelegateAvailable = checkPermission(permissions, BT_PERMISSION_REQUEST_CODE);
        } else {
            String[] permissions = new String[1];
            permissions[0] = FINE_LOCATION;
            permissionDelegateAvailable = checkPermission(permissions, BT_PERMISSION_REQUEST_CODE);
        }
        if (!permissionDelegateAvailable) {
            // Permission check could not be done because the delegate is not available
            return ErrorCodes.ERROR_CODE_BLE_UNAUTHORIZED;
        }

        mLeScanner.startScan(filters, this.mLeScanSettings, this.getLeScanCallback());

        return 0;

    }

    private int internalStopScanning() {
        if (this.isInternallyScanning == false) {
            Log.i(TAG, "internalStopScanning ignored");
            return 0;
        }
        this.isInternallyScanning = false;

        // Removing the pending restart here keeps the next internalStartScanning from stacking a
        // second delayed runnable on top of the old one.
        this.bleThreadHandler.removeCallbacks(this.bleScanRestartRunnable);

        if (this.mLeScanner == null) {
            return ErrorCodes.ERROR_CODE_BLE_SCANNING_FAILED;
        }

        boolean permissionDelegateAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissions = new String[2];
            permissions[0] = BLUETOOTH_SCAN;
            permissions[1] = BLUETOOTH_CONNECT;

            permissionDelegateAvailable = checkPermission(permissions, BT_PERMISSION_REQUEST_CODE);
        } else {
            String[] permissions = new String[1];
            permissions[0] = FINE_LOCATION;
            permissionDelegateAvailable = checkPermission(permissions, BT_PERMISSION_REQUEST_CODE);
        }
        if (!permissionDelegateAvailable) {
            // Permission check could not be done because the delegate is not available
            return ErrorCodes.ERROR_CODE_BLE_UNAUTHORIZED;
        }

        mLeScanner.stopScan(this.getLeScanCallback());
        return 0;
    }

    /**
     * <p>Requests the list of discovered devices (sensors and PCs).</p>
     * <p>Contract of this method: If at least one device has been discovered
     * then implementations of {@link BLEHandlerDelegate#bleHandlerDiscoveredDevices(Set, Set)}
     * are called with the collections of discovered devices.</p>
     */
    public void requestDiscoveredSensorsAndPcs() {
        Set<SensorScanData> discoveredSensors = new HashSet<>(sensors.size());
        for (Sensor sensor : sensors.values()) {
            SensorScanData scanData = sensor.getScanData();
            // Only sensors with complete scan data are reported, so a device seen just once may
            // still be held back.
            if (scanData.getScanDataComplete()) {
                discoveredSensors.add(scanData);
            }
        }

        Set<PcScanData> discoveredPcs = new HashSet<>(transferPcs.size());
        for (TransferPc transferPc : transferPcs.values()) {
            PcScanData scanData = transferPc.getScanData();
            if (scanData.getScanDataComplete()) {
                discoveredPcs.add(scanData);
            }
        }

        // If nothing is complete, no callback is made at all, and a caller waiting on this gets no
        // answer.
        if ((!discoveredSensors.isEmpty()) || (!discoveredPcs.isEmpty())) {
            this.signalDiscoveredSensorsAndPcs(discoveredSensors, discoveredPcs);
        }
    }

    private HamiltonDevice getHamiltonDevice(String address) {
        Helper.assertNotNull(address);

        // If an address were in both maps, the sensor would be returned.
        Sensor sensor = this.sensors.get(address);
        if (sensor != null) {
            return sensor;
        }

        TransferPc transferPc = this.transferPcs.get(address);
        if (transferPc != null) {
            return transferPc;
        }

        return null;
    }

    /**
     * <p>Connects to a remote BLE Device (sensor or PC)</p>
     * <p><b>WARNING:</b> This method pauses any active scanning while connecting.
     * The scanning is resumed once the device disconnects or the connection attempt fails.</p>
     *
     * @param address the mac address of the intended BLE device. This value can be retrieved by
     *                reading the address property of {@link ScanData}.
     */
    public void connectDevice(String address) {
        if (this.connectedDevice != null) {
            Log.e(TAG, "Already connected");
            return;
        }
        Helper.assertNotNull(address);

        HamiltonDevice device = getHamiltonDevice(address);
        if (device == null) {
            Log.e(TAG, "Unknown device");
            this.signalConnectionStateChanged(null, ConnectionState.ConnectFailed);
            return;
        }

        if (!this.isBleTurnedOnAndReady()) {
            Log.e(TAG, "BLE not ready");
            this.signalConnectionStateChanged(device, ConnectionState.ConnectFailed);
            return;
        }

        // connectedDevice is set before the scan is paused and stays set until a terminal state
        // clears it, so a second connectDevice in between is rejected as already connected.
        this.connectedDevice = device;
        // While this is true, the periodic restart runnable skips its restart, so the connection
        // attempt is not disturbed.
        this.isConnecting = true;

        //must be called before any other method as no other method shall be executed before this!
        if ((PAUSE_SCAN_WHILE_CONNECTING || PAUSE_SCAN_WHILE_CONNECTED)) {
            if (isScanning) {
                // Only the native scan is stopped; isScanning stays true, so
                // signalConnectionStateChanged resumes scanning once the connection ends or fails.
                int scanStopError = internalStopScanning();
                if (scanStopError != 0) {
                    Log.e(TAG, "stop scanning before connecting failed");
                }
            }
        }


        // sensors only ever grows. With 19 entries seen since start the fast timeout is enabled,
        // and from 20 on it stays disabled for the life of this object.
        device.setEnableFastConnectTimeout(sensors.size() < FAST_CONNECT_TIMEOUT_MAX_DEVICES_COUNT);
        // remark: sensors.size() will be bigger than the number of nearby devices in reality but is ok for this check

        device.connect();
    }

    /**
     * <p>Read a register from the connected {@link Sensor}.</p>
     * <p>This method will return the read register value through the delegate method:
     * {@link BLEHandlerDelegate#bleHandlerRegisterRead(SensorScanData, int, byte[], ch.hamilton.arcair.bleplugin.model.Error)}</p>
     *
     * @param sensorAddress the mac address of the {@link Sensor}
     * @param registerId    the register id for the register
     * @param length        the number of bytes to read from the register.
     */
    public void readRegister(String sensorAddress, int registerId, int length) {
        Sensor sensor = this.sensors.get(sensorAddress);
        if (sensor == null) {
            this.signalRegisterRead(null, registerId, null, new ch.hamilton.arcair.bleplugin.model.Error(ErrorCodes.ERROR_CODE_SENSOR_NOT_FOUND));
            return;
        }

        if (!this.isBleTurnedOnAndReady()) {
            this.signalRegisterRead(sensor, registerId, null, new ch.hamilton.arcair.bleplugin.model.Error(ErrorCodes.ERROR_CODE_BLE_TURNED_OFF));
            return;
        }

        sensor.readRegister(registerId, length);
    }

    /**
     * <p>Write register data to a {@link Sensor}.</p>
     * <p>Once this method has been executed fully, the success (or failure) can be
     * observed through the delegate method:
     * {@link BLEHandlerDelegate#bleHandlerRegisterWritten(SensorScanData, int, ch.hamilton.arcair.bleplugin.model.Error)}</p>
     *
     * @param sensorAddress the mac address of the {@link Sensor}
     * @param registerId    the register id for the register you wish to write to.
     * @param data          the data you wish to write
     */
    public void writeRegister(String sensorAddress, int registerId, byte[] data) {
        Sensor sensor = this.sensors.get(sensorAddress);
        if (sensor == null) {
            this.signalRegisterWritten(null, registerId, new ch.hamilton.arcair.bleplugin.model.Error(ErrorCodes.ERROR_CODE_SENSOR_NOT_FOUND));
            return;
        }

        if (!this.isBleTurnedOnAndReady()) {
            this.signalRegisterWritten(sensor, registerId, new ch.hamilton.arcair.bleplugin.model.Error(ErrorCodes.ERROR_CODE_BLE_TURNED_OFF));
            return;
        }

        sensor.writeRegister(registerId, data);
    }

    /**
     * <p>Disconnects the device connected to the provided address.</p>
     * <p>On success, the delegate method
     * {@link BLEHandlerDelegate#bleHandlerConnectionStateChanged(ScanData, ConnectionState)}
     * will be called with the connectionState parameter value set to
     * {@link ConnectionState#DisconnectedSuccessfully}</p>
     *
     * @param address the mac address of the intended BLE device. This value can be retrieved by
     *                reading the address property of {@link ScanData}.
     */
    public void disconnectDevice(String address) {
        Helper.assertNotNull(address);

        HamiltonDevice device = getHamiltonDevice(address);
        if (device == null) {
            this.signalConnectionStateChanged(null, ConnectionState.DisconnectFailed);
            return;
        }

        if (this.connectedDevice == null) {
            Log.e(TAG, "no device connected");
            this.signalConnectionStateChanged(device, ConnectionState.DisconnectFailed);
            return;
        }

        // Devices are compared by address, not by identity.
        if (!device.getAddress().equals(this.connectedDevice.getAddress())) {
            Log.e(TAG, "tried to disconnect a device that isn't connected");
            this.signalConnectionStateChanged(device, ConnectionState.DisconnectFailed);
            return;
        }

        device.disconnect();
    }

    /**
     * <p>Disconnects the currently connected device, if there is one.</p>
     * <p>On success, the delegate method
     * {@link BLEHandlerDelegate#bleHandlerConnectionStateChanged(ScanData, ConnectionState)}
     * will be called with the connectionState parameter value set to
     * {@link ConnectionState#DisconnectedSuccessfully}</p>
     *
     */
    public void disconnectAllDevices() {
        if (this.connectedDevice == null)
            return;

        this.disconnectDevice(this.connectedDevice.getAddress());
    }

    public void sendDataToPc(String pcAddress, byte[] data) {
        TransferPc transferPc = this.transferPcs.get(pcAddress);
        if (transferPc == null) {
            signalDataSentToPc(null, new ch.hamilton.arcair.bleplugin.model.Error(ErrorCodes.ERROR_CODE_PC_NOT_FOUND));
            return;
        }

        if (!this.isBleTurnedOnAndReady()) {
            signalDataSentToPc(transferPc, new ch.hamilton.arcair.bleplugin.model.Error(ErrorCodes.ERROR_CODE_BLE_TURNED_OFF));
            return;
        }

        transferPc.sendData(data);
    }

    /**
     * <p>Requests the local device's name</p>
     * <p>Contract of this method: Once the name is returned, it will be called through an override of
     * {@link BLEHandlerDelegate#bleHandlerDeviceName(String)}.</p>
     */
    public void getLocalDeviceName() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[2];
            permissions[0] = BLUETOOTH_SCAN;
            permissions[1] = BLUETOOTH_CONNECT;
        } else {
            permissions = new String[1];
            permissions[0] = FINE_LOCATION;
        }

        String localDeviceName = null;

        // checkPermission here only tells whether a permission delegate exists; the name is read
        // right away. From API level S on, getName throws if BLUETOOTH_CONNECT is missing, and
        // then null is signalled.
        if ((mBluetoothAdapter != null) && (this.checkPermission(permissions, BT_PERMISSION_REQUEST_CODE))) {
            try {
                localDeviceName = mBluetoothAdapter.getName();
            } catch (Exception e) {
                Log.w(TAG, "BT connect permission not granted");
            }
        }

        // Delegates are always called, with null when no name could be read.
        this.signalDeviceName(localDeviceName);
    }

    public void getSupportedBluetoothFeatures() {
        List<BluetoothFeature> features = Sensor.getSupportedBluetoothFeatures();
        this.signalSupportedBluetoothFeatures(features, null);
    }

    //region HamiltonDeviceDelegate Methods

    //This method gets called when the connection state of a {@link HamiltonDevice} changes.
    @Override
    public void hamiltonDeviceConnectionStateChanged(HamiltonDevice device, ConnectionState connectionState) {
        // Only these three states free the slot for a new connection. Any other state leaves
        // connectedDevice set, and connectDevice keeps refusing.
        if ((connectionState == ConnectionState.ConnectFailed)
                || (connectionState == ConnectionState.DisconnectedSuccessfully)
                || (connectionState == ConnectionState.ConnectFailedLowBleSignal)) {
            this.connectedDevice = null;
        }

        this.signalConnectionStateChanged(device, connectionState);
    }

    //endregion

    //region SensorDelegate Methods

    @Override
    public void sensorRegisterRead(Sensor sensor, int registerId, byte[] data,
                                   ch.hamilton.arcair.bleplugin.model.Error error) {
        this.signalRegisterRead(sensor, registerId, data, error);
    }

    @Override
    public void sensorRegisterWritten(Sensor sensor, int registerId,
                                      ch.hamilton.arcair.bleplugin.model.Error error) {
        this.signalRegisterWritten(sensor, registerId, error);
    }

    //endregion

    //region TransferPcDelegate Methods
    @Override
    public void transferPcDataReceivedFromPc(TransferPc transferPc, byte[] data) {
        this.signalDataReceivedFromPc(transferPc, data);
    }

    @Override
    public void transferPcDataSentToPc(TransferPc transferPc,
                                       ch.hamilton.arcair.bleplugin.model.Error error) {
        this.signalDataSentToPc(transferPc, error);
    }

    //endregion

    //region delegate management

    /**
     * <p>Adds a {@link BLEHandlerDelegate} to the system</p>
     *
     * @param delegate a class that implements the {@link BLEHandlerDelegate} interface
     *                 to handle notifications on BLE Scanning/Connection/Disconnection
     */
    public void addDelegate(BLEHandlerDelegate delegate) {
        Helper.assertNotNull(delegate);

        synchronized (this) {
            this.delegates.add(delegate);
        }
    }

    /**
     * <p>Removes a {@link BLEHandlerDelegate} from the system</p>
     *
     * @param delegate the previously added delegate
     */
    public void removeDelegate(BLEHandlerDelegate delegate) {
        Helper.assertNotNull(delegate);

        synchronized (this) {
            this.delegates.remove(delegate);
        }
    }

    private abstract class DelegateClosure {
        abstract void run(BLEHandlerDelegate delegate);
    }

    /**
     * Every delegate callback goes through the main looper, so delegates run on the main thread,
     * after the signalling method has returned, in posting order. Holding the lock while iterating
     * keeps addDelegate and removeDelegate on other threads from changing the set mid-loop.
     */
    private void signalOnMainThread(final DelegateClosure c) {
        Helper.assertNotNull(c);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BLEHandlerImpl.this) {
                    for (BLEHandlerDelegate delegate : delegates) {
                        Helper.assertNotNull(delegate);
                        c.run(delegate);
                    }
                }
            }
        });
    }

    private void signalBLEScanStarted() {
        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerBleScanStarted();
            }
        });
    }

    private void signalBLEScanStopped() {
        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerBleScanStopped();
            }
        });

    }

    private void signalDiscoveredSensorsAndPcs(
            final Set<SensorScanData> discoveredSensors,
            final Set<PcScanData> discoveredPCs) {
        Helper.assertNotNull(discoveredSensors);

        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerDiscoveredDevices(discoveredSensors, discoveredPCs);
            }
        });
    }

    private void signalConnectionStateChanged(HamiltonDevice device, ConnectionState connectionState) {
        Helper.assertNotNull(connectionState);

        final ScanData scanData;
        if (device == null) {
            scanData = null;
        } else {
            scanData = device.getScanData();
            Helper.assertNotNull(scanData);
        }

        // Cleared for every reported state, including failures that connectDevice reports before
        // it has set the flag.
        this.isConnecting = false;
        //restart the scan once the connection has not been established or has been closed
        if (isScanning && ((connectionState == ConnectionState.DisconnectedSuccessfully)
                || (connectionState == ConnectionState.ConnectFailed)
                || (connectionState == ConnectionState.ConnectFailedLowBleSignal))) {
            int scanStartError = internalStartScanning();
            if (scanStartError != 0) {
                Log.e(TAG, "start scanning after connection failed");
            }
        }

        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerConnectionStateChanged(scanData, connectionState);
            }
        });
    }

    private void signalRegisterRead(Sensor sensor, final int registerId,
                                    final byte[] data, final ch.hamilton.arcair.bleplugin.model.Error error) {
        final SensorScanData sensorScanData;
        if (sensor == null) {
            sensorScanData = null;
        } else {
            sensorScanData = sensor.getScanData();
            Helper.assertNotNull(sensorScanData);
        }

        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerRegisterRead(sensorScanData, registerId, data, error);
            }
        });
    }

    private void signalRegisterWritten(Sensor sensor, final int registerId,
                                       final ch.hamilton.arcair.bleplugin.model.Error error) {
        final SensorScanData sensorScanData;
        if (sensor == null) {
            sensorScanData = null;
        } else {
            sensorScanData = sensor.getScanData();
            Helper.assertNotNull(sensorScanData);
        }

        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerRegisterWritten(sensorScanData, registerId, error);
            }
        });
    }

    private void signalDataReceivedFromPc(TransferPc transferPc, final byte[] data) {
        // transferPc must not be null here, unlike in the other signal methods.
        final PcScanData pcScanData = transferPc.getScanData();
        Helper.assertNotNull(pcScanData);

        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerDataReceivedFromPc(pcScanData, data);
            }
        });
    }

    private void signalDataSentToPc(TransferPc transferPc, final ch.hamilton.arcair.bleplugin.model.Error error) {
        final PcScanData pcScanData;
        if (transferPc == null) {
            pcScanData = null;
        } else {
            pcScanData = transferPc.getScanData();
            Helper.assertNotNull(pcScanData);
        }

        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerDataSentToPc(pcScanData, error);
            }
        });
    }

    private void signalDeviceName(final String deviceName) {
        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerDeviceName(deviceName);
            }
        });
    }

    private void signalSupportedBluetoothFeatures(final List<BluetoothFeature> features,
                                                  final ch.hamilton.arcair.bleplugin.model.Error error) {
        this.signalOnMainThread(new DelegateClosure() {
            @Override
            void run(BLEHandlerDelegate delegate) {
                delegate.bleHandlerSupportedBluetoothFeatures(features, error);
            }
        });
    }

    public void setPermissionDelegate(BLEHandlerPermissionDelegate permissionDelegate) {
        synchronized (this) {
            this.permissionDelegate = permissionDelegate;
        }
    }

    /**
     * A true result only means a request was posted to the permission delegate; it says nothing
     * about whether the permission is granted. The real answer arrives later through
     * permissionGranted.
     */
    private boolean checkPermission(final String[] permissions, final int permissionRequestCode) {
        synchronized (this) {
            if (this.permissionDelegate == null) {
                return false;
            }

            // The delegate is always asked on the main thread and asynchronously, so the caller
            // continues before any answer exists.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    permissionDelegate.bleHandlerPermissionCheckPermission(permissions, permissionRequestCode);
                }
            });

            return true;
        }
    }

    public void permissionGranted(int permissionRequestCode, String[] permissions, int[] grantResults) {
        Helper.assertNotNull(permissions);
        Helper.assertNotNull(grantResults);
        // permissions and grantResults are parallel arrays: index i of one belongs to index i of
        // the other.
        Helper.assertEqual(permissions.length, grantResults.length);

        int bluetoothScanIndex = -1;
        int bluetoothConnectIndex = -1;
        int locationIndex = -1;

        if (permissionRequestCode == BT_PERMISSION_REQUEST_CODE) {
            // checkPermission is called again inside internalStartScanning, so each started scan
            // posts one more permission request, and its answer also arrives here. Returning while
            // isScanning is true keeps that answer from starting a second scan, and returning while
            // shouldScan is false keeps the answer to a stop or a name request from starting one.
            if (this.isScanning || !this.shouldScan) {
                return;
            }

            for (int iPermission = 0; iPermission < permissions.length; iPermission++) {
                if (permissions[iPermission].equals(FINE_LOCATION)) {
                    locationIndex = iPermission;
                }

                if (permissions[iPermission].equals(BLUETOOTH_SCAN)) {
                    bluetoothScanIndex = iPermission;
                }

                if (permissions[iPermission].equals(BLUETOOTH_CONNECT)) {
                    bluetoothConnectIndex = iPermission;
                }
            }

            boolean isPermissionToScanForBleGranted = false;

            // If the answer lacks either Bluetooth permission, the location result decides. For
            // example, permissions {ACCESS_FINE_LOCATION} with grantResults {PERMISSION_GRANTED}
            // allows scanning. When both Bluetooth permissions are present, both must be granted
            // and location is ignored.
            if ((bluetoothScanIndex < 0) || (bluetoothConnectIndex < 0)) {
                if ((locationIndex >= 0) && (grantResults[locationIndex] == PackageManager.PERMISSION_GRANTED)) {
                    isPermissionToScanForBleGranted = true;
                }
            } else {
                if ((grantResults[bluetoothScanIndex] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[bluetoothConnectIndex] == PackageManager.PERMISSION_GRANTED)) {
                    isPermissionToScanForBleGranted = true;
                }
            }

            if (isPermissionToScanForBleGranted) {
                // isScanning is set before the start so that the permission answer posted by
                // internalStartScanning hits the guard above. It is reset if the start fails.
                this.isScanning = true;
                int scanStartError = internalStartScanning();
                if (scanStartError == 0) {
                    Log.d(TAG, "BLE scan started");
                    signalBLEScanStarted();
                } else {
                    this.isScanning = false;
                    Log.i(TAG, "start scanning failed with error code " + Integer.toString(scanStartError));
                    signalBLEScanStopped();
                }
            } else {
                Log.i(TAG, "permission for BLE scanning not granted");
                signalBLEScanStopped();
            }
        } else {
            Log.e(TAG, "Unknown permission request code");
        }
    }

    private ScanCallback getLeScanCallback() {
        if (this.leScanCallback == null) {
            // The scanner identifies a running scan by its callback, so startScan and stopScan
            // must receive the same instance. It is created once here and reused for every later
            // call.
            leScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    byte[] scanData = result.getScanRecord().getBytes();
                    int advertiseFlags = result.getScanRecord().getAdvertiseFlags();
                    // 0x02 = LE General Discoverable Mode
                    if ((advertiseFlags & 2) == 2) {

                        handleScanResult(result.getDevice(), result.getRssi(), scanData);
                    }
                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {
                    for (ScanResult result : results) {
                        // onScanResult ignores callbackType. With a report delay of 0, results
                        // normally arrive one by one rather than in batches.
                        onScanResult(-1, result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // After a failure both flags are false, but shouldScan stays set, so the
                    // STATE_ON broadcast or the next resume can start the scan again.
                    isScanning = false;
                    isInternallyScanning = false;
                    Log.e(TAG, "onScanFailed errorCode=" + errorCode);
                    signalBLEScanStopped();
                }
            };
        }
        return leScanCallback;
    }

    /**
     * Handles updating existing sensors and attempts to increase sensor discovery
     */
    private void handleScanResult(
            BluetoothDevice device,
            int rssi,
            byte[] rawData) {

        Helper.assertNotNull(device);
        Helper.assertNotNull(rawData);

        // Parse UUIDs
        Set<UUID> uuids = parseUuids(rawData);

        // A transfer PC is recognised by its service UUID, and this branch returns before the
        // sensor checks, so its advertisement is never parsed as sensor data.
        if (uuids.contains(TransferPc.TRANSFER_PC_SERVICE_UUID)) {
            // update pc
            TransferPc transferPc = this.transferPcs.get(device.getAddress());

            // Devices are created on first sight and kept for the lifetime of this object, keyed
            // by MAC address. Nothing here removes them.
            if (transferPc == null) {
                // get the pc's scan data and add it to an instance of transferPc
                transferPc = new TransferPc(this.appContext, device, this.bleThreadHandler, this);
                this.transferPcs.put(device.getAddress(), transferPc);
            }

            // Set the name for this pc
            String localName = parseLocalDeviceName(rawData);
            // The name is overwritten only when this advertisement carries a complete local name,
            // so packets without one keep the last known name.
            if ((null != localName)) {
                transferPc.getScanData().setName(localName);
            }
            return;
        }

        // build sensor advertisement data
        byte[] dataBytes = extractSensorData(rawData);

        // extractSensorData returns an empty array when there is no service data or it holds only
        // the UUID, so those cases also end here.
        if (dataBytes.length < 20) {
            // Wrong service data/service data format
            return;
        }

        // check manufacturer data identifier
        if (!SensorScanDataFacade.isValidSensorAdvertiserData(dataBytes)) {
            return;
        }

        // get existing sensor
        Sensor sensor = this.sensors.get(device.getAddress());

        if (sensor == null) {

            sensor = new Sensor(this.appContext, device, this.bleThreadHandler, this);
            this.sensors.put(device.getAddress(), sensor);

        }

        Helper.assertNotNull("sensor creation failed", sensor);
        sensor.getScanDataFacade().updateScanDataHandler(dataBytes);
        sensor.getScanDataFacade().updateStrength(rssi);
    }

    /**
     * Walks the AD structures, each laid out as [length][type][payload], where length counts type
     * and payload. Only the first service data structure (type 0x16) is used, and its 2-byte UUID
     * is stripped. Example: 05 16 AA BB 01 02 gives length 5, service data AA BB 01 02 and the
     * result 01 02.
     */
    private byte[] extractSensorData(byte[] rawData) {
        // Parse scan record manually for Service data
        int pointer = 0;
        byte[] dataBytes = new byte[0];
        while (pointer < rawData.length) {
            int length = rawData[pointer] & 0xFF;
            // A zero length marks the padding at the end of the record.
            if (length == 0) break;
            // A structure that would run past the end stops parsing, which keeps copyOfRange in
            // bounds.
            if (pointer + 1 + length > rawData.length) break;

            int type = rawData[pointer + 1] & 0xFF;
            if (type == 0x16) { // 0x16 = Service Data - 16-bit UUID
                // Extract the Service Data (everything after the service uuid)
                byte[] serviceData = Arrays.copyOfRange(rawData, pointer + 2, pointer + 1 + length);

                if (serviceData.length > 2) {
                    dataBytes = Arrays.copyOfRange(serviceData, 2, serviceData.length);
                }
                break;
            }
            // The +1 skips the length byte itself. For example, length 5 at pointer 0 moves to
            // pointer 6.
            pointer += length + 1;
        }
        return dataBytes;
    }

    /**
     * Collects the service UUIDs from 16-bit and 128-bit UUID lists and the UUID of each service
     * data structure. 16-bit values are expanded onto the Bluetooth base UUID, so they compare
     * equal to full 128-bit constants. Returns an empty set for null or empty input; on malformed
     * data, the UUIDs found before the error are kept.
     */
    private Set<UUID> parseUuids(byte[] advertisedData) {
        Set<UUID> uuids = new HashSet<>();
        if (advertisedData == null || advertisedData.length == 0) {
            return uuids;
        }

        try {
            // BLE sends multi-byte fields low byte first. For example, the bytes 0F 18 read by
            // getShort give 0x180F.
            ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
            // A structure needs a length byte, a type byte and payload, so fewer than three
            // remaining bytes ends the walk.
            while (buffer.remaining() > 2) { // Need at least 1 byte for length + 2 for UUID
                // Get the length of this AD structure
                byte length = buffer.get();
                if (length == 0) {
                    break; // End of data
                }

                // Validate length
                if ((length & 0xFF) > buffer.remaining()) {
                    Log.w(TAG, "Length field exceeds remaining buffer: length=" + (length & 0xFF) + ", remaining=" + buffer.remaining());
                    break;
                }

                // Get the type of this AD structure
                byte type = buffer.get();
                int dataLength = (length & 0xFF) - 1; // -1 for type byte

                if (dataLength > buffer.remaining()) {
                    Log.w(TAG, "Invalid data length: " + dataLength);
                    break;
                }

                // Save position to ensure we advance by exact length
                int startPos = buffer.position();
                int endPos = startPos + dataLength;

                switch (type & 0xFF) {
                    case 0x03: // Complete List of 16-bit Service Class UUIDs
                    case 0x02: // Incomplete List of 16-bit Service Class UUIDs
                        // Process 16-bit UUIDs
                        while (buffer.position() + 2 <= endPos) {
                            try {
                                int uuid16 = buffer.getShort() & 0xFFFF;
                                UUID fullUuid = UUID.fromString(String.format("%04x-0000-1000-8000-00805f9b34fb", uuid16));
                                uuids.add(fullUuid);
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, "Failed to parse 16-bit UUID", e);
                                break;
                            }
                        }
                        break;

                    case 0x07: // Complete List of 128-bit Service Class UUIDs
                    case 0x06: // Incomplete List of 128-bit Service Class UUIDs
                        // Process 128-bit UUIDs
                        while (buffer.position() + 16 <= endPos) {
                            try {
                                long leastSigBits = buffer.getLong();
                                long mostSigBits = buffer.getLong();
                                // The buffer is little-endian, so the first long read holds the
                                // low 64 bits of the UUID.
                                uuids.add(new UUID(mostSigBits, leastSigBits)); // Note: UUID constructor uses big-endian
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse 128-bit UUID", e);
                                break;
                            }
                        }
                        break;

                    case 0x16: // Service Data
                        // Ensure we have at least 2 bytes for the Service UUID
                        if (buffer.position() + 2 <= endPos) {
                            try {
                                // Parse the 16-bit Service UUID (first 2 bytes of the service data)
                                int serviceUuid16 = buffer.getShort() & 0xFFFF;
                                UUID serviceUuid = UUID.fromString(String.format("%04x-0000-1000-8000-00805f9b34fb", serviceUuid16));
                                uuids.add(serviceUuid);
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse Service Data UUID", e);
                            }
                        }
                        break;

                    default:
                        // Skip other AD types
                        buffer.position(endPos);
                        break;
                }

                // Ensure we advance to the next AD structure
                buffer.position(endPos);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed parsing UUIDs for advertisement data: " + e.getMessage());
        }

        return uuids;
    }

    /**
     * Returns the first complete local name (type 0x09), or null if there is none; shortened names
     * are not read. The name is cut at the first 0x00, so the bytes 41 42 00 00 yield "AB".
     */
    private String parseLocalDeviceName(byte[] advertisedData) {
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        String name = null;
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0) break;
            // The same check keeps the skip below inside the buffer.
            if (length > buffer.remaining()) break;

            byte type = buffer.get();

            //complete local name
            if (type != 0x09) { // not the local name
                // length already counts the type byte read above, hence the minus one.
                buffer.position(buffer.position() + length - 1); // Move to the next field
                continue;
            }

            // type == 0x09, the local name
            int nameLength = length - 1;
            if (nameLength > buffer.remaining()) {
                return null;
            }

            byte[] nameBytes = new byte[nameLength];
            buffer.get(nameBytes, 0, nameLength);

            //find first occurrence of the value 0x00 to look for the null terminator
            int nullIndex = -1;
            for (int i = 0; i < nameBytes.length; i++) {
                if (nameBytes[i] == 0x00) {
                    nullIndex = i;
                    break;
                }
            }

            if (nullIndex != -1) { //if the null terminator is found
                nameLength = nullIndex;
            }

            // Decode the local name and truncate if necessary
            name = new String(nameBytes, 0, nameLength, StandardCharsets.UTF_8);
            break;

        }
        return name;
    }


    //endregion

}
