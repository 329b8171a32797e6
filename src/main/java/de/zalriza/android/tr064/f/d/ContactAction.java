/*
 * Base for TR-064 actions on the OnTel service type, reached via the x_contact control path;
 * subclasses supply only the action name and parsing.
 */
package de.zalriza.android.tr064.f.d;

import de.zalriza.android.tr064.f.Tr064Action;

public abstract class ContactAction<RESULT> extends Tr064Action<RESULT> {

    public ContactAction(int configId) {
        super(configId);
    }

    @Override
    public String getServiceType() {
        return "urn:dslforum-org:service:X_AVM-DE_OnTel:1";
    }

    @Override
    public String getControlUrl() {
        return "/upnp/control/x_contact";
    }

}
