/*
 * Writes a HostEntry back to the device as the entry at its index. The constructor validates index
 * and port and keeps the entry. getArguments turns the entry's fields into SOAP arguments, and
 * setServiceByIndex sends them and checks the reply.
 */
package de.zalriza.android.tr064.f.c;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import de.zalriza.android.tr064.f.SoapArguments;
import de.zalriza.android.tr064.model.ArgumentChecks;
import de.zalriza.android.tr064.model.HostEntry;
import java.io.IOException;

/**
 * SetServiceByIndex
 * Modifies a local service identified by its index
 */
public class SetServiceByIndexAction extends MyFritzAction<Boolean> {

    /**
     * The entry is held by reference, so changes made to it after construction show up in
     * getArguments but are not re-validated.
     */
    private HostEntry entry;

    public SetServiceByIndexAction(int configId, HostEntry entry) {
        super(configId);
        // The entry's index must fit in an unsigned 32-bit value. Because this dereferences entry,
        // a null entry fails here.
        ArgumentChecks.checkUnsigned32(entry.getIndex(), "Index");
        // The port is range-checked at construction, like the index.
        ArgumentChecks.checkPort(entry.getPort(), "Port");
        this.entry = entry;
    }

    public Boolean setServiceByIndex() throws Tr064Exception, ServiceFaultException, IOException {
        String responseText = sendRequest();
        // The reply carries no data. True is returned once checkResponse has run on it.
        checkResponse(responseText);
        return true;
    }

    @Override
    public String getArguments() {
        // Arguments are sent in the order they are added. Name and URL path use addText while the
        // rest use add. The forwarding warning, DynDNS label and status read by
        // GetServiceByIndexAction are not sent.
        return new SoapArguments()
                .add("NewIndex", entry.getIndex())
                .add("NewEnabled", entry.isEnabled())
                .addText("NewName", entry.getName())
                .add("NewScheme", entry.getScheme())
                .add("NewPort", entry.getPort())
                .addText("NewURLPath", entry.getUrlPath())
                .add("NewType", entry.getType())
                .add("NewIPv4Address", entry.getIpv4Addresses())
                .add("NewIPv6Address", entry.getIpv6Addresses())
                .add("NewIPv6InterfaceID", entry.getIpv6InterfaceIds())
                .add("NewMACAddress", entry.getMacAddress())
                .add("NewHostName", entry.getHostName())
                .toString();
    }

    @Override
    public String getActionName() {
        return "SetServiceByIndex";
    }
}
