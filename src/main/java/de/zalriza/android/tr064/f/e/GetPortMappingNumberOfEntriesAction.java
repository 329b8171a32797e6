/*
 * Asks the WANIPConnection service how many port mappings exist and returns the
 * NewPortMappingNumberOfEntries field as an Integer. Each call makes one fresh request.
 */
package de.zalriza.android.tr064.f.e;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import java.io.IOException;

/**
 * Returns the number of currently configured reroutings.
 */
public class GetPortMappingNumberOfEntriesAction extends WanIpConnectionAction<Integer> {

    public GetPortMappingNumberOfEntriesAction(int configId) {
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
