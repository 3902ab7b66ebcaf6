/*
 * Checks the plugin's device-level answers by running calls-file lines and reading the results
 * back by callback id: the adapter's name after a grant, the supported feature list, unit texts
 * from Units.getUnit, and the INVALID_ACTION answer to an action name that no handler takes.
 */
package ch.hamilton.arcair.bleplugin;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceJobsTest extends PluginTestBase {

    @Test
    public void getLocalDeviceNameAnswersTheAdaptersName() throws Exception {
        calls.host.adapter.setName("Lab phone");
        run("grant", "getLocalDeviceName []");
        // The id ends in @2 because getLocalDeviceName is the second line of the run, after grant.
        JSONObject answer = last("getLocalDeviceName@2");
        assertEquals(0, answer.getInt("result"));
        assertEquals("Lab phone", answer.getString("deviceName"));
    }

    @Test
    public void getSupportedBluetoothFeaturesListsTheEncryptions() throws Exception {
        run("getSupportedBluetoothFeatures []");
        JSONObject answer = last("getSupportedBluetoothFeatures@1");
        assertEquals(0, answer.getInt("result"));
        assertEquals("[0,1,2]", answer.getJSONArray("features").toString());
    }

    @Test
    public void unitTextsDependOnThePrefix() throws Exception {
        run("unit unit_4", "unit incyte_unit_4", "unit unit_32 none");
        // Unit lines write their text straight into host.results with no status or JSON, so these
        // compare raw strings; the third line passes none as the default and expects that text
        // back.
        assertEquals("unit@1: %-vol", calls.host.results.get(0));
        assertEquals("unit@2: PCV", calls.host.results.get(1));
        assertEquals("unit@3: none", calls.host.results.get(2));
    }

    @Test
    public void anUnknownActionGetsCordovasAnswer() throws Exception {
        run("flyToTheMoon []");
        assertEquals("flyToTheMoon@1: INVALID_ACTION \"Invalid action\"", calls.host.results.get(0));
    }
}
