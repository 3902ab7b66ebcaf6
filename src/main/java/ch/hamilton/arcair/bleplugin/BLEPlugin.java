/*
 * Bridges Cordova JavaScript actions to a shared BLEHandler, which handles scanning, sensor
 * register reads and writes, and PC connections and data, and to a FileSystemManager, which
 * handles local files. execute sends each action name to a private method. That method parses the
 * JSONArray arguments, stores the CallbackContext in a slot for its kind of request, registers the
 * plugin as a handler delegate and starts the request. The handler answers later through the
 * BLEHandlerDelegate methods, which turn results into JSON and send them on the stored slot.
 * One-shot slots are cleared after their answer, while scan, connection-state and PC-data slots
 * keep their callback alive for repeated messages. File actions answer synchronously, and byte
 * payloads cross the bridge as bracketed, comma-separated decimal strings.
 */
package ch.hamilton.arcair.bleplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.hamilton.arcair.bleplugin.businessLogic.BLEHandler;
import ch.hamilton.arcair.bleplugin.businessLogic.BLEHandlerDelegate;
import ch.hamilton.arcair.bleplugin.businessLogic.BLEHandlerPermissionDelegate;
import ch.hamilton.arcair.bleplugin.businessLogic.FileSystemManager;
import ch.hamilton.arcair.bleplugin.model.BluetoothFeature;
import ch.hamilton.arcair.bleplugin.model.ConnectionState;
import ch.hamilton.arcair.bleplugin.model.Error;
import ch.hamilton.arcair.bleplugin.model.FileAttribute;
import ch.hamilton.arcair.bleplugin.model.PcScanData;
import ch.hamilton.arcair.bleplugin.model.ScanData;
import ch.hamilton.arcair.bleplugin.model.SensorScanData;

import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the Cordova entry point and as the listener the BLE handler calls back. All
 * request state lives in the callback slots below, so each kind of request has at most one waiting
 * JavaScript callback at a time.
 */
