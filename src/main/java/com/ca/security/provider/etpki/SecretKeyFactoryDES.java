package com.ca.security.provider.etpki;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public final class SecretKeyFactoryDES extends javax.crypto.SecretKeyFactorySpi {

    // every service instance performs a self-integrity check
    public SecretKeyFactoryDES() {
        // Runs on every construction, so each getInstance call pays for the check before any key
        // work.
        EtpkiProvider.selfIntegrityChecking();
    }

    /**
     * Generates a <code>SecretKey</code> object from the provided key specification (key material).
     *
     * @param keySpec
     *         the specification (key material) of the secret key
     * @return the secret key
     * @throws InvalidKeySpecException
     *         if the given key specification is inappropriate for this secret-key factory to produce a secret key.
     */

    protected javax.crypto.SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        final String method = "engineGenerateSecret(KeySpec keySpec)";
        EPLogger.entering(method, getClass().getName());
        // extract the raw key bytes from a supported spec
        byte[] keyBytes = null;
        // DESKeySpec is accepted as is; a SecretKeySpec only when its algorithm is exactly "DES".
        // Anything else leaves keyBytes null and is rejected below.
        if (keySpec instanceof javax.crypto.spec.DESKeySpec) {
            keyBytes = ((javax.crypto.spec.DESKeySpec) keySpec).getKey();
        } else if (keySpec instanceof javax.crypto.spec.SecretKeySpec) {
            if (((javax.crypto.spec.SecretKeySpec) keySpec).getAlgorithm().equals("DES")) {
                keyBytes = ((javax.crypto.spec.SecretKeySpec) keySpec).getEncoded();
            }
        }
        if (keyBytes == null) {
            final InvalidKeySpecException ex = new InvalidKeySpecException("Invalid KeySpec.");
            EPLogger.exiting(method, getClass().getName(), ex);
            throw ex;
        }

        Key key = null;
        try {
            // Key validation happens in EtpkiDESKey; any failure there is reported as
            // InvalidKeySpecException with only its cause chained.
            key = new EtpkiDESKey(keyBytes);
        } catch (Exception gse) {
            InvalidKeySpecException e = new InvalidKeySpecException(gse.getMessage());
            e.initCause(gse.getCause());
            EPLogger.exiting(method, getClass().getName(), e);
            throw e;
        }

        EPLogger.exiting(method, getClass().getName());
        return (javax.crypto.SecretKey) key;
    }

    /**
     * Returns a specification (key material) of the given key object.
     *
     * @param key
     *         the key
     * @param keySpec
     *         the key specification class
     * @return the underlying key specification (key material) in an instance of the requested key specification class.
     * @throws InvalidKeySpecException
     *         if the requested key specification is inappropriate for the given key, or the given key cannot be processed (e.g., the given key has an unrecognized algorithm or format).
     */

    @SuppressWarnings({"unchecked"})
    protected KeySpec engineGetKeySpec(javax.crypto.SecretKey key, Class keySpec) throws InvalidKeySpecException {
        final String method = "engineGetKeySpec(SecretKey key, Class keySpec)";
        EPLogger.entering(method, getClass().getName());
        KeySpec spec = null;

        if (!key.getAlgorithm().equals("DES")) {
            final InvalidKeySpecException ex = new InvalidKeySpecException("skey argument is not a DES key");
            EPLogger.exiting(method, getClass().getName(), ex);
            throw ex;
        }
        //checking if the user inputted parameters are correct
        if (keySpec.isAssignableFrom(javax.crypto.spec.DESKeySpec.class)) {
            try {
                // The DESKeySpec constructor fails when the encoding is shorter than 8 bytes; that
                // failure is rethrown as InvalidKeySpecException.
                spec = new javax.crypto.spec.DESKeySpec(key.getEncoded());
            } catch (Exception gse) {
                InvalidKeySpecException e = new InvalidKeySpecException(gse.getMessage());
                e.initCause(gse.getCause());
                EPLogger.exiting(method, getClass().getName(), e);
                throw e;
            }
        } else if (keySpec.isAssignableFrom(javax.crypto.spec.SecretKeySpec.class)) {
            spec = new javax.crypto.spec.SecretKeySpec(key.getEncoded(), "DES");
        } else {
            final InvalidKeySpecException e = new InvalidKeySpecException(keySpec + " from " + key + " not supported");
            EPLogger.exiting(method, getClass().getName(), e);
            throw e;
        }

        EPLogger.exiting(method, getClass().getName());
        return spec;
    }

    /**
     * Translates a key object, whose provider may be unknown or potentially untrusted, into a corresponding key object of this secret-key factory.
     *
     * @param key
     *         the key, whose provider may be unknown or potentially untrusted
     * @return the translated secret key
     * @throws InvalidKeyException
     *         if the given key cannot be processed by this secret-key factory.
     */

    protected javax.crypto.SecretKey engineTranslateKey(javax.crypto.SecretKey key) throws InvalidKeyException {
        final String method = "engineTranslateKey(SecretKey key)";
        EPLogger.entering(method, getClass().getName());
        if (!key.getAlgorithm().equals("DES")) {
            final InvalidKeyException e = new InvalidKeyException("skey argument is not a DES key");
            EPLogger.exiting(method, getClass().getName(), e);
            throw e;
        }
        // Unlike engineGenerateSecret, errors raised by EtpkiDESKey here propagate unwrapped.
        javax.crypto.SecretKey translatedKey = new EtpkiDESKey(key.getEncoded());
        EPLogger.exiting(method, getClass().getName());
        return translatedKey;
    }

}
