package com.ca.security.provider.etpki;

import java.math.BigInteger;

/**
 * This is to use JCE to standardise key objects.
 */
public class EtpkiDSAPrivateKeySpec extends java.security.spec.DSAPrivateKeySpec
{
  /**
   * PKCS11 key spec, or null if none.
   */
  protected EtpkiPKCS11KeySpec p11spec;

  /**
   * Construct private key spec without a PKCS11 key spec.
   *
   * @param x private key.
   * @param p prime.
   * @param q sub-prime.
   * @param g base.
   */
  public EtpkiDSAPrivateKeySpec(BigInteger x, BigInteger p, BigInteger q, BigInteger g)
  {
    super(x, p, q, g);
    String mlog = "EtpkiDSAPrivateKeySpec(BigInteger x, BigInteger p, BigInteger q, BigInteger g)"; 
    EPLogger.entering(mlog, this.getClass().getName());
    // Null marks a key with no PKCS11 token reference; getLibFilename and getPin then return null.
    p11spec = null;
    EPLogger.exiting(mlog, this.getClass().getName());
  }

  /**
   * Construct the PKCS11 key spec using File and PIN.
   *
   * @param x private key.
   * @param p prime.
   * @param q sub-prime.
   * @param g base.
   * @param filename string of shared library absolute path and filename.
   * @param pin PIN of token where the key is located.
   */
  public EtpkiDSAPrivateKeySpec(BigInteger x, BigInteger p, BigInteger q, BigInteger g, String filename, String pin)
  {
    super(x, p, q, g);
    String mlog = "EtpkiDSAPrivateKeySpec(BigInteger x, BigInteger p, BigInteger q, BigInteger g, String lib, String pin)"; 
    EPLogger.entering(mlog, this.getClass().getName());
    // The library path and PIN are passed straight to the PKCS11 key spec.
    p11spec = new EtpkiPKCS11KeySpec(filename, pin);
    EPLogger.exiting(mlog, this.getClass().getName());
  }

  /**
   * Constructor with PKCS11 key spec.
   *
   * @param x private key.
   * @param p prime.
   * @param q sub-prime.
   * @param g base.
   * @param spec a PKCS11 key spec.
   */
  public EtpkiDSAPrivateKeySpec(BigInteger x, BigInteger p, BigInteger q, BigInteger g, EtpkiPKCS11KeySpec spec)
  {
    super(x, p, q, g);
    String mlog = "EtpkiDSAPrivateKeySpec(BigInteger x, BigInteger p, BigInteger q, BigInteger g, EtpkiPKCS11KeySpec ks)"; 
    EPLogger.entering(mlog, this.getClass().getName());
    // The given spec is stored as is and may be null.
    p11spec = spec;
    EPLogger.exiting(mlog, this.getClass().getName());
  }

  /**
   * Returns PKCS11 Private key spec.
   *
   * @return PKCS11 Private key spec.
   */
  EtpkiPKCS11KeySpec getPKCS11KeySpec()
  {
    return p11spec;
  }

  /**
   * Returns PKCS11 shared library file name.
   *
   * @return PKCS11 shared library file name.
   */
  String getLibFilename()
  {
    return (p11spec != null) ? p11spec.getLibFilename() : null;
  }

  /**
   * Returns PIN.
   *
   * @return PIN.
   */
  String getPin()
  {
    return (p11spec != null) ? p11spec.getPin() : null;
  }
}
