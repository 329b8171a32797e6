package de.zalriza.android.tr064.security;

/**
 * Pins the router's certificate: the fingerprint stored for the router is compared with the one
 * it shows.
 */
public interface FingerprintProvider extends SecurityPolicy {

	/**
	 * The fingerprint the router showed last.
	 */
	CertificateFingerprint getFingerprint();

	void setFingerprint(CertificateFingerprint fingerprint);

	/**
	 * The trusted fingerprint, null when none is stored yet.
	 */
	CertificateFingerprint getStoredFingerprint();
}
