/*
 * Holds a password-based key as a PBEKeySpec plus three int codes for the mechanism, digest and
 * encryption. Password, salt and iteration count are read through the spec on each call, and null
 * or 0 is returned when there is no spec. getEncoded turns the password into bytes, while equality
 * and hashing look at the password alone.
 */
package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

public class EtpkiPBEKey implements PBEKey, Serializable {
    /**
     * Each group of codes starts at 0, so the same value means different things in mechanism,
     * digest and encryption. The constructor checks no range.
     */
    protected static final int PKCS5_MECHANISM   = 0;
    protected static final int PKCS12_MECHANISM  = 1;
    protected static final int PKCS5V2_MECHANISM = 2;

    protected static final int MD2_DIGEST  = 0;
    protected static final int MD5_DIGEST  = 1;
    protected static final int SHA1_DIGEST = 2;

    protected static final int HMAC_SHA1_PRF = 0;

    protected static final int DES_ENCRYPTION  = 0;
    protected static final int DES2_ENCRYPTION = 1;
    protected static final int DES3_ENCRYPTION = 2;

    /**
     * May be null; each accessor that uses it checks for null first.
     */
    protected PBEKeySpec keySpec;
    protected int mechanism;
    protected int digest;
    protected int encryption;

    public EtpkiPBEKey(PBEKeySpec keySpec, int mechanism, int digest, int encryption)
            throws InvalidKeyException {
        String methodName = "EtpkiPBEKey(PBEKeySpec keySpec)";
        EPLogger.entering(methodName, this.getClass().getName());
        this.keySpec = keySpec;
        this.mechanism = mechanism;
        this.digest = digest;
        this.encryption = encryption;
        EPLogger.exiting(methodName, this.getClass().getName());
    }

    public char[] getPassword() {
        if (keySpec != null) {
            // PBEKeySpec.getPassword returns a copy, and it throws IllegalStateException once
            // clearPassword has been called on the spec.
            return keySpec.getPassword();
        } else {
            return null;
        }
    }

    public byte[] getSalt() {
        if (keySpec != null) {
            return keySpec.getSalt();
        } else {
            return null;
        }
    }

    public int getIterationCount() {
        if (keySpec != null) {
            return keySpec.getIterationCount();
        } else {
            return 0;
        }
    }

    public String getAlgorithm() {
        return "PBE";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        if (keySpec != null) {
            // The chars go through a String and then String.getBytes with the platform default
            // charset, so a non-ASCII password can give different bytes on different platforms.
            // For example, é is 2 bytes under UTF-8 but 1 byte under ISO-8859-1.
            return (new String(keySpec.getPassword())).getBytes();
        } else {
            return null;
        }
    }

    /**
     * Only the passwords are compared. Two keys with different salt, count or mechanism are still
     * equal. hashCode is taken from the password alone to match.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof EtpkiPBEKey) {
            EtpkiPBEKey that = (EtpkiPBEKey)o;
            // A key with a null spec has a null password, equal only to another null one.
            result = Arrays.equals(this.getPassword(), that.getPassword());
        }
        return result;
    }

    public int hashCode() {
        // Arrays.hashCode gives 0 for a null password, so keys without a spec all hash to 0.
        return Arrays.hashCode(getPassword());
    }

    public int getMechanism() {
        return mechanism;
    }

    public int getDigest() {
       return digest;
    }

    public int getEncryption() {
        return encryption;
    }

}
