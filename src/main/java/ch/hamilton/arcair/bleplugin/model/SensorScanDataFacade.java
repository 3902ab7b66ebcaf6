/*
 * Lazily creates a single SensorScanData for the given Bluetooth address on the first advertising
 * payload that passes validation, then forwards every valid payload to it, while invalid payloads
 * are dropped without creating any state.
 */
package ch.hamilton.arcair.bleplugin.model;

public class SensorScanDataFacade {

    private final String btAddress;
    private SensorScanData sensorScanData;

    public SensorScanDataFacade(String btAddress) {
        this.btAddress = btAddress;
    }
    
    public SensorScanData getSensorScanData() {
        return sensorScanData;
    }
    
    public void updateScanDataHandler(byte[] data) {
        if (SensorScanData.isValidSensorAdvertiserData(data)) {
            if (sensorScanData == null) {
                sensorScanData = new SensorScanData(btAddress);
            }
            sensorScanData.setAdvScanData(data);
        }
    }
    
    public static boolean isValidSensorAdvertiserData(byte[] data) {
        return SensorScanData.isValidSensorAdvertiserData(data);
    }

    public boolean isArcWi3G() {
        return (sensorScanData != null) && sensorScanData.isArcWi3G();
    }

    /**
     * Call only after updateScanDataHandler has accepted a payload, because sensorScanData stays
     * null until then.
     */
    public void updateStrength(int rssi) {
        sensorScanData.strength = rssi;
    }
}
