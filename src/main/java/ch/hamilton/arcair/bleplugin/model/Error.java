package ch.hamilton.arcair.bleplugin.model;

import ch.hamilton.arcair.bleplugin.ErrorCodes;

/**
 * An error of the plugin's domain, ErrorCodes.ERROR_DOMAIN, with one of the codes in ErrorCodes.
 */
public class Error {
    public final int code;

    public Error(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return ErrorCodes.ERROR_DOMAIN + " error " + this.code;
    }
}
