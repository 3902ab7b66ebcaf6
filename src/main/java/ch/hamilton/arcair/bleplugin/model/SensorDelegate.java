/*
 * Callback interface that reports the outcome of a sensor register write or read, each with an
 * error argument.
 */
package ch.hamilton.arcair.bleplugin.model;

public interface SensorDelegate extends HamiltonDeviceDelegate {

    void sensorRegisterWritten(Sensor sensor, int deviceRegisterToWrite, Error error);
    void sensorRegisterRead(Sensor sensor, int deviceRegisterToRead, byte[] deviceRegisterValue, Error error);
}
