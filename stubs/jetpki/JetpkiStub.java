/*
 * Stand-in for the ETPKI toolkit library (libjetpki), which cannot be had. jetpki.c forwards each
 * native method of EtpkiJNI to the static method of the same name and parameters here, and this
 * class does the work with the JDK's own providers, always named: SUN, SunRsaSign, SunJCE, and
 * SunPKCS11 configured for a PKCS#11 token (SoftHSM2 in the tests). Failures are thrown as
 * EtpkiException. It is built into target/jetpki, never into the provider's jar.
 */
package com.ca.security.provider.etpki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class JetpkiStub {

    // digest type numbers, as the EtpkiPBEKey constants count them: MD2 = 0, MD5 = 1, SHA1 = 2
    private static final int MD5 = 1;
    private static final int SHA1 = 2;

    /** The key bag algorithm of loaded PKCS#12 keys. */
    private static final String KEY_BAG_ALG = "PBEWithSHA1AndDESede";

    /** The library-wide generator behind seedRandom, getRandom and every key generator. */
    private static SecureRandom random;

    /** Token providers by library file, with the PIN the token accepted for each. */
    private static final Map<String, Provider> tokens = new HashMap<String, Provider>();
    private static final Map<String, String> tokenPins = new HashMap<String, String>();

    /** Private keys on a token; a key's handle is its index here plus one. */
    private static final List<Object[]> tokenKeys = new ArrayList<Object[]>();

    private JetpkiStub() {
    }

    interface Work<T> {
        T run() throws Exception;
    }

    /** Runs the work, throwing any failure as an EtpkiException. */
    private static <T> T call(Work<T> work) throws EtpkiException {
        try {
            return work.run();
        } catch (EtpkiException e) {
            throw e;
        } catch (Exception e) {
            EtpkiException ee = new EtpkiException(e.toString());
            ee.initCause(e);
            throw ee;
        }
    }

    static void etpkiInitLib(EPLogger eplog) throws EtpkiException {
        call(() -> random = SecureRandom.getInstance("DRBG", "SUN"));
    }

    // message digest

    private static String digestName(int mdtype) throws EtpkiException {
        if (mdtype == MD5) {
            return "MD5";
        } else if (mdtype == SHA1) {
            return "SHA-1";
        }
        throw new EtpkiException("Unknown digest type " + mdtype);
    }

    /** The JDK name of a signature with the digest: SHA1withRSA, MD5withRSA, SHA1withDSA. */
    private static String signatureName(int mdtype, String alg) throws EtpkiException {
        return digestName(mdtype).replace("-", "") + "with" + alg;
    }

    static int etpkiGetMD5DigestType(EPLogger eplog) {
        return MD5;
    }

    static int etpkiGetSHA1DigestType(EPLogger eplog) {
        return SHA1;
    }

    static int etpkiGetDigestLength(EPLogger eplog, int mdtype) throws EtpkiException {
        return call(() -> MessageDigest.getInstance(digestName(mdtype), "SUN").getDigestLength());
    }

    static int etpkiDigest(EPLogger eplog, int mdtype, byte[] data, byte[] digest) throws EtpkiException {
        return call(() -> {
            byte[] md = MessageDigest.getInstance(digestName(mdtype), "SUN").digest(data);
            System.arraycopy(md, 0, digest, 0, md.length);
            return md.length;
        });
    }

    static int etpkiGetHmacLength(EPLogger eplog, int mdtype) throws EtpkiException {
        return etpkiGetDigestLength(eplog, mdtype);
    }

    static byte[] etpkiHMAC(EPLogger eplog, int mdtype, byte[] data, byte[] key) throws EtpkiException {
        return call(() -> {
            String alg = "Hmac" + digestName(mdtype).replace("-", "");
            Mac mac = Mac.getInstance(alg, "SunJCE");
            mac.init(new SecretKeySpec(key, alg));
            return mac.doFinal(data);
        });
    }

    // random

    static void etpkiSeedRandom(EPLogger eplog, byte[] bytes) throws EtpkiException {
        call(() -> {
            random.setSeed(bytes);
            return null;
        });
    }

    static byte[] etpkiGetRandom(EPLogger eplog, int numBytes) throws EtpkiException {
        return randomBytes(null, numBytes);
    }

    /** numBytes from the library-wide generator, after mixing in the seed if one is given. */
    private static byte[] randomBytes(byte[] seed, int numBytes) throws EtpkiException {
        return call(() -> {
            if (seed != null) {
                random.setSeed(seed);
            }
            byte[] bytes = new byte[numBytes];
            random.nextBytes(bytes);
            return bytes;
        });
    }

    // secret keys

    /** A DES key of len bytes, each byte with odd parity. */
    private static byte[] desKey(byte[] seed, int len) throws EtpkiException {
        byte[] key = randomBytes(seed, len);
        for (int i = 0; i < key.length; i++) {
            int high = key[i] & 0xfe;
            key[i] = (byte) (high | ((Integer.bitCount(high) + 1) & 1));
        }
        return key;
    }

    static byte[] etpkiGenerateDESKey(EPLogger eplog, byte[] key) throws EtpkiException {
        return desKey(key, 8);
    }

    static byte[] etpkiGenerateDES2Key(EPLogger eplog, byte[] key) throws EtpkiException {
        return desKey(key, 16);
    }

    static byte[] etpkiGenerateDES3Key(EPLogger eplog, byte[] key) throws EtpkiException {
        return desKey(key, 24);
    }

    static byte[] etpkiGenerateAESKey(EPLogger eplog, byte[] key, int keyLength) throws EtpkiException {
        if ((keyLength != 128) && (keyLength != 192) && (keyLength != 256)) {
            throw new EtpkiException("Unknown AES key size " + keyLength);
        }
        return randomBytes(key, keyLength / 8);
    }

    static byte[] etpkiGenerateHMACKey(EPLogger eplog, byte[] key) throws EtpkiException {
        return randomBytes(key, (key != null) ? key.length : 64);
    }

    // RSA

    static int etpkiGetRSAKeyGenDefaultKeyLen(EPLogger eplog) {
        return 1024;
    }

    static long etpkiGetRSAKeyGenDefaultExp(EPLogger eplog) {
        return 65537;
    }

    static boolean etpkiTestRSAKeyGenKeyLen(EPLogger eplog, int keyLen) {
        return (keyLen >= 512) && (keyLen <= 16384) && (keyLen % 8 == 0);
    }

    static boolean etpkiTestRSAKeyGenExp(EPLogger eplog, long exp) {
        return (exp >= 3) && (exp % 2 == 1);
    }

    /** Fills the ETPKI public key from a JDK RSA public key. */
    private static void fillRSAPublicKey(EtpkiRSAPublicKey publicKey, RSAPublicKey key) {
        publicKey.setModulus(key.getModulus().toByteArray());
        publicKey.setExponent(key.getPublicExponent().toByteArray());
        publicKey.setEncodedBytes(key.getEncoded());
    }

    static int etpkiCreateRSAKeyPair(EPLogger eplog, EtpkiRSAPublicKey publicKey,
                                     EtpkiRSAPrivateKey privateKey, int keyLen, long exp) throws EtpkiException {
        return call(() -> {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            kpg.initialize(new RSAKeyGenParameterSpec(keyLen, BigInteger.valueOf(exp)), random);
            KeyPair kp = kpg.generateKeyPair();
            fillRSAPublicKey(publicKey, (RSAPublicKey) kp.getPublic());
            java.security.interfaces.RSAPrivateKey priv = (java.security.interfaces.RSAPrivateKey) kp.getPrivate();
            privateKey.setModulus(priv.getModulus().toByteArray());
            privateKey.setExponent(priv.getPrivateExponent().toByteArray());
            privateKey.setEncodedBytes(priv.getEncoded());
            return 0;
        });
    }

    static EtpkiRSAPublicKey etpkiImportRSAPublicKey(EPLogger eplog, byte[] data) throws EtpkiException {
        return call(() -> {
            EtpkiRSAPublicKey key = new EtpkiRSAPublicKey();
            fillRSAPublicKey(key, (RSAPublicKey) KeyFactory.getInstance("RSA", "SunRsaSign")
                    .generatePublic(new X509EncodedKeySpec(data)));
            return key;
        });
    }

    static EtpkiRSAPrivateKey etpkiImportRSAPrivateKey(EPLogger eplog, byte[] data) throws EtpkiException {
        return call(() -> {
            java.security.interfaces.RSAPrivateKey priv = (java.security.interfaces.RSAPrivateKey)
                    KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(data));
            EtpkiRSAPrivateKey key = new EtpkiRSAPrivateKey();
            key.setModulus(priv.getModulus().toByteArray());
            key.setExponent(priv.getPrivateExponent().toByteArray());
            key.setEncodedBytes(priv.getEncoded());
            return key;
        });
    }

    private static PublicKey jdkRSAPublicKey(EtpkiRSAPublicKey key) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA", "SunRsaSign")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    private static PrivateKey jdkRSAPrivateKey(EtpkiRSAPrivateKey key) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA", "SunRsaSign")
                .generatePrivate(new RSAPrivateKeySpec(key.getModulus(), key.getPrivateExponent()));
    }

    /** Signs with the key behind a token handle. */
    private static byte[] tokenSign(String alg, long handle, byte[] data) throws Exception {
        Object[] tokenKey = tokenKeys.get((int) handle - 1);
        Signature sig = Signature.getInstance(alg, (Provider) tokenKey[0]);
        sig.initSign((PrivateKey) tokenKey[1]);
        sig.update(data);
        return sig.sign();
    }

    private static byte[] sign(String alg, String provider, PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature sig = Signature.getInstance(alg, provider);
        sig.initSign(key, random);
        sig.update(data);
        return sig.sign();
    }

    private static boolean verify(String alg, String provider, PublicKey key, byte[] data, byte[] sigBytes)
            throws GeneralSecurityException {
        Signature sig = Signature.getInstance(alg, provider);
        sig.initVerify(key);
        sig.update(data);
        return sig.verify(sigBytes);
    }

    static byte[] etpkiRSASign(EPLogger eplog, int mdtype, byte[] data, EtpkiRSAPrivateKey privateKey) throws EtpkiException {
        return call(() -> privateKey.isPKCS11KeygenType()
                ? tokenSign(signatureName(mdtype, "RSA"), privateKey.getKeyAddress(), data)
                : sign(signatureName(mdtype, "RSA"), "SunRsaSign", jdkRSAPrivateKey(privateKey), data));
    }

    static boolean etpkiRSAVerify(EPLogger eplog, int mdtype, byte[] data, byte[] sig, EtpkiRSAPublicKey publicKey)
            throws EtpkiException {
        return call(() -> verify(signatureName(mdtype, "RSA"), "SunRsaSign", jdkRSAPublicKey(publicKey), data, sig));
    }

    /** RSA with the padding named as CipherRSA names it: PKCS1PADDING or NOPADDING. */
    private static byte[] rsaCipher(int mode, Key key, String padding, byte[] data) throws EtpkiException {
        return call(() -> {
            Cipher cipher = Cipher.getInstance("RSA/ECB/" + padding, "SunJCE");
            cipher.init(mode, key, random);
            return cipher.doFinal(data);
        });
    }

    static byte[] etpkiRSAEncryptPrivate(EPLogger eplog, EtpkiRSAPrivateKey privateKey, String padding, byte[] data)
            throws EtpkiException {
        return rsaCipher(Cipher.ENCRYPT_MODE, call(() -> jdkRSAPrivateKey(privateKey)), padding, data);
    }

    static byte[] etpkiRSAEncryptPublic(EPLogger eplog, EtpkiRSAPublicKey publicKey, String padding, byte[] data)
            throws EtpkiException {
        return rsaCipher(Cipher.ENCRYPT_MODE, call(() -> jdkRSAPublicKey(publicKey)), padding, data);
    }

    static byte[] etpkiRSADecryptPrivate(EPLogger eplog, EtpkiRSAPrivateKey privateKey, String padding, byte[] data)
            throws EtpkiException {
        return rsaCipher(Cipher.DECRYPT_MODE, call(() -> jdkRSAPrivateKey(privateKey)), padding, data);
    }

    static byte[] etpkiRSADecryptPublic(EPLogger eplog, EtpkiRSAPublicKey publicKey, String padding, byte[] data)
            throws EtpkiException {
        return rsaCipher(Cipher.DECRYPT_MODE, call(() -> jdkRSAPublicKey(publicKey)), padding, data);
    }

    // DSA

    static int etpkiGetDSAKeyGenDefaultKeyLen(EPLogger eplog) {
        return 1024;
    }

    static boolean etpkiTestDSAKeyGenKeyLen(EPLogger eplog, int keyLen) {
        return (keyLen >= 512) && (keyLen <= 1024) && (keyLen % 64 == 0);
    }

    static byte[] etpkiGenDSAParms(EPLogger eplog, int keyLen, byte[] seed) throws EtpkiException {
        return call(() -> {
            if (seed != null) {
                random.setSeed(seed);
            }
            AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("DSA", "SUN");
            apg.init(keyLen, random);
            return apg.generateParameters().getEncoded();
        });
    }

    /** The DSA parameters of the DER encoding, or new ones of keyLen bits when it is null. */
    private static DSAParameterSpec dsaParams(int keyLen, byte[] params) throws Exception {
        AlgorithmParameters ap = AlgorithmParameters.getInstance("DSA", "SUN");
        ap.init((params != null) ? params : etpkiGenDSAParms(null, keyLen, null));
        return ap.getParameterSpec(DSAParameterSpec.class);
    }

    static int etpkiCreateDSAKeyPair(EPLogger eplog, EtpkiDSAPublicKey publicKey,
                                     EtpkiDSAPrivateKey privateKey, int keyLen, byte[] seed) throws EtpkiException {
        return call(() -> {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
            kpg.initialize(dsaParams(keyLen, seed), random);
            KeyPair kp = kpg.generateKeyPair();
            publicKey.setEncodedBytes(kp.getPublic().getEncoded());
            privateKey.setEncodedBytes(kp.getPrivate().getEncoded());
            return 0;
        });
    }

    static EtpkiDSAPublicKey etpkiImportDSAPublicKey(EPLogger eplog, byte[] data) throws EtpkiException {
        return call(() -> {
            KeyFactory.getInstance("DSA", "SUN").generatePublic(new X509EncodedKeySpec(data));
            EtpkiDSAPublicKey key = new EtpkiDSAPublicKey();
            key.setEncodedBytes(data);
            return key;
        });
    }

    static EtpkiDSAPrivateKey etpkiImportDSAPrivateKey(EPLogger eplog, byte[] data) throws EtpkiException {
        return call(() -> {
            KeyFactory.getInstance("DSA", "SUN").generatePrivate(new PKCS8EncodedKeySpec(data));
            EtpkiDSAPrivateKey key = new EtpkiDSAPrivateKey();
            key.setEncodedBytes(data);
            return key;
        });
    }

    static byte[] etpkiDSASign(EPLogger eplog, int mdtype, byte[] data, EtpkiDSAPrivateKey privateKey) throws EtpkiException {
        return call(() -> {
            if (privateKey.isPKCS11KeygenType()) {
                return tokenSign(signatureName(mdtype, "DSA"), privateKey.getKeyAddress(), data);
            }
            DSAParameterSpec p = (DSAParameterSpec) privateKey.getParams();
            PrivateKey key = KeyFactory.getInstance("DSA", "SUN").generatePrivate(
                    new DSAPrivateKeySpec(privateKey.getX(), p.getP(), p.getQ(), p.getG()));
            return sign(signatureName(mdtype, "DSA"), "SUN", key, data);
        });
    }

    static boolean etpkiDSAVerify(EPLogger eplog, int mdtype, byte[] data, byte[] sig, EtpkiDSAPublicKey publicKey)
            throws EtpkiException {
        return call(() -> {
            DSAParameterSpec p = (DSAParameterSpec) publicKey.getParams();
            PublicKey key = KeyFactory.getInstance("DSA", "SUN").generatePublic(
                    new DSAPublicKeySpec(publicKey.getY(), p.getP(), p.getQ(), p.getG()));
            return verify(signatureName(mdtype, "DSA"), "SUN", key, data, sig);
        });
    }

    // X.509

    private static CertificateFactory x509() throws GeneralSecurityException {
        return CertificateFactory.getInstance("X.509", "SUN");
    }

    private static X509Certificate jdkCertificate(byte[] der) throws GeneralSecurityException {
        return (X509Certificate) x509().generateCertificate(new ByteArrayInputStream(der));
    }

    private static X509CRL jdkCRL(byte[] der) throws GeneralSecurityException {
        return (X509CRL) x509().generateCRL(new ByteArrayInputStream(der));
    }

    private static EtpkiX509Certificate importCertificate(byte[] data) throws EtpkiException {
        return call(() -> {
            X509Certificate x = jdkCertificate(data);
            EtpkiX509Certificate cert = new EtpkiX509Certificate();
            cert.setSerialNumber(x.getSerialNumber().toString(16));
            cert.setIssuer(x.getIssuerX500Principal().getName());
            cert.setSubject(x.getSubjectX500Principal().getName());
            cert.setNotBefore(x.getNotBefore().getTime());
            cert.setNotAfter(x.getNotAfter().getTime());
            cert.setVersion(x.getVersion());
            cert.setEncoded(x.getEncoded());
            byte[] key = x.getPublicKey().getEncoded();
            cert.setPublicKey((x.getPublicKey() instanceof DSAPublicKey)
                    ? etpkiImportDSAPublicKey(null, key) : etpkiImportRSAPublicKey(null, key));
            return cert;
        });
    }

    static EtpkiX509Certificate etpkiImportPEMCertificate(EPLogger eplog, String pem) throws EtpkiException {
        return importCertificate(pem.getBytes(StandardCharsets.US_ASCII));
    }

    static EtpkiX509Certificate etpkiImportDERCertificate(EPLogger eplog, byte[] der) throws EtpkiException {
        return importCertificate(der);
    }

    static boolean etpkiVerifyRSACertificate(EPLogger eplog, EtpkiX509Certificate cert, EtpkiRSAPublicKey key)
            throws EtpkiException {
        return call(() -> {
            try {
                jdkCertificate(cert.getEncoded()).verify(jdkRSAPublicKey(key), "SunRsaSign");
                return true;
            } catch (SignatureException e) {
                return false;
            }
        });
    }

    static boolean[] etpkiGetCertKeyUsage(EPLogger eplog, EtpkiX509Certificate cert) throws EtpkiException {
        return call(() -> jdkCertificate(cert.getEncoded()).getKeyUsage());
    }

    private static EtpkiX509CRL importCRL(byte[] data) throws EtpkiException {
        return call(() -> {
            X509CRL x = jdkCRL(data);
            EtpkiX509CRL crl = new EtpkiX509CRL();
            crl.setIssuer(x.getIssuerX500Principal().getName());
            crl.setThisUpdate(x.getThisUpdate().getTime());
            if (x.getNextUpdate() != null) {
                crl.setNextUpdate(x.getNextUpdate().getTime());
            }
            crl.setVersion(x.getVersion());
            crl.setEncoded(x.getEncoded());
            return crl;
        });
    }

    static EtpkiX509CRL etpkiImportPEMCRL(EPLogger eplog, String pem) throws EtpkiException {
        return importCRL(pem.getBytes(StandardCharsets.US_ASCII));
    }

    static EtpkiX509CRL etpkiImportDERCRL(EPLogger eplog, byte[] der) throws EtpkiException {
        return importCRL(der);
    }

    static HashSet etpkiGetCRLEntries(EPLogger eplog, byte[] der) throws EtpkiException {
        return call(() -> {
            HashSet<EtpkiX509CRLEntry> entries = new HashSet<EtpkiX509CRLEntry>();
            Set<? extends X509CRLEntry> revoked = jdkCRL(der).getRevokedCertificates();
            if (revoked != null) {
                for (X509CRLEntry e : revoked) {
                    entries.add(new EtpkiX509CRLEntry(e.getSerialNumber().toString(16),
                            e.getRevocationDate().getTime(),
                            (e.getRevocationReason() != null) ? e.getRevocationReason().ordinal() : -1,
                            e.getEncoded()));
                }
            }
            return entries;
        });
    }

    // PKCS#12 keystore

    /** The private key as a key bag: an EncryptedPrivateKeyInfo under the password. */
    private static byte[] encodeKeyBag(PrivateKey key, char[] password) throws GeneralSecurityException, java.io.IOException {
        byte[] salt = new byte[20];
        random.nextBytes(salt);
        Cipher cipher = Cipher.getInstance(KEY_BAG_ALG, "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance(KEY_BAG_ALG, "SunJCE").generateSecret(new PBEKeySpec(password)),
                new PBEParameterSpec(salt, 2048), random);
        return new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded())).getEncoded();
    }

    static PrivateKey etpkiDecodeKeyBag(EPLogger eplog, byte[] ksData, char[] password) throws EtpkiException {
        return call(() -> {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(ksData);
            Cipher cipher = Cipher.getInstance(info.getAlgName(), "SunJCE");
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(info.getAlgName(), "SunJCE").generateSecret(new PBEKeySpec(password)),
                    info.getAlgParameters());
            PKCS8EncodedKeySpec spec = info.getKeySpec(cipher);
            return "DSA".equals(spec.getAlgorithm()) ? (PrivateKey) etpkiImportDSAPrivateKey(eplog, spec.getEncoded())
                    : etpkiImportRSAPrivateKey(eplog, spec.getEncoded());
        });
    }

    static void etpkiLoadPKCS12ks(EPLogger eplog, KeyStorePKCS12 keyStore, byte[] ksData, char[] password)
            throws EtpkiException {
        call(() -> {
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            ks.load(new ByteArrayInputStream(ksData), password);
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (ks.isKeyEntry(alias)) {
                    Certificate[] jdkChain = ks.getCertificateChain(alias);
                    EtpkiX509Certificate[] chain = new EtpkiX509Certificate[jdkChain.length];
                    for (int i = 0; i < chain.length; i++) {
                        chain[i] = importCertificate(jdkChain[i].getEncoded());
                    }
                    PrivateKey key = (PrivateKey) ks.getKey(alias, password);
                    keyStore.setEncodedKeyEntry(alias, encodeKeyBag(key, password), chain);
                } else {
                    keyStore.engineSetCertificateEntry(alias, importCertificate(ks.getCertificate(alias).getEncoded()));
                }
            }
            return null;
        });
    }

    static byte[] etpkiStorePKCS12ks(EPLogger eplog, KeyStorePKCS12 keyStore, char[] password) throws EtpkiException {
        return call(() -> {
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            ks.load(null, password);
            for (Object o : keyStore.entries.values()) {
                if (o instanceof KeyStorePKCS12.KeyEntry) {
                    KeyStorePKCS12.KeyEntry ke = (KeyStorePKCS12.KeyEntry) o;
                    PrivateKey key = (ke.privkey != null) ? ke.privkey
                            : etpkiDecodeKeyBag(eplog, ke.ekey, keyStore.password.toCharArray());
                    PrivateKey jdkKey = KeyFactory.getInstance(key.getAlgorithm(),
                            "DSA".equals(key.getAlgorithm()) ? "SUN" : "SunRsaSign")
                            .generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
                    Certificate[] chain = new Certificate[ke.chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        chain[i] = jdkCertificate(ke.chain[i].getEncoded());
                    }
                    ks.setKeyEntry(ke.alias, jdkKey, password, chain);
                } else {
                    KeyStorePKCS12.CertEntry ce = (KeyStorePKCS12.CertEntry) o;
                    ks.setCertificateEntry(ce.alias, jdkCertificate(ce.cert.getEncoded()));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, password);
            return out.toByteArray();
        });
    }

    // PKCS#11 token

    /**
     * SunPKCS11 configured for the library and logged in to its token with the PIN. The token
     * checks the PIN at the first login; while that login lasts the token takes no other, so a
     * later PIN is checked against the one the token accepted.
     */
    private static synchronized Provider token(String lib, String pin) throws Exception {
        Provider p = tokens.get(lib);
        if (p == null) {
            p = Security.getProvider("SunPKCS11").configure("--name=etpki\nlibrary=" + lib + "\n");
            KeyStore.getInstance("PKCS11", p).load(null, pin.toCharArray());
            tokens.put(lib, p);
            tokenPins.put(lib, pin);
        } else if (!tokenPins.get(lib).equals(pin)) {
            throw new EtpkiException("Incorrect PIN for the token of " + lib);
        }
        return p;
    }

    /** Keeps the token's private key and returns its handle. */
    private static synchronized long keepTokenKey(Provider p, PrivateKey key) {
        tokenKeys.add(new Object[] {p, key});
        return tokenKeys.size();
    }

    static int etpkiCreateP11RSAKeyPair(EPLogger eplog, String lib, String pin, EtpkiRSAPublicKey publicKey,
                                        EtpkiRSAPrivateKey privateKey, int keyLen, long exp) throws EtpkiException {
        return call(() -> {
            Provider p = token(lib, pin);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", p);
            kpg.initialize(new RSAKeyGenParameterSpec(keyLen, BigInteger.valueOf(exp)));
            KeyPair kp = kpg.generateKeyPair();
            fillRSAPublicKey(publicKey, (RSAPublicKey) kp.getPublic());
            privateKey.setKeyAddress(keepTokenKey(p, kp.getPrivate()));
            return 0;
        });
    }

    static int etpkiCreateP11DSAKeyPair(EPLogger eplog, String lib, String pin, EtpkiDSAPublicKey publicKey,
                                        EtpkiDSAPrivateKey privateKey, int keyLen, byte[] seed) throws EtpkiException {
        return call(() -> {
            Provider p = token(lib, pin);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", p);
            kpg.initialize(dsaParams(keyLen, seed));
            KeyPair kp = kpg.generateKeyPair();
            publicKey.setEncodedBytes(kp.getPublic().getEncoded());
            privateKey.setKeyAddress(keepTokenKey(p, kp.getPrivate()));
            return 0;
        });
    }
}
