/*
 * Reads one port mapping of the WANIPConnection service by its index. The index is validated at
 * construction and sent as NewPortMappingIndex through getArguments. getGenericPortMappingEntry
 * copies eight response fields into a new PortMapping.
 */
package de.zalriza.android.tr064.f.e;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import de.zalriza.android.tr064.f.SoapArguments;
import de.zalriza.android.tr064.model.ArgumentChecks;
import de.zalriza.android.tr064.model.PortMapping;
import java.io.IOException;

/**
 * Retrieves a single port mapping.
 */
public class GetGenericPortMappingEntryAction extends WanIpConnectionAction<PortMapping> {

    /**
     * Position of the mapping in the device's list; it is sent to the device but not stored in the
     * result.
     */
    private int portMappingIndex;

    public GetGenericPortMappingEntryAction(int configId, int portMappingIndex) {
        super(configId);
        // The index goes through checkPort at construction, so any value that check rejects never
        // reaches a request.
        ArgumentChecks.checkPort(portMappingIndex, "index");
        this.portMappingIndex = portMappingIndex;
    }

    public PortMapping getGenericPortMappingEntry() throws Tr064Exception, ServiceFaultException, IOException {
        // Each call sends a new request and builds a new PortMapping. Unlike
        // GetServiceByIndexAction, parsing exceptions here are not wrapped.
        String responseText = sendRequest();

        PortMapping portMapping = new PortMapping();
        portMapping.setRemoteHost(getString("NewRemoteHost", responseText));
        portMapping.setExternalPort(getInteger("NewExternalPort", responseText));
        portMapping.setProtocol(getString("NewProtocol", responseText));
        portMapping.setInternalPort(getInteger("NewInternalPort", responseText));
        portMapping.setInternalClient(getString("NewInternalClient", responseText));
        portMapping.setEnabled(getBoolean("NewEnabled", responseText));
        portMapping.setDescription(getString("NewPortMappingDescription", responseText));
        // The lease duration is read as a long, while both ports are read as ints.
        portMapping.setLeaseDuration(getLong("NewLeaseDuration", responseText));

        return portMapping;
    }

    @Override
    public String getArguments() {
        return new SoapArguments()
                .add("NewPortMappingIndex", portMappingIndex)
                .toString();
    }

    @Override
    public String getActionName() {
        return "GetGenericPortMappingEntry";
    }
}
