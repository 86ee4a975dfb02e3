/*
 * Routes the provider's cryptographic work to the native library jetpki, which is loaded when the
 * class is first initialised. Each package-private static method passes its arguments on unchanged
 * to a private native counterpart and returns the native result as is. Each one adds
 * EPLogger.getInstance() as the first argument, and verifyCertificate also checks the key type
 * first. Digests, RSA and DSA keys, X.509 certificates and CRLs, symmetric and PBE ciphers, HMAC,
 * PKCS#11 and PKCS#12 keystores and random bytes all go this way. The class keeps no state;
 * between cipher calls the only link is the CipherBase object the caller passes to each of them.
 */
package com.ca.security.provider.etpki;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashSet;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Package-private, so only classes in com.ca.security.provider.etpki can reach these wrappers, and
 * every member is static.
 */
class EtpkiJNI {
    static {
        // Runs once, when the class is first used. If the library is not on java.library.path,
        // loadLibrary throws UnsatisfiedLinkError, the class is marked unusable, and later uses
        // fail with NoClassDefFoundError. The platform maps the bare name, for example to
        // libjetpki.so on Linux or jetpki.dll on Windows.
        System.loadLibrary("jetpki");
    }

    static void initLib() {
        // Nothing in this class records whether initLib has run or whether termLib has matched it.
        // The order of these calls relative to the others is left to the callers and to native
        // code.
        etpkiInitLib(EPLogger.getInstance());
    }

    static void termLib() {
        etpkiTermLib(EPLogger.getInstance());
    }

    static String getEnv(String env) {
        // The variable name goes to native code, which does the lookup; System.getenv is not
        // involved.
        return etpkiGetEnv(EPLogger.getInstance(), env);
    }

    // message digest
    static int getMD5DigestType() {
        // Returns the native library's int code as is, so digest types are not fixed in Java. Each
        // mdtype parameter in this class is a plain int passed straight to native code, which
        // gives it its meaning.
        return etpkiGetMD5DigestType(EPLogger.getInstance());
    }

    static int getSHA1DigestType() {
        return etpkiGetSHA1DigestType(EPLogger.getInstance());
    }


    static int getDigestLength(int mdtype) {
        return etpkiGetDigestLength(EPLogger.getInstance(), mdtype);
    }

    static int digest(int mdtype, byte[] data, byte[] digest) throws EtpkiException {
        // The caller supplies the digest array, which is handed to native code with no length
        // check in Java. getDigestLength reports the native length for the same mdtype, and the
        // int result comes back unchanged.
        return etpkiDigest(EPLogger.getInstance(), mdtype, data, digest);
    }

    // RSA
    static int getRSAKeyGenDefaultKeyLen() {
        // Default RSA settings, and the two test methods below, are all answered by native code,
        // so the allowed key lengths and exponents are decided there. createRSAKeyPair does not
        // call the test methods before passing keyLen and exp on.
        return etpkiGetRSAKeyGenDefaultKeyLen(EPLogger.getInstance());
    }

    /**
     * The exponent is a long in both the wrapper and the native declaration, so values above
     * 2^31-1 pass through without being cut down.
     */
    static long getRSAKeyGenDefaultExp() {
        return etpkiGetRSAKeyGenDefaultExp(EPLogger.getInstance());
    }

    static boolean testRSAKeyGenKeyLen(int keyLen) {
        return etpkiTestRSAKeyGenKeyLen(EPLogger.getInstance(), keyLen);
    }

    static boolean testRSAKeyGenExp(long exp) {
        return etpkiTestRSAKeyGenExp(EPLogger.getInstance(), exp);
    }

    static int createRSAKeyPair(EtpkiRSAPublicKey publicKey,
                                      EtpkiRSAPrivateKey privateKey, int keyLen, long exp) throws EtpkiException {
        // The caller creates both key objects and hands them to native code with keyLen and exp.
        // This method keeps no reference to them and returns the native int unchanged.
        return etpkiCreateRSAKeyPair(EPLogger.getInstance(), publicKey, privateKey,
                keyLen, exp);
    }

