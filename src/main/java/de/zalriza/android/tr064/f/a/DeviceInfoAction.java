/*
 * Base for TR-064 actions on the DeviceInfo service: subclasses inherit its fixed service type URN
 * and control path and add only an action name and response parsing.
 */
package de.zalriza.android.tr064.f.a;

import de.zalriza.android.tr064.f.Tr064Action;

public abstract class DeviceInfoAction<RESULT> extends Tr064Action<RESULT> {

    public DeviceInfoAction(int configId) {
        super(configId);
    }

    @Override
    public String getServiceType() {
        return "urn:dslforum-org:service:DeviceInfo:1";
    }

    @Override
    public String getControlUrl() {
        return "/upnp/control/deviceinfo";
    }

}
