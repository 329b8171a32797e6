/*
 * Runs one SMTP delivery on its own thread. It first tries an implicitly encrypted connection,
 * then falls back to a plain connection upgraded with STARTTLS, and then drives SmtpProtocol
 * through EHLO, login, envelope, data and QUIT. The message, SSL context and listener list must be
 * set through the chained setters before start. Outcomes are reported to the listeners as a
 * string: "250" on success, otherwise a server reply code or one of ConnectionError, SocketError
 * or ProtocolError. The socket is closed when run ends, whatever happened.
 */
package de.zalriza.android.fritzappcam.mail;

import android.os.Build;
import android.support.annotation.Nullable;

import de.zalriza.fundamentals.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class MailSenderTask extends Thread {
	private String host;
	private int port;
	private SmtpProtocol protocol;
	private MailMessage message;
	private SSLContext sslContext;
	private List<SendResultListener> listeners;

	public MailSenderTask(final String host, final int port) {
		this.host = host;
		this.port = port;
	}
	
	public MailSenderTask setMessage(final MailMessage message) {
		this.message = message;
		return this;
	}

	public MailSenderTask setListeners(final List<SendResultListener> listeners) {
		this.listeners = listeners;
		return this;
	}

	public MailSenderTask setSslContext(final SSLContext context) {
		this.sslContext = context;
		return this;
	}

	@Override
	public void run() {
		if (null == this.message) {
			Logger.warn("EMailSenderTask", "invalid email sender task configuration, missing details!");
			return;
		}
		
		Logger.info("EMailSenderTask", "connecting to mail server: " + host + ":" + port);
		Socket socket = null;
    	try {
    		socket = connectSsl();
    		// connectSsl returns null instead of throwing when the implicit-TLS attempt fails, so
    		// the STARTTLS attempt on the same host and port follows.
    		if (null == socket) {
				socket = connectStartTls();  			
    		}
    		
        	if (null == socket) {
            	Logger.info("EMailSenderTask", "Could not establish a connection to server!");
            	notifyListeners("ConnectionError");
        	} else {
				this.protocol = new SmtpProtocol(
						socket.getOutputStream(),
						socket.getInputStream(), 
						message);
        		sendMail();
        	}
    	}
		catch (UnknownHostException e) {
			notifyListeners("SocketError");
			Logger.error("EMailSenderTask", "Problem sending e-mail (unknown host): " + e.getMessage());
		} catch (Exception e) {
			notifyListeners("SocketError");
			Logger.error("EMailSenderTask", "Problem sending e-mail: " + e.getMessage());
    	} finally {
			closeSocket(socket);
		}
    }
	
    protected void sendMail() {
		try {
			String result = protocol.sendEhlo("FRITZAppCam");
			// sendEhlo maps any non-250 reply to "ProtocolError", which is passed on to the
			// listeners unchanged.
			if (result.equalsIgnoreCase("250")) {
				protocol.authenticate();
				String headers = protocol.sendHeaders();
				if (headers != null) {
					if (protocol.sendData(headers)) {					
						result = protocol.quit();
						// 221 is the server's closing reply to QUIT. Only then is success
						// reported, using "250" so the listener's success flag is true.
						if (result.equalsIgnoreCase("221")) {
            				notifyListeners("250");
        				} else 	{
        					Logger.error("EMailSenderTask", "failure occurred while communicating with server (could not close the transmission channel)!");
            				notifyListeners(result);
        				}
        			} else {
        				notifyListeners("ProtocolError");
        			}
        		}
    		} else {
    			notifyListeners(result);
    		}
		} catch (IOException e) {
			Logger.warn("EMailSenderTask", "socket error occurred: " + e.getMessage());
			notifyListeners("ProtocolError");
		}
    }
    
    /**
     * success is true only for the string "250". The list is the one MailSender owns, so
     * registration and notification are serialised by the same lock.
     */
    protected void notifyListeners(final String result) {
    	if (null != listeners) {
    		synchronized(listeners) {
    			for (SendResultListener listener: listeners) {
    				listener.onResult(result.equalsIgnoreCase("250"), result);
    			}
    		}
    	}
    }
    
	protected void closeSocket(Socket socket) {
		if (null != socket) {
	    	try
	    	{
	    		socket.close();
	    	} catch (IOException e) {
	    		// don't care about socket errors	    		
	    	}
		}
	}

    @Nullable
    protected Socket connectSsl() throws Exception {
        // Returns null rather than throwing for any connection or handshake failure, so run can
        // fall back to STARTTLS. Only a missing SSL context escapes, because getSslSocketFactory
        // is called before the try.
        Socket socket = null;
        SSLSocketFactory sslSocketFactory = getSslSocketFactory();
		try {		
			socket = sslSocketFactory.createSocket(host, port);
			checkHostName((SSLSocket)socket);
			// Reads block for at most 120000 ms, two minutes, before a SocketTimeoutException.
			socket.setSoTimeout(120000);
			((SSLSocket)socket).setUseClientMode(true);
			InputStream in = socket.getInputStream();
			Logger.info("EMailSenderTask", "SSL connection successfully established");
			SmtpStream stream = new SmtpStream();
            String result = stream.readResponse(in);
            stream.log("S: " + result);
            // A greeting other than 220 is reported to the listeners with its code. The null
            // result still leads run into the STARTTLS attempt.
            if (!stream.responseCode(result).equalsIgnoreCase("220"))
            {
            	Logger.error("EMailSenderTask", "Mail server is not ready!");
            	notifyListeners(stream.responseCode(result));
            	in.close();
            	socket = null;
            }
		} catch (Exception ex) {
        	Logger.info("EMailSenderTask", "No SSL connection possible");
			closeSocket(socket);
			socket = null;
		}
		return socket;
    }

    /**
     * The handshake then fails unless the server's certificate names the host the user entered
     * (the check needs Android 7).
     */
    private void checkHostName(SSLSocket socket) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        }
    }

    protected SSLSocketFactory getSslSocketFactory() throws Exception {
		if (null == sslContext) {
			Logger.warn("EMailSenderTask", "Cannot send e-mail, reason: Invalid SSL context!");
			throw new Exception("Could not get a valid SSL context!");
		}		
    	return this.sslContext.getSocketFactory();
    }

    @Nullable
    protected Socket connectStartTls() throws Exception {
    	SSLSocketFactory sslSocketFactory = getSslSocketFactory();
		
       	Socket socket = null;
		try {			 
			socket = new Socket(host, port);
			socket.setSoTimeout(120000);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			Logger.info("EMailSenderTask", "Successfully connected to mail server");
			SmtpStream stream = new SmtpStream();
			String result = stream.readResponse(in);
			stream.log("S: " + result);
			if (!stream.responseCode(result).equalsIgnoreCase("220"))
			{
				Logger.error("EMailSenderTask", "Mail server is not ready!");
				notifyListeners(stream.responseCode(result));

				// close streams and socket:
				out.close();
				in.close();
				closeSocket(socket);
				return null;
			}

			// if socket operation code is 220, then upgrading to TLS
			stream.log("C: STARTTLS");
			stream.writeLine(out, "STARTTLS");
			result = stream.readResponse(in);
			stream.log("S: " + result);
			// The server answers STARTTLS with 220 when it agrees to start TLS. Any other reply
			// ends the attempt with null, which run reports as ConnectionError.
			if (!stream.responseCode(result).equalsIgnoreCase("220"))
			{
				Logger.info("EMailSenderTask", "Mail server does not support secure connection!");

				// close streams and socket:
				out.close();
				in.close();
				closeSocket(socket);
				return null;
			}

			Logger.info("EMailSenderTask", "Trying to switch to TLS ...");
			// upgrade the socket.
			SSLSocket sslSocket = (SSLSocket)sslSocketFactory.createSocket(socket,
				host, 
				socket.getPort(), 
				true);
			checkHostName(sslSocket);

			sslSocket.setUseClientMode(true);
			sslSocket.setEnableSessionCreation(true);
			// The handshake runs here, so certificate or host-name errors surface as exceptions
			// inside this method, before SmtpProtocol writes anything.
			sslSocket.startHandshake();
			Logger.info("EMailSenderTask", "Successfully switched to TLS");

			// return the upgraded socket.
			return sslSocket;
		} catch (Throwable error) {
			closeSocket(socket);
			throw error;
		}
    }
}
