/*
 * Builds a plain-text status e-mail describing the device and camera, and hands it to MailSender,
 * which delivers it on a background thread. sendRestartReport adds a timestamp line and passes the
 * caller's account data through. sendReport assembles the subject and body around them and
 * configures the sender.
 */
package de.zalriza.android.fritzappcam.mail;

import de.zalriza.android.fritzappcam.CameraAppComponents;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.fundamentals.logger.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventReporter {
	private static String TAG="EventReporter";
	private CameraAppComponents app;
	
    public EventReporter(CameraAppComponents i_app) {
        super();
        app = i_app;
    }
	
	public void sendRestartReport(
			String i_recipient,
			String i_user,
			String i_password,
			String i_server) {
		Date now = new Date();
		String details = "* App Restart Time: " + new SimpleDateFormat("yyyy.MM.dd, HH:mm:ss").format(now) + "\n";
		sendReport("FRITZ!App Cam Restart after Device Reboot", details, i_recipient, i_user, i_password, i_server);
	}
	
	private void sendReport(
			String i_title,
			String i_details,
			String i_recipient,
			String i_user,
			String i_password,
			String i_server) {
		
		StringWriter crashWriter = new StringWriter();
		
		PrintWriter printWriter = new PrintWriter(crashWriter);
		String camSuffix = "";
		// A non-empty camera title is appended in parentheses to both the body's device line and
		// the subject.
		if(app.getCamera().getRawTitle().length()>0) {
			camSuffix = " (" + app.getCamera().getRawTitle() +")";
		}
		String composedMessage =
				 app.getAppCam().getString(R.string.trigger_action_email_body_device) +
				 ": " + Utilities.getDeviceManufacturer() + "-" + Utilities.getDeviceModel() + camSuffix +
				 "\n\n" + app.getAppCam().getAddressList() + "\n";
		composedMessage += "\n"; 
		composedMessage += i_details;
		composedMessage += "\n";
		composedMessage += crashWriter.toString();
		printWriter.close();
		

		try {
			MailSender sender = new MailSender(app);
			sender.setSubject(i_title + " " + Utilities.getDeviceManufacturer() + "-" + Utilities.getDeviceModel() + camSuffix);
			sender.setBody(composedMessage);

			// The recipient doubles as the sender address, which MailSender.send requires to be
			// non-empty.
			sender.setSender(i_recipient);
			sender.setRecipients(i_recipient);
			// Stored base64 encoded because SmtpProtocol.authenticate writes them unchanged as
			// AUTH LOGIN answers.
			sender.setCredentials(Utilities.base64Encode(i_user, true), Utilities.base64Encode(i_password, true));
			// A false return for a malformed server string is ignored. Delivery runs on another
			// thread with no listener registered, so only setup exceptions reach the catch below.
			sender.sendToServer(i_server);
		} catch(Exception e) {
			Logger.warn(TAG,"*** Failed to send report E-Mail, reason: " + e.getMessage()+ "\n");
		}
	}
	
	
	public void clearUncaughtHandler() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

}
