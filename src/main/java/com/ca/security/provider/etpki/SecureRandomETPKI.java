package com.ca.security.provider.etpki;

/**
 * This class defines a secure random number generator
 * that follows the underlying ETPKI's "setseed" and "getrandom" algorithm
 */
public class SecureRandomETPKI extends java.security.SecureRandomSpi implements java.io.Serializable {

    /**
     * This field is set only to null in the constructor; engineSetSeed passes its seed straight to
     * the library and never stores it here.
     */
    protected byte[] seed;

    /**
     * Constructor for the SecureRandomETPKI object
     */
    public SecureRandomETPKI() {
        final String method = "SecureRandomETPKI()";
        EPLogger.entering(method, getClass().getName());
        seed = null;
        EPLogger.exiting(method, getClass().getName());
    }

    /**
     * Reseeds the random generator of the ETPKI library. Failures are logged.
     *
     * @param seed
     *         the seed.
     */
    protected void engineSetSeed(byte[] seed) {
        final String method = "engineSetSeed(byte[] seed)";
        EPLogger.entering(method, getClass().getName());
        try {
            // The seed goes to the library-wide generator, so it affects every instance, not only
            // this one.
            EtpkiJNI.seedRandom(seed);
        } catch (Exception e) {
            EPLogger.logp(EPLogger.SEVERE, method, getClass().getName(), e.toString());
        }
        EPLogger.exiting(method, getClass().getName());
    }

    /**
     * Generate a user-specified number of random bytes. Failures are logged and thrown as
     * ProviderException.
     *
     * @param bytes
     *         the array to be filled in with random bytes.
     */
    protected void engineNextBytes(byte[] bytes) {
        final String method = "engineNextBytes(byte[] bytes)";
        EPLogger.entering(method, getClass().getName());
        try {
            byte[] random = EtpkiJNI.getRandom(bytes.length);
            if (random != null) {
                // When the library returns fewer bytes than requested, the trailing bytes of the
                // array keep their previous values.
                System.arraycopy(random, 0, bytes, 0, Math.min(random.length, bytes.length));
            }
        } catch (Exception e) {
            EPLogger.logp(EPLogger.SEVERE, method, getClass().getName(), e.toString());
            throw new java.security.ProviderException(e.toString(), e);
        }
        EPLogger.exiting(method, getClass().getName());
    }

    /**
     * Returns the requested number of random bytes from the ETPKI library to be used as the seed.
     *
     * @param numBytes
     *         how many random bytes to produce
     * @return the seed bytes.
     * @exception java.security.ProviderException if they could not be generated.
     */
    protected byte[] engineGenerateSeed(int numBytes) {
        final String method = "engineGenerateSeed(int numBytes)";
        EPLogger.entering(method, getClass().getName());
        byte[] bytes = null;
        try {
            bytes = EtpkiJNI.getRandom(numBytes);
        } catch (Exception e) {
            EPLogger.logp(EPLogger.SEVERE, method, getClass().getName(), e.toString());
            throw new java.security.ProviderException(e.toString(), e);
        }
        EPLogger.exiting(method, getClass().getName());
        return bytes;
    }

}
