/*
 * Queries the LANConfigSecurity service for whether anonymous login is enabled and returns that
 * flag, read from the vendor-specific field of the response, as a Boolean.
 */
package de.zalriza.android.tr064.f.b;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import java.io.IOException;

public class GetAnonymousLoginAction extends LanConfigSecurityAction<Boolean> {

    public GetAnonymousLoginAction(int configId) {
        super(configId);
    }

    public Boolean getAnonymousLoginEnabled() throws Tr064Exception, ServiceFaultException, IOException {
        // This action passes false to sendRequest, as GetSecurityPortAction does.
        String responseText = sendRequest(false);
        return getBoolean("NewX_AVM-DE_AnonymousLoginEnabled", responseText);
    }

    @Override
    public String getActionName() {
        return "X_AVM-DE_GetAnonymousLogin";
    }


}
