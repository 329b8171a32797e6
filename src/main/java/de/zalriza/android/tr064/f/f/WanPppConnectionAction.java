/*
 * Base for TR-064 actions on the WANPPPConnection service: subclasses inherit this service type
 * URN and control path and add only their action name.
 */
package de.zalriza.android.tr064.f.f;

import de.zalriza.android.tr064.f.Tr064Action;

public abstract class WanPppConnectionAction<RESULT> extends Tr064Action<RESULT> {

    public WanPppConnectionAction(int configId) {
        super(configId);
    }

    @Override
    public String getServiceType() {
        return "urn:dslforum-org:service:WANPPPConnection:1";
    }

    @Override
    public String getControlUrl() {
        return "/upnp/control/wanpppconn1";
    }
}
