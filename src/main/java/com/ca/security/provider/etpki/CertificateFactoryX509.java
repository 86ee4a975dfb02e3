package com.ca.security.provider.etpki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Certificate factory for X.509 certificates and CRLs. PEM text goes to the native PEM import
 * functions, anything else to the DER ones.
 */
public class CertificateFactoryX509 extends CertificateFactorySpi {

  /**
   * Constructor for the CertificateFactoryX509 class.
   */
  public CertificateFactoryX509() {
    String method = "CertificateFactoryX509()";
    EPLogger.entering(method, this.getClass().getName());

    EPLogger.exiting(method, this.getClass().getName());
  }

  /**
   * Reads one item and leaves the stream just after it: a PEM block, from its BEGIN line to the
   * end of its END line, as a String, or one DER object as bytes. Text before a BEGIN line is
   * skipped. Returns null at the end of the stream.
   */
  private static Object readItem(InputStream in) throws IOException {
    int first = in.read();
    // A DER certificate or CRL is a SEQUENCE, tag 0x30, so that first byte picks DER. Any other
    // byte, including -1 at the end of the stream, is taken as the first byte of a text line. The
    // byte is already consumed, so it is handed on.
    if (first == 0x30) {
      return readDER(in);
    }
    StringBuilder block = null;
    // The first line starts with the byte already read, and every later line with a fresh read.
    // readLine gives null only when that byte is -1.
    for (String line = readLine(in, first); line != null; line = readLine(in, in.read())) {
      // Only the first BEGIN line opens a block. A later BEGIN inside the block is kept as an
      // ordinary line.
      if (block == null && line.startsWith("-----BEGIN ")) {
        block = new StringBuilder();
      }
      if (block != null) {
        block.append(line).append('\n');
        // Returning here leaves the stream just after the END line's line feed, so the next call
        // starts at the next item.
        if (line.startsWith("-----END ")) {
          return block.toString();
        }
      }
    }
    // The stream ended inside a block.
    if (block != null) {
      throw new IOException("PEM block without an END line");
    }
    // Reached at the end of the stream, including when only text without a BEGIN line was left.
    return null;
  }

  /**
   * Reads one line that starts with the byte given, and its line feed, and returns the line
   * without it; or null if that byte is the end of the stream.
   */
  private static String readLine(InputStream in, int first) throws IOException {
    if (first == -1) {
      return null;
    }
    StringBuilder line = new StringBuilder();
    // A carriage return before the line feed stays in the line. Each byte becomes one char of the
    // same code. A last line without a line feed is still returned.
    for (int c = first; c != -1 && c != '\n'; c = in.read()) {
      line.append((char) c);
    }
    return line.toString();
  }

  /**
   * Reads the rest of a DER SEQUENCE whose tag has been read: its length and that many bytes.
   */
  private static byte[] readDER(InputStream in) throws IOException {
    ByteArrayOutputStream der = new ByteArrayOutputStream();
    der.write(0x30);
    // At the end of the stream b is -1, which gives len -1 and is rejected below.
    int b = in.read();
    der.write(b);
    long len = b;
    // Long form: the low 7 bits count the length bytes, so 0x82 0x01 0x2C gives 300. A -1 read in
    // the loop ORs in all ones and makes len negative.
    if (b >= 0x80) {
      len = 0;
      for (int i = 0; i < (b & 0x7f); i++) {
        int c = in.read();
        der.write(c);
        len = (len << 8) | c;
      }
    }
    // readNBytes takes an int, so lengths above Integer.MAX_VALUE cannot be read.
    if (len < 0 || len > Integer.MAX_VALUE) {
      throw new IOException("DER length cut short or too long");
    }
    byte[] content = in.readNBytes((int) len);
    // readNBytes returns fewer bytes only when the stream ended.
    if (content.length < len) {
      throw new IOException("DER object cut short");
    }
    der.write(content);
    // The DER import gets the whole encoding: tag, length bytes and content.
    return der.toByteArray();
  }

