package com.ca.security.provider.etpki;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * Base for the PBE factories; each nested subclass fixes the three codes that are passed unchanged
 * to EtpkiPBEKey.
 */
public class SecretKeyFactoryPBE extends javax.crypto.SecretKeyFactorySpi {

    protected int mechanism;
    protected int digest;
    protected int encryption;

    // every service instance performs a self-integrity check
    protected SecretKeyFactoryPBE(int mechanism, int digest, int encryption) {
        EtpkiProvider.selfIntegrityChecking();
        this.mechanism = mechanism;
        this.digest = digest;
        this.encryption = encryption;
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
        // A null keySpec throws NullPointerException here, from keySpec.getClass(), instead of
        // InvalidKeySpecException.
        if (!(keySpec instanceof PBEKeySpec)) {
            final InvalidKeySpecException e = new InvalidKeySpecException(keySpec.getClass() + " key spec not supported.");
            EPLogger.exiting(method, getClass().getName(), e);
            throw e;
        }
        final PBEKeySpec pbeSpec = (PBEKeySpec) keySpec;
        Key key = null;
        try {
            // The salt, iteration count and password are passed unchanged from the spec; their
            // validation happens in EtpkiPBEKey.
            key = new EtpkiPBEKey(pbeSpec, mechanism, digest, encryption);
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

        // Only keys implementing PBEKey are accepted here, whereas engineTranslateKey also accepts
        // any key whose algorithm name contains "PBE".
        if (!(key instanceof PBEKey)) {
            final InvalidKeySpecException e = new InvalidKeySpecException("skey argument is not a PBE key");
            EPLogger.exiting(method, getClass().getName(), e);
            throw e;
        }
        if (keySpec.isAssignableFrom(PBEKeySpec.class)) {
            try {
                PBEKey pbeSkey = (PBEKey) key;
                // The spec is rebuilt from the key's password, salt and iteration count; the
                // factory's three codes are not part of it.
                spec = keySpecOf(pbeSkey);
            } catch (Exception gse) {
                InvalidKeySpecException e = new InvalidKeySpecException(gse.getMessage());
                e.initCause(gse.getCause());
                EPLogger.exiting(method, getClass().getName(), e);
                throw e;
            }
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
        javax.crypto.SecretKey translatedKey = null;
        // A PBEKey keeps its password, salt and iteration count, but is rebuilt with this
        // factory's codes.
        if (key instanceof PBEKey) {
            PBEKey pbeSkey = (PBEKey) key;
            translatedKey = new EtpkiPBEKey(keySpecOf(pbeSkey), mechanism, digest, encryption);
        } else {
            // Any algorithm name containing "PBE" is accepted; its encoded bytes become the
            // password with the platform default charset, and the salt is null and the iteration
            // count zero.
            if (key.getAlgorithm().indexOf("PBE") >= 0) {
                char[] tmpPass = new String(key.getEncoded()).toCharArray();
                translatedKey = new EtpkiPBEKey(new PBEKeySpec(tmpPass), mechanism, digest, encryption);
            } else {
                final InvalidKeyException e = new InvalidKeyException("skey argument is not a PBE key");
                EPLogger.exiting(method, getClass().getName(), e);
                throw e;
            }
        }
        EPLogger.exiting(method, getClass().getName());
        return translatedKey;
    }

    /**
     * The spec of a PBE key. A key without a salt gives the spec of its password alone, as the
     * three-argument spec refuses a null salt.
     */
    private static PBEKeySpec keySpecOf(PBEKey pbeSkey) {
        if (pbeSkey.getSalt() == null) {
            return new PBEKeySpec(pbeSkey.getPassword());
        }
        return new PBEKeySpec(pbeSkey.getPassword(), pbeSkey.getSalt(), pbeSkey.getIterationCount());
    }

    /**
     * PBKDF2 (PKCS #5 v2) with DES3_CBC 
     */
    public final static class PBKDF2_PRF_HMAC_SHA1_DES3 extends SecretKeyFactoryPBE {
        public PBKDF2_PRF_HMAC_SHA1_DES3() {
            super(EtpkiPBEKey.PKCS5V2_MECHANISM, EtpkiPBEKey.HMAC_SHA1_PRF, EtpkiPBEKey.DES3_ENCRYPTION);
        }
    }

    /**
     * PBKDF2 (PKCS #5 v2) with DES_CBC 
     */
    public final static class PBKDF2_PRF_HMAC_SHA1_DES extends SecretKeyFactoryPBE {
        public PBKDF2_PRF_HMAC_SHA1_DES() {
            super(EtpkiPBEKey.PKCS5V2_MECHANISM, EtpkiPBEKey.HMAC_SHA1_PRF, EtpkiPBEKey.DES_ENCRYPTION);
        }
    }

    /**
     * PKCS#12 with SHA and DES-EDE 
     */
    public final static class PKD_P12_SHA1_DES2_CBC extends SecretKeyFactoryPBE {
        public PKD_P12_SHA1_DES2_CBC() {
            super(EtpkiPBEKey.PKCS12_MECHANISM, EtpkiPBEKey.SHA1_DIGEST, EtpkiPBEKey.DES2_ENCRYPTION);
        }
    }

    /**
     * PKCS#12 with SHA and DES-EDE 
     */
    public final static class PKD_P12_SHA1_DES3_CBC extends SecretKeyFactoryPBE {
        public PKD_P12_SHA1_DES3_CBC() {
            super(EtpkiPBEKey.PKCS12_MECHANISM, EtpkiPBEKey.SHA1_DIGEST, EtpkiPBEKey.DES3_ENCRYPTION);
        }
    }

    /**
     * PBKDF1 (PKCS #5 v1) with SHA and DES-CBC
     */
    public final static class PKD_P5V1_SHA1_DES_CBC extends SecretKeyFactoryPBE {
        public PKD_P5V1_SHA1_DES_CBC() {
            super(EtpkiPBEKey.PKCS5_MECHANISM, EtpkiPBEKey.SHA1_DIGEST, EtpkiPBEKey.DES_ENCRYPTION);
        }
    }

    /**
     * PBKDF1 (PKCS #5 v1) with MD5 and DES-CBC 
     */
    public final static class PKD_P5V1_MD5_DES_CBC extends SecretKeyFactoryPBE {
        public PKD_P5V1_MD5_DES_CBC() {
            super(EtpkiPBEKey.PKCS5_MECHANISM, EtpkiPBEKey.MD5_DIGEST, EtpkiPBEKey.DES_ENCRYPTION);
        }
    }

    /**
     * PBKDF1 (PKCS #5 v1) with MD2 and DES_CBC
     */
    public final static class PKD_P5V1_MD2_DES_CBC extends SecretKeyFactoryPBE {
        public PKD_P5V1_MD2_DES_CBC() {
            super(EtpkiPBEKey.PKCS5_MECHANISM, EtpkiPBEKey.MD2_DIGEST, EtpkiPBEKey.DES_ENCRYPTION);
        }
    }

}
