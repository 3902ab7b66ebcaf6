/*
 * Immutable description of a transferable file kind: a directory name, an extension, a one-byte
 * code and an external flag that defaults to false.
 */
package ch.hamilton.arcair.bleplugin.model;

import ch.hamilton.arcair.bleplugin.Helper;

public class TransferFileType {
    public final String directoryName;
    public final String extension;
    public final short data;
    public final boolean external;

    public TransferFileType(String directoryName, String extension, short data) {
        this(directoryName, extension, data, false);
    }

    public TransferFileType(String directoryName, String extension, short data, boolean external) {
        // Rejects codes outside 0..255, so data always fits in one unsigned byte.
        Helper.assertTrue(data >= 0 && data <= 255);
        this.directoryName = directoryName;
        this.extension = extension;
        this.data = data;
        this.external = external;
    }

}