    /**
     * Passes mdtype, the data and the key to native code, where hashing and signing happen, and
     * returns the signature as a byte array.
     */
    static byte[] rsaSign(int mdtype, byte[] data, EtpkiRSAPrivateKey privateKey) throws EtpkiException {
        return etpkiRSASign(EPLogger.getInstance(), mdtype, data, privateKey);
    }

    /**
     * Returns the native verdict as a boolean; whether a bad signature gives false or an exception
     * is up to native code.
     */
    static boolean rsaVerify(int mdtype, byte[] data, byte[] sig, EtpkiRSAPublicKey publicKey) throws EtpkiException {
        return etpkiRSAVerify(EPLogger.getInstance(), mdtype, data, sig, publicKey);
    }

    /**
     * Parses the encoded key bytes in native code and returns a key object created there; native
     * code also decides which encodings are accepted.
     */
    static EtpkiRSAPublicKey importRSAPublicKey(byte[] data) throws EtpkiException {
        return etpkiImportRSAPublicKey(EPLogger.getInstance(), data);
    }

    static EtpkiRSAPrivateKey importRSAPrivateKey(byte[] data) throws EtpkiException {
        return etpkiImportRSAPrivateKey(EPLogger.getInstance(), data);
    }

    /**
     * Padding is a string name that native code interprets. The four RSA cipher wrappers differ
     * only in which key type they pass and in which direction they work.
     */
    static byte[] rsaEncryptPrivate(EtpkiRSAPrivateKey privateKey, String padding, byte[] data) throws EtpkiException {
        return etpkiRSAEncryptPrivate(EPLogger.getInstance(), privateKey, padding, data);
    }

    static byte[] rsaEncryptPublic(EtpkiRSAPublicKey publicKey, String padding, byte[] data) throws EtpkiException {
        return etpkiRSAEncryptPublic(EPLogger.getInstance(), publicKey, padding, data);
    }

    static byte[] rsaDecryptPrivate(EtpkiRSAPrivateKey privateKey, String padding, byte[] data) throws EtpkiException {
        return etpkiRSADecryptPrivate(EPLogger.getInstance(), privateKey, padding, data);
    }

    static byte[] rsaDecryptPublic(EtpkiRSAPublicKey publicKey, String padding, byte[] data) throws EtpkiException {
        return etpkiRSADecryptPublic(EPLogger.getInstance(), publicKey, padding, data);
    }


    //DSA
    static int getDSAKeyGenDefaultKeyLen() {
        // As with RSA, native code decides the default and allowed DSA key lengths.
        return etpkiGetDSAKeyGenDefaultKeyLen(EPLogger.getInstance());
    }

    static boolean testDSAKeyGenKeyLen(int keyLen) {
        return etpkiTestDSAKeyGenKeyLen(EPLogger.getInstance(), keyLen);
    }

    static int createDSAKeyPair(EtpkiDSAPublicKey publicKey,
                                      EtpkiDSAPrivateKey privateKey, int keyLen, byte[] seed) throws EtpkiException {
        // Unlike RSA key generation, DSA takes a seed byte array instead of an exponent; it goes
        // to native code with the caller-made key objects and keyLen.
        return etpkiCreateDSAKeyPair(EPLogger.getInstance(), publicKey, privateKey, keyLen, seed);
    }

    static EtpkiDSAPublicKey importDSAPublicKey(byte[] data) throws EtpkiException {
        return etpkiImportDSAPublicKey(EPLogger.getInstance(), data);
    }

    static EtpkiDSAPrivateKey importDSAPrivateKey(byte[] data) throws EtpkiException {
        return etpkiImportDSAPrivateKey(EPLogger.getInstance(), data);
    }

    static byte[] dsaSign(int mdtype, byte[] data, EtpkiDSAPrivateKey privateKey) throws EtpkiException {
        return etpkiDSASign(EPLogger.getInstance(), mdtype, data, privateKey);
    }