  /**
   * Returns the next certificate of the stream, or null at its end. Any failure, of the stream or
   * of the native import, is rethrown as CertificateException.
   */
  private Certificate nextCertificate(InputStream inStream, String method)
  throws CertificateException {
    try {
      Object item = readItem(inStream);
      if (item == null) {
        return null;
      }
      return (item instanceof String) ? EtpkiJNI.importPEMCertificate((String )item)
                                      : EtpkiJNI.importDERCertificate((byte[] )item);
    } catch (Exception e) {
      // The new exception's cause is e's own cause, not e. e's text survives only in the message.
      CertificateException e2 = new CertificateException(e.toString());
      e2.initCause(e.getCause());
      EPLogger.exiting(method, this.getClass().getName(), e2);
      throw e2;
    }
  }

  /**
   * Returns the certificates the stream holds.
   */
  public Collection<? extends Certificate> engineGenerateCertificates(InputStream inStream)
  throws CertificateException {
    String method = "engineGenerateCertificates(InputStream inStream)";
    EPLogger.entering(method, this.getClass().getName());
    List<Certificate> certs = new ArrayList<Certificate>();
    // Reads until the stream ends. A failing item aborts the call without returning the
    // certificates already read.
    for (Certificate c = nextCertificate(inStream, method); c != null; c = nextCertificate(inStream, method)) {
      certs.add(c);
    }
    EPLogger.exiting(method, this.getClass().getName());
    return certs;
  }

  /**
   * Returns the next certificate of the stream.
   */
  public Certificate engineGenerateCertificate(InputStream inStream)
  throws CertificateException {
    String method = "engineGenerateCertificate(InputStream inStream)";
    EPLogger.entering(method, this.getClass().getName());
    Certificate cert = nextCertificate(inStream, method);
    // The stream was empty or held no item.
    if (cert == null) {
      CertificateException e = new CertificateException("No certificate in the stream");
      EPLogger.exiting(method, this.getClass().getName(), e);
      throw e;
    }
    EPLogger.exiting(method, this.getClass().getName());
    return cert;
  }

  /**
   * Returns the next CRL of the stream, or null at its end. Any failure is rethrown as
   * CRLException.
   */
  private CRL nextCRL(InputStream inStream, String method)
  throws CRLException {
    try {
      Object item = readItem(inStream);
      if (item == null) {
        return null;
      }
      return (item instanceof String) ? EtpkiJNI.importPEMCRL((String )item)
                                      : EtpkiJNI.importDERCRL((byte[] )item);
    } catch (Exception e) {
      CRLException e2 = new CRLException(e.toString());
      e2.initCause(e.getCause());
      EPLogger.exiting(method, this.getClass().getName(), e2);
      throw e2;
    }
  }

  /**
   * Returns the CRLs the stream holds.
   */
  public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream)
  throws CRLException {
    String method = "engineGenerateCRLs(InputStream inStream)";
    EPLogger.entering(method, this.getClass().getName());
    List<CRL> crls = new ArrayList<CRL>();
    for (CRL c = nextCRL(inStream, method); c != null; c = nextCRL(inStream, method)) {
      crls.add(c);
    }
    EPLogger.exiting(method, this.getClass().getName());
    return crls;
  }

  /**
   * Returns the next CRL of the stream.
   */
  public CRL engineGenerateCRL(InputStream inStream)
  throws CRLException {
    String method = "engineGenerateCRL(InputStream inStream)";
    EPLogger.entering(method, this.getClass().getName());
    CRL crl = nextCRL(inStream, method);
    if (crl == null) {
      CRLException e = new CRLException("No CRL in the stream");
      EPLogger.exiting(method, this.getClass().getName(), e);
      throw e;
    }
    EPLogger.exiting(method, this.getClass().getName());
    return crl;
  }
}
