package ch.hamilton.arcair.bleplugin.businessLogic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import ch.hamilton.arcair.bleplugin.Helper;

/**
 * This class executes all work asynchronous on a specific thread.
 */

public class BLEHandler {
    /**
     * The one and only instance of this singleton calls:
     */
    private static BLEHandler sharedInstance;

    /**
     * The one and only instance of the internal implementation:
     */
    private final BLEHandlerImpl bleHandlerImpl;

    /**
     * These members are for asynchronous execution of all calls:
     */
    private final HandlerThread mHandlerThread = new HandlerThread("ch.hamilton.arcair.blethread", 5);
    private final Handler mHandler;

    /**
     * This is the private constructor. External classes can only get the single instance by calling getInstance.
     */
    private BLEHandler(Context context)
    {
        // Setup the handler and thread
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // Create the internal implementation:
        bleHandlerImpl = new BLEHandlerImpl(context, mHandler);
    }

    /**
     * Creates the singleton instance if it hasn't been created and returns it. By calling getInstance
     * the first time, this manager-instance will be created. From that point on, it will be used by
     * the app.
     *
     * @param context defines the environment for Android attempts to obtain globally available resources
     * @return the singleton instance of BLEHandler
     */
    public static final BLEHandler getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new BLEHandler(context);
        }

        return sharedInstance;
    }

    /**
     * This allows adding a delegate to this object. Once a delegate is added, it will get all
     * callbacks.
     * @param delegate interface to delegate of this object
     */
    public void addDelegate(final BLEHandlerDelegate delegate) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.addDelegate(delegate);
            }
        });
    }

    /**
     * This allows removing a delegate from this object.
     * @param delegate interface to delegate of this object
     */
    public void removeDelegate(final BLEHandlerDelegate delegate) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.removeDelegate(delegate);
            }
        });
    }

    /**
     * Sets the permission delegate delegate. Exactly one permission delegate can be set
     * @param delegate interface to permission delegate
     */
    public void setPermissionDelegate(final BLEHandlerPermissionDelegate delegate) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.setPermissionDelegate(delegate);
            }
        });
    }

    /**
     * Must be called by user of this BLE-handler to initialise BLE and all related permissions and
     * settings.
     * @param permission is a permission string
     * @param requestCode contains the request code of a permission
     * @param result true if permission granted and false if permission was denied
     */
    public void permissionGranted(String permission, int requestCode, boolean result) {
        Helper.assertNotNull(permission);

        String[] permissions = { permission };
        int[] grantResults = new int[1];
        if (result) {
            grantResults[0] = PackageManager.PERMISSION_GRANTED;
        } else {
            grantResults[0] = PackageManager.PERMISSION_DENIED;
        }
        this.permissionGranted(requestCode, permissions, grantResults);
    }

    /**
     * Must be called by user of this BLE-handler to initialise BLE and all related permissions and
     * settings.
     * @param permissions is an array of permission strings
     * @param requestCode contains the request code of a permission
     * @param result true if permission granted and false if permission was denied
     */
    public void permissionGranted(String[] permissions, int requestCode, boolean result) {
        int[] grantResults = new int[permissions.length];
        for (int i=0; i<permissions.length; ++i) {
            if (result) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                grantResults[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        this.permissionGranted(requestCode, permissions, grantResults);
    }

    /**
     * Must be called by user of this BLE-handler to initialise BLE and all related permissions and
     * settings.
     * @param permissionRequestCode contains the permission request code used in Activity.onRequestPermissionsResult
     * @param permissions is an array of permissions
     * @param grantResults grand results array to verify that all required permissions are granted
     */
    public void permissionGranted(final int permissionRequestCode,
                                  final String[] permissions,
                                  final int[] grantResults) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.permissionGranted(permissionRequestCode, permissions, grantResults);
            }
        });
    }

    /**
     * Starts scanning all sensors and PCs for their data. A delegate might receive
     * a list of sensors and PCs.
     */
    public void startScanning() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.startScanning();
            }
        });
    }

    /**
     * Stops BLE device scanning if active. A delegate might receive
     * a list of devices based on all data received before.
     */
    public void stopScanning() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.stopScanning();
            }
        });
    }

    /**
     * Report all sensors and PCs currently known.
     */
    public void requestDiscoveredSensorsAndPcs() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.requestDiscoveredSensorsAndPcs();
            }
        });
    }

    /**
     * This connects to a sensor or PC via its address. A delegate might receive the information whether
     * the sensor has been connected successfully.
     * @param btAddress bluetooth address of a sensor or PC
     */
    public void connectDevice(final String btAddress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.connectDevice(btAddress);
            }
        });
    }

    /**
     * This reads number of bytes starting with the register address.
     * So to read content of registers use for "0x002A, 0x002B, 0x002C, 0x002D" the number of bytes should be 4.
     * The delegate is notified once the data is read.
     * @param btAddress bluetooth address of a sensor
     * @param regAddr start address of a sensor register.
     * @param nrRegisters number of registers starting with start address.
     */
    public void readRegister(final String btAddress,
                             final int regAddr,
                             final int nrRegisters) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.readRegister(btAddress, regAddr, nrRegisters);
            }
        });
    }

    /**
     * This writes content of the byte array to the register address of the sensor.
     * The delegate is notified once the data is written.
     * @param btAddress bluetooth address of a sensor
     * @param regAddr address of a sensor register.
     * @param data Byte array to be written to the given start address.
     */
    public void writeRegister(final String btAddress,
                              final int regAddr,
                              final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.writeRegister(btAddress, regAddr, data);
            }
        });
    }

    /**
     * This disconnects from a sensor or PC via its address. A delegate might receive the information whether
     * the sensor has been disconnected successfully.
     * @param btAddress bluetooth address of a sensor or PC
     */
    public void disconnectDevice(final String btAddress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.disconnectDevice(btAddress);
            }
        });
    }

    /**
     * This disconnects from all connected devices.
     */
    public void disconnectAllDevices() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.disconnectAllDevices();
            }
        });
    }

    /**
     * This sends data to a PC. A delegate might receive the information whether
     * the data has been sent successfully.
     * @param btAddress bluetooth address of a PC
     * @param data Byte array to be sent to the given PC address.
     */
    public void sendDataToPc(final String btAddress, final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.sendDataToPc(btAddress, data);
            }
        });
    }

    /**
     * This gets the device name. A delegate might receive the information.
     */
    public void getLocalDeviceName() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.getLocalDeviceName();
            }
        });
    }

    /**
     * This gets the supported Bluetooth features. A delegate might receive the list of supported
     * Bluetooth features.
     */
    public void getSupportedBluetoothFeatures() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bleHandlerImpl.getSupportedBluetoothFeatures();
            }
        });
    }
}
