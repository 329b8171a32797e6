/*
 * Lists connection outcomes, each able to carry an exception cause and a SearchProtocol that
 * callers set and read.
 */
package de.zalriza.android.fritzappcam.service.com;

import de.zalriza.android.tr064.SearchProtocol;

public enum ConnectionStatus {
	OK, WLAN_OFF, WLAN_DISCONNECT, FRITZBOX_MISSING, FRITZBOX_VERSION, FRITZBOX_PASSWORD, FRITZBOX_NOTR064, SSL_ERROR, CERTIFICATE_ERROR;

	/**
	 * Enum constants are shared singletons, so a cause or caps set here stays until overwritten.
	 */
	private Exception mCause;
	private SearchProtocol mCaps;

	public Exception getCause() {
		return this.mCause;
	}

	public void setCause(Exception mCause) {
		this.mCause = mCause;
	}

	public SearchProtocol getCaps() {
		return this.mCaps;
	}

	public void setCaps(SearchProtocol caps) {
		this.mCaps = caps;
	}
}
