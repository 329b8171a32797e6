/*
 * Asks the WANIPConnection service for the external IP address and returns the
 * NewExternalIPAddress field of the response as text, without parsing it.
 */
package de.zalriza.android.tr064.f.e;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import java.io.IOException;

@Deprecated
public class GetExternalIpAddressAction extends WanIpConnectionAction<String> {

    public GetExternalIpAddressAction(int configId) {
        super(configId);
    }

    public String getExternalIpAddress() throws Tr064Exception, ServiceFaultException, IOException {
        String responseText = sendRequest();
        return getString("NewExternalIPAddress", responseText);
    }

    @Override
    public String getActionName() {
        return "GetExternalIPAddress";
    }
}
