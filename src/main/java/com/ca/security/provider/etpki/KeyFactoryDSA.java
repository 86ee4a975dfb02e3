/*
 * Converts DSA keys between encoded bytes, spec objects and this package's key classes, as the
 * engine behind a java.security.KeyFactory. Encoded X.509 and PKCS#8 bytes go to EtpkiJNI import
 * calls. engineGetKeySpec copies values out of a key into a new spec, and engineTranslateKey wraps
 * any DSA key in an Etpki key class. Each exception these methods create is passed to
 * EPLogger.exiting before it is thrown. The class has no fields, so the calls share no state and
 * need no set order.
 */
package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyFactoryDSA
extends KeyFactorySpi
implements Serializable
{
  /**
   * Constructor for the KeyFactoryDSA class.
   */
  public KeyFactoryDSA() {
    // Only trace logging; with no fields there is nothing else to set up.
    String method = "KeyFactoryDSA()";
    EPLogger.entering(method, this.getClass().getName());

    EPLogger.exiting(method, this.getClass().getName());
  }


  protected PublicKey engineGeneratePublic(KeySpec keySpec)
  throws InvalidKeySpecException {
    PublicKey pubkey = null;

    String method = "engineGeneratePublic(KeySpec keySpec)";
    EPLogger.entering(method, this.getClass().getName());

    // Only X.509-encoded bytes are accepted; a DSAPublicKeySpec built from numbers goes to the
    // else branch and is rejected.
    if (keySpec instanceof X509EncodedKeySpec) {
        EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "got a X509EncodedKeySpec");
        X509EncodedKeySpec ekeySpec = (X509EncodedKeySpec )keySpec;
        try {
            EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "calling the import function");
            // Any exception from the native import becomes an InvalidKeySpecException carrying the
            // original's toString text, so callers see one type; the original is not attached as
            // the cause.
            pubkey = EtpkiJNI.importDSAPublicKey(ekeySpec.getEncoded());
        } catch (Exception e) {
            InvalidKeySpecException e2 = new InvalidKeySpecException(e.toString());
            EPLogger.exiting(method, this.getClass().getName(), e2);
            throw e2;
        }
        EPLogger.exiting(method, this.getClass().getName());
        return pubkey;

    } else {
        // A null keySpec also ends here, where keySpec.getClass() throws NullPointerException
        // before this exception is built.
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

    // Mirrors engineGeneratePublic, but only PKCS#8 bytes pass; a DSAPrivateKeySpec of raw numbers
    // is rejected.
    if (keySpec instanceof PKCS8EncodedKeySpec) {
        EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "got a PKCS8EncodedKeySpec");
        PKCS8EncodedKeySpec ekeySpec = (PKCS8EncodedKeySpec )keySpec;
        try {
            EPLogger.logp(EPLogger.FINEST, method, this.getClass().getName(), "calling the import function");
            privkey = EtpkiJNI.importDSAPrivateKey(ekeySpec.getEncoded());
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

    // Branches are tried in order, and the first whose two tests both hold wins. isAssignableFrom
    // asks whether the listed spec class fits the requested type, so broad requests match early.
    // For KeySpec.class and a key whose format is "X.509", the PKCS#8 test fails on the format and
    // an X509EncodedKeySpec is returned, never a DSAPublicKeySpec. A null getFormat() throws
    // NullPointerException here.
    if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)
        && tkey.getFormat().equals("PKCS#8")) {
      // The key's encoding is passed on unchanged; nothing here checks that it holds a DSA key.
      spec = new PKCS8EncodedKeySpec(tkey.getEncoded());
    } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)
               && tkey.getFormat().equals("X.509")) {
      spec = new X509EncodedKeySpec(tkey.getEncoded());
    } else if (keySpec.isAssignableFrom(DSAPublicKeySpec.class)
               && tkey instanceof DSAPublicKey) {
      // Copies y and the domain values p, q and g; a null getParams() would throw
      // NullPointerException.
      DSAPublicKey dsaKey = (DSAPublicKey) tkey;
      spec = new DSAPublicKeySpec(dsaKey.getY(),
                                  dsaKey.getParams().getP(),
                                  dsaKey.getParams().getQ(),
                                  dsaKey.getParams().getG());
    } else if (keySpec.isAssignableFrom(DSAPrivateKeySpec.class)
               && tkey instanceof DSAPrivateKey) {
      DSAPrivateKey dsaKey = (DSAPrivateKey) tkey;
      spec = new DSAPrivateKeySpec(dsaKey.getX(),
                                   dsaKey.getParams().getP(),
                                   dsaKey.getParams().getQ(),
                                   dsaKey.getParams().getG());
    } else if (keySpec.isAssignableFrom(EtpkiDSAPublicKeySpec.class)
               && tkey instanceof EtpkiDSAPublicKey) {
      EtpkiDSAPublicKey dsaKey = (EtpkiDSAPublicKey) tkey;
      spec = new EtpkiDSAPublicKeySpec(dsaKey.getY(),
                                  dsaKey.getParams().getP(),
                                  dsaKey.getParams().getQ(),
                                  dsaKey.getParams().getG());
    } else if (keySpec.isAssignableFrom(EtpkiDSAPrivateKeySpec.class)
               && tkey instanceof EtpkiDSAPrivateKey) {
      EtpkiDSAPrivateKey dsaKey = (EtpkiDSAPrivateKey) tkey;
      spec = new EtpkiDSAPrivateKeySpec(dsaKey.getX(),
                                   dsaKey.getParams().getP(),
                                   dsaKey.getParams().getQ(),
                                   dsaKey.getParams().getG());
    } else {
      // The message concatenates the requested class and the key, so the key's toString text is
      // included.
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

    if (key instanceof java.security.interfaces.DSAPublicKey) {
        try {
            etpkiKey = new EtpkiDSAPublicKey((DSAPublicKey )key);
        } catch (Exception e) {
            // The new exception gets the caught exception's message and that exception's cause,
            // not the caught exception itself, so a failure without a cause leaves e2 with none.
            InvalidKeyException e2 = new InvalidKeyException(e.getMessage());
            e2.initCause(e.getCause());
            EPLogger.exiting(method, this.getClass().getName(), e2);
            throw e2;
        }
    } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
        try {
            etpkiKey = new EtpkiDSAPrivateKey((DSAPrivateKey )key);
        } catch (Exception e) {
            InvalidKeyException e2 = new InvalidKeyException(e.getMessage());
            e2.initCause(e.getCause());
            EPLogger.exiting(method, this.getClass().getName(), e2);
            throw e2;
        }
    } else {
        // Any non-DSA key ends here, null included, since instanceof is false for null.
        InvalidKeyException e = new InvalidKeyException("key type unknown");
        EPLogger.exiting(method, this.getClass().getName(), e);
        throw e;
    }

    EPLogger.exiting(method, this.getClass().getName());
    return etpkiKey;
  }

}
