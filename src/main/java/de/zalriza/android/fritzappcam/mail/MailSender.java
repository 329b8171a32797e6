/*
 * Collects the fields of one MailMessage through setters, validates them, and starts a
 * MailSenderTask thread that speaks SMTP to the server. sendToServer parses a host:port string and
 * calls send. Results arrive asynchronously through the registered SendResultListeners, whose list
 * is handed to the task and locked by both sides.
 */
package de.zalriza.android.fritzappcam.mail;

import de.zalriza.android.fritzappcam.CameraAppComponents;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class MailSender {
	private CameraAppComponents app;
	private MailMessage message;
	private List<SendResultListener> listeners;
	
	public MailSender(final CameraAppComponents app) {
		this.message = new MailMessage();
		this.app = app;
		this.listeners = new ArrayList<>();
	}
	
	public static String getDefaultServer() {
		return "smtp.gmail.com:465";
	}
	
	/**
	 * Replaces any earlier recipients. The string is split on commas without trimming, so
	 * "a@x,b@y" yields two entries, while "a@x, b@y" keeps a leading space on the second.
	 */
	public void setRecipients(final String recipients) {
		message.getRecipients().clear();
		for (String recipient : recipients.split(",")) {
			message.getRecipients().add(recipient);
		}
	}
	
	/**
	 * A duplicate registration is refused and reported by a false return. The lock is the same one
	 * notifyListeners takes while iterating.
	 */
	public boolean addListener(SendResultListener listener) {
		synchronized (listeners) {
			if (listeners.contains(listener)) {
				Logger.warn("EMailSender", "the callback already exists!");
				return false;
			}

			listeners.add(listener);
		}
		return true;
	}
	
	public void setSender(final String sender) {
		message.setSender(sender);
	}

	public void setSubject(final String subject) {
		message.setSubject(subject);
	}

	public void setBody(final String body) {
		message.setBody(body);
	}
	
	public void setCredentials(final String user, final String password) {
		message.setUser(user);
		message.setPassword(password);
	}

    public void addAttachment(final String fileName,
    						  final String mimeType,
    						  final byte[] content) {
    	message.getAttachments().add(new Attachment(fileName, mimeType, content));
    }

    /**
     * A true result only means the task thread was started; delivery success is reported later to
     * the listeners.
     */
    public boolean send(final String host, final int port) {
    	if (message.getUser().length() == 0) {
    		Logger.warn("EMailSender", "missing user name, cannot send the e-mail");
    		return false;
    	}
    	
    	if (message.getSender().length() == 0) {
    		Logger.warn("EMailSender", "missing sender's e-mail address, cannot send the e-mail");
    		return false;
    	}
		
		if (message.getRecipients().isEmpty()) {
			Logger.warn("EMailSender", "missing recipients, cannot send the e-mail");
			return false;
		}
		
    	new MailSenderTask(host, port)
			.setSslContext(app.createSslContext())
			.setMessage(message)
    		.setListeners(listeners)
    		.start();
		return true;
	}
    
    public boolean sendToServer(final String server) {
    	// Example: "smtp.gmail.com:465" gives host "smtp.gmail.com" and port 465. Parts after a
    	// second colon are ignored.
    	String[] urlParts = server.split(":");
    	if (urlParts.length < 2) {
    		Logger.warn("EMailSender", "invalid server URL " + server);
    		return false;
    	}

    	int port = 0;
    	try {
    		port = Integer.valueOf(urlParts[1]);
    	}
    	catch(NumberFormatException e) {
    		// an invalid port is reported below
    	}
    	
    	// Port 0 covers both a non-numeric port, which leaves the initial value in place, and an
    	// explicit 0.
    	if (port==0)
    	{
    		Logger.warn("EMailSender", "invalid port number in server URL " + server);
    		return false;
    	}
    	return send(urlParts[0], port);
    }
    
}
