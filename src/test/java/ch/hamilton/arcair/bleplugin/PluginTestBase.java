/*
 * Base for the plugin tests: each test gets a new Calls, and with it a new CordovaHost, after the
 * plugin's static singletons are reset by reflection. Helpers run calls-file lines and pick
 * results by callback id. That id is the action plus @ and the 1-based position of the line within
 * one run() call, so the numbering starts again with each call.
 */
package ch.hamilton.arcair.bleplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import ch.hamilton.arcair.bleplugin.businessLogic.BLEHandler;
import ch.hamilton.arcair.bleplugin.businessLogic.FileSystemManager;
import ch.hamilton.arcair.bleplugin.example.Calls;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs calls-file lines against the plugin in the example's CordovaHost, each test with fresh
 * process singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    /**
     * Sensor lines give address, RSSI and comma-separated hex payloads that Calls.hexBytes turns
     * into bytes, advertised in turn. The extended sensor has one payload and each legacy sensor
     * has four.
     */
    protected static final String EXTENDED_SENSOR = "sensor 00:11:22:33:44:01 -60 01000003B2FC000000000030390054616E6B2031202020202020202020200000000000000001000000000000000000000000000000000000000200000000000000000000000340E800000000100041C8000000000004";
    protected static final String LEGACY_50_SENSOR = "sensor 00:11:22:33:44:02 -70 22000003B2FC0000000000303900000003000000,4354616E6B203220202020202020202020000000,64000000000C40D000000241AC00000000000000,8500000000000000000000000000000000000000";
    protected static final String LEGACY_40_SENSOR = "sensor 00:11:22:33:44:03 -80 00063F61546B6E33202020202020202020202000,00081F4870000000000000000000000000000000,0008290C000040E0000000000000000000004160,00096902000041B0000000000000C12000004302";
    protected static final String PC = "pc 00:11:22:33:44:10 -55 TransferPC-7";

    protected Calls calls;

    @Before
    public void freshPlugin() throws Exception {
        // The static sharedInstance would otherwise still hold the previous test's handler.
        // Quitting its HandlerThread lets that thread end, and CordovaHost only drives loopers
        // whose thread is still alive.
        Field handler = BLEHandler.class.getDeclaredField("sharedInstance");
        handler.setAccessible(true);
        Object old = handler.get(null);
        if (old != null) {
            Field thread = BLEHandler.class.getDeclaredField("mHandlerThread");
            thread.setAccessible(true);
            ((HandlerThread) thread.get(old)).quit();
            handler.set(null, null);
        }
        // The file manager's static instance is cleared the same way; it has no thread to stop.
        Field files = FileSystemManager.class.getDeclaredField("sharedInstance");
        files.setAccessible(true);
        files.set(null, null);
        calls = new Calls();
    }

    protected void run(String... lines) throws Exception {
        calls.run(Arrays.asList(lines));
    }

    /**
     * The messages of the results whose callback id is action@line, in order.
     */
    protected List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String result : calls.host.results) {
            // Only OK results count. ": OK " is 5 characters, so the substring starts right after
            // it, and the colon keeps @6 from also matching @60.
            if (result.startsWith(callbackId + ": OK ")) {
                answers.add(new JSONObject(result.substring(callbackId.length() + 5)));
            }
        }
        return answers;
    }

    /**
     * The connectionState of each event on the listener registered with callbackId.
     */
    protected List<Integer> states(String callbackId) throws Exception {
        List<Integer> states = new ArrayList<>();
        for (JSONObject event : answers(callbackId)) {
            states.add(event.getInt("connectionState"));
        }
        return states;
    }

    protected boolean nativeScanRuns() {
        // True while at least one ScanCallback is registered with the shadow scanner; bluetooth
        // off in CordovaHost stops them all.
        return !shadowOf(calls.host.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    protected JSONObject last(String callbackId) throws Exception {
        List<JSONObject> answers = answers(callbackId);
        // With no OK result for the id, the list is empty and get(-1) throws
        // IndexOutOfBoundsException.
        return answers.get(answers.size() - 1);
    }
}
