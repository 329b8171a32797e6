/*
 * Asks the service how many service entries it holds and returns that count, read from the
 * NewNumberOfServices field of the response, as a Long.
 */
package de.zalriza.android.tr064.f.c;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import java.io.IOException;

/**
 * Liefert die Anzahl der verfügbaren Dienste.
 */
public class GetNumberOfServicesAction extends MyFritzAction<Long> {

    public GetNumberOfServicesAction(int configId) {
        super(configId);
    }

    public Long getNumberOfServices() throws Tr064Exception, ServiceFaultException, IOException {
        String responseText = sendRequest();
        return getLong("NewNumberOfServices", responseText);
    }

    @Override
    public String getActionName() {
        return "GetNumberOfServices";
    }
}
