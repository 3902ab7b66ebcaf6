/*
 * Collects what is known about one discovered sensor from its advertisements and turns it into
 * JSON. Identity rests on the communication type, Bluetooth address, Modbus address and sensor
 * type: equals and hashCode use only these, so records that differ only in readings, status or
 * strength are equal. Subclasses add fields, tighten getScanDataComplete and extend the JSON and
 * the reset. HamiltonDevice reads the strength and advertising timestamp to choose its connection
 * timeout and failure reason.
 */
package ch.hamilton.arcair.bleplugin.model;

import android.util.Log;

import ch.hamilton.arcair.bleplugin.Helper;
import ch.hamilton.arcair.bleplugin.JsonPropertyKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanData {

    private static final String TAG = "ScanData";

    /**
     * Communication channel; its numeric code, not its name, is what toString and the JSON carry.
     */
    public enum CommType {
        Ble(1),
        Zigbee(2),
        Wired1(3),
        Wired2(4),
        Wired3(5),
        Wired4(6);

        public final int type;

        CommType(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return Integer.toString(this.type);
        }
    }
    protected final String btAddress;

    protected CommType communicationType;
    protected String rfAddress;             // may not apply to all scans
    protected int modbusAddress;            // may not apply to all scans
    protected String rawReferenceNumber;    // may be null
    protected String rawExtensionNumber;    // may be null
    protected String rawSerialNumber;       // may be null
    protected String measuringPoint;
    protected String sensorType;
    protected List<Measurement> measurements;
    protected long pmcStatus;
    protected List<Long> warningAct;
    protected List<Long> errorAct;
    protected int strength;
    /**
     * Must use the SystemClock.elapsedRealtime base, since HamiltonDevice subtracts it from that
     * clock.
     */
    protected long lastAdvertisingDataReceivedTimestamp;

    protected long availablePMCsBitMask;
    /**
     * True until the first resetScanDataReception.
     */
    protected boolean firstDiscovery;

    public ScanData(String aBTAddress) {
        Helper.assertNotNull(aBTAddress);

        // The RF and Modbus addresses default to "0" and 0 for scans that carry none; the lists
        // start empty, so they serialize as empty arrays.
        this.rfAddress = "0";
        this.modbusAddress = 0;
        this.btAddress = aBTAddress;

        this.firstDiscovery = true;
        this.measurements = new ArrayList();
        this.warningAct = new ArrayList();
        this.errorAct = new ArrayList();

        this.availablePMCsBitMask = 0;
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jObj = new JSONObject();
        // communicationType has no default here, so a subclass must set it before serializing or
        // hashing, or this dereference throws NullPointerException.
        jObj.put(JsonPropertyKey.COMM_TYPE_JSON_PROPERTY_UPSTREAM.key, this.communicationType.type);
        jObj.put(JsonPropertyKey.RF_ADDRESS_JSON_PROPERTY_UPSTREAM.key, this.rfAddress);
        jObj.put(JsonPropertyKey.MODBUS_ADDRESS_JSON_PROPERTY_UPSTREAM.key, this.modbusAddress);
        jObj.put(JsonPropertyKey.BT_ADDRESS_JSON_PROPERTY_UPSTREAM.key, this.btAddress);

        // Missing raw numbers are written as JSONObject.NULL, so their keys stay present with a
        // JSON null, unlike measuringPoint and sensorType, whose keys are dropped when null.
        if (this.rawReferenceNumber != null)
            jObj.put(JsonPropertyKey.RAW_REFERENCE_NUMBER_JSON_PROPERTY_UPSTREAM.key, this.rawReferenceNumber);
        else
            jObj.put(JsonPropertyKey.RAW_REFERENCE_NUMBER_JSON_PROPERTY_UPSTREAM.key, JSONObject.NULL);

        if (this.rawExtensionNumber != null)
            jObj.put(JsonPropertyKey.RAW_EXTENSION_NUMBER_JSON_PROPERTY_UPSTREAM.key, this.rawExtensionNumber);
        else
            jObj.put(JsonPropertyKey.RAW_EXTENSION_NUMBER_JSON_PROPERTY_UPSTREAM.key, JSONObject.NULL);

        if (this.rawSerialNumber != null)
            jObj.put(JsonPropertyKey.RAW_SERIAL_NUMBER_JSON_PROPERTY_UPSTREAM.key, this.rawSerialNumber);
        else
            jObj.put(JsonPropertyKey.RAW_SERIAL_NUMBER_JSON_PROPERTY_UPSTREAM.key, JSONObject.NULL);

        jObj.put(JsonPropertyKey.MEASURING_POINT_JSON_PROPERTY_UPSTREAM.key, this.measuringPoint);
        jObj.put(JsonPropertyKey.SENSOR_TYPE_JSON_PROPERTY_UPSTREAM.key, this.sensorType);

        // add measurements from list to "Measurements" JSON array
        JSONArray aMeasurements = new JSONArray();
        // Each measurement is nested as its own object; a JSONException from any one of them
        // aborts the whole result.
        for (Measurement m:
             this.measurements) {
            aMeasurements.put(m.getJsonObject());
        }
        jObj.put(JsonPropertyKey.MEASUREMENTS_JSON_PROPERTY_UPSTREAM.key, aMeasurements);

        jObj.put(JsonPropertyKey.PMC_STATUS_JSON_PROPERTY_UPSTREAM.key, this.pmcStatus);

        // add items in warningAct list to "WarningAct" JSON array
        JSONArray aWarningAct = new JSONArray();
        for (Long l :
                this.warningAct) {
            aWarningAct.put(l);
        }
        jObj.put(JsonPropertyKey.WARNING_ACT_JSON_PROPERTY_UPSTREAM.key, aWarningAct);

        // add items in errorAct list to "ErrorAct" JSON array
        JSONArray aErrorAct = new JSONArray();
        for (Long l :
                this.errorAct) {
            aErrorAct.put(l);
        }
        jObj.put(JsonPropertyKey.ERROR_ACT_JSON_PROPERTY_UPSTREAM.key, aErrorAct);
        // Strength is serialized, but the advertising timestamp, the PMC bit mask and
        // firstDiscovery are not.
        jObj.put(JsonPropertyKey.STRENGTH_JSON_PROPERTY_UPSTREAM.key, this.strength);
        return jObj;
    }

    /**
     * The base reset only marks that the first discovery is over; subclasses also clear the data
     * they track.
     */
    public void resetScanDataReception() {
        this.firstDiscovery = false;
    }

    public String getJson() {
        JSONObject jOb = null;
        try {
            jOb = this.getJsonObject();
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception occurred while creating scan data json object" + e);
            return null;
        }

        // convert to string and return
        return jOb.toString();
    }

    /**
     * Compares communication type, bt address, modbus address and sensor type.
     * @param obj - a scandata-like class.
     * @return true if the objects are of the same class and these fields match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ScanData scanData = (ScanData) obj;

        if (this.communicationType != scanData.communicationType) return false;
        // btAddress cannot be null because the constructor asserts it, while sensorType may be
        // null, hence Objects.equals below.
        if (false == btAddress.equals(scanData.btAddress)) return false;
        if (this.modbusAddress != scanData.modbusAddress) return false;

        return Objects.equals(sensorType, scanData.sensorType);
    }

    @Override
    public int hashCode() {
        // string hash (hash * 31 + c) over the identifying fields
        StringBuilder strNum = new StringBuilder();
        // Example: ordinal 0, address "AA", Modbus address 5 and no sensor type give the string
        // "0AA5", which is then hashed.
        strNum.append(communicationType.ordinal());
        strNum.append(btAddress);
        strNum.append(modbusAddress);
        if (null != sensorType) strNum.append(sensorType);

        return computeHash(strNum.toString());
    }

    private int computeHash(final String input) {
        // Shifting left by 5 and subtracting multiplies by 31, and int overflow wraps, so the
        // result equals the string's String.hashCode; for "ab" it is 97 * 31 + 98 = 3105.
        int hash = 0;
        for (char c : input.toCharArray()) {
            hash = ((hash << 5) - hash) + c;
        }
        return hash;
    }

    /**
     * The base record counts as complete as soon as it exists; subclasses add their own
     * conditions.
     */
    public boolean getScanDataComplete() {
        return true;
    }

    /**
     * HamiltonDevice uses this to choose a -75 dBm weak-signal threshold instead of -85 dBm.
     */
    public boolean isArcWi3G() {
        // may be overridden in subclass
        return false;
    }

}
