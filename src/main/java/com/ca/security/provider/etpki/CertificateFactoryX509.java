package com.ca.security.provider.etpki;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Certificate factory for X.509 certificates and CRLs. PEM text goes to the native PEM import
 * functions, anything else to the DER ones.
 */
public class CertificateFactoryX509 extends CertificateFactorySpi {

  /**
   * One PEM block, from its BEGIN line to its END line.
   */
  private static final Pattern PEM_BLOCK =
    Pattern.compile("-----BEGIN [^-]+-----.*?-----END [^-]+-----", Pattern.DOTALL);

  /**
   * Constructor for the CertificateFactoryX509 class.
   */
  public CertificateFactoryX509() {
    String method = "CertificateFactoryX509()";
    EPLogger.entering(method, this.getClass().getName());

    EPLogger.exiting(method, this.getClass().getName());
  }

  /**
   * Reads the stream: each PEM block it holds as a String, or the whole of it as DER bytes.
   */
  private static List<Object> readItems(InputStream in) throws IOException {
    List<Object> items = new ArrayList<Object>();
    byte[] data = in.readAllBytes();
    String text = new String(data, StandardCharsets.ISO_8859_1);
    if (text.contains("-----BEGIN ")) {
      Matcher m = PEM_BLOCK.matcher(text);
      while (m.find()) {
        items.add(m.group());
      }
    } else if (data.length > 0) {
      items.add(data);
    }
    return items;
  }

  /**
   * Returns the certificates the stream holds. Any failure, of the stream or of the native
   * import, is rethrown as CertificateException.
   */
  public Collection<? extends Certificate> engineGenerateCertificates(InputStream inStream)
  throws CertificateException {
    String method = "engineGenerateCertificates(InputStream inStream)";
    EPLogger.entering(method, this.getClass().getName());
    List<Certificate> certs = new ArrayList<Certificate>();
    try {
      for (Object item : readItems(inStream)) {
        certs.add((item instanceof String) ? EtpkiJNI.importPEMCertificate((String )item)
                                           : EtpkiJNI.importDERCertificate((byte[] )item));
      }
    } catch (Exception e) {
      CertificateException e2 = new CertificateException(e.toString());
      e2.initCause(e.getCause());
      EPLogger.exiting(method, this.getClass().getName(), e2);
      throw e2;
    }
    EPLogger.exiting(method, this.getClass().getName());
    return certs;
  }

  /**
   * Returns the first certificate of the stream.
   */
  public Certificate engineGenerateCertificate(InputStream inStream)
  throws CertificateException {
    String method = "engineGenerateCertificate(InputStream inStream)";
    EPLogger.entering(method, this.getClass().getName());
    Collection<? extends Certificate> certs = engineGenerateCertificates(inStream);
    if (certs.isEmpty()) {
      CertificateException e = new CertificateException("No certificate in the stream");
      EPLogger.exiting(method, this.getClass().getName(), e);
      throw e;
    }
    EPLogger.exiting(method, this.getClass().getName());
    return certs.iterator().next();
  }

  /**
   * Returns the CRLs the stream holds. Any failure is rethrown as CRLException.
   */
  public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream)
  throws CRLException {
    String method = "engineGenerateCRLs(InputStream inStream)";
    EPLogger.entering(method, this.getClass().getName());
    List<CRL> crls = new ArrayList<CRL>();
    try {
      for (Object item : readItems(inStream)) {
        crls.add((item instanceof String) ? EtpkiJNI.importPEMCRL((String )item)
                                          : EtpkiJNI.importDERCRL((byte[] )item));
      }
    } catch (Exception e) {
      CRLException e2 = new CRLException(e.toString());
      e2.initCause(e.getCause());
      EPLogger.exiting(method, this.getClass().getName(), e2);
      throw e2;
    }
    EPLogger.exiting(method, this.getClass().getName());
    return crls;
  }

  /**
   * Returns the first CRL of the stream.
   */
  public CRL engineGenerateCRL(InputStream inStream)
  throws CRLException {
    String method = "engineGenerateCRL(InputStream inStream)";
    EPLogger.entering(method, this.getClass().getName());
    Collection<? extends CRL> crls = engineGenerateCRLs(inStream);
    if (crls.isEmpty()) {
      CRLException e = new CRLException("No CRL in the stream");
      EPLogger.exiting(method, this.getClass().getName(), e);
      throw e;
    }
    EPLogger.exiting(method, this.getClass().getName());
    return crls.iterator().next();
  }
}
