/*
 * Checks the plugin's Transfer PC link end to end with a TransferPcStandIn. The connect helper
 * grants permissions, scans, registers for connection events and connects. After that, bytes the
 * PC sends arrive as OK results on the connectToPc callback, and state changes arrive on the
 * registration callback. The later tests reach into Robolectric's ShadowBluetoothGatt to change
 * the TX characteristic's properties, force a write to fail to start, or swallow write
 * acknowledgements.
 */
package ch.hamilton.arcair.bleplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import ch.hamilton.arcair.bleplugin.stubs.TransferPcStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class PcJobsTest extends PluginTestBase {
    private static final String ADDRESS = "00:11:22:33:44:10";
    private static final String PC_ARG = "{\"_btAddress\":\"" + ADDRESS + "\"}";
    /**
     * The TX characteristic, looked up by tx() on the first service of the PC's first GATT.
     */
    private static final UUID TX = UUID.fromString("AD19FFF2-4703-C3A0-824E-165A8A27EC01");

    /**
     * Scans until the PC is known, registers for PC connection events (line 5) and connects to it
     * (line 6).
     */
    private void connect() throws Exception {
        run("grant", PC, "startAdvertiserScan []", "wait 3500", "registerForPcConnectionEvents []",
                "connectToPc [" + PC_ARG + "]", "wait 500");
    }

    private List<Integer> states() throws Exception {
        return states("registerForPcConnectionEvents@5");
    }

    private List<String> dataFromPc() throws Exception {
        List<String> data = new ArrayList<>();
        // Each OK result on connectToPc@6 that carries encodedData is one message from the PC.
        for (JSONObject answer : answers("connectToPc@6")) {
            data.add(answer.getString("encodedData"));
        }
        return data;
    }

    private TransferPcStandIn pc() {
        return calls.pcs.get(ADDRESS);
    }

    @Test
    public void connectToPcBringsWhatThePcSendsUntilItsDisconnectCommand() throws Exception {
        connect();
        run("pcsend " + ADDRESS + " [1,2,3]", "pcsend " + ADDRESS + " [69,161,60,4]", "wait 500",
                "pcsend " + ADDRESS + " [4,5]", "sendDataToPc [" + PC_ARG + ",\"[1]\"]");
        assertEquals(List.of(0, 2), states());
        assertEquals("no longer connected", 108, last("sendDataToPc@5").getInt("result"));
        assertEquals(List.of("[1,2,3]"), dataFromPc());
        assertEquals(ADDRESS, new JSONObject(last("connectToPc@6").getString("pc")).getString("btAddress"));
    }

    @Test
    public void disconnectFromPcUnknownPcsAndMalformedArgumentsUntilUnregistered() throws Exception {
        connect();
        run("disconnectFromPc [" + PC_ARG + "]", "wait 500", "connectToPc [{\"_btAddress\":\"00:00:00:00:00:77\"}]",
                "connectToPc [{}]", "disconnectFromPc [{}]", "unregisterFromPcConnectionEvents []",
                "connectToPc [{}]");
        // Events keep arriving on the listener from connect(), so the expected list spans both
        // runs: the 0 and 2 of the connect and disconnect, then the events from the malformed and
        // unknown calls and the unregistration.
        assertEquals(List.of(0, 2, 1, 1, 3), states());
    }

    @Test
    public void sendDataToPcHandsTheBytesToThePc() throws Exception {
        connect();
        run("sendDataToPc [" + PC_ARG + ",\"[9,8,7]\"]");
        assertEquals(0, last("sendDataToPc@1").getInt("result"));
        assertEquals(ADDRESS, new JSONObject(last("sendDataToPc@1").getString("pc")).getString("btAddress"));
        assertArrayEquals(new byte[]{9, 8, 7}, pc().received.get(0));
    }

    @Test
    public void sendDataToPcRefusesUnknownUnconnectedOrUndecodable() throws Exception {
        run("grant", PC, "startAdvertiserScan []", "wait 3500", "sendDataToPc [" + PC_ARG + ",\"[1]\"]",
                "sendDataToPc [{\"_btAddress\":\"00:00:00:00:00:77\"},\"[1]\"]", "sendDataToPc [" + PC_ARG + ",\"[1,x]\"]");
        assertEquals(108, last("sendDataToPc@5").getInt("result"));
        assertEquals(107, last("sendDataToPc@6").getInt("result"));
        assertEquals(114, last("sendDataToPc@7").getInt("result"));
    }

    @Test
    public void onlyTheExactFourByteCommandDisconnects() throws Exception {
        connect();
        // These are near misses of the disconnect command: one has a different last byte, the
        // other an extra fifth byte. Both must arrive as data and leave the state at 0.
        run("pcsend " + ADDRESS + " [69,161,60,5]", "pcsend " + ADDRESS + " [69,161,60,4,0]", "wait 500");
        assertEquals(List.of(0), states());
        assertEquals(List.of("[69,161,60,5]", "[69,161,60,4,0]"), dataFromPc());
    }

    private BluetoothGatt gatt() {
        // The GATT the plugin opened on the PC's device, as recorded by Robolectric's shadow.
        return shadowOf(pc().device).getBluetoothGatts().get(0);
    }

    private BluetoothGattCharacteristic tx() {
        return gatt().getServices().get(0).getCharacteristic(TX);
    }

    /**
     * Connects to a PC whose TX offers properties and sends it one byte (line 5).
     */
    private int sendThroughTx(int properties) throws Exception {
        run("grant", PC);
        pc().txProperties = properties;
        run("startAdvertiserScan []", "wait 3500", "connectToPc [" + PC_ARG + "]", "wait 500",
                "sendDataToPc [" + PC_ARG + ",\"[1]\"]");
        return last("sendDataToPc@5").getInt("result");
    }

    @Test
    public void theWriteTypeFollowsWhatTxOffers() throws Exception {
        assertEquals(0, sendThroughTx(BluetoothGattCharacteristic.PROPERTY_WRITE));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, tx().getWriteType());
    }

    @Test
    public void aTxThatTakesNoWritesIsRefused() throws Exception {
        assertEquals(113, sendThroughTx(BluetoothGattCharacteristic.PROPERTY_READ));
    }

    @Test
    public void aWriteTheStackRefusesToStartFailsAtOnce() throws Exception {
        connect();
        ShadowBluetoothGatt gatt = shadowOf(gatt());
        gatt.setWriteCharacteristicResult(1);
        run("sendDataToPc [" + PC_ARG + ",\"[1]\"]");
        gatt.setWriteCharacteristicResult(0);
        run("sendDataToPc [" + PC_ARG + ",\"[2]\"]");
        List<JSONObject> answers = answers("sendDataToPc@1");
        assertEquals(115, answers.get(0).getInt("result"));
        assertEquals("the next send goes through", 0, answers.get(1).getInt("result"));
    }

    @Test
    public void aWriteStillPendingWhenTheLinkDropsFails() throws Exception {
        connect();
        ShadowBluetoothGatt gatt = shadowOf(gatt());
        BluetoothGattCallback standIn = gatt.getGattCallback();
        // The PC takes the write but never acknowledges it.
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                standIn.onConnectionStateChange(g, status, newState);
            }
        });
        run("sendDataToPc [" + PC_ARG + ",\"[1]\"]");
        // Until the link drops the send stays unanswered, so no OK result exists yet.
        assertEquals(List.of(), answers("sendDataToPc@1"));
        pc().dropLink();
        // The drop is delivered through the loopers, so settle runs it before the checks.
        calls.host.settle();
        assertEquals(110, last("sendDataToPc@1").getInt("result"));
        assertEquals(List.of(0, 2), states());
    }
}
