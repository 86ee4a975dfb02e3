package com.ca.security.provider.etpki;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * This is to use JCE to standardise key objects.
 */
public class EtpkiDSAPublicKey implements java.security.interfaces.DSAPublicKey, java.io.Serializable
{
  /**
   * spec will hold the keying data in memory.
   */
  protected EtpkiDSAPublicKeySpec spec;

  /**
   * encoded is provided to support data interchanges.
   */
  protected byte[] encoded;

  /**
   * No argument constructor.
   */
  public EtpkiDSAPublicKey()
  {
    // spec stays null, so getY returns null and getParams and dump throw until setEncodedBytes
    // succeeds.
    encoded = null;
  }

  /**
   * Construct key object by copy.
   *
   * @param key public key to be copied.
   */
  public EtpkiDSAPublicKey(java.security.interfaces.DSAPublicKey key)
    throws InvalidKeyException
  {
    // Both spellings of the X.509 format name are accepted; any other format is refused.
    if (key.getFormat().equals("X.509") || key.getFormat().equals("X509"))
    {
      encoded = key.getEncoded();
      spec = new EtpkiDSAPublicKeySpec(key.getY(), key.getParams().getP(), key.getParams().getQ(), key.getParams().getG());
    }
    else
    {
      throw new InvalidKeyException("Unable to get key encoding");
    }
  }

  /**
   * Required by DSAPublicKey interface
   * @return public key component y.
   */
  public BigInteger getY()
  {
    return (spec != null) ? spec.getY() : null;
  }

  /**
   * Required by PublicKey interface
   */
  public String getAlgorithm()
  {
    return "DSA";
  }

  /**
   * Required by PublicKey interface
   */
  public String getFormat()
  {
    return "X.509";
  }

  /**
   * Required by PublicKey interface
   */
  public byte[] getEncoded()
  {
    // Returns the stored array itself, which may be null for a key built with the no-argument
    // constructor.
    return encoded;
  }

  /**
   * Required by DSAPublicKey interface.
   */
  public java.security.interfaces.DSAParams getParams()
  {
    return new java.security.spec.DSAParameterSpec(spec.getP(), spec.getQ(), spec.getG());
  }

  /**
   * Decode encoded key into spec.
   *
   * @param in byte array of key.
   */
  protected void setEncodedBytes(byte [] in)
  {
    String mlog = "setEncodedBytes(byte [] in)"; 
    // Stored once parsed; a failed parse leaves the old encoding paired with the old spec.
    try
    {
      java.security.spec.X509EncodedKeySpec certSpec = new java.security.spec.X509EncodedKeySpec(in);
      java.security.interfaces.DSAPublicKey tk = (java.security.interfaces.DSAPublicKey)
        java.security.KeyFactory.getInstance("DSA", "SUN").generatePublic(certSpec);
      spec = new EtpkiDSAPublicKeySpec(tk.getY(), tk.getParams().getP(), tk.getParams().getQ(), tk.getParams().getG());
      encoded = in;
    }
    catch (Exception e)
    {
      // Parse failures are only logged, not thrown.
      EPLogger.logp(EPLogger.SEVERE, mlog, this.getClass().getName(), e.toString());
    }
  }

  /**
   * Dump to stdout.
   */
  protected void dump()
  {
    System.out.println("DSA Public Key information:");
    System.out.println("y: "+spec.getY().toString(16));
    System.out.println("p: "+spec.getP().toString(16));
    System.out.println("q: "+spec.getQ().toString(16));
    System.out.println("g: "+spec.getG().toString(16));
  }
}
