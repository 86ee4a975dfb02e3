package com.ca.security.provider.etpki;

import java.security.InvalidKeyException;

/**
 * This is to use JCE to standardise key objects.
 */
public class EtpkiAESKey implements javax.crypto.SecretKey, java.io.Serializable
{
  /**
   * Holds the key material.
   */
  protected javax.crypto.spec.SecretKeySpec keySpec;

  /**
   * No argument constructor.
   *
   */
  public EtpkiAESKey()
  {
    keySpec = null;
  }

  /**
   * Constructor taking a byte array.
   *
   * @param bytes byte array of key.
   *
   * @exception InvalidKeyException if the data length is invalid.
   */
  public EtpkiAESKey(byte [] bytes)
    throws InvalidKeyException 
  {
    String mlog = "EtpkiAESKey(byte [] bytes)"; 
    EPLogger.entering(mlog, this.getClass().getName());
    // Only 16, 24 or 32 bytes (128, 192 or 256 bits) are accepted; a null array throws
    // NullPointerException.
    if ((bytes.length != 16) && (bytes.length != 24) && (bytes.length != 32))
    {
      InvalidKeyException ex = new InvalidKeyException("Invalid key length.");
      EPLogger.exiting(mlog, this.getClass().getName(), ex);
      throw ex;
    }
    keySpec = new javax.crypto.spec.SecretKeySpec(bytes, "AES");
    EPLogger.exiting(mlog, this.getClass().getName());
  }

  /**
   * Required by SecretKey.
   */
  public String getAlgorithm()
  {
    return "AES";
  }

  /**
   * Required by SecretKey.
   */
  public String getFormat()
  {
    return "RAW";
  }

  /**
   * Required by SecretKey.
   */
  public byte[] getEncoded()
  {
    // A key built with the no-argument constructor has no material and returns null.
    return (keySpec != null) ? keySpec.getEncoded() : null;
  }

  /**
   * Returns the key length in bit length.
   *
   * @return the key length in bit length.
   */
  public int getBitLength()
  {
    // For a 24-byte key this gives 24 * 8 = 192; a key without material gives 0.
    return (keySpec != null) ? keySpec.getEncoded().length * 8 : 0;
  }
}
