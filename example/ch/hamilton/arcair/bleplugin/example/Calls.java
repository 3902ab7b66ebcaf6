package ch.hamilton.arcair.bleplugin.example;

import ch.hamilton.arcair.bleplugin.resources.Units;
import ch.hamilton.arcair.bleplugin.stubs.SensorStandIn;
import ch.hamilton.arcair.bleplugin.stubs.TransferPcStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Runs a calls file, one line a call, against the plugin in a CordovaHost:
 * <pre>
 * &lt;action&gt; &lt;JSON array of args&gt;   the web side calls cordova.exec(..., "BLEPlugin", action, args)
 * wait &lt;ms&gt;                      time passes
 * grant                          the user grants BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION,
 *                                answering the app's open permission request
 * resume                         an activity of the app comes to the foreground
 * bluetooth on|off               the adapter changes state; off ends every running scan
 * sensor &lt;address&gt; &lt;rssi&gt; &lt;hex&gt;[,&lt;hex&gt;...]   a sensor stand-in comes into range, advertising each payload in turn
 * pc &lt;address&gt; &lt;rssi&gt; &lt;name&gt;   a Transfer PC stand-in comes into range
 * pcsend &lt;address&gt; &lt;JSON byte array&gt;   the Transfer PC sends those bytes to the phone
 * unit &lt;key&gt; [&lt;default&gt;]        Units.getUnit(key, default)
 * # ...                          a comment
 * </pre>
 * Each result is printed and kept as "&lt;action&gt;@&lt;line&gt;: &lt;STATUS&gt; &lt;message&gt;".
 */
public class Calls {
    public final CordovaHost host;
    public final Map<String, SensorStandIn> sensors = new HashMap<>();
    public final Map<String, TransferPcStandIn> pcs = new HashMap<>();

    public Calls() throws Exception {
        host = new CordovaHost();
    }

    public void run(List<String> lines) throws Exception {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 4);
            String rest = line.substring(words[0].length()).trim();
            switch (words[0]) {
                case "wait":
                    host.waitMs(Long.parseLong(rest));
                    break;
                case "grant":
                    host.grant();
                    break;
                case "resume":
                    host.resume();
                    break;
                case "bluetooth":
                    host.bluetooth(rest.equals("on"));
                    break;
                case "sensor": {
                    List<byte[]> payloads = new ArrayList<>();
                    for (String hex : words[3].split(",")) {
                        payloads.add(hexBytes(hex));
                    }
                    SensorStandIn sensor = new SensorStandIn(host.adapter, words[1], Integer.parseInt(words[2]), payloads);
                    sensors.put(words[1], sensor);
                    sensor.comeIntoRange();
                    break;
                }
                case "pc": {
                    TransferPcStandIn pc = new TransferPcStandIn(host.adapter, words[1], Integer.parseInt(words[2]), words[3]);
                    pcs.put(words[1], pc);
                    pc.comeIntoRange();
                    break;
                }
                case "pcsend": {
                    JSONArray json = new JSONArray(line.split("\\s+", 3)[2]);
                    byte[] data = new byte[json.length()];
                    for (int b = 0; b < data.length; b++) {
                        data[b] = (byte) json.getInt(b);
                    }
                    pcs.get(words[1]).send(data);
                    host.settle();
                    break;
                }
                case "unit": {
                    String text = "unit@" + (i + 1) + ": " + Units.getUnit(words[1], words.length > 2 ? rest.substring(words[1].length()).trim() : Units.UNIT_DEFAULT);
                    host.results.add(text);
                    System.out.println(text);
                    break;
                }
                default:
                    host.exec(words[0], rest.isEmpty() ? "[]" : rest, Integer.toString(i + 1));
            }
        }
        host.settle();
    }

    public static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
