package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * This class implements the RSA cipher.
 * RSA wrapping and unwrapping are not implemented.
 */
public class CipherRSA extends CipherBase implements Serializable
{
  /**
   * Incoming data.
   */
  protected byte[] rawData;

  /**
   * Constructor taking the padding name.
   */
  protected CipherRSA(String p)
  {
    // The algorithm name is fixed to RSA and the mode is null; only the padding name varies
    // between the nested subclasses.
    super("RSA", null, p);
    EPLogger.entering("CipherRSA()", this.getClass().getName());
    // RSA uses no IV, so both are cleared and ivSize stays zero.
    iv = null;
    ivSize = 0;
    // Null means no data buffered yet; engineUpdate allocates on first use.
    rawData = null;
    EPLogger.exiting("CipherRSA()", this.getClass().getName());
  }

  /**
   * Return the block size for this cipher.
   *
   * @return the block size for this cipher.
   */
  protected int engineGetBlockSize()
  {
    EPLogger.entering("engineGetBlockSize()", this.getClass().getName());
    int ksz = 0;
    int bsz = 0;
    try
    {
      // Any failure in reading the key size is swallowed, so an unusable key gives a block size of
      // 0 rather than an exception.
      if (symkey != null) ksz = this.engineGetKeySize(symkey);
    }
    catch (Exception e)
    {
    }
    // With no key yet, or an unknown mode, the block size stays 0.
    if (ksz > 0)
    {
      switch (opmode)
      {
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE:
          // Bytes needed to hold the modulus, rounded up: a 2048-bit key gives (2048 + 7) / 8 =
          // 256.
          bsz = ((ksz + 7) / 8);
          break;
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE:
          // One byte less than the modulus length, so a 2048-bit key gives 255.
          bsz = ((ksz + 7) / 8) - 1;
          break;
        default:
          break;
      }
    }
    EPLogger.exiting("engineGetBlockSize()", this.getClass().getName());
    return bsz;
  }

  /**
   * Return the key size of the given key object in bits.
   *
   * @param key an RSA key object.
   *
   * @return the key size of the given key object.
   *
   * @exception InvalidKeyException if key is invalid.
   */
  protected int engineGetKeySize(java.security.Key key)
    throws InvalidKeyException
  {
    EPLogger.entering("engineGetKeySize(Key key)", this.getClass().getName());
    int ksz = 0;
    // The size is the bit length of the modulus; any key that is neither RSA private nor RSA
    // public is rejected.
    if (key instanceof java.security.interfaces.RSAPrivateKey)
    {
      ksz = ((java.security.interfaces.RSAPrivateKey)key).getModulus().bitLength();
    }
    else if (key instanceof java.security.interfaces.RSAPublicKey)
    {
      ksz = ((java.security.interfaces.RSAPublicKey)key).getModulus().bitLength();
    }
    else
    {
      InvalidKeyException ex = new InvalidKeyException("key is not an RSA key.");
      EPLogger.exiting("engineGetKeySize(Key key)", this.getClass().getName(), ex);
      throw ex;
    }
    EPLogger.exiting("engineGetKeySize(Key key)", this.getClass().getName());
    return ksz;
  }

  /**
   * Initialise this object for the specified operation mode, key, AlgorithmParameterSpec and SecureRandom.
   *
   * @param opmode operating mode of this object.
   * @param key RSA key for encryption or decryption.
   * @param params algorithm parameter specification; must be null.
   * @param srandom random number generator.
   *
   * @exception InvalidKeyException if the mode is wrap or unwrap, or the key is not a usable RSA key.
   * @exception InvalidAlgorithmParameterException if a parameter spec is given.
   */
  protected void engineInit(int opmode, java.security.Key key, java.security.spec.AlgorithmParameterSpec params, SecureRandom srandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    EPLogger.entering("engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)", this.getClass().getName());
    // Wrap and unwrap are rejected before the params are checked, so those modes always fail with
    // InvalidKeyException.
    if ((opmode == Cipher.WRAP_MODE) || (opmode == Cipher.UNWRAP_MODE))
    {
      InvalidKeyException ex = new InvalidKeyException("Not implemented yet.");
      EPLogger.exiting("engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)", this.getClass().getName(), ex);
      throw ex;
    }
    // RSA here takes no parameters; any non-null spec is refused.
    if (params != null)
    {
      InvalidAlgorithmParameterException ex2 = new InvalidAlgorithmParameterException(params.getClass() + " AlgorithmParameterSpec unsupported");
      EPLogger.exiting("engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)", this.getClass().getName(), ex2);
      throw ex2;
    }
    // Delegates with the caller's SecureRandom.
    engineInit(opmode, key, srandom);
    EPLogger.exiting("engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)", this.getClass().getName());
  }

