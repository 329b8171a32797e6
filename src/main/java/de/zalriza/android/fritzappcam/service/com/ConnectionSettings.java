/*
 * Supplies the TR-064 connection parameters by reading the host and both ports live from a
 * FritzBoxFinder and holding the config name, password and security policy set by the caller.
 * Anonymous, local-only and read-only access are always reported as off.
 */
package de.zalriza.android.fritzappcam.service.com;

import de.zalriza.android.tr064.security.SecurityPolicy;
import de.zalriza.android.tr064.soap.ConnectionConfig;

public class ConnectionSettings implements ConnectionConfig {
    private FritzBoxFinder boxFinder;
    private String configName;
    private String password;
    private SecurityPolicy securityPolicy;

    /**
     * The config name and password start empty, so until the setters run, getConfigName gives the
     * fallback name and getPassword gives an empty string.
     */
    public ConnectionSettings(FritzBoxFinder finder, SecurityPolicy securityPolicy) {
        this.boxFinder = finder;
        this.configName = "";
        this.password = "";
        this.securityPolicy = securityPolicy;
    }

    @Override
    public String getHost() {
        return boxFinder.getHost();
    }

    @Override
    public int getPort(boolean useSecurePort) {
        // Both ports come from the finder: the secure port is 0 until the finder has queried it,
        // and the plain port is 0 while no box is selected.
        return useSecurePort ? boxFinder.getSecurityPort() : boxFinder.getPort();
    }

    @Override
    public String getConfigName() {
        // An empty name falls back to "dslf-config"; a null name set via setConfigName would throw
        // here, because equals is called on the field.
        return this.configName.equals("") ? "dslf-config" : this.configName;
    }

    public void setConfigName(String name) {
        this.configName = name;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean isAnonymousAllowed() {
        return false;
    }

    @Override
    public boolean isLocalOnly() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }
}
