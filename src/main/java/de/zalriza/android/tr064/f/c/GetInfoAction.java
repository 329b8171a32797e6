/*
 * Fetches the service's current settings in one request and copies four response fields into a new
 * DynDnsSettings: enabled flag, name, port and registration flag.
 */
package de.zalriza.android.tr064.f.c;

import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import de.zalriza.android.tr064.model.DynDnsSettings;
import java.io.IOException;

public class GetInfoAction extends MyFritzAction<DynDnsSettings> {

    public GetInfoAction(int configId) {
        super(configId);
    }

    public DynDnsSettings getInfo() throws Tr064Exception, ServiceFaultException, IOException {
        String responseText = sendRequest();

        // A fresh settings object is built on every call, so results of separate calls share no
        // state.
        DynDnsSettings dynDnsSettings = new DynDnsSettings();
        dynDnsSettings.setEnabled(getBoolean("NewEnabled", responseText));
        dynDnsSettings.setDynDnsName(getString("NewDynDNSName", responseText));
        dynDnsSettings.setPort(getInteger("NewPort", responseText));
        dynDnsSettings.setRegistered(getBoolean("NewDeviceRegistered", responseText));

        return dynDnsSettings;
    }

    @Override
    public String getActionName() {
        return "GetInfo";
    }
}
