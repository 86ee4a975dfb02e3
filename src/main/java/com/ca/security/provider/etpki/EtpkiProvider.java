/*
 * Registers the ETPKI services with the JDK and offers static helpers to the other classes of the
 * package. The constructor first calls initLib and then fills the provider's table with
 * "Type.Algorithm" keys that map to class names, plus "Alg.Alias" keys that map extra names to a
 * registered algorithm. The JDK reads these entries when getInstance asks for a service by this
 * provider's name. name() gives that name to the package's own lookups:
 * CipherBase.engineGetParameters uses it to fetch AlgorithmParameters from this provider.
 * selfIntegrityChecking runs a known-answer SHA-1 test through the native digest and compares the
 * result as hex text.
 */
package com.ca.security.provider.etpki;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

/**
 * The ETPKI provider: the class the JDK loads. It starts the toolkit and registers every service
 * class of this package.
 */
public final class EtpkiProvider extends Provider {

    /**
     * This string is passed to super and returned by name(), and the tests ask for "ETPKI" as a
     * literal. If it changes, those lookups and the tests must change with it.
     */
    private static final String NAME = "ETPKI";

    /**
     * SHA-1 digest of "abc", the known answer of the integrity check.
     */
    private static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";

    /**
     * The JDK loads these classes by name only when a service is requested, so a mistyped entry
     * fails at getInstance, not here.
     */
    private static final String PKG = "com.ca.security.provider.etpki.";

    public EtpkiProvider() {
        super(NAME, "1.0", "ETPKI security provider");
        String method = "EtpkiProvider()";
        EPLogger.entering(method, this.getClass().getName());

        // the toolkit must be started before any other native operation
        EtpkiJNI.initLib();

        // Each put maps a service key to a class that must have a public no-argument constructor,
        // because the JDK creates the class by reflection.
        put("MessageDigest.MD5", PKG + "MessageDigestMD5");
        put("MessageDigest.SHA-1", PKG + "MessageDigestSHA1");
        // With this alias, getInstance("SHA1") finds the same MessageDigestSHA1 class as "SHA-1".
        put("Alg.Alias.MessageDigest.SHA1", "SHA-1");

        // Nested classes are named in binary form with '$', because that is the form that class
        // loading by name expects.
        put("Signature.SHA1withRSA", PKG + "SignatureBaseRSA$SHA1withRSA");
        put("Signature.MD5withRSA", PKG + "SignatureBaseRSA$MD5withRSA");
        put("Signature.SHA1withDSA", PKG + "SignatureBaseDSA$SHA1withDSA");

        put("KeyPairGenerator.RSA", PKG + "KeyPairGeneratorRSA");
        put("KeyPairGenerator.DSA", PKG + "KeyPairGeneratorDSA");
        put("KeyFactory.RSA", PKG + "KeyFactoryRSA");
        put("KeyFactory.DSA", PKG + "KeyFactoryDSA");

        // A bare "RSA" uses the PKCS#1-padded class. The alias makes "RSA/ECB/PKCS1Padding" name
        // the same service, and NoPadding is registered as a separate full transformation.
        put("Cipher.RSA", PKG + "CipherRSA$RSAPKCS1Padding");
        put("Alg.Alias.Cipher.RSA/ECB/PKCS1Padding", "RSA");
        put("Cipher.RSA/ECB/NoPadding", PKG + "CipherRSA$RSANoPadding");

        put("Mac.HmacMD5", PKG + "MacBase$MD5");
        put("Mac.HmacSHA1", PKG + "MacBase$SHA1");

        // Each AES key length has its own service name, so "AES" alone gives the 128-bit
        // generator.
        put("KeyGenerator.AES", PKG + "KeyGeneratorAES$AES128");
        put("KeyGenerator.AES192", PKG + "KeyGeneratorAES$AES192");
        put("KeyGenerator.AES256", PKG + "KeyGeneratorAES$AES256");
        put("KeyGenerator.DES", PKG + "KeyGeneratorDES");
        put("KeyGenerator.DESede", PKG + "KeyGeneratorDESede");
        put("KeyGenerator.HmacMD5", PKG + "KeyGeneratorHmac$HmacMD5");
        put("KeyGenerator.HmacSHA1", PKG + "KeyGeneratorHmac$HmacSHA1");

        put("SecretKeyFactory.AES", PKG + "SecretKeyFactoryAES");
        put("SecretKeyFactory.DES", PKG + "SecretKeyFactoryDES");
        put("SecretKeyFactory.DESede", PKG + "SecretKeyFactoryDESede");
        put("SecretKeyFactory.PBEWithMD5AndDES", PKG + "SecretKeyFactoryPBE$PKD_P5V1_MD5_DES_CBC");
        put("SecretKeyFactory.PBEWithMD2AndDES", PKG + "SecretKeyFactoryPBE$PKD_P5V1_MD2_DES_CBC");
        put("SecretKeyFactory.PBEWithSHA1AndDES", PKG + "SecretKeyFactoryPBE$PKD_P5V1_SHA1_DES_CBC");
        put("SecretKeyFactory.PBEWithSHA1AndDESede", PKG + "SecretKeyFactoryPBE$PKD_P12_SHA1_DES3_CBC");
        put("SecretKeyFactory.PBEWithSHA1And2KeyDESede", PKG + "SecretKeyFactoryPBE$PKD_P12_SHA1_DES2_CBC");
        put("SecretKeyFactory.PBKDF2WithHmacSHA1AndDES", PKG + "SecretKeyFactoryPBE$PBKDF2_PRF_HMAC_SHA1_DES");
        put("SecretKeyFactory.PBKDF2WithHmacSHA1AndDESede", PKG + "SecretKeyFactoryPBE$PBKDF2_PRF_HMAC_SHA1_DES3");

        put("AlgorithmParameterGenerator.AES", PKG + "AlgorithmParameterGeneratorAES");
        put("AlgorithmParameterGenerator.DES", PKG + "AlgorithmParameterGeneratorDES");
        put("AlgorithmParameterGenerator.DESede", PKG + "AlgorithmParameterGeneratorDESede");
        put("AlgorithmParameterGenerator.DSA", PKG + "AlgorithmParameterGeneratorDSA");
        // One IV-parameter class serves AES, DES and DESede. CipherBase asks for it under the
        // cipher's own algorithm name.
        put("AlgorithmParameters.AES", PKG + "AlgorithmParametersIV");
        put("AlgorithmParameters.DES", PKG + "AlgorithmParametersIV");
        put("AlgorithmParameters.DESede", PKG + "AlgorithmParametersIV");
        put("AlgorithmParameters.DSA", PKG + "AlgorithmParametersDSA");

        put("KeyStore.PKCS12", PKG + "KeyStorePKCS12");
        put("SecureRandom.ETPKI", PKG + "SecureRandomETPKI");
        put("CertificateFactory.X.509", PKG + "CertificateFactoryX509");
        // Lets "X509" as well as "X.509" reach CertificateFactoryX509.
        put("Alg.Alias.CertificateFactory.X509", "X.509");

        EPLogger.exiting(method, this.getClass().getName());
    }