public class BLEPlugin
        extends CordovaPlugin
        implements BLEHandlerDelegate, BLEHandlerPermissionDelegate
{
    /**
     * Keys of the JSON objects sent back to JavaScript. toString returns the key itself, so each
     * constant can be passed straight to JSONObject.put.
     */
    private enum JsonKey
    {
        JSON_KEY_RESULT                         ("result"),
        JSON_KEY_SCAN_RESULT_SENSORS            ("sensors"),
        JSON_KEY_SCAN_RESULT_PCS                ("pcs"),
        JSON_KEY_CONNECTION_STATE               ("connectionState"),
        JSON_KEY_SENSOR                         ("sensor"),
        JSON_KEY_PC                             ("pc"),
        JSON_KEY_REG_ADDR                       ("regAddr"),
        JSON_KEY_ENCODED_REG_CONTENT            ("encodedRegContent"),
        JSON_KEY_ENCODED_PC_DATA                ("encodedData"),
        JSON_KEY_FILE_ATTRIBUTES                ("attributes"),
        JSON_KEY_FILE_READ_ENCODED_CONTENT      ("encodedContent"),
        JSON_KEY_DEVICE_NAME                    ("deviceName"),
        JSON_KEY_FEATURES                       ("features");

        public final String key;

        JsonKey(final String key) { this.key = key; }
        @Override public String toString() { return this.key; }
    }

    private static final String TAG = "BLEPlugin";
    /**
     * Period of the discovered-device poll. The first poll is posted this long after the
     * scan-started event, so the first scan result follows the scan-started message by about 3000
     * ms.
     */
    private static final int SCAN_TIMER_INTERVAL_MS = 3000;

    /**
     * Set in pluginInitialize and shared through BLEHandler.getInstance. Every action uses it, so
     * none may run before initialization.
     */
    private BLEHandler bleHandler;
    /**
     * Stops startAdvertiserScan from starting a second scan while one runs. Only
     * stopAdvertiserScan sets it back to false.
     */
    private boolean isScanning = false;
    /**
     * Each slot holds at most one JavaScript callback. A new request of the same kind overwrites
     * the stored context, and the older context gets nothing more. While any slot is non-null,
     * canRemoveBleHandlerDelegate keeps the plugin registered with the handler.
     */
    private CallbackContext newDeviceScanResultAvailableCallback;
    private CallbackContext sensorConnectionStateChangedCallback;
    /**
     * One-shot slots for register access, filled by readFromSensor and writeToSensor and emptied
     * when the matching delegate method answers.
     */
    private CallbackContext readRegisterResultCallback;
    private CallbackContext writeRegisterResultCallback;
    private CallbackContext pcConnectionStateChangedCallback;
    /**
     * Filled by connectToPc, so the context of the connect call receives every chunk of PC data
     * that arrives afterwards. disconnectFromPc or a failed connect clears it.
     */
    private CallbackContext pcDataReceivedCallback;
    private CallbackContext pcDataSentCallback;
    private CallbackContext deviceNameCallback;
    private CallbackContext bluetoothFeaturesCallback;

    /**
     * Bound to the main looper in pluginInitialize, so the scan poll always runs on the main
     * thread.
     */
    private Handler mainHandler;
    /**
     * A poll that reschedules itself: each run posts itself again after SCAN_TIMER_INTERVAL_MS.
     * Polling therefore goes on until the scan callback is cleared or stopAdvertiserScan removes
     * the runnable.
     */
    private Runnable scanTimerCallback = new Runnable()
    {
        @Override
        public void run() {
            // With no scan callback the timer does not post itself again. It also detaches the
            // plugin when no other request is waiting.
            if (BLEPlugin.this.newDeviceScanResultAvailableCallback == null) {
                // No scan callback, remove delegate
                if (BLEPlugin.this.canRemoveBleHandlerDelegate()) {
                    BLEPlugin.this.bleHandler.removeDelegate(BLEPlugin.this);
                }
                // removeCallbacks also drops any other pending post of this same runnable, so no
                // second copy keeps polling.
                BLEPlugin.this.mainHandler.removeCallbacks(this);
                return;
            }

            // Request the devices discovered so far
            BLEPlugin.this.bleHandler.requestDiscoveredSensorsAndPcs();

            // Schedule the next request
            BLEPlugin.this.mainHandler.postDelayed(this, SCAN_TIMER_INTERVAL_MS);
        }
    };

    /**
     * Cordova calls this once before the plugin runs any action. Both singletons receive the
     * application context, and the permission delegate is set before any scan, so the handler can
     * route runtime-permission checks back through this plugin.
     */
    @Override
    protected void pluginInitialize()
    {
        super.pluginInitialize();

        Context context = cordova.getActivity().getApplicationContext();
        Helper.assertNotNull(context);
        this.bleHandler = BLEHandler.getInstance(context);
        this.bleHandler.setPermissionDelegate(this);
        // Posts from here run on the main looper no matter which thread delivered the delegate
        // event.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.fileSystemManager = FileSystemManager.getInstance(context);
    }

    /**
     * Assigned in pluginInitialize. Only the synchronous file actions use it.
     */
    private FileSystemManager fileSystemManager;

    /**
     * Returns true for every known action, even when that action later reports an error through
     * its callback. Returning false makes Cordova reject the call as an unknown action. Most
     * handlers catch their own JSONException, and any that escapes goes back to Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        if ("startAdvertiserScan".equals(action)) {
            this.startAdvertiserScan(args, callbackContext);
        } else if ("stopAdvertiserScan".equals(action)) {
            this.stopAdvertiserScan(args, callbackContext);
        } else if ("registerForSensorConnectionEvents".equals(action)) {
            this.registerForSensorConnectionEvents(args, callbackContext);
        } else if ("unregisterFromSensorConnectionEvents".equals(action)) {
            this.unregisterFromSensorConnectionEvents(args, callbackContext);
        } else if ("connectToSensor".equals(action)) {
            this.connectToSensor(args, callbackContext);
        } else if ("disconnectFromSensor".equals(action)) {
            this.disconnectFromSensor(args, callbackContext);
        } else if ("readFromSensor".equals(action)) {
            this.readFromSensor(args, callbackContext);
        } else if ("writeToSensor".equals(action)) {
            this.writeToSensor(args, callbackContext);
        } else if ("registerForPcConnectionEvents".equals(action)) {
            this.registerForPcConnectionEvents(args, callbackContext);
        } else if ("unregisterFromPcConnectionEvents".equals(action)) {
            this.unregisterFromPcConnectionEvents(args, callbackContext);
        } else if ("connectToPc".equals(action)) {
            this.connectToPc(args, callbackContext);
        } else if ("disconnectFromPc".equals(action)) {
            this.disconnectFromPc(args, callbackContext);
        } else if ("sendDataToPc".equals(action)) {
            this.sendDataToPc(args, callbackContext);
        } else if ("getFileAttributes".equals(action)) {
            this.getFileAttributes(args, callbackContext);
        } else if ("readFile".equals(action)) {
            this.readFile(args, callbackContext);
        } else if ("writeFile".equals(action)) {
            this.writeFile(args, callbackContext);
        } else if ("deleteFile".equals(action)) {
            this.deleteFile(args, callbackContext);
        } else if ("getLocalDeviceName".equals(action)) {
            this.getLocalDeviceName(args, callbackContext);
        } else if ("getSupportedBluetoothFeatures".equals(action)) {
            this.getSupportedBluetoothFeatures(args, callbackContext);
        } else {
            return false;
        }

        return true;
    }

    /**
     * The callback is stored before the isScanning check. A second start while a scan runs
     * therefore sends further scan messages to the newer caller without restarting the scan. The
     * delegate is added before startScanning, so the plugin is already listening when the handler
     * reports the scan start.
     */
    private void startAdvertiserScan(JSONArray args, CallbackContext callback)
            throws JSONException
    {
        this.newDeviceScanResultAvailableCallback = callback;

        if (this.isScanning) {
            // if already scanning, no action needed
            return;
        }

        this.bleHandler.addDelegate(this);
        this.isScanning = true;
        this.bleHandler.startScanning();
    }

    /**
     * True only when all nine slots are null. Every unregister path, and every delegate method
     * that finds its own slot empty, checks this before calling removeDelegate. A request of
     * another kind that is still waiting therefore keeps the plugin attached.
     */
    private boolean canRemoveBleHandlerDelegate()
    {
        return (this.newDeviceScanResultAvailableCallback == null &&
                this.sensorConnectionStateChangedCallback == null &&
                this.readRegisterResultCallback == null &&
                this.writeRegisterResultCallback == null &&
                this.pcConnectionStateChangedCallback == null &&
                this.pcDataReceivedCallback == null &&
                this.pcDataSentCallback == null &&
                this.deviceNameCallback == null &&
                this.bluetoothFeaturesCallback == null);
    }

    /**
     * The scan slot and flag are cleared and the pending poll cancelled before scanning stops. A
     * scan-stopped event that arrives later finds no callback and is not forwarded. The calling
     * context receives no result.
     */
    private void stopAdvertiserScan(JSONArray args, CallbackContext callback)
            throws JSONException
    {
        this.newDeviceScanResultAvailableCallback = null;
        this.isScanning = false;
        this.mainHandler.removeCallbacks(this.scanTimerCallback);
        this.bleHandler.stopScanning();

        if (this.canRemoveBleHandlerDelegate()) {
            this.bleHandler.removeDelegate(this);
        }
    }

    /**
     * The stored callback receives every sensor connection-state change with keepCallback true. No
     * immediate result is sent to confirm the registration.
     */
    private void registerForSensorConnectionEvents(JSONArray args, CallbackContext callback)
            throws JSONException
    {
        this.sensorConnectionStateChangedCallback = callback;
        this.bleHandler.addDelegate(this);
    }

    /**
     * The slot is cleared before the check, so canRemoveBleHandlerDelegate can succeed when this
     * was the last listener.
     */
    private void unregisterFromSensorConnectionEvents(JSONArray args, CallbackContext callback)
            throws JSONException
    {
        this.sensorConnectionStateChangedCallback = null;
        if (this.canRemoveBleHandlerDelegate()) {
            this.bleHandler.removeDelegate(this);
        }
        // no callback needed
    }

    /**
     * The outcome goes to sensorConnectionStateChangedCallback, not to callbackContext. JavaScript
     * must therefore register for sensor connection events first to learn the result. If the
     * address is missing or malformed, ConnectFailed is sent on that callback when one exists;
     * otherwise nothing is reported.
     */
    private void connectToSensor(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        Log.i(TAG, "connect sensor");

        try {
            JSONObject json = args.getJSONObject(0);

            // args[0] must be an object holding the device address under the downstream
            // Bluetooth-address property key.
            String address = json.getString(JsonPropertyKey.BT_ADDRESS_JSON_PROPERTY_DOWNSTREAM.toString());
            this.bleHandler.connectDevice(address);
        } catch (JSONException exception) {
            if (this.sensorConnectionStateChangedCallback != null) {
                JSONObject arg = new JSONObject();
                arg.put(JsonKey.JSON_KEY_CONNECTION_STATE.toString(), ConnectionState.ConnectFailed.state);
                PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
                // keepCallback stays true so that the connection-events callback still receives
                // later state changes after this failure message.
                result.setKeepCallback(true);
                this.sensorConnectionStateChangedCallback.sendPluginResult(result);
            }
        }
    }

    /**
     * Works like connectToSensor. When the address cannot be parsed, DisconnectFailed is reported
     * on the sensor connection-events callback.
     */
    private void disconnectFromSensor(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        Log.i(TAG, "disconnect sensor");

        try {
            JSONObject json = args.getJSONObject(0);

            String address = json.getString(JsonPropertyKey.BT_ADDRESS_JSON_PROPERTY_DOWNSTREAM.toString());
            this.bleHandler.disconnectDevice(address);
        } catch (JSONException exception) {
            if (this.sensorConnectionStateChangedCallback != null) {
                JSONObject arg = new JSONObject();
                arg.put(JsonKey.JSON_KEY_CONNECTION_STATE.toString(), ConnectionState.DisconnectFailed.state);
                PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
                result.setKeepCallback(true);
                this.sensorConnectionStateChangedCallback.sendPluginResult(result);
            }
        }
    }

    /**
     * Expects args [deviceObject, registerAddress, numRegisters]. The slot is filled only after
     * all three parse, so bad arguments leave any earlier pending read in place and get
     * ERROR_CODE_ILLEGAL_ARGUMENT at once. The register contents arrive later through
     * bleHandlerRegisterRead.
     */
    private void readFromSensor(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        try {
            JSONObject json = args.getJSONObject(0);

            String address = json.getString(JsonPropertyKey.BT_ADDRESS_JSON_PROPERTY_DOWNSTREAM.toString());
            int registerAddress = args.getInt(1);
            int numRegisters = args.getInt(2);

            this.readRegisterResultCallback = callbackContext;

            this.bleHandler.addDelegate(this);
            this.bleHandler.readRegister(address, registerAddress, numRegisters);
        } catch (JSONException exception) {
            if (callbackContext != null) {
                JSONObject arg = new JSONObject();
                // Errors are sent with Status.OK and a nonzero result, so the JavaScript success
                // handler receives every reply and must check the result field.
                arg.put(JsonKey.JSON_KEY_RESULT.toString(), ErrorCodes.ERROR_CODE_ILLEGAL_ARGUMENT);
                PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
    }

    /**
     * Expects args [deviceObject, registerAddress, encodedBytes], for example "[1,2,3]". The
     * success path returns right after handing off to the handler. A JSON error and content that
     * cannot be decoded both fall through to the single illegal-argument reply below.
     */
    private void writeToSensor(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        try {
            JSONObject json = args.getJSONObject(0);

            String address = json.getString(JsonPropertyKey.BT_ADDRESS_JSON_PROPERTY_DOWNSTREAM.toString());
            int registerAddress = args.getInt(1);
            String encodedContent = args.getString(2);

            byte[] content = this.decodeStringAsByteArray(encodedContent);
            if (content != null) {
                this.writeRegisterResultCallback = callbackContext;

                this.bleHandler.addDelegate(this);
                this.bleHandler.writeRegister(address, registerAddress, content);
                return;
            }
        } catch (JSONException exception) {
            // invalid arguments handled in next code
        }

        // Reached only when the arguments failed to parse or the content failed to decode.
        if (callbackContext != null) {
            JSONObject arg = new JSONObject();
            arg.put(JsonKey.JSON_KEY_RESULT.toString(), ErrorCodes.ERROR_CODE_ILLEGAL_ARGUMENT);
            PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }
    }

    private void registerForPcConnectionEvents(JSONArray args, CallbackContext callback)
            throws JSONException
    {
        // Receives every PC connection-state change with keepCallback true, including the outcome
        // of connectToPc and disconnectFromPc.
        this.pcConnectionStateChangedCallback = callback;
        this.bleHandler.addDelegate(this);
    }

    private void unregisterFromPcConnectionEvents(JSONArray args, CallbackContext callback)
            throws JSONException
    {
        this.pcConnectionStateChangedCallback = null;
        if (this.canRemoveBleHandlerDelegate()) {
            this.bleHandler.removeDelegate(this);
        }
        // no callback needed
    }

    /**
     * The context of this call becomes the PC data stream. The slot is set before parsing and
     * cleared on failure, so a failed connect leaves no data listener. The connection outcome goes
     * to pcConnectionStateChangedCallback. This method calls no addDelegate, so data reaches the
     * plugin only while another request, such as registerForPcConnectionEvents, keeps it
     * registered.
     */
    private void connectToPc(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        this.pcDataReceivedCallback = callbackContext;

        try {
            JSONObject json = args.getJSONObject(0);

            String address = json.getString(JsonPropertyKey.BT_ADDRESS_JSON_PROPERTY_DOWNSTREAM.toString());
            this.bleHandler.connectDevice(address);
        } catch (JSONException exception) {
            this.pcDataReceivedCallback = null;
            if (this.pcConnectionStateChangedCallback != null) {
                JSONObject arg = new JSONObject();
                arg.put(JsonKey.JSON_KEY_CONNECTION_STATE.toString(), ConnectionState.ConnectFailed.state);
                PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
                result.setKeepCallback(true);
                this.pcConnectionStateChangedCallback.sendPluginResult(result);
            }
        }
    }

    private void disconnectFromPc(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        // Cleared before disconnecting. Data that arrives afterwards finds no listener, is
        // dropped, and may detach the plugin.
        this.pcDataReceivedCallback = null;

        try {
            JSONObject json = args.getJSONObject(0);

            String address = json.getString(JsonPropertyKey.BT_ADDRESS_JSON_PROPERTY_DOWNSTREAM.toString());
            this.bleHandler.disconnectDevice(address);
        } catch (JSONException exception) {
            if (this.pcConnectionStateChangedCallback != null) {
                JSONObject arg = new JSONObject();
                arg.put(JsonKey.JSON_KEY_CONNECTION_STATE.toString(), ConnectionState.DisconnectFailed.state);
                PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
                result.setKeepCallback(true);
                this.pcConnectionStateChangedCallback.sendPluginResult(result);
            }
        }
    }

    /**
     * Expects args [deviceObject, encodedBytes]. The one-shot slot is answered by
     * bleHandlerDataSentToPc. Bad arguments or undecodable content fall through to an
     * illegal-argument reply.
     */
    private void sendDataToPc(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        try {
            JSONObject json = args.getJSONObject(0);

            String address = json.getString(JsonPropertyKey.BT_ADDRESS_JSON_PROPERTY_DOWNSTREAM.toString());
            String encodedContent = args.getString(1);

            byte[] content = this.decodeStringAsByteArray(encodedContent);
            if (content != null) {
                this.pcDataSentCallback = callbackContext;

                this.bleHandler.addDelegate(this);
                this.bleHandler.sendDataToPc(address, content);
                return;
            }
        } catch (JSONException exception) {
            // invalid arguments handled in next code
        }

        if (callbackContext != null) {
            JSONObject arg = new JSONObject();
            arg.put(JsonKey.JSON_KEY_RESULT.toString(), ErrorCodes.ERROR_CODE_ILLEGAL_ARGUMENT);
            PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Answers synchronously. args[0] is a file type in 0..255; 300, for example, gives
     * ERROR_CODE_FILE_TYPE_OUT_OF_RANGE and the manager is never called. A null list from the
     * manager gives ERROR_CODE_RETRIEVING_FILE_ATTRIBUTES_FAILED. The attributes key is present
     * only when the result is 0.
     */
    private void getFileAttributes(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        int errorCode = 0;
        short fileId = 0;

        try {
            int fileIdInt = args.getInt(0);
            if (fileIdInt < 0 || fileIdInt > 0xff) {
                errorCode = ErrorCodes.ERROR_CODE_FILE_TYPE_OUT_OF_RANGE;
            }
            // The cast runs even for out-of-range values, but fileId is used only while errorCode
            // is 0. By then the value lies in 0..255, which a short holds unchanged.
            fileId = (short) fileIdInt;
        } catch (JSONException e) {
            errorCode = ErrorCodes.ERROR_CODE_ILLEGAL_ARGUMENT;
        }

        List<FileAttribute> attributes = null;
        if (errorCode == 0) {
            attributes = this.fileSystemManager.getFileAttributes(fileId);
            if (attributes == null) {
                errorCode = ErrorCodes.ERROR_CODE_RETRIEVING_FILE_ATTRIBUTES_FAILED;
            }
        }

        JSONObject arg = new JSONObject();
        arg.put(JsonKey.JSON_KEY_RESULT.toString(), errorCode);

        if (errorCode == 0) {
            JSONArray attributesJsonArray = new JSONArray();
            // Each entry is added as a JSON string, not a nested object, so JavaScript must parse
            // each element. Attributes whose getJson is null are skipped, so the array can be
            // shorter than the list.
            for (FileAttribute attribute : attributes) {
                String json = attribute.getJson();
                if (json == null) {
                    continue;
                }
                attributesJsonArray.put(attribute.getJson());
            }

            arg.put(JsonKey.JSON_KEY_FILE_ATTRIBUTES.toString(), attributesJsonArray);
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Expects args [fileType, fileName]. Each later step runs only while errorCode is 0, so the
     * first failure wins. One exception: a JSON error on the name replaces an earlier range error.
     * For [300] with no name, getInt sets FILE_TYPE_OUT_OF_RANGE, then getString throws and the
     * reply is ILLEGAL_ARGUMENT.
     */
    private void readFile(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        int errorCode = 0;
        short fileId = 0;
        String fileName = null;

        try {
            int fileIdInt = args.getInt(0);
            if (fileIdInt < 0 || fileIdInt > 0xff) {
                errorCode = ErrorCodes.ERROR_CODE_FILE_TYPE_OUT_OF_RANGE;
            }
            fileId = (short) fileIdInt;

            fileName = args.getString(1);
        } catch (JSONException e) {
            // handling done in next code
            errorCode = ErrorCodes.ERROR_CODE_ILLEGAL_ARGUMENT;
        }

        // Existence is checked separately so that a missing file gives ERROR_CODE_FILE_NOT_FOUND,
        // not the generic read failure.
        if (errorCode == 0 && !this.fileSystemManager.fileExists(fileId,fileName)) {
            errorCode = ErrorCodes.ERROR_CODE_FILE_NOT_FOUND;
        }

        byte[] content = null;
        if (errorCode == 0) {
            content = this.fileSystemManager.readFile(fileId, fileName);
            if (content == null) {
                errorCode = ErrorCodes.ERROR_CODE_READING_FILE_FAILED;
            }
        }

        JSONObject arg = new JSONObject();
        arg.put(JsonKey.JSON_KEY_RESULT.toString(), errorCode);

        if (errorCode == 0) {
            // The content is sent in the same bracketed decimal form, so an empty file gives "[]".
            arg.put(JsonKey.JSON_KEY_FILE_READ_ENCODED_CONTENT.toString(),
                    this.encodeByteArrayAsString(content));
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Expects args [fileType, fileName, encodedContent]. Decoding is skipped once any earlier
     * check has failed. Content that cannot be decoded, such as "[1,x]", gives
     * ERROR_CODE_INVALID_DATA_ENCODING. The reply carries only the result code.
     */
    private void writeFile(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        int errorCode = 0;
        short fileId = 0;
        String fileName = null;
        byte[] fileContent = null;

        try {
            int fileIdInt = args.getInt(0);
            if (fileIdInt < 0 || fileIdInt > 0xff) {
                errorCode = ErrorCodes.ERROR_CODE_FILE_TYPE_OUT_OF_RANGE;
            }
            fileId = (short) fileIdInt;

            fileName = args.getString(1);

            String encodedFileContent = args.getString(2);
            if (encodedFileContent == null) {
                errorCode = ErrorCodes.ERROR_CODE_INVALID_DATA_ENCODING;
            }
            if (errorCode == 0) {
                fileContent = decodeStringAsByteArray(encodedFileContent);
                if (fileContent == null) {
                    errorCode = ErrorCodes.ERROR_CODE_INVALID_DATA_ENCODING;
                }
            }
        } catch (JSONException e) {
            errorCode = ErrorCodes.ERROR_CODE_ILLEGAL_ARGUMENT;
        }

        if (errorCode == 0) {
            // The manager reports success as a boolean. False becomes
            // ERROR_CODE_WRITING_FILE_FAILED.
            boolean result = this.fileSystemManager.writeFile(fileId, fileName, fileContent);
            if (!result) {
                errorCode = ErrorCodes.ERROR_CODE_WRITING_FILE_FAILED;
            }
        }

        JSONObject arg = new JSONObject();
        arg.put(JsonKey.JSON_KEY_RESULT.toString(), errorCode);

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Has no existence check, unlike readFile. A missing file counts as a failure only if
     * FileSystemManager.deleteFile returns false for it.
     */
    private void deleteFile(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        int errorCode = 0;
        short fileId = 0;
        String fileName = null;

        try {
            int fileIdInt = args.getInt(0);
            if (fileIdInt < 0 || fileIdInt > 0xff) {
                errorCode = ErrorCodes.ERROR_CODE_FILE_TYPE_OUT_OF_RANGE;
            }
            fileId = (short) fileIdInt;

            fileName = args.getString(1);
        } catch (JSONException e) {
            errorCode = ErrorCodes.ERROR_CODE_ILLEGAL_ARGUMENT;
        }

        if (errorCode == 0) {
            boolean result = this.fileSystemManager.deleteFile(fileId, fileName);
            if (!result) {
                errorCode = ErrorCodes.ERROR_CODE_DELETING_FILE_FAILED;
            }
        }

        JSONObject arg = new JSONObject();
        arg.put(JsonKey.JSON_KEY_RESULT.toString(), errorCode);

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * A one-shot request answered by bleHandlerDeviceName. A second call before the answer
     * replaces the first context.
     */
    private void getLocalDeviceName(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        this.deviceNameCallback = callbackContext;

        this.bleHandler.addDelegate(this);
        this.bleHandler.getLocalDeviceName();
    }

    private void getSupportedBluetoothFeatures(JSONArray args, CallbackContext callbackContext)
            throws JSONException
    {
        // A one-shot slot answered by bleHandlerSupportedBluetoothFeatures. It keeps the plugin
        // registered until the features arrive.
        this.bluetoothFeaturesCallback = callbackContext;

        this.bleHandler.addDelegate(this);
        this.bleHandler.getSupportedBluetoothFeatures();
    }

    /**
     * Each byte goes through Helper.byteToUInt8 and is written in decimal, comma-separated with no
     * spaces, inside brackets. The last element is appended outside the loop, so there is no
     * trailing comma. A three-byte array gives "[a,b,c]" and an empty array gives "[]".
     */
    private String encodeByteArrayAsString(byte[] byteArray)
    {
        Helper.assertNotNull(byteArray);

        StringBuilder builder = new StringBuilder("[");
        if (byteArray.length >= 1) {
            for (int ii = 0; ii < (byteArray.length - 1); ++ii) {
                builder.append(Integer.toString(Helper.byteToUInt8(byteArray[ii]))).append(",");
            }

            builder.append(Integer.toString(Helper.byteToUInt8(byteArray[byteArray.length - 1])));
        }

        builder.append("]");

        return builder.toString();
    }

    /**
     * Reverses encodeByteArrayAsString. It drops the first and last characters, splits on commas,
     * parses each part as a decimal int and converts it with Helper.uint8ToByte. Any part that
     * Integer.parseInt rejects makes the result null. "[1, 2]" fails on " 2", and "[]" fails
     * because splitting "" yields one empty part. Trailing empty parts are dropped by split, so
     * "[1,2,]" decodes to two bytes.
     */
    private byte[] decodeStringAsByteArray(String encodedString)
    {
        Helper.assertNotNull(encodedString);
        Helper.assertTrue(encodedString.length() >= 2);
        String[] elements = this.removeBrackets(encodedString).split(",");
        int length = elements.length;
        byte[] result = new byte[length];
        for (int ii = 0; ii < length; ++ii) {
            try {
                result[ii] = Helper.uint8ToByte(Integer.parseInt(elements[ii]));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return result;
    }

    /**
     * Drops the first and last characters whatever they are, so "[5]" becomes "5". The characters
     * are not checked to be brackets.
     */
    private String removeBrackets(String text)
    {
        Helper.assertNotNull(text);
        Helper.assertTrue(text.length() >= 2);

        return text.substring(1, text.length() - 1);
    }

    /**
     * Passes Cordova's permission answer to the handler unchanged. This overload takes
     * (requestCode, permissions, grantResults), unlike the one used when every permission is
     * already granted.
     */
    @Override
    public void onRequestPermissionResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults)
            throws JSONException
    {
        this.bleHandler.permissionGranted(requestCode, permissions, grantResults);
    }

    // implement BLEHandlerDelegate

    @Override
    public void bleHandlerBleScanStarted()
    {
        // Drops the event and detaches the plugin when idle if JavaScript no longer holds a scan
        // callback. Otherwise it starts the poll that fetches discovered devices and tells
        // JavaScript the scan has started.
        if (this.newDeviceScanResultAvailableCallback == null) {
            if (this.canRemoveBleHandlerDelegate()) {
                this.bleHandler.removeDelegate(this);
            }
            return;
        }

        JSONObject arg = new JSONObject();
        try {
            arg.put(JsonKey.JSON_KEY_RESULT.toString(), ErrorCodes.RESULT_VALUE_SCAN_STARTED);
        } catch (JSONException exception) {
            // precondition
            throw new RuntimeException(exception);
        }

        // schedule a timer that periodically requests the discovered devices
        this.mainHandler.postDelayed(this.scanTimerCallback,
                SCAN_TIMER_INTERVAL_MS);

        // keepCallback is true because the same callback later receives scan-result and
        // scan-stopped messages, told apart by their result value.
        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
        result.setKeepCallback(true);
        this.newDeviceScanResultAvailableCallback.sendPluginResult(result);
    }

    @Override
    public void bleHandlerBleScanStopped()
    {
        // Because stopAdvertiserScan clears the scan slot first, this forwards only stop events
        // that arrive while JavaScript still holds the scan callback.
        if (this.newDeviceScanResultAvailableCallback == null) {
            if (this.canRemoveBleHandlerDelegate()) {
                this.bleHandler.removeDelegate(this);
            }
            return;
        }

        JSONObject arg = new JSONObject();
        try {
            arg.put(JsonKey.JSON_KEY_RESULT.toString(), ErrorCodes.RESULT_VALUE_SCAN_STOPPED);
            this.mainHandler.postDelayed(this.scanTimerCallback,
                    SCAN_TIMER_INTERVAL_MS);
        } catch (JSONException exception) {
            // precondition
            throw new RuntimeException(exception);
        }
        // After this line no poll is pending, so discovered-device messages stop together with the
        // scan.
        this.mainHandler.removeCallbacks(this.scanTimerCallback);

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
        result.setKeepCallback(true);
        this.newDeviceScanResultAvailableCallback.sendPluginResult(result);
    }

    @Override
    public void bleHandlerDiscoveredDevices(Set<SensorScanData> discoveredSensors,
                                            Set<PcScanData> discoveredPcs)
    {
        // Builds a single message with both device lists. Empty sets give empty arrays. Devices
        // whose getJson is null are skipped, and their reception flag is not reset.
        if (this.newDeviceScanResultAvailableCallback == null) {
            if (this.canRemoveBleHandlerDelegate()) {
                this.bleHandler.removeDelegate(this);
            }
            return;
        }

        JSONObject arg = new JSONObject();
        try {
            arg.put(JsonKey.JSON_KEY_RESULT.toString(), ErrorCodes.RESULT_VALUE_SCAN_RESULT);

            JSONArray sensorJsonArray = new JSONArray();
            for (SensorScanData data : discoveredSensors) {
                String json = data.getJson();
                if (json == null) {
                    continue;
                }
                sensorJsonArray.put(json);
                // Reset scan data reception flag during scanning.
                data.resetScanDataReception();
            }
            // Sensors and PCs are kept in separate arrays under "sensors" and "pcs", each holding
            // JSON strings.
            arg.put(JsonKey.JSON_KEY_SCAN_RESULT_SENSORS.toString(), sensorJsonArray);

            JSONArray pcJsonArray = new JSONArray();
            for (PcScanData data : discoveredPcs) {
                String json = data.getJson();
                if (json == null) {
                    continue;
                }
                pcJsonArray.put(json);
                // Reset scan data reception flag during scanning.
                data.resetScanDataReception();
            }
            arg.put(JsonKey.JSON_KEY_SCAN_RESULT_PCS.toString(), pcJsonArray);
        } catch (JSONException exception) {
            // precondition
            throw new RuntimeException(exception);
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
        result.setKeepCallback(true);
        this.newDeviceScanResultAvailableCallback.sendPluginResult(result);
    }

    @Override
    public void bleHandlerConnectionStateChanged(ScanData data,
                                                 ConnectionState state)
    {
        Log.i(TAG, "connection state changed: " + state);

        // If no slot is filled at all, the event is dropped and the plugin detaches without
        // notifying anyone.
        if (this.canRemoveBleHandlerDelegate()) {
            this.bleHandler.removeDelegate(this);
            return;
        }

        boolean sensorCallback = false;
        boolean pcCallback = false;
        // data == null: state change not bound to a device, notify both sensor and pc callbacks
        if (data == null) {
            sensorCallback = true;
            pcCallback = true;
        } else if (data instanceof SensorScanData) {
            sensorCallback = true;
        } else if (data instanceof PcScanData) {
            pcCallback = true;
        } else {
            // For other ScanData subtypes neither flag is set, so if Helper.assertTrue returns, no
            // callback is notified.
            Helper.assertTrue("connection state changed for an unknown device", false);
        }

        // Each message is built whenever its flag is set but sent only if its slot is filled. A
        // sensor change with only a PC listener is therefore built and discarded.
        if (sensorCallback) {
            JSONObject arg = new JSONObject();
            try {
                arg.put(JsonKey.JSON_KEY_CONNECTION_STATE.toString(), state.state);
                if (data != null) {
                    String json = data.getJson();
                    if (json != null)
                        arg.put(JsonKey.JSON_KEY_SENSOR.toString(), json);
                }
            } catch (JSONException exception) {
                throw new RuntimeException(exception);
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
            result.setKeepCallback(true);
            if (this.sensorConnectionStateChangedCallback != null) {
                this.sensorConnectionStateChangedCallback.sendPluginResult(result);
            }
        }
        if (pcCallback) {
            JSONObject arg = new JSONObject();
            try {
                arg.put(JsonKey.JSON_KEY_CONNECTION_STATE.toString(), state.state);
                if (data != null) {
                    String json = data.getJson();
                    if (json != null)
                        arg.put(JsonKey.JSON_KEY_PC.toString(), json);
                }
            } catch (JSONException exception) {
                throw new RuntimeException(exception);
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
            result.setKeepCallback(true);
            if (this.pcConnectionStateChangedCallback != null) {
                this.pcConnectionStateChangedCallback.sendPluginResult(result);
            }
        }
    }

    @Override
    public void bleHandlerRegisterRead(SensorScanData data,
                                       int registerAddress,
                                       byte[] registerData,
                                       Error error)
    {
        // A result with no waiting context is logged and dropped. Example: read A, then read B
        // before A answers. The slot now holds B, A's result is sent to B's context and clears the
        // slot, and B's result then arrives here.
        if (this.readRegisterResultCallback == null) {
            if (this.canRemoveBleHandlerDelegate()) {
                this.bleHandler.removeDelegate(this);
            }

            Log.e(TAG, "registerRead no callback " + registerAddress);

            return;
        }

        JSONObject arg = new JSONObject();
        try {
            // The reply always carries regAddr and result, which is 0 unless error is set. It adds
            // encodedRegContent only when registerData is non-null, and the sensor JSON when
            // available.
            arg.put(JsonKey.JSON_KEY_REG_ADDR.toString(), registerAddress);
            if (registerData != null) {
                arg.put(JsonKey.JSON_KEY_ENCODED_REG_CONTENT.toString(),
                        this.encodeByteArrayAsString(registerData));
            }
            int errorCode = 0;
            if (error != null) {
                errorCode = error.code;
            }
            arg.put(JsonKey.JSON_KEY_RESULT.toString(), errorCode);

            if (data != null) {
                String json = data.getJson();
                if (json != null) {
                    arg.put(JsonKey.JSON_KEY_SENSOR.toString(), json);
                }
            }
        } catch (JSONException exception) {
            throw new RuntimeException(exception);
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);

        // The slot is emptied before sending, so the next readFromSensor can store a new context.
        // keepCallback false ends the JavaScript callback.
        CallbackContext callback = this.readRegisterResultCallback;
        this.readRegisterResultCallback = null;
        result.setKeepCallback(false);
        callback.sendPluginResult(result);
    }

    @Override
    public void bleHandlerRegisterWritten(SensorScanData data,
                                          int registerAddress,
                                          Error error)
    {
        // Handled like a register read: with no waiting context the result is logged and dropped.
        if (this.writeRegisterResultCallback == null) {
            if (this.canRemoveBleHandlerDelegate()) {
                this.bleHandler.removeDelegate(this);
            }

            Log.e(TAG, "registerWritten no callback " + registerAddress);

            return;
        }

        JSONObject arg = new JSONObject();
        try {
            arg.put(JsonKey.JSON_KEY_REG_ADDR.toString(), registerAddress);
            int errorCode = 0;
            if (error != null) {
                errorCode = error.code;
            }
            arg.put(JsonKey.JSON_KEY_RESULT.toString(), errorCode);

            if (data != null) {
                String json = data.getJson();
                if (json != null) {
                    arg.put(JsonKey.JSON_KEY_SENSOR.toString(), json);
                }
            }
        } catch (JSONException exception) {
            throw new RuntimeException(exception);
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);

        // Frees the slot before the final send, with keepCallback false, just as for register
        // reads.
        CallbackContext callback = this.writeRegisterResultCallback;
        this.writeRegisterResultCallback = null;
        result.setKeepCallback(false);
        callback.sendPluginResult(result);
    }

    @Override
    public void bleHandlerDataReceivedFromPc(PcScanData data, byte[] pcData)
    {
        // No data listener means the data is discarded. This happens, for example, after
        // disconnectFromPc or before any connectToPc.
        if (this.pcDataReceivedCallback == null) {
            if (this.canRemoveBleHandlerDelegate()) {
                this.bleHandler.removeDelegate(this);
            }
            return;
        }

        JSONObject arg = new JSONObject();
        try {
            String json = data.getJson();
            if (json != null)
                arg.put(JsonKey.JSON_KEY_PC.toString(), json);
            // pcData is encoded in bracketed decimal form. keepCallback is true below so that
            // later chunks reach the same connect-call context.
            arg.put(JsonKey.JSON_KEY_ENCODED_PC_DATA.toString(),
                    this.encodeByteArrayAsString(pcData));
        } catch (JSONException exception) {
            // precondition
            throw new RuntimeException(exception);
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);
        result.setKeepCallback(true);
        this.pcDataReceivedCallback.sendPluginResult(result);
    }

    @Override
    public void bleHandlerDataSentToPc(PcScanData data, Error error)
    {
        // A one-shot answer to sendDataToPc. The result is error.code, or 0 when error is null,
        // and the PC JSON is included when available.
        if (this.pcDataSentCallback == null) {
            if (this.canRemoveBleHandlerDelegate()) {
                this.bleHandler.removeDelegate(this);
            }
            return;
        }

        JSONObject arg = new JSONObject();
        try {
            int errorCode = 0;
            if (error != null) {
                errorCode = error.code;
            }

            arg.put(JsonKey.JSON_KEY_RESULT.toString(), errorCode);

            if (data != null) {
                String json = data.getJson();
                if (json != null) {
                    arg.put(JsonKey.JSON_KEY_PC.toString(), json);
                }
            }
        } catch (JSONException exception) {
            // precondition
            throw new RuntimeException(exception);
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);

        CallbackContext callback = this.pcDataSentCallback;
        this.pcDataSentCallback = null;
        result.setKeepCallback(false);
        callback.sendPluginResult(result);
    }

    @Override
    public void bleHandlerDeviceName(String deviceName) {
        // A null name is reported as ERROR_CODE_DEVICE_NAME_RETRIEVAL_FAILED with no deviceName
        // key. A non-null name is sent with result 0.
        if (this.deviceNameCallback == null) {
            if (this.canRemoveBleHandlerDelegate()) {
                this.bleHandler.removeDelegate(this);
            }
            return;
        }

        int errorCode = 0;
        if (deviceName == null) {
            errorCode = ErrorCodes.ERROR_CODE_DEVICE_NAME_RETRIEVAL_FAILED;
        }

        JSONObject arg = new JSONObject();
        try {
            arg.put(JsonKey.JSON_KEY_RESULT.toString(), errorCode);
            if (deviceName != null) {
                arg.put(JsonKey.JSON_KEY_DEVICE_NAME.toString(), deviceName);
            }
        } catch (JSONException exception) {
            // precondition
            throw new RuntimeException(exception);
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);

        CallbackContext callback = this.deviceNameCallback;
        this.deviceNameCallback = null;
        result.setKeepCallback(false);
        callback.sendPluginResult(result);
    }

    @Override
    public void bleHandlerSupportedBluetoothFeatures(List<BluetoothFeature> features,
                                                     Error error) {
        // The result code and the feature list are filled independently. A non-null error still
        // sends whatever features were given, and a null list becomes an empty array.
        if (this.bluetoothFeaturesCallback == null) {
            if (this.canRemoveBleHandlerDelegate()) {
                this.bleHandler.removeDelegate(this);
            }
            return;
        }

        JSONObject arg = new JSONObject();
        try {
            int errorCode = 0;
            if (error != null) {
                errorCode = error.code;
            }
            arg.put(JsonKey.JSON_KEY_RESULT.toString(), errorCode);

            JSONArray featuresJson = new JSONArray();
            if (features != null) {
                for (BluetoothFeature feature : features) {
                    // Each feature is sent as its value field, not its name.
                    featuresJson.put(feature.value);
                }
            }
            arg.put(JsonKey.JSON_KEY_FEATURES.toString(), featuresJson);
        } catch (JSONException exception) {
            // precondition
            throw new RuntimeException(exception);
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, arg);

        CallbackContext callback = this.bluetoothFeaturesCallback;
        this.bluetoothFeaturesCallback = null;
        result.setKeepCallback(false);
        callback.sendPluginResult(result);
    }

    @Override
    public void bleHandlerPermissionCheckPermission(String[] permissions,
                                                    int requestCode)
    {
        // The flag ANDs cordova.hasPermission over every entry. An empty array therefore counts as
        // all granted and the handler is told at once, while one missing permission requests the
        // whole array again under the same requestCode.
        boolean allPermissionsGranted = true;
        for (String permission : permissions) {
            allPermissionsGranted = allPermissionsGranted
                    && this.cordova.hasPermission(permission);
        }

        // When any permission is missing, Cordova asks the user, and the answer reaches the handler
        // through onRequestPermissionResult.
        if (allPermissionsGranted) {
            this.bleHandler.permissionGranted(permissions,
                    requestCode,
                    allPermissionsGranted);
        } else {
            this.cordova.requestPermissions(this, requestCode, permissions);
        }
    }
}
