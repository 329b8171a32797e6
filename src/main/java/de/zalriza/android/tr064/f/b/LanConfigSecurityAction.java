/*
 * Base for TR-064 actions on the LANConfigSecurity service: each subclass inherits this service
 * type URN and control path and adds only its own action name.
 */
package de.zalriza.android.tr064.f.b;

import de.zalriza.android.tr064.f.Tr064Action;

public abstract class LanConfigSecurityAction<RESULT> extends Tr064Action<RESULT> {

    public LanConfigSecurityAction(int configId) {
        super(configId);
    }

    @Override
    public String getServiceType() {
        return "urn:dslforum-org:service:LANConfigSecurity:1";
    }

    @Override
    public String getControlUrl() {
        return "/upnp/control/lanconfigsecurity";
    }
}
