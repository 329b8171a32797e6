/*
 * Carries an X509 certificate chain inside a CertificateException, so code that catches a wrapping
 * exception can later pull the chain back out through getChain.
 */
package de.zalriza.android.tr064.errors;

import de.zalriza.android.tr064.util.ExceptionUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateChainException extends CertificateException {
  private static final long serialVersionUID = -3810837579425797540L;

  public CertificateChainException(X509Certificate[] chain) {
    super();
    this.mChain = chain;
  }

  private X509Certificate[] mChain;

  /**
   * Yields null when findCause finds no CertificateChainException in the cause chain of e.
   */
  public static X509Certificate[] getChain(Exception e) {
    CertificateChainException chainException = ExceptionUtil.findCause(e, CertificateChainException.class);
    return chainException != null ? chainException.mChain : null;
  }
}
