package com.ca.security.provider.etpki;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public final class SecretKeyFactoryAES extends javax.crypto.SecretKeyFactorySpi {

    // every service instance performs a self-integrity check
    public SecretKeyFactoryAES() {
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

        // Only a SecretKeySpec whose algorithm is exactly "AES" is accepted; a spec of any other
        // class or algorithm leaves keyBytes null and is rejected below.
        if (keySpec instanceof javax.crypto.spec.SecretKeySpec) {
            if (((javax.crypto.spec.SecretKeySpec) keySpec).getAlgorithm().equals("AES")) {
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
            // Key length and content checks happen in EtpkiAESKey; any failure there is reported
            // as InvalidKeySpecException.
            key = new EtpkiAESKey(keyBytes);
        } catch (Exception gse) {
            InvalidKeySpecException e = new InvalidKeySpecException(gse.getMessage());
            // Only the cause of the caught exception is chained, not the exception itself, so its
            // own stack trace is dropped.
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

    protected KeySpec engineGetKeySpec(javax.crypto.SecretKey key, Class keySpec) throws InvalidKeySpecException {
        final String method = "engineGetKeySpec(SecretKey key, Class keySpec)";
        EPLogger.entering(method, getClass().getName());
        KeySpec spec;
        // A key from any provider is accepted as long as its algorithm name is exactly "AES".
        if (!key.getAlgorithm().equals("AES")) {
            final InvalidKeySpecException e = new InvalidKeySpecException("skey argument is not a AES key");
            EPLogger.exiting(method, getClass().getName(), e);
            throw e;
        }
        //checking if the user inputted parameters are correct
        if (keySpec.isAssignableFrom(javax.crypto.spec.SecretKeySpec.class)) {
            spec = new javax.crypto.spec.SecretKeySpec(key.getEncoded(), "AES");
            EPLogger.exiting(method, getClass().getName());
            return spec;
        }
        final InvalidKeySpecException e = new InvalidKeySpecException(keySpec + " from " + key + " not supported");
        EPLogger.exiting(method, getClass().getName(), e);
        throw e;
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
        if (!key.getAlgorithm().equals("AES")) {
            final InvalidKeyException e = new InvalidKeyException("skey argument is not a AES key");
            EPLogger.exiting(method, getClass().getName(), e);
            throw e;
        }
        // Unlike engineGenerateSecret, errors raised by EtpkiAESKey here propagate unwrapped.
        javax.crypto.SecretKey translatedKey = new EtpkiAESKey(key.getEncoded());
        EPLogger.exiting(method, getClass().getName());
        return translatedKey;
    }

}
