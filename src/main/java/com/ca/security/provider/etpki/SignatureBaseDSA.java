/*
 * Signs and verifies DSA on top of the buffering base class. The init methods keep the provider's
 * own DSA keys, convert other keys through this provider's DSA KeyFactory, and empty the message
 * buffer. engineSign and engineVerify pass digestType, the buffered bytes and the key to native
 * EtpkiJNI routines. Any failure becomes a SignatureException, and the buffer is cleared
 * afterwards either way. The nested SHA1withDSA class only picks the digest type, so calls must go
 * init, then update, then sign or verify.
 */
package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

abstract class SignatureBaseDSA extends SignatureBase implements Serializable {

    public SignatureBaseDSA() {
        String meth = "SignatureBaseDSA()";
        EPLogger.entering(meth, getClass().getName());
        EPLogger.exiting(meth, getClass().getName());
    }

    protected void engineInitSign(PrivateKey pk) throws InvalidKeyException {
        String meth = "engineInitSign(PrivateKey priv)";
        EPLogger.entering(meth, getClass().getName());
        // A key of the provider's own class is stored without conversion. Any other key goes
        // through translateKey, and an InvalidKeyException thrown there reaches the caller
        // unchanged.
        if (pk instanceof EtpkiDSAPrivateKey) {
            privKey = (EtpkiDSAPrivateKey)pk;
        } else {
            KeyFactory kf = null;
            try {
                kf = KeyFactory.getInstance("DSA", EtpkiProvider.name());
            } catch (Exception e) {
	        InvalidKeyException ke = new InvalidKeyException("Private key is not EtpkiDSAPrivateKey");
                EPLogger.exiting(meth, getClass().getName(), ke);
	        throw ke;
            }
            privKey = (EtpkiDSAPrivateKey)kf.translateKey(pk);
        }
        // A new key starts a new message.
        rawData = null;
        EPLogger.exiting(meth, getClass().getName());
    }

    protected void engineInitVerify(PublicKey pk) throws InvalidKeyException {
        String meth = "engineInitVerify(PublicKey pub)";
        EPLogger.entering(meth, getClass().getName());
        if (pk instanceof EtpkiDSAPublicKey) {
            pubKey = (EtpkiDSAPublicKey)pk;
        } else {
            KeyFactory kf = null;
            try {
                kf = KeyFactory.getInstance("DSA", EtpkiProvider.name());
            } catch (Exception e) {
	        InvalidKeyException ke = new InvalidKeyException("Public key is not EtpkiDSAPublicKey");
                EPLogger.exiting(meth, getClass().getName(), ke);
	        throw ke;
            }
            pubKey = (EtpkiDSAPublicKey)kf.translateKey(pk);
        }
        // A new key starts a new message.
        rawData = null;
       EPLogger.exiting(meth, getClass().getName());
   }

    protected byte[] engineSign() throws SignatureException {
        String meth = "engineSign()";
        EPLogger.entering(meth, getClass().getName());
        byte[] sig = null;
        // Without this check, signing straight after init, or a second sign with no new update,
        // would reach the native call with null data.
        if (rawData == null) {
            SignatureException ex = new SignatureException("No data to sign.");
            EPLogger.exiting(meth, getClass().getName(), ex);
            throw ex;
        }
        try {
            sig = EtpkiJNI.dsaSign(digestType, rawData, (EtpkiDSAPrivateKey)privKey);
        } catch (Exception e) {
            SignatureException ex = new SignatureException(e.toString());
            EPLogger.exiting(meth, getClass().getName(), ex);
            throw ex;
        } finally {
            // Runs on success and on native failure alike, so each buffered message is signed at
            // most once.
            rawData = null;
        }
        EPLogger.exiting(meth, getClass().getName());
        return sig;
    }

    protected boolean engineVerify(byte[] b) throws SignatureException {
        String meth = "engineVerify(byte [] sig)";
        EPLogger.entering(meth, getClass().getName());
        boolean ret = false;
        // The missing message is checked first, so it is the reported error even when the
        // signature is also null.
        if (rawData == null) {
            SignatureException ex = new SignatureException("No data to verify.");
            EPLogger.exiting(meth, getClass().getName(), ex);
            throw ex;
        }
        if (b == null) {
            rawData = null;
            SignatureException ex = new SignatureException("No signature specified.");
            EPLogger.exiting(meth, getClass().getName(), ex);
            throw ex;
        }
        try {
            // A signature that does not match returns false; only an exception from the native
            // call becomes SignatureException.
            ret = EtpkiJNI.dsaVerify(digestType, rawData, b, (EtpkiDSAPublicKey)pubKey);
        } catch (Exception e) {
            SignatureException ex = new SignatureException(e.toString());
            EPLogger.exiting(meth, getClass().getName(), ex);
            throw ex;
        } finally {
            rawData = null;
        }
        EPLogger.exiting(meth, getClass().getName());
        return ret;
    }

    public static class SHA1withDSA extends SignatureBaseDSA implements Serializable {

        public SHA1withDSA() {
            String meth = "SHA1withDSA()";
            EPLogger.entering(meth, getClass().getName());
            // digestType comes from the native library; all other behaviour is inherited.
            digestType = EtpkiJNI.getSHA1DigestType();
            EPLogger.exiting(meth, getClass().getName());
        }
    }

}
