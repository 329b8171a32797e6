/*
 * Base for TR-064 actions on the WANIPConnection service: subclasses inherit this service type URN
 * and control path and add only their action name.
 */
package de.zalriza.android.tr064.f.e;

import de.zalriza.android.tr064.f.Tr064Action;

public abstract class WanIpConnectionAction<RESULT> extends Tr064Action<RESULT> {

    public WanIpConnectionAction(int configId) {
        super(configId);
    }

    @Override
    public String getServiceType() {
        return "urn:dslforum-org:service:WANIPConnection:1";
    }

    @Override
    public String getControlUrl() {
        return "/upnp/control/wanipconnection1";
    }
}
