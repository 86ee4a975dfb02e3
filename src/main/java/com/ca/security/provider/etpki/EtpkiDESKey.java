package com.ca.security.provider.etpki;

import java.security.InvalidKeyException;

/**
 * This is to use JCE to standardise key objects.
 */
public class EtpkiDESKey implements javax.crypto.SecretKey, java.io.Serializable
{
  /**
   * DESKeySpec will hold the keying data in memory.
   */
  protected javax.crypto.spec.DESKeySpec desKeySpec;

  /**
   * No argument constructor.
   */
  public EtpkiDESKey()
  {
    desKeySpec = null;
  }

  /**
   * Constructor for byte array.
   *
   * @param bytes byte array of key.
   *
   * @exception InvalidKeyException if the key length is not valid.
   */
  public EtpkiDESKey(byte [] bytes)
    throws InvalidKeyException 
  {
    String mlog = "EtpkiDESKey(byte [] bytes)"; 
    EPLogger.entering(mlog, this.getClass().getName());
    // DESKeySpec takes the first 8 bytes and throws InvalidKeyException if fewer are given.
    desKeySpec = new javax.crypto.spec.DESKeySpec(bytes);
    EPLogger.exiting(mlog, this.getClass().getName());
  }

  /**
   * Required by SecretKey.
   *
   * @return "DES"
   */
  public String getAlgorithm()
  {
    return "DES";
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
