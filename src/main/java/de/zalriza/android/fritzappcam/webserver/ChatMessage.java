package de.zalriza.android.fritzappcam.webserver;

import java.util.Date;

/**
 * createdAt is set when the message is constructed; id comes from the caller.
 */
public class ChatMessage {

    public String poster;
    public String msg;
    public long id;
    public Date createdAt = new Date();

    public ChatMessage(String poster, String msg, long id) {
        this.poster = poster;
        this.msg = msg;
        this.id = id;
    }
}
