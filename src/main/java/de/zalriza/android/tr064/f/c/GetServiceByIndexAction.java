/*
 * Fetches one service entry by index and maps about a dozen response fields onto a new HostEntry.
 * The index is validated at construction and sent as NewIndex through getArguments. Parsing
 * failures from the numeric fields are wrapped in a Tr064Exception.
 */
package de.zalriza.android.tr064.f.c;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import de.zalriza.android.tr064.f.SoapArguments;
import de.zalriza.android.tr064.model.ArgumentChecks;
import de.zalriza.android.tr064.model.HostEntry;
import java.io.IOException;

/**
 * Liefert die einzelnen IP-Zuordnungen für den angefragten Index.
 */
public class GetServiceByIndexAction extends MyFritzAction<HostEntry> {

    /**
     * Index requested from the device; it is also copied into the returned entry.
     */
    private long index;

    public GetServiceByIndexAction(int configId, long index) {
        super(configId);
        // The index must fit in an unsigned 32-bit value; the check runs before the request
        // exists.
        ArgumentChecks.checkUnsigned32(index, "index");
        this.index = index;
    }

    public HostEntry getServiceByIndex() throws Tr064Exception, ServiceFaultException, IOException {
        // The request and every field read sit inside one try block, so a parsing failure in any
        // field aborts the whole entry. No partially filled HostEntry is returned.
        try {
            String responseText = sendRequest();

            HostEntry hostEntry = new HostEntry();
            // The index comes from this action's own field, not from the response.
            hostEntry.setIndex(index);
            hostEntry.setEnabled(getBoolean("NewEnabled", responseText));
            hostEntry.setName(getString("NewName", responseText));
            hostEntry.setScheme(getString("NewScheme", responseText));
            hostEntry.setPort(getInteger("NewPort", responseText));
            hostEntry.setUrlPath(getString("NewURLPath", responseText));
            hostEntry.setType(getString("NewType", responseText));
            // The forwarding warning arrives as text and is turned into a
            // HostEntry.ForwardingWarning by its parse method.
            hostEntry.setIpv4ForwardingWarning(HostEntry.ForwardingWarning.parse(getString("NewIPv4ForwardingWarning", responseText)));
            hostEntry.setIpv4Addresses(getString("NewIPv4Addresses", responseText));
            hostEntry.setIpv6Addresses(getString("NewIPv6Addresses", responseText));
            hostEntry.setIpv6InterfaceIds(getString("NewIPv6InterfaceIDs", responseText));
            hostEntry.setMacAddress(getString("NewMACAddress", responseText));
            hostEntry.setHostName(getString("NewHostName", responseText));
            hostEntry.setDynDnsLabel(getString("NewDynDnsLabel", responseText));
            // Status is read as a long, unlike the port, which is read as an int.
            hostEntry.setStatus(getLong("NewStatus", responseText));

            return hostEntry;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new Tr064Exception(this.getErrorMessage(), e);
        }
    }

    @Override
    public String getArguments() {
        return new SoapArguments().add("NewIndex", index).toString();
    }

    @Override
    public String getActionName() {
        return "GetServiceByIndex";
    }
}