    static boolean dsaVerify(int mdtype, byte[] data, byte[] sig, EtpkiDSAPublicKey publicKey) throws EtpkiException {
        return etpkiDSAVerify(EPLogger.getInstance(), mdtype, data, sig, publicKey);
    }

    static byte[] genDSAParms(int keyLen, byte[] seed) throws EtpkiException {
        // Returns the DSA parameters as one byte array made from keyLen and seed; native code sets
        // its layout.
        return etpkiGenDSAParms(EPLogger.getInstance(), keyLen, seed);
    }


    // X509
    static EtpkiX509Certificate importPEMCertificate(String pem) throws EtpkiException {
        // PEM arrives as text and DER as bytes. Both are parsed natively and return an
        // EtpkiX509Certificate created there.
        return etpkiImportPEMCertificate(EPLogger.getInstance(), pem);
    }

    static EtpkiX509Certificate importDERCertificate(byte[] der) throws EtpkiException {
        return etpkiImportDERCertificate(EPLogger.getInstance(), der);
    }

    static boolean verifyCertificate(EtpkiX509Certificate cert, PublicKey key) throws EtpkiException {
        // Only EtpkiRSAPublicKey goes on to native code. Any other PublicKey, including null
        // because instanceof is false for null, throws EtpkiException here. A new key type needs
        // its own branch and its own native method.
        if (key instanceof EtpkiRSAPublicKey)
            return etpkiVerifyRSACertificate(EPLogger.getInstance(), cert, (EtpkiRSAPublicKey) key);
        else
            throw new EtpkiException("Unknown key type");
    }

    static byte[] getCertExtensionByOID(EtpkiX509Certificate cert, String oid) throws EtpkiException {
        return etpkiGetCertExtensionByOID(EPLogger.getInstance(), cert, oid);
    }

    static boolean[] getCertKeyUsage(EtpkiX509Certificate cert) throws EtpkiException {
        // Key usage comes back as a boolean array; native code sets what each index means.
        return etpkiGetCertKeyUsage(EPLogger.getInstance(), cert);
    }

    static EtpkiX509CRL importPEMCRL(String pem) throws EtpkiException {
        return etpkiImportPEMCRL(EPLogger.getInstance(), pem);
    }

    static EtpkiX509CRL importDERCRL(byte[] der) throws EtpkiException {
        return etpkiImportDERCRL(EPLogger.getInstance(), der);
    }

    static HashSet getCRLEntries(byte[] der) throws EtpkiException {
        // Takes the CRL's DER bytes rather than an EtpkiX509CRL and returns a raw HashSet whose
        // element type native code sets.
        return etpkiGetCRLEntries(EPLogger.getInstance(), der);
    }

    // encryption algorithms
    static byte[] generateDESKey(byte[] key) throws EtpkiException {
        // The DES, DES2 and DES3 generators each pass the caller's key bytes to native code and
        // return the bytes it produces; Java checks no length.
        return etpkiGenerateDESKey(EPLogger.getInstance(), key);
    }

    static byte[] generateDES2Key(byte[] key) throws EtpkiException {
        return etpkiGenerateDES2Key(EPLogger.getInstance(), key);
    }

    static byte[] generateDES3Key(byte[] key) throws EtpkiException {
        return etpkiGenerateDES3Key(EPLogger.getInstance(), key);
    }

    static byte[] generateAESKey(byte[] keyBytes, int keySize) throws EtpkiException {
        // keySize travels separately from keyBytes, so native code, not Java, reconciles the two.
        return etpkiGenerateAESKey(EPLogger.getInstance(), keyBytes, keySize);
    }

    static void initDESEncryption(CipherBase ciphState, byte[] key, String mode, String padding, byte[] iv) throws EtpkiException {
        // No cipher init method stores anything in Java; key, mode, padding and iv go straight to
        // native code with ciphState. Later calls to encrypt, encryptFinal, encryptFinalSize,
        // getPBEKeySize and releaseCryptState pass the same CipherBase back, and that object is
        // their only shared context.
        etpkiInitDESEncryption(EPLogger.getInstance(), ciphState, key, mode, padding, iv);
    }

