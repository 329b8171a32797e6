package de.zalriza.android.fritzappcam.webserver;

import java.util.Date;

/**
 * createdAt is set when the record is constructed; lastSeen comes from the caller.
 */
public class LoginRecord {

    public String user;
    public String token;
    public long lastSeen;
    public Date createdAt = new Date();

    public LoginRecord(String user, String token, long lastSeen) {
        this.user = user;
        this.token = token;
        this.lastSeen = lastSeen;
    }
}
