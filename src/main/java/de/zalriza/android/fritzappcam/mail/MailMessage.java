/*
 * A mutable holder for one mail's parts, filled through the setters and through the lists the
 * getters return. Every string starts empty rather than null, and both lists start empty, so a
 * message that is never filled still reads as empty values.
 */
package de.zalriza.android.fritzappcam.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * One e-mail as the SMTP dialog sends it: sender, recipients, subject, body, the
 * (base64 encoded) login and the attachments.
 */
public class MailMessage {
	/**
	 * The getter returns this list itself, and there is no setter, so recipients are added to it
	 * directly.
	 */
	private List<String> recipients = new ArrayList<>();
	private String sender = "";
	private String subject = "";
	private String body = "";
	private String user = "";
	private String password = "";
	private List<Attachment> attachments = new ArrayList<>();

	public List<String> getRecipients() {
		return recipients;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(final String sender) {
		this.sender = sender;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(final String body) {
		this.body = body;
	}

	public String getUser() {
		return user;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
}
