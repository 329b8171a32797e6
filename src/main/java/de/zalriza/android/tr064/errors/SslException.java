package de.zalriza.android.tr064.errors;

import de.zalriza.android.tr064.util.ExceptionUtil;
import de.zalriza.android.tr064.util.StringUtil;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.net.ssl.SSLException;

public class SslException extends ServiceFaultException {

  private static final long serialVersionUID = 5930264008537135850L;
  
  // static calls follow
  
  public static boolean isSslError(Exception e) {
    boolean ret = false;
    if (e != null) {
      Class<?> clazz = e.getClass();
      // Exact class comparison: subclasses such as SSLHandshakeException do not count here.
      if (SSLException.class.equals(clazz) || SslException.class.equals(clazz)) {
        ret = true;
      } else if (IOException.class.equals(clazz)) {
        // a plain IOException counts if its message mentions SSL
        String msg = e.getMessage();
        // Only a plain IOException, not a subclass, is matched by message. The check is
        // case-insensitive, so "SSL handshake failed" matches.
        if (!StringUtil.isEmpty(msg) && msg.toLowerCase(Locale.getDefault()).contains("ssl")) {
          ret = true;
        }
      }
    }
    return ret;
  }
  
  /**
   * Whether the exception is hiding a {@link CertificateException}
   * 
   * @param e the exception to check
   * @return {@code true} iff some {@link CertificateException} is found in the exception's chain
   */
  public static boolean hasCertificateError(Exception e) {
    return findCertificateException(e) != null;
  }
  
  private static CertificateException findCertificateException(Exception e) {
    return ExceptionUtil.findCause(e, CertificateException.class);
  }

  // non-static
  
  public SslException(Exception ex) {
    // Uses a fixed message and keeps ex as the cause, so cause-chain searches can still reach it.
    super("SSL error.", ex);
  }

}
