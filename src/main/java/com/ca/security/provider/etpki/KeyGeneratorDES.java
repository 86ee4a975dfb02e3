package com.ca.security.provider.etpki;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * DES key generator. The key length is fixed and generation is done natively.
 */
public final class KeyGeneratorDES extends KeyGeneratorSpi {

  protected SecureRandom srandom = null;

  /**
   * The integrity self-check runs on every instance creation.
   */
  public KeyGeneratorDES() {
    //verify integrity of the tpki code
    EtpkiProvider.selfIntegrityChecking();
  }

  /**
   * This override only saves the secure random
   * @param srandom
   */
  protected void engineInit(SecureRandom srandom) {
    this.srandom = srandom;
  }

  /**
   * DES doesn't have an alg param spec so this must be null
   * @param params
   * @param srandom
   */
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom srandom)
    throws InvalidAlgorithmParameterException {
    String method = "engineInit(AlgorithmParameterSpec params, SecureRandom random)";
    EPLogger.entering(method, this.getClass().getName());
    if(params != null) {
      InvalidAlgorithmParameterException e =
        new InvalidAlgorithmParameterException("Invalid DES specification.");
      EPLogger.exiting(method, this.getClass().getName(), e);
      throw e;
    }
    this.srandom = srandom;
    EPLogger.exiting(method, this.getClass().getName());
  }

  /**
   * The key size is fixed; any value other than 8 is logged and ignored.
   * @param keysize
   * @param srandom
   */
  protected void engineInit(int keysize, SecureRandom srandom) {
    String method = "engineInit(int keysize, SecureRandom srandom)";
    EPLogger.entering(method, this.getClass().getName());
    if(keysize != 8) {
      EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "Invalid key size, ignoring it.");
    }
    this.srandom = srandom;
    EPLogger.exiting(method, this.getClass().getName());
  }

  /**
   * Generate a random DES key, seeded from the configured
   * secure random if one was set.
   * @return a secret key.
   */
  protected SecretKey engineGenerateKey() {
    String method = "engineGenerateKey()";
    EPLogger.entering(method, this.getClass().getName());
    EtpkiDESKey key = null;

    try {
        byte[] seed = null;
        if (this.srandom != null) {
            // An 8-byte seed is requested regardless of any keysize passed earlier.
            seed = this.srandom.generateSeed(8);
        }
        byte[] key2 = EtpkiJNI.generateDESKey(seed);
        System.out.println( "generated des key has length " +  Integer.toString(key2.length));
        key = new EtpkiDESKey(key2);
    } catch(Exception e) {
        EPLogger.logp(EPLogger.SEVERE, method, this.getClass().getName(), e.toString());
    }

    EPLogger.exiting(method, this.getClass().getName());
    return key;
  }

}