    static void initDESDecryption(CipherBase ciphState, byte[] key, String mode, String padding, byte[] iv) throws EtpkiException {
        etpkiInitDESDecryption(EPLogger.getInstance(), ciphState, key, mode, padding, iv);
    }

    static void initDES3Encryption(CipherBase ciphState, byte[] key, String mode, String padding, byte[] iv) throws EtpkiException {
        etpkiInitDES3Encryption(EPLogger.getInstance(), ciphState, key, mode, padding, iv);
    }

    static void initDES3Decryption(CipherBase ciphState, byte[] key, String mode, String padding, byte[] iv) throws EtpkiException {
        etpkiInitDES3Decryption(EPLogger.getInstance(), ciphState, key, mode, padding, iv);
    }

    static void initAESEncryption(CipherBase ciphState, byte[] key, int keyLength, String mode, String padding, byte[] iv) throws EtpkiException {
        // AES passes keyLength beside the key bytes, which the DES and DES3 init methods do not.
        etpkiInitAESEncryption(EPLogger.getInstance(), ciphState, key, keyLength, mode, padding, iv);
    }

    static void initAESDecryption(CipherBase ciphState, byte[] key, int keyLength, String mode, String padding, byte[] iv) throws EtpkiException {
        etpkiInitAESDecryption(EPLogger.getInstance(), ciphState, key, keyLength, mode, padding, iv);
    }

    static void initPBEEncryption(CipherBase ciphState, EtpkiPBEKey key, PBEParameterSpec keySpec, String mode, String padding) throws EtpkiException {
        // PBE init has no iv parameter. Instead it passes the EtpkiPBEKey and a PBEParameterSpec,
        // which holds a salt and an iteration count.
        etpkiInitPBEEncryption(EPLogger.getInstance(), ciphState, key, keySpec, mode, padding);
    }

    static void initPBEDecryption(CipherBase ciphState, EtpkiPBEKey key, PBEParameterSpec keySpec, String mode, String padding) throws EtpkiException {
        etpkiInitPBEDecryption(EPLogger.getInstance(), ciphState, key, keySpec, mode, padding);
    }

    static void releaseCryptState(CipherBase ciphState) throws EtpkiException {
        // Hands ciphState to native code for release; the Java object itself remains with the
        // caller.
        etpkiReleaseCryptState(EPLogger.getInstance(), ciphState);
    }

    static byte[] encrypt(CipherBase ciphState, byte[] data) throws EtpkiException {
        // encrypt and encryptFinal both take a data array and return bytes. Which one the caller
        // uses, and in what order for a given ciphState, is acted on in native code.
        return etpkiEncrypt(EPLogger.getInstance(), ciphState, data);
    }

    static byte[] encryptFinal(CipherBase ciphState, byte[] data) throws EtpkiException {
        return etpkiEncryptFinal(EPLogger.getInstance(), ciphState, data);
    }

    static int encryptFinalSize(CipherBase ciphState, int len) throws EtpkiException {
        // Returns the native size figure for len input bytes on this ciphState; no data is passed.
        return etpkiEncryptFinalSize(EPLogger.getInstance(), ciphState, len);
    }

    static byte[] generatePBEKey(int mechanism, int digest, int encryption, char[] password, byte[] salt, int count) throws EtpkiException {
        // mechanism, digest and encryption are plain ints here; EtpkiPBEKey defines constants with
        // those names, each running from 0. The password, salt and count are passed as given, and
        // the result comes back as bytes.
        return etpkiGeneratePBEKey(EPLogger.getInstance(), mechanism, digest, encryption, password, salt, count);
    }

    static int getPBEKeySize(CipherBase ciphState, EtpkiPBEKey key) throws EtpkiException {
        // Asks native code for the size that goes with this ciphState and PBE key.
        return etpkiGetPBEKeySize(EPLogger.getInstance(), ciphState, key);
    }


    static byte[] generateHMACKey(byte[] key) throws EtpkiException {
        return etpkiGenerateHMACKey(EPLogger.getInstance(), key);
    }

