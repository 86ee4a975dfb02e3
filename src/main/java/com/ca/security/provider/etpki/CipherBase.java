package com.ca.security.provider.etpki;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base class of the ciphers of this provider. It holds the cipher state that the subclasses set
 * in their init methods.
 */
abstract class CipherBase extends CipherSpi {

    protected String algorithm;
    protected String mode;
    /**
     * Padding name as the native side knows it, e.g. "PKCS1PADDING".
     */
    protected String padding;
    protected byte[] iv;
    protected int ivSize;
    protected Key symkey;
    protected int opmode;
    protected SecureRandom srandom;

    protected CipherBase(String algorithm, String mode, String padding) {
        String method = "CipherBase(String algorithm, String mode, String padding)";
        EPLogger.entering(method, this.getClass().getName());
        this.algorithm = algorithm;
        this.mode = mode;
        this.padding = padding;
        EPLogger.exiting(method, this.getClass().getName());
    }

    /**
     * The mode is fixed by the class; only its own name, or ECB for a cipher without a mode, is
     * accepted.
     */
    protected void engineSetMode(String m) throws NoSuchAlgorithmException {
        String method = "engineSetMode(String mode)";
        EPLogger.entering(method, this.getClass().getName());
        // A null mode means the class has no mode, and then only "ECB" passes. The check ignores
        // case. A null m throws NullPointerException.
        if (!m.equalsIgnoreCase((mode != null) ? mode : "ECB")) {
            NoSuchAlgorithmException e = new NoSuchAlgorithmException("Unsupported mode " + m);
            EPLogger.exiting(method, this.getClass().getName(), e);
            throw e;
        }
        EPLogger.exiting(method, this.getClass().getName());
    }

    /**
     * The padding is fixed by the class; only its own name is accepted.
     */
    protected void engineSetPadding(String p) throws NoSuchPaddingException {
        String method = "engineSetPadding(String padding)";
        EPLogger.entering(method, this.getClass().getName());
        // Ignores case, so "PKCS1Padding" matches "PKCS1PADDING". With a null padding, every name
        // is refused.
        if (!p.equalsIgnoreCase(padding)) {
            NoSuchPaddingException e = new NoSuchPaddingException("Unsupported padding " + p);
            EPLogger.exiting(method, this.getClass().getName(), e);
            throw e;
        }
        EPLogger.exiting(method, this.getClass().getName());
    }

    /**
     * The buffered input and the new input are processed as one block of the key's size, so the
     * next doFinal gives at most the key size in bytes, whatever the input.
     */
    protected int engineGetOutputSize(int inputLen) {
        String method = "engineGetOutputSize(int inputLen)";
        EPLogger.entering(method, this.getClass().getName());
        int size = 0;
        try {
            // Bits rounded up to bytes: a 1024-bit key gives 128, and a 1025-bit key gives 129.
            // inputLen plays no part.
            size = (engineGetKeySize(symkey) + 7) / 8;
        } catch (InvalidKeyException e) {
            // If the key size cannot be had, the size stays 0 after the warning.
            EPLogger.logp(EPLogger.WARNING, method, this.getClass().getName(), e.toString());
        }
        EPLogger.exiting(method, this.getClass().getName());
        return size;
    }

    protected byte[] engineGetIV() {
        // A copy, so callers cannot change the cipher's IV.
        return (iv != null) ? iv.clone() : null;
    }

    /**
     * The IV as this provider's parameters of the algorithm, or null without an IV.
     */
    protected AlgorithmParameters engineGetParameters() {
        String method = "engineGetParameters()";
        EPLogger.entering(method, this.getClass().getName());
        AlgorithmParameters params = null;
        if (iv != null) {
            try {
                // Only algorithms registered here as AlgorithmParameters (AES, DES, DESede)
                // succeed. Any other algorithm fails and gives null.
                params = AlgorithmParameters.getInstance(algorithm, EtpkiProvider.name());
                params.init(new IvParameterSpec(iv));
            } catch (Exception e) {
                EPLogger.logp(EPLogger.SEVERE, method, this.getClass().getName(), e.toString());
                // The caller sees null, as if there were no IV.
                params = null;
            }
        }
        EPLogger.exiting(method, this.getClass().getName());
        return params;
    }
}
