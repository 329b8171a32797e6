package de.zalriza.android.tr064.errors;

import java.io.IOException;

/**
 * The router's answer could not be read as the result of the action.
 */
public class Tr064Exception extends IOException {

    private static final long serialVersionUID = -1640311203702291245L;

    public Tr064Exception(String message) {
        super(message);
    }

    public Tr064Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