    /**
     * Takes an mdtype int like the digest methods do, and returns the length native code reports.
     */
    static int getHmacLength(int mdtype) {
        return etpkiGetHmacLength(EPLogger.getInstance(), mdtype);
    }

    static byte[] hmac(int mdtype, byte[] data, byte[] key) throws EtpkiException {
        // The key travels as raw bytes with mdtype and data; the MAC comes back as a byte array.
        return etpkiHMAC(EPLogger.getInstance(), mdtype, data, key);
    }

    // Extensions for RSA with PKCS#11 keystore
    static int getP11RSAKeyGenDefKeyLen(String lib, String pin) {
        // Every PKCS#11 call passes the library filename and the PIN as strings. Java holds no
        // session between calls, so each call carries them again.
        return etpkiGetP11RSAKeyGenDefaultKeyLen(EPLogger.getInstance(), lib, pin);
    }

    static long getP11RSAKeyGenDefExp(String lib, String pin) {
        return etpkiGetP11RSAKeyGenDefaultExp(EPLogger.getInstance(), lib, pin);
    }

    static int createP11RSAKeyPair(String lib, String pin, EtpkiRSAPublicKey publicKey,
                                         EtpkiRSAPrivateKey privateKey, int keyLen, long exp) throws EtpkiException {
        // Same shape as createRSAKeyPair, with lib and pin in front.
        return etpkiCreateP11RSAKeyPair(EPLogger.getInstance(), lib, pin, publicKey, privateKey,
                keyLen, exp);
    }

    // Extensions for DSA with PKCS#11 keystore
    static int getP11DSAKeyGenDefKeyLen(String lib, String pin) {
        // Gives the default DSA key length for the given library and PIN, as native code reports
        // it.
        return etpkiGetP11DSAKeyGenDefaultKeyLen(EPLogger.getInstance(), lib, pin);
    }

    static int createP11DSAKeyPair(String lib, String pin, EtpkiDSAPublicKey publicKey,
                                         EtpkiDSAPrivateKey privateKey, int keyLen, byte[] seed) throws EtpkiException {
        return etpkiCreateP11DSAKeyPair(EPLogger.getInstance(), lib, pin,
                publicKey, privateKey, keyLen, seed);
    }

    // Extensions for PKCS#12 keystore
    static void loadPKCS12ks(KeyStorePKCS12 keyStore, byte[] ksData, char[] password) {
        // Unlike most wrappers, the three PKCS#12 methods declare no EtpkiException. Loading
        // passes the KeyStorePKCS12 object, the raw keystore bytes and the password to native
        // code.
        etpkiLoadPKCS12ks(EPLogger.getInstance(), keyStore, ksData, password);
    }

    static byte[] storePKCS12ks(KeyStorePKCS12 keyStore, char[] password) {
        // Returns the keystore encoded as bytes by native code from the keyStore object and the
        // password.
        return etpkiStorePKCS12ks(EPLogger.getInstance(), keyStore, password);
    }

    static PrivateKey decodeKeyBag(byte[] ksData, char[] password) {
        return etpkiDecodeKeyBag(EPLogger.getInstance(), ksData, password);
    }

    // random
    static void seedRandom(byte[] bytes) throws EtpkiException {
        // Passes the seed bytes to native code; getRandom returns numBytes bytes from native code.
        etpkiSeedRandom(EPLogger.getInstance(), bytes);
    }

    static byte[] getRandom(int numBytes) throws EtpkiException {
        return etpkiGetRandom(EPLogger.getInstance(), numBytes);
    }

    //native methods
    private static native void etpkiInitLib(EPLogger eplog);

    private static native void etpkiTermLib(EPLogger eplog);

    private static native String etpkiGetEnv(EPLogger eplog, String env);

    private static native int etpkiGetMD5DigestType(EPLogger eplog);

    private static native int etpkiGetSHA1DigestType(EPLogger eplog);

    private static native int etpkiGetDigestLength(EPLogger eplog, int mdtype);

