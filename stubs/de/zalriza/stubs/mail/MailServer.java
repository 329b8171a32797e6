/*
 * Stand-in for the user's mail provider: GreenMail as an SMTPS server (implicit TLS, the port of
 * the app's default server) on 127.0.0.1 with one user, whose address is also the login. Its key
 * is mail.p12 beside this file, which the app's side trusts as its JVM trust store. It prints each
 * mail that arrives, with its attachments.
 *   MailServer [--host H] [--port P] [--user ADDRESS] [--password P]
 */
package de.zalriza.stubs.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.List;

public class MailServer {
	public static final String KEYSTORE = "stubs/de/zalriza/stubs/mail/mail.p12";
	public static final String USER = "camera@localhost";
	public static final String PASSWORD = "secret";

	/** Lets this JVM's TLS clients trust the stand-in's certificate. */
	public static void trust() {
		System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	public static GreenMail start(String host, int port, String user, String password) {
		System.setProperty("greenmail.tls.keystore.file", KEYSTORE);
		GreenMail mail = new GreenMail(new ServerSetup(port, host, ServerSetup.PROTOCOL_SMTPS));
		mail.setUser(user, user, password);
		mail.start();
		return mail;
	}

	/** One line for the mail and one for each part: content type and file name. */
	public static String describe(MimeMessage message) throws Exception {
		StringBuilder text = new StringBuilder("mail: from " + Arrays.toString(message.getFrom()) + " to ");
		for (Address to : message.getAllRecipients())
			text.append(to).append(' ');
		text.append("subject \"").append(message.getSubject()).append('"');
		if (message.getContent() instanceof Multipart) {
			Multipart parts = (Multipart)message.getContent();
			for (int i = 0; i < parts.getCount(); i++) {
				BodyPart part = parts.getBodyPart(i);
				text.append("\nmail:   part ").append(part.getContentType()).append(", file ").append(part.getFileName())
						.append(", ").append(part.getInputStream().readAllBytes().length).append(" bytes");
			}
		}
		return text.toString();
	}

	public static void main(String[] args) throws Exception {
		List<String> options = Arrays.asList(args);
		String host = option(options, "--host", "127.0.0.1");
		int port = Integer.parseInt(option(options, "--port", "465"));
		String user = option(options, "--user", USER);
		String password = option(options, "--password", PASSWORD);
		GreenMail mail = start(host, port, user, password);
		System.out.println("mail: SMTPS on " + host + ":" + port + ", user " + user + ", password " + password);
		int seen = 0;
		while (true) {
			MimeMessage[] messages = mail.getReceivedMessages();
			for (; seen < messages.length; seen++)
				System.out.println(describe(messages[seen]));
			Thread.sleep(500);
		}
	}

	private static String option(List<String> options, String name, String fallback) {
		int at = options.indexOf(name);
		return at >= 0 && at + 1 < options.size() ? options.get(at + 1) : fallback;
	}
}
