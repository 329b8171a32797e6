/*
 * Line-level helpers for the SMTP dialog. They write a CRLF-terminated command, read a possibly
 * multi-line reply, extract its code, and write base64 text in 76-character lines.
 */
package de.zalriza.android.fritzappcam.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SmtpStream {
	
	public void writeLine(final OutputStream stream, final String line) throws IOException {
    	stream.write((line + "\r\n").getBytes());
    	stream.flush();
	}
	
	public String readResponse(final InputStream stream) throws IOException {
		String result = "";
        String line = "";
        boolean readNext = true;
		while (readNext) {
    		while (true) {
    			int next = stream.read();
    			// End of stream also ends the line, so a closed connection yields whatever was
    			// read, possibly an empty reply.
    			if ('\n' == next || next < 0) {
    				break;
    			}
    			line += (char)next;
    		}

    		line = line.replace("\r", "");
    		// a '-' after the reply code marks a multi-line reply
    		if ((line.length() > 3) && (line.toCharArray()[3] == '-')) {
    			result += line + "\r\n";
    			line = "";
    		} else {
    			readNext = false;
    			result += line;
    		}
		}
		
        return result;
    }
	
	public String responseCode(final String result) {
        // Replies of three characters or fewer yield an empty code.
        return (result.length() > 3) ? result.substring(0, 3) : "";
    }
	
	public void writeWrapped(final OutputStream stream, final String binary) throws IOException {
		// Example: 100 characters become lines of 76 and 24, each with a CRLF, then an extra empty
		// line. Strings of 76 characters or fewer go out as one line.
		if (binary.length() > 76){
			// wrap lines at 76 chars + CR LF:
			final int byteLength = binary.length();
			final int lineLength = 76;
			int startIndex = 0;
			while (startIndex < byteLength) {
				int endIndex = startIndex + lineLength;
				if (endIndex > byteLength) {
					endIndex = byteLength;
				}
				stream.write((binary.substring(startIndex, endIndex) + "\r\n").getBytes());
				startIndex += lineLength;
			}
			stream.write("\r\n".getBytes());
		}
		else {
			stream.write((binary + "\r\n").getBytes());
		}
	}

	public void log(final String line) {
		// logging of the SMTP dialog is disabled
	}
}
