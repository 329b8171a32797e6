/*
 * Queries the DeviceInfo service for its security port with a single request and returns the
 * NewSecurityPort field of the reply as an Integer.
 */
package de.zalriza.android.tr064.f.a;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import java.io.IOException;

public class GetSecurityPortAction extends DeviceInfoAction<Integer> {

    public GetSecurityPortAction(int configId) {
        super(configId);
    }

    public Integer getSecurityPort() throws Tr064Exception, ServiceFaultException, IOException {
        // This action passes false to sendRequest, unlike most actions in these files, which call
        // it with no argument.
        String responseText = sendRequest(false);
        return getInteger("NewSecurityPort", responseText);
    }

    @Override
    public String getActionName() {
        return "GetSecurityPort";
    }

}
