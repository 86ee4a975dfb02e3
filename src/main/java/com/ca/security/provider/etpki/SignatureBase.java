/*
 * Collects every byte given to update in rawData and hands the whole message to the subclass
 * engineSign() and engineVerify(byte[]), which run the algorithm and clear the buffer. The
 * offset-taking sign and verify methods only adapt caller buffers to those whole-array forms.
 * Subclasses set the key fields and digestType, and the named-parameter methods always throw, so
 * no algorithm parameters are accepted.
 */
package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

/*
 * base class for signatures, implemented as SignatureSpi class
 */
abstract class SignatureBase extends SignatureSpi implements Serializable {

    protected PrivateKey privKey;
    /**
     * privKey is read when signing and pubKey when verifying; both stay null until the matching
     * subclass init runs.
     */
    protected PublicKey pubKey;
    /**
     * Null means nothing has been fed since the last init, sign or verify, which subclasses reject
     * as an error.
     */
    protected byte[] rawData;
    /**
     * Never set here; each concrete algorithm class assigns it in its constructor.
     */
    protected int digestType;

    public SignatureBase() {
        String meth = "SignatureBase()";
        EPLogger.entering(meth, getClass().getName());
        privKey = null;
        pubKey = null;
        rawData = null;
        EPLogger.exiting(meth, getClass().getName());
    }

    protected void engineSetParameter(String arg0, Object arg1) throws InvalidParameterException {
        throw new InvalidParameterException("Parameters are not required for this algorithm.");
    }

    protected Object engineGetParameter(String arg0) throws InvalidParameterException {
        throw new InvalidParameterException("Parameters are not available for this algorithm.");
    }

    protected void engineInitSign(PrivateKey pk, SecureRandom secRand) throws InvalidKeyException {
        String meth = "engineInitSign(PrivateKey priv, SecureRandom secure)";
        EPLogger.entering(meth, getClass().getName());
        engineInitSign(pk);
        // replace default SecureRandom objects
        this.appRandom = secRand;
        EPLogger.exiting(meth, getClass().getName());
    }

    protected void engineUpdate(byte b) {
        String meth = "engineUpdate(byte b)";
        EPLogger.entering(meth, getClass().getName());
        byte [] bb = new byte[1];
        bb[0] = b;
        engineUpdate(bb, 0, 1);
        EPLogger.exiting(meth, getClass().getName());
    }

    /**
     * Each call allocates an array of old length plus len and copies both parts; for example, 3
     * buffered bytes plus update(b, 2, 4) give 7 bytes with b[2..5] at positions 3 to 6. A zero
     * len on an empty buffer still leaves a non-null empty array.
     */
    protected void engineUpdate(byte[] b, int off, int len) {
        String meth = "engineUpdate(byte [] input, int offset, int len)";
        EPLogger.entering(meth, getClass().getName());
        if (rawData == null) {
            rawData = new byte[len];
            System.arraycopy(b, off, rawData, 0, len);
        } else {
            byte[] nb = new byte[rawData.length + len];
            System.arraycopy(rawData, 0, nb, 0, rawData.length);
            System.arraycopy(b, off, nb, rawData.length, len);
            rawData = nb;
        }
        EPLogger.exiting(meth, getClass().getName());
    }

    // note, the engineSign() to be implemented in the sub classes
    protected int engineSign(byte[] b, int off, int len) throws SignatureException {
        String meth = "engineSign(byte [] outbuf, int offset, int len)";
        EPLogger.entering(meth, getClass().getName());
        // The subclass clears rawData here, so the buffered message is gone even if the length
        // check below throws.
        byte[] sig = engineSign();
        // Only a whole signature is returned: with a 40-byte signature and len 32, nothing is
        // copied and the call throws.
        if (len < sig.length) {
            SignatureException sigex = new SignatureException("Partial signatures not returned.");
            EPLogger.exiting(meth, getClass().getName(), sigex);
            throw sigex;
        } else {
            System.arraycopy(sig, 0, b, off, sig.length);
        }
        EPLogger.exiting(meth, getClass().getName());
        return sig.length;
    }

    // note, the engineVerify() to be implemented in sub classes
    protected boolean engineVerify(byte[] b, int off, int len) throws SignatureException {
        String meth = "engineVerify(byte [] sig, int offset, int len)";
        EPLogger.entering(meth, getClass().getName());
        // Both rejections drop the buffered message, so the data must be fed again before another
        // verify.
        if (b == null) {
            rawData = null;
            SignatureException sigex = new SignatureException("No signature specified.");
            EPLogger.exiting(meth, getClass().getName(), sigex);
            throw sigex;
        } else if (len <= 0) {
            rawData = null;
            SignatureException sigex = new SignatureException("Invalid length.");
            EPLogger.exiting(meth, getClass().getName(), sigex);
            throw sigex;
        } else {
            byte[] bb = new byte[len];
            System.arraycopy(b, off, bb, 0, len);
            boolean ret = engineVerify(bb);
            EPLogger.exiting(meth, getClass().getName());
            return ret;
        }
    }

}
