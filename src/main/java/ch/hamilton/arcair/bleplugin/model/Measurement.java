/*
 * Holds one reading (channel, value, unit code, min and max) and turns it into JSON with fixed
 * lowercase keys; ScanData nests these objects in its measurements array. Equality and hash use
 * all five fields, so two readings match only when every field matches.
 */
package ch.hamilton.arcair.bleplugin.model;

import android.util.Log;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Measurement {

    private static final String TAG = "Measurement";

    protected long channel;
    protected float value;
    protected long unit;

    protected float min;
    protected float max;


    public Measurement(long channel, float value, long unit, float min, float max) {
        this.channel = channel;
        this.value = value;
        this.unit = unit;
        this.min = min;
        this.max = max;
    }

    /**
     * A NaN or infinite value, min or max makes put throw JSONException, which getJson turns into
     * a null result.
     */
    public JSONObject getJsonObject() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("channel", this.channel);
        jObj.put("value", this.value);
        jObj.put("unit", this.unit);
        jObj.put("min", this.min);
        jObj.put("max", this.max);
        return jObj;
    }

    public String getJson() {
        JSONObject jOb = null;
        try {
            jOb = this.getJsonObject();
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception occurred while creating scan data json object", e);
            return null;
        }

        // convert to string and return
        return jOb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Measurement that = (Measurement) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
        // equals consistent with hashCode.
        return channel == that.channel &&
                Float.compare(that.value, value) == 0 &&
                unit == that.unit &&
                Float.compare(that.min, min) == 0 &&
                Float.compare(that.max, max) == 0;
    }

    @Override
    public int hashCode() {
        // Boxes the five fields; Float.hashCode agrees with Float.compare's notion of equality.
        return Objects.hash(channel, value, unit, min, max);
    }

    public long getChannel() {
        return channel;
    }

    public float getValue() {
        return value;
    }

    public long getUnit() {
        return unit;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