    private static native int etpkiDigest(EPLogger eplog, int mdtype, byte[] data, byte[] digest);

    private static native int etpkiGetRSAKeyGenDefaultKeyLen(EPLogger eplog);

    private static native long etpkiGetRSAKeyGenDefaultExp(EPLogger eplog);

    private static native boolean etpkiTestRSAKeyGenKeyLen(EPLogger eplog, int keyLen);

    private static native boolean etpkiTestRSAKeyGenExp(EPLogger eplog, long exp);

    private static native int etpkiCreateRSAKeyPair(EPLogger eplog, EtpkiRSAPublicKey publicKey,
                                                    EtpkiRSAPrivateKey privateKey, int keyLen, long exp);

    private static native byte[] etpkiRSASign(EPLogger eplog, int mdtype, byte[] data, EtpkiRSAPrivateKey privateKey);

    private static native boolean etpkiRSAVerify(EPLogger eplog, int mdtype, byte[] data, byte[] sig, EtpkiRSAPublicKey publicKey);

    private static native EtpkiRSAPublicKey etpkiImportRSAPublicKey(EPLogger eplog, byte[] data);

    private static native EtpkiRSAPrivateKey etpkiImportRSAPrivateKey(EPLogger eplog, byte[] data);

    private static native byte[] etpkiRSAEncryptPrivate(EPLogger eplog, EtpkiRSAPrivateKey privateKey, String padding, byte[] data);

    private static native byte[] etpkiRSAEncryptPublic(EPLogger eplog, EtpkiRSAPublicKey publicKey, String padding, byte[] data);

    private static native byte[] etpkiRSADecryptPrivate(EPLogger eplog, EtpkiRSAPrivateKey privateKey, String padding, byte[] data);

    private static native byte[] etpkiRSADecryptPublic(EPLogger eplog, EtpkiRSAPublicKey publicKey, String padding, byte[] data);

    private static native int etpkiGetDSAKeyGenDefaultKeyLen(EPLogger eplog);

    private static native boolean etpkiTestDSAKeyGenKeyLen(EPLogger eplog, int keyLen);

    private static native int etpkiCreateDSAKeyPair(EPLogger eplog, EtpkiDSAPublicKey publicKey,
                                                    EtpkiDSAPrivateKey privateKey, int keyLen, byte[] seed);

    private static native EtpkiDSAPublicKey etpkiImportDSAPublicKey(EPLogger eplog, byte[] data);

    private static native EtpkiDSAPrivateKey etpkiImportDSAPrivateKey(EPLogger eplog, byte[] data);

    private static native byte[] etpkiDSASign(EPLogger eplog, int mdtype, byte[] data, EtpkiDSAPrivateKey privateKey);

    private static native boolean etpkiDSAVerify(EPLogger eplog, int mdtype, byte[] data, byte[] sig, EtpkiDSAPublicKey publicKey);

    private static native byte[] etpkiGenDSAParms(EPLogger eplog, int keyLen, byte[] seed);

    private static native EtpkiX509Certificate etpkiImportPEMCertificate(EPLogger eplog, String pem);

    private static native EtpkiX509Certificate etpkiImportDERCertificate(EPLogger eplog, byte[] der);

    private static native boolean etpkiVerifyRSACertificate(EPLogger eplog, EtpkiX509Certificate cert, EtpkiRSAPublicKey key);

    private static native byte[] etpkiGetCertExtensionByOID(EPLogger eplog, EtpkiX509Certificate cert, String oid);

    private static native boolean[] etpkiGetCertKeyUsage(EPLogger eplog, EtpkiX509Certificate cert);

    private static native EtpkiX509CRL etpkiImportPEMCRL(EPLogger eplog, String pem);

    private static native EtpkiX509CRL etpkiImportDERCRL(EPLogger eplog, byte[] der);

    private static native HashSet etpkiGetCRLEntries(EPLogger eplog, byte[] der);

    private static native byte[] etpkiGenerateDESKey(EPLogger eplog, byte[] key);

