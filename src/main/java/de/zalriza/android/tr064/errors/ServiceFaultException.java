package de.zalriza.android.tr064.errors;

import java.io.IOException;

/**
 * The router refused a TR-064 call or the call failed on the way; the cause tells more (an
 * HttpResponseException carries the HTTP status).
 */
public class ServiceFaultException extends IOException {

    private static final long serialVersionUID = 2281760324985631740L;

    public ServiceFaultException(String message) {
        super(message);
    }

    public ServiceFaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
