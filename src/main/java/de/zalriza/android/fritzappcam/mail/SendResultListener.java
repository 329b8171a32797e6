package de.zalriza.android.fritzappcam.mail;

public interface SendResultListener {
	
	/**
	 * Captures the results of the e-mail sending task.
	 * 
	 * @param success TRUE if the e-mail was sent successfully.
	 * @param info A string containing information about the result.
	 */
	public void onResult(boolean success, String info);
	
}
