/*
 * Signs and verifies RSA with the same flow as the DSA class, using the provider's RSA key classes
 * and the native rsaSign and rsaVerify routines. Init accepts the provider's RSA keys directly and
 * translates other keys through this provider's RSA KeyFactory. Each init discards any partly fed
 * message. Sign and verify require buffered data, wrap native exceptions in SignatureException,
 * and clear the buffer in a finally block. SHA1withRSA and MD5withRSA differ only in the digest
 * type they store in their constructors.
 */
package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

abstract class SignatureBaseRSA extends SignatureBase implements Serializable {

    public SignatureBaseRSA() {
        String meth = "SignatureBaseRSA()";
        EPLogger.entering(meth, getClass().getName());
        EPLogger.exiting(meth, getClass().getName());
    }

    protected void engineInitSign(PrivateKey pk) throws InvalidKeyException {
        String meth = "engineInitSign(PrivateKey priv)";
        EPLogger.entering(meth, getClass().getName());
        // Other key implementations are converted with translateKey; the result is cast to the
        // provider's private key class, and the native sign call expects that class.
        if (pk instanceof EtpkiRSAPrivateKey) {
            privKey = (EtpkiRSAPrivateKey)pk;
        } else {
            KeyFactory kf = null;
            try {
                kf = KeyFactory.getInstance("RSA", EtpkiProvider.name());
            } catch (Exception e) {
	        InvalidKeyException ke = new InvalidKeyException("Private key is not EtpkiRSAPrivateKey");
                EPLogger.exiting(meth, getClass().getName(), ke);
	        throw ke;
            }
            privKey = (EtpkiRSAPrivateKey)kf.translateKey(pk);
        }
        // A new key starts a new message.
        rawData = null;
       EPLogger.exiting(meth, getClass().getName());
   }

    protected void engineInitVerify(PublicKey pk) throws InvalidKeyException {
        String meth = "engineInitVerify(PublicKey pub)";
        EPLogger.entering(meth, getClass().getName());
        // The public key takes the same route as the private key in engineInitSign, so
        // verification always works with the provider's RSA key class.
        if (pk instanceof EtpkiRSAPublicKey) {
            pubKey = (EtpkiRSAPublicKey)pk;
        } else {
            KeyFactory kf = null;
            try {
                kf = KeyFactory.getInstance("RSA", EtpkiProvider.name());
            } catch (Exception e) {
	        InvalidKeyException ke = new InvalidKeyException("Public key is not EtpkiRSAPublicKey");
                EPLogger.exiting(meth, getClass().getName(), ke);
	        throw ke;
            }
            pubKey = (EtpkiRSAPublicKey)kf.translateKey(pk);
        }
        // A new key starts a new message.
        rawData = null;
        EPLogger.exiting(meth, getClass().getName());
    }

    protected byte[] engineSign() throws SignatureException {
        String meth = "engineSign()";
        EPLogger.entering(meth, getClass().getName());
        byte[] sig = null;
        // A sign with no update since the last init or operation fails here instead of producing a
        // signature over nothing.
        if (rawData == null) {
            SignatureException ex = new SignatureException("No data to sign.");
            EPLogger.exiting(meth, getClass().getName(), ex);
            throw ex;
        }
        try {
            sig = EtpkiJNI.rsaSign(digestType, rawData, (EtpkiRSAPrivateKey)privKey);
        } catch (Exception e) {
            
            // Only the exception's toString text is kept, so the original stack trace is not
            // attached to the SignatureException.
            SignatureException ex = new SignatureException(e.toString());
            EPLogger.exiting(meth, getClass().getName(), ex);
            throw ex;
        } finally {
            // Clearing here means a second sign on the same data throws "No data to sign." until
            // update is called again.
            rawData = null;
        }
        EPLogger.exiting(meth, getClass().getName());
        return sig;
    }

    protected boolean engineVerify(byte[] b) throws SignatureException {
        String meth = "engineVerify(byte [] sig)";
        EPLogger.entering(meth, getClass().getName());
        boolean ret = false;
        if (rawData == null) {
            SignatureException ex = new SignatureException("No data to verify.");
            EPLogger.exiting(meth, getClass().getName(), ex);
            throw ex;
        }
        // Unlike the missing-data case above, a null signature also drops the buffered message
        // before throwing.
        if (b == null) {
            rawData = null;
            SignatureException ex = new SignatureException("No signature specified.");
            EPLogger.exiting(meth, getClass().getName(), ex);
            throw ex;
        }
        try {
            // The native result is passed back as is, so a false result leaves no error and the
            // buffer is still emptied by the finally block.
            ret = EtpkiJNI.rsaVerify(digestType, rawData, b, (EtpkiRSAPublicKey)pubKey);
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

    public static class SHA1withRSA extends SignatureBaseRSA implements Serializable {

        public SHA1withRSA() {
            String meth = "SHA1withRSA()";
            EPLogger.entering(meth, getClass().getName());
            // The SHA-1 digest identifier from the native library selects the hash that rsaSign
            // and rsaVerify apply.
            digestType = EtpkiJNI.getSHA1DigestType();
            EPLogger.exiting(meth, getClass().getName());
        }
    }

    public static class MD5withRSA extends SignatureBaseRSA implements Serializable {

        public MD5withRSA() {
            String meth = "MD5withRSA()";
            EPLogger.entering(meth, getClass().getName());
            // Same as SHA1withRSA except for the MD5 digest identifier.
            digestType = EtpkiJNI.getMD5DigestType();
            EPLogger.exiting(meth, getClass().getName());
        }
    }

}