  /**
   * Initialise this object for the specified operation mode, key, AlgorithmParameters and SecureRandom.
   *
   * @param opmode operating mode of this object.
   * @param key RSA key for encryption or decryption.
   * @param params algorithm parameter; must be null.
   * @param srandom random number generator.
   *
   * @exception InvalidKeyException if the mode is wrap or unwrap, or the key is not a usable RSA key.
   * @exception InvalidAlgorithmParameterException if a parameter is given.
   */
  protected void engineInit(int opmode, java.security.Key key, java.security.AlgorithmParameters params, SecureRandom srandom) 
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    EPLogger.entering("engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)", this.getClass().getName());
    if ((opmode == Cipher.WRAP_MODE) || (opmode == Cipher.UNWRAP_MODE))
    {
      InvalidKeyException ex = new InvalidKeyException("Not implemented yet.");
      EPLogger.exiting("engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)", this.getClass().getName(), ex);
      throw ex;
    }
    if (params != null)
    {
      InvalidAlgorithmParameterException ex2 = new InvalidAlgorithmParameterException(params.getAlgorithm() + " AlgorithmParameter unsupported");
      EPLogger.exiting("engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)", this.getClass().getName(), ex2);
      throw ex2;
    }
    // Delegates with the caller's SecureRandom.
    engineInit(opmode, key, srandom);
    EPLogger.exiting("engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)", this.getClass().getName());
  }

  /**
   * Initialise this object for the specified operation mode, key and SecureRandom.
   *
   * @param opmode operating mode of this object.
   * @param key RSA key for encryption or decryption.
   * @param srandom random number generator.
   *
   * @exception InvalidKeyException if the mode is wrap or unwrap, or the key is not a usable RSA key.
   */
  protected void engineInit(int opmode, java.security.Key key, SecureRandom srandom)
    throws InvalidKeyException
  {
    EPLogger.entering("engineInit(int opmode, Key key, SecureRandom srandom)", this.getClass().getName());
    // The wrap and unwrap checks below can only be reached if this early rejection is removed.
    if ((opmode == Cipher.WRAP_MODE) || (opmode == Cipher.UNWRAP_MODE))
    {
      InvalidKeyException ex = new InvalidKeyException("Not implemented yet.");
      EPLogger.exiting("engineInit(int opmode, Key key, SecureRandom srandom)", this.getClass().getName(), ex);
      throw ex;
    }
    // State is assigned before setKey, so a failed key translation leaves the new mode and random
    // set with the previous key.
    this.srandom = srandom;
    this.opmode = opmode;
    // A new init drops the input buffered before it.
    rawData = null;
    // Translates the key into this provider's RSA key types; the instanceof checks in
    // engineDoFinal depend on that.
    setKey(key);
    if (this.opmode == Cipher.WRAP_MODE)
    {
      if (!(symkey instanceof EtpkiRSAPublicKey))
      {
        InvalidKeyException ex2 = new InvalidKeyException("Wrapping allowed only with public key.");
        EPLogger.exiting("engineInit(int opmode, Key key, SecureRandom srandom)", this.getClass().getName(), ex2);
        throw ex2;
      }
    }
    else if (this.opmode == Cipher.UNWRAP_MODE)
    {
      if (!(symkey instanceof EtpkiRSAPrivateKey))
      {
        InvalidKeyException ex3 = new InvalidKeyException("Unwrapping allowed only with private key.");
        EPLogger.exiting("engineInit(int opmode, Key key, SecureRandom srandom)", this.getClass().getName(), ex3);
        throw ex3;
      }
    }
    EPLogger.exiting("engineInit(int opmode, Key key, SecureRandom srandom)", this.getClass().getName());
  }

  /**
   * Store bulk data.
   *
   * @param input data to be processed.
   * @param offset start from input[offset].
   * @param length the length of the data to be processed.
   *
   * @return null; data is buffered until engineDoFinal.
   */
  protected byte[] engineUpdate(byte[] input, int offset, int length)
  {
    EPLogger.entering("engineUpdate(byte[] input, int inputOffset, int inputLen)", this.getClass().getName());
    // A null input or a non-positive length adds nothing.
    if ((input != null) && (length > 0))
    {
      if (rawData == null)
      {
        rawData = new byte[length];
        // Input is copied, so the caller may reuse its buffer after the call.
        System.arraycopy(input, offset, rawData, 0, length);
      }
      else
      {
        // Every call reallocates and copies the whole buffer, so repeated small updates grow in
        // cost with the total length.
        byte[] tmp = new byte[rawData.length + length];
        System.arraycopy(rawData, 0, tmp, 0, rawData.length);
        System.arraycopy(input, offset, tmp, rawData.length, length);
        rawData = tmp;
      }
    }
    EPLogger.exiting("engineUpdate(byte[] input, int inputOffset, int inputLen)", this.getClass().getName());
    // RSA needs the whole block at once, so no output is produced until engineDoFinal.
    return null;    
  }

  /**
   * Store bulk data. Output is produced only by
   * engineDoFinal, so this method returns 0.
   *
   * @param input data to be processed.
   * @param offset start from input[offset].
   * @param length the length of the data to be processed.
   * @param output storage buffer for the processed data.
   * @param outOffset start of output data in output buffer.
   *
   * @return 0
   */
  protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outOffset)
    throws ShortBufferException
  {
    EPLogger.entering("engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)", this.getClass().getName());
    // Only buffers; the output buffer is never written here.
    engineUpdate(input, offset, length);
    EPLogger.exiting("engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)", this.getClass().getName());
    return 0;
  }

  /**
   * Process rawData and input according to operating mode.
   *
   * @param input data to be processed.
   * @param offset start from input[offset].
   * @param length the length of the data to be processed.
   *
   * @return processed data in raw byte buffer.
   */
  protected byte[] engineDoFinal(byte[] input, int offset, int length)
    throws IllegalBlockSizeException, BadPaddingException
  {
    EPLogger.entering("engineDoFinal(byte[] input, int inputOffset, int inputLen)", this.getClass().getName());
    byte[] byteOut = null;
    // In wrap or unwrap mode nothing is processed and null is returned.
    if ((opmode != Cipher.WRAP_MODE) && (opmode != Cipher.UNWRAP_MODE))
    {
      // The final input is appended to the buffer, so the native call sees all data in one piece.
      engineUpdate(input, offset, length);
      try
      {
        switch (opmode)
        {
          case Cipher.ENCRYPT_MODE:
            // A private key used for encryption (signing-style) and a public key are both
            // supported; any other key type leaves byteOut null.
            if (symkey instanceof EtpkiRSAPrivateKey)
              byteOut = EtpkiJNI.rsaEncryptPrivate((EtpkiRSAPrivateKey)symkey, padding, rawData);
            else if (symkey instanceof EtpkiRSAPublicKey)
              byteOut = EtpkiJNI.rsaEncryptPublic((EtpkiRSAPublicKey)symkey, padding, rawData);
            break;
          case Cipher.DECRYPT_MODE:
            // Decryption is likewise allowed with either key type.
            if (symkey instanceof EtpkiRSAPrivateKey)
              byteOut = EtpkiJNI.rsaDecryptPrivate((EtpkiRSAPrivateKey)symkey, padding, rawData);
            else if (symkey instanceof EtpkiRSAPublicKey)
              byteOut = EtpkiJNI.rsaDecryptPublic((EtpkiRSAPublicKey)symkey, padding, rawData);
            break;
          default:
            break;
        }
      }
      catch (Exception e)
      {
        EPLogger.logp(EPLogger.WARNING, "engineDoFinal(byte[] input, int inputOffset, int inputLen)", this.getClass().getName(), e.toString());
        // Native failures are mapped by mode: IllegalBlockSizeException for encryption,
        // BadPaddingException for decryption. The cause attached is the cause of e, not e itself.
        switch (opmode)
        {
          case Cipher.ENCRYPT_MODE:
            IllegalBlockSizeException ibsEx = new IllegalBlockSizeException(e.toString());
            ibsEx.initCause(e.getCause());
            EPLogger.exiting("engineDoFinal(byte[] input, int inputOffset, int inputLen)", this.getClass().getName(), ibsEx);
            throw ibsEx;
          case Cipher.DECRYPT_MODE:
            BadPaddingException bpEx = new BadPaddingException(e.toString());
            bpEx.initCause(e.getCause());
            EPLogger.exiting("engineDoFinal(byte[] input, int inputOffset, int inputLen)", this.getClass().getName(), bpEx);
            throw bpEx;
          default:
            break;
        }
      }
      finally
      {
        // The buffer is always discarded, so after success or failure the next operation starts
        // empty.
        rawData = null;
      }
    }
    EPLogger.exiting("engineDoFinal(byte[] input, int inputOffset, int inputLen)", this.getClass().getName());
    return byteOut;
  }

  /**
   * Process rawData and input according to operating mode.
   *
   * @param input data to be processed.
   * @param offset start from input[offset].
   * @param length the length of the data to be processed.
   * @param output storage buffer for the processed data.
   * @param outOffset start of processed data in output buffer.
   */
  protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    EPLogger.entering("engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)", this.getClass().getName());
    int len = 0;
    if ((opmode != Cipher.WRAP_MODE) && (opmode != Cipher.UNWRAP_MODE))
    {
      // The check comes before processing, so on a short buffer the buffered input is kept for a
      // retry with a larger buffer.
      if ((engineGetOutputSize(length) + outOffset) > output.length)
      {
        ShortBufferException ex = new ShortBufferException("output buffer too short");
        EPLogger.exiting("engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)", this.getClass().getName(), ex);
        throw ex;
      }
      // If the native call produced nothing, tmp is null and reading tmp.length throws
      // NullPointerException.
      byte[] tmp = engineDoFinal(input, offset, length);
      System.arraycopy(tmp, 0, output, outOffset, tmp.length);
      len = tmp.length;
    }
    EPLogger.exiting("engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)", this.getClass().getName());
    return len;
  }

  /**
   * Translate the given key object to appropriate subtype.
   *
   * @param key key Object.
   *
   * @exception InvalidKeyException if the key object is not an RSAKey or
   *            translation fails.
   */
  protected void setKey(java.security.Key key)
    throws InvalidKeyException
  {
    String mlog = "setKey(Key skey)";
    // Null and non-RSA keys are rejected before the KeyFactory is looked up.
    if ((key == null) || !(key instanceof java.security.interfaces.RSAKey))
    {
      InvalidKeyException ex = new InvalidKeyException("Invalid Key.");
      EPLogger.exiting(mlog, this.getClass().getName(), ex);
      throw ex;
    }
    try
    {
      // The KeyFactory comes from this provider by name, so the provider must be registered for
      // translation to succeed.
      symkey = java.security.KeyFactory.getInstance("RSA", EtpkiProvider.name()).translateKey(key);
    }
    catch (Exception e)
    {
      InvalidKeyException ex2 = new InvalidKeyException(e.getMessage());
      // As in engineDoFinal, the cause of e is kept, not e itself.
      ex2.initCause(e.getCause());
      EPLogger.exiting(mlog, this.getClass().getName(), ex2);
      throw ex2;
    }
  }

  /**
   * This cipher template is ready to go.
   */
  protected boolean initialise()
  {
    return true;
  }

  /**
   * Reset internal state.
   */
  protected void reset()
  {
    // Resets to encryption mode and drops the key and IV; rawData is left as it was.
    opmode = Cipher.ENCRYPT_MODE;
    symkey = null;
    iv = null;
  }

  /**
   * Extends this class to implement no padding.
   */
  public static final class RSANoPadding extends CipherRSA
  {
    public RSANoPadding()
    {
      super("NOPADDING");
    }
  }

  /**
   * Extends this class to implement PKCS1 padding.
   */
  public static final class RSAPKCS1Padding extends CipherRSA
  {
    public RSAPKCS1Padding()
    {
      super("PKCS1PADDING");
    }
  }  
}
