/*
 * Plain holder for a box's dynamic DNS state, made of a registration flag, a DNS name, an enabled
 * flag and a port, each starting as false, empty or zero; toString renders them for logs.
 */
package de.zalriza.android.tr064.model;

/**
 * The dynamic DNS settings of a box
 */
public class DynDnsSettings {
    
    private boolean registered = false;
    private String dynDnsName = "";
    private boolean enabled = false;
    private int port = 0;
    
    public boolean isRegistered() {
        return registered;
    }
    
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
    
    public String getDynDnsName() {
        return dynDnsName;
    }
    
    public void setDynDnsName(String dynDnsName) {
        this.dynDnsName = dynDnsName;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    @Override
    public String toString() {
        // Each property goes on its own line with the platform line separator; the header is the
        // full class name with Object { appended directly, e.g.
        // de.zalriza.android.tr064.model.DynDnsSettingsObject {, and the closing brace has no
        // trailing separator.
        String nl = System.getProperty("line.separator");
        String classname = this.getClass().getName() + "Object {" + nl;
        
        String str = classname;
        str += " Device Registered: " + registered + nl;
        str += " DynDNS Name: " + dynDnsName + nl;
        str += " Enabled: " + enabled + nl;
        str += " Port: " + port + nl;

        str += "}";

        return str;
    }

}