    private static native byte[] etpkiGenerateDES2Key(EPLogger eplog, byte[] key);

    private static native byte[] etpkiGenerateDES3Key(EPLogger eplog, byte[] key);

    private static native byte[] etpkiGenerateAESKey(EPLogger eplog, byte[] key, int keyLength);

    private static native void etpkiInitDESEncryption(EPLogger eplog, CipherBase ciphState, byte[] key, String mode, String padding, byte[] iv);

    private static native void etpkiInitDESDecryption(EPLogger eplog, CipherBase ciphState, byte[] key, String mode, String padding, byte[] iv);

    private static native void etpkiInitAESEncryption(EPLogger eplog, CipherBase ciphState, byte[] key, int keyLength, String mode, String padding, byte[] iv);

    private static native void etpkiInitAESDecryption(EPLogger eplog, CipherBase ciphState, byte[] key, int keyLength, String mode, String padding, byte[] iv);

    private static native void etpkiInitDES3Encryption(EPLogger eplog, CipherBase ciphState, byte[] key, String mode, String padding, byte[] iv);

    private static native void etpkiInitDES3Decryption(EPLogger eplog, CipherBase ciphState, byte[] key, String mode, String padding, byte[] iv);

    private static native void etpkiInitPBEEncryption(EPLogger eplog, CipherBase ciphState, EtpkiPBEKey key, PBEParameterSpec keySpec, String mode, String padding);

    private static native void etpkiInitPBEDecryption(EPLogger eplog, CipherBase ciphState, EtpkiPBEKey key, PBEParameterSpec keySpec, String mode, String padding);

    private static native void etpkiReleaseCryptState(EPLogger eplog, CipherBase ciphState);

    private static native byte[] etpkiEncrypt(EPLogger eplog, CipherBase ciphState, byte[] data);

    private static native byte[] etpkiEncryptFinal(EPLogger eplog, CipherBase ciphState, byte[] data);

    private static native int etpkiEncryptFinalSize(EPLogger eplog, CipherBase ciphState, int len);

    private static native byte[] etpkiGeneratePBEKey(EPLogger eplog, int mechanism, int digest, int encryption, char[] password, byte[] salt, int count);

    private static native int etpkiGetPBEKeySize(EPLogger eplog, CipherBase ciphState, EtpkiPBEKey key);

    private static native byte[] etpkiGenerateHMACKey(EPLogger eplog, byte[] key);

    private static native int etpkiGetHmacLength(EPLogger eplog, int mdtype);

    private static native byte[] etpkiHMAC(EPLogger eplog, int mdtype, byte[] data, byte[] key);

    private static native int etpkiGetP11RSAKeyGenDefaultKeyLen(EPLogger eplog, String lib, String pin);

    private static native long etpkiGetP11RSAKeyGenDefaultExp(EPLogger eplog, String lib, String pin);

    private static native int etpkiCreateP11RSAKeyPair(EPLogger eplog, String lib, String pin, EtpkiRSAPublicKey publicKey,
                                                       EtpkiRSAPrivateKey privateKey, int keyLen, long exp);


    private static native int etpkiGetP11DSAKeyGenDefaultKeyLen(EPLogger eplog, String lib, String pin);

    private static native int etpkiCreateP11DSAKeyPair(EPLogger eplog, String lib, String pin, EtpkiDSAPublicKey publicKey,
                                                       EtpkiDSAPrivateKey privateKey, int keyLen, byte[] seed);

    private static native void etpkiLoadPKCS12ks(EPLogger eplog, KeyStorePKCS12 keyStore, byte[] ksData, char[] password);

    private static native byte[] etpkiStorePKCS12ks(EPLogger eplog, KeyStorePKCS12 keyStore, char[] password);

    private static native PrivateKey etpkiDecodeKeyBag(EPLogger eplog, byte[] ksData, char[] password);

    private static native void etpkiSeedRandom(EPLogger eplog, byte[] bytes);

    private static native byte[] etpkiGetRandom(EPLogger eplog, int numBytes);


}
