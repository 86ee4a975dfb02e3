package com.ca.security.provider.etpki;

import java.security.InvalidKeyException;

/**
 * This is to use JCE to standardise key objects.
 */
public class EtpkiDESedeKey implements javax.crypto.SecretKey, java.io.Serializable
{
  /**
   * 3 key Triple DES key length.
   */
  public static final int ETPKI_3KEY_3DES_KEY_LEN = 24;

  /**
   * 2 key Triple DES key length.
   */
  public static final int ETPKI_2KEY_3DES_KEY_LEN = 16;

  /**
   * DESedeKeySpec will hold the keying data in memory.
   */
  protected javax.crypto.spec.DESedeKeySpec desKeySpec;

  /**
   * No argument constructor.
   */
  public EtpkiDESedeKey()
  {
    desKeySpec = null;
  }

  /**
   * Construct with a byte array.
   *
   * @param bytes byte array of the key.
   */
  public EtpkiDESedeKey(byte [] bytes)
    throws InvalidKeyException 
  {
    String mlog = "EtpkiDESedeKey(byte [] bytes)"; 
    EPLogger.entering(mlog, this.getClass().getName());
    // DESedeKeySpec needs at least 24 bytes and uses the first 24; a 16-byte two-key array fails
    // even though a constant for its length exists.
    desKeySpec = new javax.crypto.spec.DESedeKeySpec(bytes);
    EPLogger.exiting(mlog, this.getClass().getName());
  }

  /**
   * Required by SecretKey.
   *
   * @return "DESede"
   */
  public String getAlgorithm()
  {
    return "DESede";
  }

  /**
   * Required by SecretKey.
   *
   * @return "RAW"
   */
  public String getFormat()
  {
    return "RAW";
  }

  /**
   * Required by SecretKey.
   *
   * @return the whole key in a byte array.
   */
  public byte[] getEncoded()
  {
    // Null when built with the no-argument constructor.
    return (desKeySpec != null) ? desKeySpec.getKey() : null;
  }
}
