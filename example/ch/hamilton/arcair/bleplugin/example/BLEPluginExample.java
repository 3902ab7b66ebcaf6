package ch.hamilton.arcair.bleplugin.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the calls file named by -Dcalls against the plugin, with Robolectric as the
 * phone and CordovaHost as Cordova, and prints one line a result.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEPluginExample {
    @Test
    public void run() throws Exception {
        new Calls().run(Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt"))));
    }
}
