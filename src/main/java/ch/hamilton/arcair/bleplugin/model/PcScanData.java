/*
 * Scan data for a device that also advertises a name: it is tagged as BLE, counts as complete only
 * once a name has arrived, and adds that name to the JSON.
 */
package ch.hamilton.arcair.bleplugin.model;

import ch.hamilton.arcair.bleplugin.Helper;
import ch.hamilton.arcair.bleplugin.JsonPropertyKey;

import org.json.JSONException;
import org.json.JSONObject;

public class PcScanData extends ScanData {
    private String name;
    private boolean nameReceived;

    public PcScanData(String aBTAddress) {
        super(aBTAddress);
        this.communicationType = CommType.Ble;
    }

    @Override
    public boolean getScanDataComplete() {
        return super.getScanDataComplete() && this.nameReceived;
    }

    @Override
    public JSONObject getJsonObject() throws JSONException {
        JSONObject jObj = super.getJsonObject();
        // Before any setName the name is null, and JSONObject.put with a null value drops the key
        // rather than writing a JSON null.
        jObj.put(JsonPropertyKey.NAME_JSON_PROPERTY_UPSTREAM.toString(), this.name);

        return jObj;
    }

    /**
     * Clearing nameReceived makes the record incomplete until the next setName, and getName
     * returns null in the meantime.
     */
    @Override
    public void resetScanDataReception() {
        super.resetScanDataReception();
        this.nameReceived = false;
    }

    public void setName(String name) {
        Helper.assertNotNull(name);
        this.name = name;
        this.nameReceived = true;
    }

    public String getName() {
        if (this.nameReceived)
            return this.name;
        else
            return null;
    }
}
