package ch.hamilton.arcair.bleplugin.model;

public enum BluetoothFeature {
    EncryptionNone(0),
    EncryptionBle40(1),
    EncryptionBle50(2);

    public final int value;

    BluetoothFeature(int value) {
        this.value = value;
    }

    /**
     * Gives the numeric value rather than the constant name, e.g. EncryptionBle50 yields "2".
     */
    @Override
    public String toString() {
        return Integer.toString(this.value);
    }
}