    /**
     * Returns the name under which this provider is registered.
     */
    public static String name() {
        return NAME;
    }

    /**
     * Returns the JDK provider that encodes and decodes DSA parameters for this one, or null when
     * it is not installed.
     */
    static Provider getHelper() {
        // Security.getProvider returns null when no provider named "SUN" is installed, so callers
        // must handle null.
        return Security.getProvider("SUN");
    }

    /**
     * Verifies the integrity of the toolkit with a known-answer test: the SHA-1 digest of "abc".
     *
     * @exception SecurityException if the toolkit fails or gives another answer.
     */
    static void selfIntegrityChecking() {
        String method = "selfIntegrityChecking()";
        EPLogger.entering(method, EtpkiProvider.class.getName());
        int type = EtpkiJNI.getSHA1DigestType();
        // The buffer is sized by the length the toolkit reports for the SHA-1 type, so it matches
        // whatever the native digest writes.
        byte[] digest = new byte[EtpkiJNI.getDigestLength(type)];
        try {
            EtpkiJNI.digest(type, "abc".getBytes(StandardCharsets.US_ASCII), digest);
        } catch (Exception e) {
            // The message carries e.toString(). The cause is set to e.getCause(), not to e itself.
            SecurityException se = new SecurityException(e.toString());
            se.initCause(e.getCause());
            EPLogger.exiting(method, EtpkiProvider.class.getName(), se);
            throw se;
        }
        // bytesToString gives lower-case hex, and SHA1_ABC is lower-case, so a plain equals is
        // enough for the comparison.
        if (!SHA1_ABC.equals(EtpkiUtilities.bytesToString(digest))) {
            SecurityException se = new SecurityException("Integrity check of the toolkit failed");
            EPLogger.exiting(method, EtpkiProvider.class.getName(), se);
            throw se;
        }
        EPLogger.exiting(method, EtpkiProvider.class.getName());
    }
}
