package com.ca.security.provider.etpki;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * AES key generator. Each nested subclass fixes the starting key size in bits, and generation is
 * done natively.
 */
public class KeyGeneratorAES extends KeyGeneratorSpi {

  protected int keySize = 0;
  protected SecureRandom srandom = null;
  public static final int AES_KEY_LEN_128 = 128;
  public static final int AES_KEY_LEN_192 = 192;
  public static final int AES_KEY_LEN_256 = 256;


  /**
   * The integrity self-check runs before any field is set, every time an instance is created.
   */
  protected KeyGeneratorAES(int keysizeinput) {
    //verify integrity of the tpki code
    EtpkiProvider.selfIntegrityChecking();
    this.srandom = null;
    this.keySize = keysizeinput;
  }

  /**
   * This override only saves the secure random
   * @param srandom
   */
  protected void engineInit(SecureRandom srandom) {
    this.srandom = srandom;
  }

  /**
   * AES doesn't have an alg param spec so this must be null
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
   * the keysize but be equal to AES_KEY_LEN to actually set or
   * the key size will just remain whatever it was set to before.
   * @param keysize
   * @param srandom
   */
  protected void engineInit(int keysize, SecureRandom srandom) {
    String method = "engineInit(int keysize, SecureRandom srandom)";
    EPLogger.entering(method, this.getClass().getName());
    // Only 128, 192 and 256 are accepted. Any other value leaves the earlier size in place, for
    // example the 256 set by AES256.
    if ((keysize == KeyGeneratorAES.AES_KEY_LEN_128)
        || (keysize == KeyGeneratorAES.AES_KEY_LEN_192)
        || (keysize == KeyGeneratorAES.AES_KEY_LEN_256)) {
        this.keySize = keysize;
    } else {
        EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "Invalid key size, ignoring it.");
    }

    // The SecureRandom is replaced even when the key size was rejected.
    this.srandom = srandom;
    EPLogger.exiting(method, this.getClass().getName());
  }

  /**
   * Generate a given size random AES key, seeded from the configured
   * secure random if one was set.
   * @return a secret key.
   */
  protected SecretKey engineGenerateKey() {
    String method = "engineGenerateKey()";
    EPLogger.entering(method, this.getClass().getName());
    EtpkiAESKey key = null;

    try {
        byte[] seed = null;
        if (this.srandom != null) {
            // The seed length requested from generateSeed equals keySize, the bit count. For
            // AES128 that is 128 seed bytes.
            seed = this.srandom.generateSeed(this.keySize);
        }
        byte[] key2 = EtpkiJNI.generateAESKey(seed, this.keySize);
        key = new EtpkiAESKey(key2);
    } catch(Exception e) {
        EPLogger.logp(EPLogger.SEVERE, method, this.getClass().getName(), e.toString());
    }

    EPLogger.exiting(method, this.getClass().getName());
    return key;
  }

  public static final class AES128 extends KeyGeneratorAES {
    public AES128() {
        super(KeyGeneratorAES.AES_KEY_LEN_128);
    }
  }

  public static final class AES192 extends KeyGeneratorAES {
    public AES192() {
        super(KeyGeneratorAES.AES_KEY_LEN_192);
    }
  }

  public static final class AES256 extends KeyGeneratorAES {
    public AES256() {
        super(KeyGeneratorAES.AES_KEY_LEN_256);
    }
  }

}
