/*
 * Base for TR-064 actions on the service type and control path below; subclasses add only an
 * action name and their own arguments.
 */
package de.zalriza.android.tr064.f.c;

import de.zalriza.android.tr064.f.Tr064Action;

public abstract class MyFritzAction<RESULT> extends Tr064Action<RESULT> {

  public MyFritzAction(int configId) {
    super(configId);
  }

  @Override
  public String getServiceType() {
    return "urn:dslforum-org:service:X_AVM-DE_MyFritz:1";
  }

  @Override
  public String getControlUrl() {
    return "/upnp/control/x_myfritz";
  }

}
