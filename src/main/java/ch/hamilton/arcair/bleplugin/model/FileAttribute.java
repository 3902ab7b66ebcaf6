/*
 * Holds a fixed description of one transferred file (type, name, size, last-modified value) and
 * turns it into JSON. getJsonObject may throw; getJson logs the failure and returns null instead.
 */
package ch.hamilton.arcair.bleplugin.model;

import android.util.Log;

import ch.hamilton.arcair.bleplugin.Helper;
import ch.hamilton.arcair.bleplugin.JsonPropertyKey;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAttribute {
    private static final String TAG = "FileAttribute";

    public final TransferFileType type;
    public final String name;
    public final long size;
    public final long lastModified;

    public FileAttribute(TransferFileType type, String name, long size, long lastModified) {
        // Type and name are required; size and lastModified accept any long, including zero or
        // negative values.
        Helper.assertNotNull(type);
        Helper.assertNotNull(name);

        this.type = type;
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jObj = new JSONObject();
        // The type is written as its data field, not as the enum constant's name.
        jObj.put(JsonPropertyKey.FILE_TYPE_JSON_PROPERTY_UPSTREAM.toString(), this.type.data);
        jObj.put(JsonPropertyKey.FILE_NAME_JSON_PROPERTY_UPSTREAM.toString(), this.name);
        jObj.put(JsonPropertyKey.FILE_SIZE_JSON_PROPERTY_UPSTREAM.toString(), this.size);
        jObj.put(JsonPropertyKey.FILE_LAST_MODIFIED_JSON_PROPERTY_UPSTREAM.toString(), this.lastModified);

        return jObj;
    }

    public String getJson() {
        JSONObject jOb = null;
        try {
            jOb = this.getJsonObject();
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception occurred while creating file attribute json object" + e.toString());
            // A null result tells the caller that no JSON could be built, so callers must check
            // for it.
            return null;
        }

        // convert to string and return
        return jOb.toString();
    }
}
