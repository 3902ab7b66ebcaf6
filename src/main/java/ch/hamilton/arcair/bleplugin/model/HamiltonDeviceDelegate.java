/*
 * Callback through which a device reports each final connection outcome.
 */
package ch.hamilton.arcair.bleplugin.model;

public interface HamiltonDeviceDelegate {
    void hamiltonDeviceConnectionStateChanged(HamiltonDevice device, ConnectionState newState);
}
