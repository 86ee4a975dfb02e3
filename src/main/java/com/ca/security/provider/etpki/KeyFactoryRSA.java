/*
 * Converts RSA keys between encoded bytes, spec objects and this package's key classes for a
 * java.security.KeyFactory. Public keys are built only from X.509 bytes and private keys only from
 * PKCS#8 bytes, each through an EtpkiJNI import call whose failures become
 * InvalidKeySpecException. engineGetKeySpec reads a key back out into the first matching spec
 * type, and engineTranslateKey rewraps any RSA key as an Etpki key. With no fields, the methods
 * share no state.
 */
package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyFactoryRSA
extends KeyFactorySpi
implements Serializable
{
  /**
   * Constructor for the KeyFactoryRSA class.
   */
  public KeyFactoryRSA() {
    // Trace logging only; nothing is stored.
    String method = "KeyFactoryRSA()";
    EPLogger.entering(method, this.getClass().getName());

    EPLogger.exiting(method, this.getClass().getName());
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec)
  throws InvalidKeySpecException {
    PublicKey pubkey = null;

    String method = "engineGeneratePublic(KeySpec keySpec)";
    EPLogger.entering(method, this.getClass().getName());

    // An RSAPublicKeySpec of modulus and exponent is not accepted here; only X.509-encoded bytes
    // reach the import.
    if (keySpec instanceof X509EncodedKeySpec) {
        EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "got a X509EncodedKeySpec");
        X509EncodedKeySpec ekeySpec = (X509EncodedKeySpec )keySpec;
        try {
            EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "calling the import function");
            pubkey = EtpkiJNI.importRSAPublicKey(ekeySpec.getEncoded());
        } catch (Exception e) {
            // Wrapping uses e.toString(), so the message starts with the original exception's
            // class name, and the original is dropped as a cause.
            InvalidKeySpecException e2 = new InvalidKeySpecException(e.toString());
            EPLogger.exiting(method, this.getClass().getName(), e2);
            throw e2;
        }
        EPLogger.exiting(method, this.getClass().getName());
        return pubkey;

    } else {
        // Reached for every spec type other than X509EncodedKeySpec; a null keySpec throws
        // NullPointerException at getClass() instead.
        InvalidKeySpecException e =
         new InvalidKeySpecException("KeySpec type " + keySpec.getClass() +
                                     " not supported to generate a public key.");
        EPLogger.exiting(method, this.getClass().getName(), e);
        throw e;
    }
  }


  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
  throws InvalidKeySpecException
  {
    PrivateKey privkey = null;

    String method = "engineGeneratePrivate(KeySpec keySpec)";
    EPLogger.entering(method, this.getClass().getName());

    if (keySpec instanceof PKCS8EncodedKeySpec) {
        EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "got a PKCS8EncodedKeySpec");
        PKCS8EncodedKeySpec ekeySpec = (PKCS8EncodedKeySpec )keySpec;
        try {
            EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "calling the import function");
            // Same handling as the public path: the PKCS#8 bytes go to the native import and any
            // exception is rewrapped.
            privkey = EtpkiJNI.importRSAPrivateKey(ekeySpec.getEncoded());
        } catch (Exception e) {
           InvalidKeySpecException e2 = new InvalidKeySpecException(e.toString());
           EPLogger.exiting(method, this.getClass().getName(), e2);
           throw e2;
        }

        EPLogger.exiting(method, this.getClass().getName());
        return privkey;

    } else {
        InvalidKeySpecException e =
            new InvalidKeySpecException("KeySpec type " + keySpec.getClass() +
                                     " not supported to generate a public key.");
        EPLogger.exiting(method, this.getClass().getName(), e);
        throw e;
    }
  }


  protected KeySpec engineGetKeySpec(Key tkey, Class keySpec)
  throws InvalidKeySpecException
  {
    String method = "engineGetKeySpec(Key tkey, Class keySpec)";
    EPLogger.entering(method, this.getClass().getName());
    KeySpec spec = null;

    // The first matching branch wins. Asking for KeySpec.class with a PKCS#8-format key returns a
    // PKCS8EncodedKeySpec, because this test passes for any class that PKCS8EncodedKeySpec can be
    // assigned to. An RSAPrivateKeySpec comes back only when the format test fails or the request
    // excludes PKCS8EncodedKeySpec.
    if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)
        && tkey.getFormat().equals("PKCS#8")) {
        spec = new PKCS8EncodedKeySpec(tkey.getEncoded());
    } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)
               && tkey.getFormat().equals("X.509")) {
        spec = new X509EncodedKeySpec(tkey.getEncoded());
    } else if (keySpec.isAssignableFrom(RSAPublicKeySpec.class)
               && tkey instanceof RSAPublicKey) {
        RSAPublicKey etpkiKey = (RSAPublicKey )tkey;
        // Holds only the modulus and the public exponent.
        spec = new RSAPublicKeySpec(etpkiKey.getModulus(),
                                    etpkiKey.getPublicExponent());
    } else if(keySpec.isAssignableFrom(RSAPrivateKeySpec.class)
        && tkey instanceof RSAPrivateKey) {
        RSAPrivateKey etpkiKey = (RSAPrivateKey )tkey;
        // Only the modulus and private exponent are copied, so the CRT values of an
        // RSAPrivateCrtKey are not carried into the spec.
        return new RSAPrivateKeySpec(etpkiKey.getModulus(),
                                     etpkiKey.getPrivateExponent());
    } else if (keySpec.isAssignableFrom(EtpkiRSAPublicKeySpec.class)
               && tkey instanceof EtpkiRSAPublicKey) {
        EtpkiRSAPublicKey etpkiKey = (EtpkiRSAPublicKey )tkey;
        spec = new EtpkiRSAPublicKeySpec(etpkiKey.getModulus(),
                                    etpkiKey.getPublicExponent());
    } else if(keySpec.isAssignableFrom(EtpkiRSAPrivateKeySpec.class)
        && tkey instanceof EtpkiRSAPrivateKey) {
        EtpkiRSAPrivateKey etpkiKey = (EtpkiRSAPrivateKey )tkey;
        spec = new EtpkiRSAPrivateKeySpec(etpkiKey.getModulus(),
                                     etpkiKey.getPrivateExponent());
    } else {
        // The message includes the key's toString text through string concatenation.
        InvalidKeySpecException e =
            new InvalidKeySpecException(keySpec + " from " + tkey + " not supported");
        EPLogger.exiting(method, this.getClass().getName(), e);
        throw e;
    }

    EPLogger.exiting(method,this.getClass().getName());
    return spec;
  }

  protected Key engineTranslateKey(Key key)
  throws InvalidKeyException
  {
    String method = "engineTranslateKey(Key tkey)";
    EPLogger.entering(method, this.getClass().getName());
    Key etpkiKey = null;

    // Public is tested before private; any other key, and null, reaches the final else.
    if (key instanceof java.security.interfaces.RSAPublicKey) {
        try {
            etpkiKey = new EtpkiRSAPublicKey((RSAPublicKey )key);
        } catch (Exception e) {
            // The message and the caught exception's cause are copied over, but the caught
            // exception itself is not chained, so its stack trace is not kept in e2.
            InvalidKeyException e2 = new InvalidKeyException(e.getMessage());
            e2.initCause(e.getCause());
            EPLogger.exiting(method, this.getClass().getName(), e2);
            throw e2;
        }
    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
        try {
            etpkiKey = new EtpkiRSAPrivateKey((RSAPrivateKey )key);
        } catch (Exception e) {
            InvalidKeyException e2 = new InvalidKeyException(e.getMessage());
            e2.initCause(e.getCause());
            EPLogger.exiting(method, this.getClass().getName(), e2);
            throw e2;
        }
    } else {
        // Thrown for keys that are neither RSAPublicKey nor RSAPrivateKey, such as a DSA key.
        InvalidKeyException e = new InvalidKeyException("key type unknown");
        EPLogger.exiting(method, this.getClass().getName(), e);
        throw e;
    }

    EPLogger.exiting(method, this.getClass().getName());
    return etpkiKey;
  }

}
