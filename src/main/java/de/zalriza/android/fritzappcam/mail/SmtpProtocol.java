/*
 * Writes the SMTP commands of one delivery over an already connected stream pair and reads each
 * reply through SmtpStream. The caller must call sendEhlo, authenticate, sendHeaders, sendData and
 * quit in that order, feeding the header block that sendHeaders returns into sendData. The body
 * goes out as a multipart/mixed MIME message with one UTF-8 text part followed by base64
 * attachments.
 */
package de.zalriza.android.fritzappcam.mail;

import android.support.annotation.Nullable;

import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.fundamentals.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class SmtpProtocol {
	private MailMessage message;
	private SmtpStream stream;
	private OutputStream output;
	private InputStream input;

    public SmtpProtocol(final OutputStream output,
                        final InputStream input,
                        final MailMessage message) {
    	// Null arguments are only logged; the fields are still assigned, so a null argument
    	// surfaces on first use.
    	if ((null == output) || (null == input) || (null == message)) {
    		Logger.warn("EMailProtocol", "invalid email protocol configuration!");
    	}
    	
    	this.output = output;
    	this.input = input;
    	this.message = message;
    	this.stream = new SmtpStream();
    }
    
    public String sendEhlo(final String domain) throws IOException {
    	stream.log("C: EHLO " + domain);
    	stream.writeLine(this.output, "EHLO " + domain);
    	String response = stream.readResponse(this.input);
    	stream.log("S: " + response);
    	// Only the first three characters count, so a multi-line EHLO reply such as
    	// "250-host\r\n250 SIZE" is accepted.
    	if (!stream.responseCode(response).equalsIgnoreCase("250")) {
    		Logger.error("EMailProtocol", "failure occurred while communicating with server!");
    		return "ProtocolError";
    	}
    	
    	return "250";
    }

    public void authenticate() throws IOException {
    	// Login is attempted when either field is non-empty, and both must already be base64
    	// encoded as AUTH LOGIN expects. Replies are read to keep commands and answers in step,
    	// but their codes are not examined.
    	if ((message.getUser().length() != 0) || (message.getPassword().length() != 0)) {
    		// begin SMTP authentication:
    		stream.log("C: AUTH LOGIN");
    		stream.writeLine(this.output, "AUTH LOGIN");
    		String response = stream.readResponse(this.input);
    		stream.log("S: " + response);
    		stream.writeLine(this.output, message.getUser());  // base64 encoded name
    		response = stream.readResponse(this.input);
    		stream.log("S: " + response);
    		stream.writeLine(this.output, message.getPassword());  // base64 encoded password
    		response = stream.readResponse(this.input);
    		stream.log("S: " + response);
    	}
    }

    @Nullable
    public String sendHeaders() throws IOException {
    	stream.log("C: MAIL FROM: <" + message.getSender() + ">");
    	stream.writeLine(this.output, "MAIL FROM: <" + message.getSender() + ">");
    	String response = stream.readResponse(this.input);
    	stream.log("S: " + response);
    	if (!stream.responseCode(response).equalsIgnoreCase("250")) {
    		Logger.error("EMailProtocol", "failure occurred while communicating with server (MAIL FROM field not accepted)!");
    		throw new IOException("MAIL FROM field not accepted");
    	}
    	
    	// The header block is built alongside the envelope, with every recipient sent in RCPT TO
    	// also added to the To line.
    	String headers = "From: <" + message.getSender() + ">";
    	headers += "\r\n";
    	headers += "To: ";    	
    	
    	// notify all of the recipients to our SMTP dialog:
    	for (String recipient : message.getRecipients()) {
            headers += "<" + recipient + ">;";
            stream.log("C: RCPT TO: <" + recipient + ">");
            stream.writeLine(this.output, "RCPT TO: <" + recipient + ">");
            response = stream.readResponse(this.input);
            stream.log("S: " + response);
            if (!stream.responseCode(response).equalsIgnoreCase("250")) {
            	Logger.error("EMailProtocol", "failure occurred while communicating with server (RCPT TO field not accepted)!");
            	throw new IOException("RCPT TO field not accepted");
            }
        }
    	
    	// Drops the separator after the last recipient, e.g. "To: <a@x>;<b@y>;" becomes "To:
    	// <a@x>;<b@y>". This relies on at least one recipient, which MailSender.send ensures.
    	headers = headers.substring(0, headers.length() - 1) + "\r\n";
    	// The subject is base64 encoded inside a MIME encoded-word tagged utf-8, so non-ASCII
    	// characters survive in the header.
    	headers += "Subject: =?utf-8?B?" + Utilities.base64Encode(message.getSubject(), true) + "?=";
    	return headers;
    }

    public boolean sendData(final String headers) throws IOException {
    	stream.log("C: DATA");
    	stream.writeLine(this.output, "DATA");
    	String response = stream.readResponse(this.input);
    	stream.log("S: " + response);
    	// 354 invites the message content; the body is sent only after it.
    	if (!stream.responseCode(response).equalsIgnoreCase("354")) {
    		Logger.error("EMailProtocol", "failure occurred while communicating with server (cannot start the data segment)!");
    		return false;
    	}
    	
    	stream.log("C: mail body ....");
    	if (!writeBody(headers, message.getBody())) {
    		return false;
    	}
    	
    	// writeBody ends without a line break after the closing boundary. This CRLF finishes that
    	// line, and the lone dot plus writeLine's CRLF terminates the data.
    	stream.writeLine(this.output, "\r\n.");
    	response = stream.readResponse(this.input);
    	stream.log("S: " + response);
    	if (!stream.responseCode(response).equalsIgnoreCase("250")) {
    		Logger.error("EMailProtocol", "failure occurred while communicating with server (could not send the data segment)!");
    		return false;
    	}
    	
    	return true;
    }

	protected boolean writeBody(final String headers, final String body) {
		Logger.info("EMailProtocol", "assembling mail body...");
		try {
			// A random UUID as boundary makes a collision with text in the body or attachments
			// practically impossible.
			final String boundary = UUID.randomUUID().toString();
			final String header = headers + "\r\n" +
								 "MIME-Version: 1.0" + "\r\n" +
								 "Content-Type: multipart/mixed; boundary=" + boundary + "\r\n\r\n" +

								 // Preamble
								 "This is multi-part MIME message.\r\n" +

								 // Text
								 "--" + boundary + "\r\n" +
								 "Content-Type: text/plain; charset=UTF-8\r\n" +
								 "Content-Transfer-Encoding: 8bit" + "\r\n\r\n" +
								 body + "\r\n";

			output.write(header.getBytes());
			writeAttachments(boundary);
			
			// append final boundary:
			final String terminator = "--" + boundary + "--";
			output.write(terminator.getBytes());
			Logger.info("EMailProtocol", "mail body was assembled and sent");
		}
		catch (Exception error) {
			Logger.warn("EMailProtocol", "problem occurred while sending mail body, reason: " + error.getMessage());
			return false;
		}
		return true;
	}

	protected void writeAttachments(final String boundary) throws IOException {		
		if (!message.getAttachments().isEmpty()) {
			Logger.info("EMailProtocol", "adding attachments ... ");
		}
		
		for (Attachment attachment : message.getAttachments()) {
			// Invalid attachments are skipped, and so are those whose base64 form does not fit in
			// memory, so the rest of the message still goes out.
			if (!attachment.isValid()) {
				Logger.error("EMailProtocol", "invalid attachment data detected, skipping");
				continue;
			}

			String binaryContent;
			try {
				binaryContent = Utilities.base64EncodeBytes(attachment.getContent(), false);
			}
			catch (OutOfMemoryError error) {
				Logger.error("EMailProtocol", "could not append attachment to e-mail, ran out of memory: " + attachment.getFileName());
				continue;
			}

			String header = "--" + boundary + "\r\n";
			header += "Content-Type: " + attachment.getMimeType() + "\r\n";
			header += "Content-Disposition: attachment; filename=" + attachment.getFileName() + "\r\n";
			header += "Content-Transfer-Encoding: base64" + "\r\n\r\n";
			output.write(header.getBytes());
			attachment.releaseContent();
			
			// wrap the base64 attachment lines at 76 chars:
			stream.writeWrapped(this.output, binaryContent);
		}
	}
    
    public String quit() throws IOException {
    	stream.log("C: QUIT");
    	stream.writeLine(this.output, "QUIT");
    	String response = stream.readResponse(this.input);
    	stream.log("S: " + response);
    	// Returns just the three-digit code; sendMail expects 221 for a clean close.
    	return stream.responseCode(response);
    }
    
}
