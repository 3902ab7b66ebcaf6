/*
 * Enumerates the connection outcomes sent to delegates; each carries a numeric code, and toString
 * returns that code, not the constant name.
 */
package ch.hamilton.arcair.bleplugin.model;

public enum ConnectionState {
    ConnectedSuccessfully(0),
    ConnectFailed(1),
    DisconnectedSuccessfully(2),
    DisconnectFailed(3),
    ConnectFailedLowBleSignal(10);

    public final int state;

    ConnectionState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return Integer.toString(this.state);
    }
}
