package ch.hamilton.arcair.bleplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.AttributionSource;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Plays the parts of Cordova and the phone around the plugin, on Robolectric: the phone has BLE
 * and an enabled adapter; the plugin's feature is read from plugin.xml with Cordova's
 * ConfigXmlParser and handed to Cordova's PluginManager with a CordovaInterfaceImpl; a
 * CordovaWebView stands for the web view and records each result as
 * "<callback id>: <STATUS> <message>".
 */
public class CordovaHost {
    /**
     * The extras of a permission request and of its answer (PackageManager's hidden names).
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter;
    public final List<String> results = new ArrayList<>();
    private final PluginManager pluginManager;
    private final HostActivity activity;
    private ActivityController<Activity> foreground;

    /**
     * The app's activity, only constructed: Cordova asks it for the application context and for
     * permissions, which the Robolectric application answers. Asked for missing permissions, it
     * keeps Android's request for the system's dialog, and like Cordova's own activity it hands the
     * user's answer to Cordova.
     */
    private static class HostActivity extends AppCompatActivity {
        private CordovaInterfaceImpl cordova;
        private Intent request;
        private int requestCode;

        @Override
        public Context getApplicationContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public int checkSelfPermission(String permission) {
            return RuntimeEnvironment.getApplication().checkSelfPermission(permission);
        }

        @Override
        public int getDeviceId() {
            return RuntimeEnvironment.getApplication().getDeviceId();
        }

        @Override
        public AttributionSource getAttributionSource() {
            return RuntimeEnvironment.getApplication().getAttributionSource();
        }

        @Override
        public PackageManager getPackageManager() {
            return RuntimeEnvironment.getApplication().getPackageManager();
        }

        /**
         * Android's requestPermissions opens the system's permission dialog this way; it stays
         * open until the user answers.
         */
        @Override
        public void startActivityForResult(String who, Intent intent, int requestCode, Bundle options) {
            this.request = intent;
            this.requestCode = requestCode;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            try {
                cordova.onRequestPermissionResult(requestCode, permissions, grantResults);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public CordovaHost() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        XmlPullParser xml = Xml.newPullParser();
        try (FileReader pluginXml = new FileReader("plugin.xml")) {
            xml.setInput(pluginXml);
            ConfigXmlParser config = new ConfigXmlParser();
            config.parse(xml);

            CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{CordovaWebView.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "sendPluginResult":
                                PluginResult result = (PluginResult) args[0];
                                String line = args[1] + ": "
                                        + PluginResult.Status.values()[result.getStatus()] + " "
                                        + result.getMessage();
                                results.add(line);
                                System.out.println(line);
                                return null;
                            case "getPreferences":
                                return config.getPreferences();
                            case "getContext":
                                return app;
                            case "getPluginManager":
                                return CordovaHost.this.pluginManager;
                            case "isInitialized":
                                return true;
                            default:
                                return method.getReturnType() == boolean.class ? false : null;
                        }
                    });
            activity = new HostActivity();
            CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
            activity.cordova = cordova;
            pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
            cordova.onCordovaInit(pluginManager);
            pluginManager.init();
        }
    }

    /**
     * The web side's cordova.exec(ok, err, service, action, args), with a callback id that names
     * the action and where the call came from.
     */
    public void exec(String action, String jsonArgs, String origin) {
        pluginManager.exec("BLEPlugin", action, action + "@" + origin, jsonArgs);
        settle();
    }

    /**
     * The user grants the permissions that the plugin asks for, and so answers the app's request
     * for them if one is open.
     */
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent request = activity.request;
        if (request != null) {
            activity.request = null;
            String[] permissions = request.getStringArrayExtra(PERMISSION_NAMES);
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                results[i] = app.checkSelfPermission(permissions[i]);
            }
            Intent answer = new Intent().putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, activity.requestCode), ClassParameter.from(Intent.class, answer));
        }
        settle();
    }

    /**
     * An activity of the app comes to the foreground.
     */
    public void resume() {
        if (foreground == null) {
            foreground = Robolectric.buildActivity(Activity.class).setup();
        } else {
            foreground.pause().resume();
        }
        settle();
    }

    /**
     * The adapter changes state and the system says so to whoever listens.
     */
    public void bluetooth(boolean on) {
        if (!on) {
            // The system ends every running scan with the adapter.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            for (ScanCallback scan : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                scanner.stopScan(scan);
            }
        }
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE,
                        on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        settle();
    }

    /**
     * Lets ms pass on Robolectric's clock, running each task of the main looper and of the
     * plugin's BLE thread at its time.
     */
    public void waitMs(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        settle();
        while (true) {
            long next = end;
            for (Looper looper : loopers()) {
                long at = shadowOf(looper).getNextScheduledTaskTime().toMillis();
                if (at > 0 && at < next) {
                    next = at;
                }
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
            settle();
            if (next >= end) {
                return;
            }
        }
    }

    /**
     * Runs what is due now on the main looper and the BLE thread until both are quiet.
     */
    public void settle() {
        boolean quiet;
        do {
            for (Looper looper : loopers()) {
                shadowOf(looper).idle();
            }
            quiet = true;
            for (Looper looper : loopers()) {
                quiet &= shadowOf(looper).isIdle();
            }
        } while (!quiet);
    }

    private static List<Looper> loopers() {
        List<Looper> loopers = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                loopers.add(looper);
            }
        }
        return loopers;
    }
}
