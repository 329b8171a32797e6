/*
 * Asks the WANPPPConnection service how many port mappings exist and returns the
 * NewPortMappingNumberOfEntries field as an Integer. The action name matches the WANIPConnection
 * variant; only service and path differ.
 */
package de.zalriza.android.tr064.f.f;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import java.io.IOException;

/**
 * Returns the number of currently configured reroutings.
 */
public class GetPortMappingNumberOfEntriesPppAction extends WanPppConnectionAction<Integer> {

    public GetPortMappingNumberOfEntriesPppAction(int configId) {
        super(configId);
    }

    public Integer getPortMappingNumberOfEntries() throws Tr064Exception, ServiceFaultException, IOException {
        String responseText = sendRequest();
        return getInteger("NewPortMappingNumberOfEntries", responseText);
    }

    @Override
    public String getActionName() {
        return "GetPortMappingNumberOfEntries";
    }
}
