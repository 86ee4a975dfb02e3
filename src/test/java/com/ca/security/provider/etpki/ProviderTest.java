/*
 * Registers the provider once, then asks it by name for each service and checks the results
 * against fixed expected values or against the JDK's SunJCE provider. The services covered are
 * digests, the random generator, MACs, key generators, secret key factories, PBE key factories and
 * IV parameters. Each test builds its own engine objects, so the only state the tests share is the
 * registration done by register. That registration must happen before any getInstance call that
 * names P.
 */
package com.ca.security.provider.etpki;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The provider starts, and its digest, random, MAC and secret key services work. */
public class ProviderTest {

    /**
     * The provider name that every getInstance call passes, so each engine comes from this
     * provider and never from a JDK provider that offers the same algorithm.
     */
    static final String P = "ETPKI";

    @BeforeClass
    public static void register() {
        // Security.addProvider appends the provider to the end of the list and does nothing if a
        // provider of the same name is already installed, so each test class can call it safely;
        // lookups that name P still select this provider explicitly.
        Security.addProvider(new EtpkiProvider());
    }

    static byte[] hex(String s) {
        // Parses an even-length hex string into bytes, two digits per byte, so "0b0b" gives {11,
        // 11}.
        return HexFormat.of().parseHex(s);
    }

    @Test
    public void providerOffersItsServices() {
        Provider p = Security.getProvider(P);
        assertNotNull(p);
        // Pairs of service type and algorithm name; getService matches a registered name or alias,
        // and a miss fails with a message such as "Mac.HmacSHA1".
        String[][] services = {
            {"MessageDigest", "MD5"}, {"MessageDigest", "SHA1"}, {"Signature", "SHA1withRSA"},
            {"Signature", "MD5withRSA"}, {"Signature", "SHA1withDSA"}, {"KeyPairGenerator", "DSA"},
            {"KeyFactory", "RSA"}, {"Cipher", "RSA/ECB/PKCS1Padding"}, {"Cipher", "RSA/ECB/NoPadding"},
            {"Mac", "HmacSHA1"}, {"KeyGenerator", "AES256"}, {"KeyGenerator", "DESede"},
            {"SecretKeyFactory", "PBKDF2WithHmacSHA1AndDESede"}, {"AlgorithmParameterGenerator", "DSA"},
            {"AlgorithmParameters", "DESede"}, {"KeyStore", "PKCS12"}, {"SecureRandom", "ETPKI"},
            {"CertificateFactory", "X509"}};
        for (String[] s : services) {
            assertNotNull(s[0] + "." + s[1], p.getService(s[0], s[1]));
        }
    }

    @Test
    public void digestsGiveStandardValues() throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5", P);
        // Known answer for "abc" digested in a single call.
        assertArrayEquals(hex("900150983cd24fb0d6963f7d28e17f72"), md5.digest("abc".getBytes()));
        MessageDigest sha = MessageDigest.getInstance("SHA-1", P);
        sha.update("ab".getBytes());
        // The clone is taken after "ab". The original and the copy must each reach the same digest
        // once "c" is added, which they can do only if the clone holds its own state rather than
        // sharing it.
        MessageDigest copy = (MessageDigest) sha.clone();
        // A single-byte update must feed the same stream as an array update.
        sha.update((byte) 'c');
        assertArrayEquals(hex("a9993e364706816aba3e25717850c26c9cd0d89d"), sha.digest());
        copy.update("c".getBytes());
        assertArrayEquals(hex("a9993e364706816aba3e25717850c26c9cd0d89d"), copy.digest());
        sha.update("abc".getBytes());
        try {
            // With "abc" pending, a 10-byte buffer is shorter than the 20-byte SHA-1 result, so
            // this call must throw DigestException; the reset that follows then drops whatever the
            // failed call left.
            sha.digest(new byte[10], 0, 10);
            fail("short buffer accepted");
        } catch (DigestException expected) {
        }

        // no data is the empty message
        sha.reset();
        assertArrayEquals(hex("da39a3ee5e6b4b0d3255bfef95601890afd80709"), sha.digest());
        byte[] out = new byte[16];
        // md5 was reset by its earlier digest, so this is the MD5 of no data; the call returns the
        // number of bytes written, 16.
        assertEquals(16, md5.digest(out, 0, 16));
        assertArrayEquals(hex("d41d8cd98f00b204e9800998ecf8427e"), out);
    }

    @Test
    public void secureRandomGivesFreshBytes() throws Exception {
        // Asks for the provider's own SecureRandom algorithm, which is also named ETPKI.
        SecureRandom r = SecureRandom.getInstance("ETPKI", P);
        byte[] a = new byte[32], b = new byte[32];
        r.nextBytes(a);
        // setSeed adds to the generator's state; the test requires only that the next 32 bytes
        // differ from the first 32.
        r.setSeed(new byte[] {1, 2, 3});
        r.nextBytes(b);
        assertFalse(Arrays.equals(a, b));
        // generateSeed must return the requested length, and two calls must return different
        // bytes.
        byte[] s1 = r.generateSeed(16), s2 = r.generateSeed(16);
        assertEquals(16, s1.length);
        assertFalse(Arrays.equals(s1, s2));
    }

    @Test
    public void hmacGivesRfc2202Vectors() throws Exception {
        Mac md5 = Mac.getInstance("HmacMD5", P);
        // Known-answer check: key "Jefe" with the message below.
        md5.init(new SecretKeySpec("Jefe".getBytes(), "HmacMD5"));
        assertArrayEquals(hex("750c783e6ab0b503eaa86e310a5db738"),
                md5.doFinal("what do ya want for nothing?".getBytes()));
        Mac sha = Mac.getInstance("HmacSHA1", P);
        sha.init(new SecretKeySpec(hex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "HmacSHA1"));
        // The message is split between update and doFinal, and the MAC must equal that of "Hi
        // There" given in one piece.
        sha.update("Hi ".getBytes());
        assertArrayEquals(hex("b617318655057264e28bc0b6fb378c8ef146be00"), sha.doFinal("There".getBytes()));

        // A key from this provider's HmacSHA1 generator goes to both MACs; the JDK's SunJCE result
        // over the same data is the reference, so getEncoded must return the HMAC key bytes
        // themselves.
        SecretKey key = KeyGenerator.getInstance("HmacSHA1", P).generateKey();
        sha.init(key);
        Mac jdk = Mac.getInstance("HmacSHA1", "SunJCE");
        jdk.init(new SecretKeySpec(key.getEncoded(), "HmacSHA1"));
        assertArrayEquals(jdk.doFinal("data".getBytes()), sha.doFinal("data".getBytes()));

        // a new init starts a new message, and no data is the empty message
        sha.update("left over".getBytes());
        // Re-initialising must drop "left over"; otherwise the result would be the MAC of "left
        // overdata" and would not match the JDK value.
        sha.init(key);
        assertArrayEquals(jdk.doFinal("data".getBytes()), sha.doFinal("data".getBytes()));
        sha.init(new SecretKeySpec("key".getBytes(), "HmacSHA1"));
        byte[] out = new byte[20];
        // doFinal with no prior update writes the 20-byte HMAC of an empty message under key "key"
        // into out, starting at offset 0.
        sha.doFinal(out, 0);
        assertArrayEquals(hex("f42bb0eeb018ebbd4597ae7213711ec60760843f"), out);
        try {
            // A key whose algorithm is AES must be refused at init with InvalidKeyException.
            sha.init(new SecretKeySpec(new byte[16], "AES"));
            fail("AES key accepted");
        } catch (InvalidKeyException expected) {
        }
    }

    /**
     * Returns the encoded length in bytes of one key from a fresh generator. An init value of 0 or
     * less skips init, so the generator's default size is measured.
     */
    static int length(String alg, int init) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance(alg, P);
        if (init > 0) {
            kg.init(init);
        }
        return kg.generateKey().getEncoded().length;
    }

    @Test
    public void keyGeneratorsGiveKeysOfTheirSize() throws Exception {
        // AES sizes go in as bits and come back as bytes: 192 bits gives 24 bytes. The default is
        // 16 bytes, and the names AES192 and AES256 fix 24 and 32 bytes.
        assertEquals(16, length("AES", 0));
        assertEquals(24, length("AES", 192));
        assertEquals(32, length("AES", 256));
        assertEquals(24, length("AES192", 0));
        assertEquals(32, length("AES256", 0));
        assertEquals(8, length("DES", 0));
        assertEquals(24, length("DESede", 0));
        // HmacMD5 defaults to 64 bytes, while HmacSHA1 initialised with 20 yields 20 bytes, so
        // that generator does not divide its argument by 8 as AES does.
        assertEquals(64, length("HmacMD5", 0));
        assertEquals(20, length("HmacSHA1", 20));
        assertEquals("AES", KeyGenerator.getInstance("AES", P).generateKey().getAlgorithm());

        KeyGenerator two = KeyGenerator.getInstance("DESede", P);
        // init(16) asks for a two-key DESede key. The 24 bytes come back with bytes 16 to 24 equal
        // to bytes 0 to 8 and bytes 8 to 16 different, the layout DESede uses for two independent
        // keys.
        two.init(16);
        byte[] k = two.generateKey().getEncoded();
        assertArrayEquals(Arrays.copyOfRange(k, 0, 8), Arrays.copyOfRange(k, 16, 24));
        assertFalse(Arrays.equals(Arrays.copyOfRange(k, 0, 8), Arrays.copyOfRange(k, 8, 16)));

        for (String alg : new String[] {"DES", "DESede"}) {
            SecretKey key = KeyGenerator.getInstance(alg, P).generateKey();
            for (byte b : key.getEncoded()) {
                // Each key byte must have an odd number of set bits: 0x01 passes and 0x03 fails.
                assertEquals("odd parity", 1, Integer.bitCount(b & 0xff) % 2);
            }
            // The keys must also work in a round trip through SunJCE's ECB ciphers.
            Cipher c = Cipher.getInstance(alg + "/ECB/PKCS5Padding", "SunJCE");
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] ct = c.doFinal("secret message".getBytes());
            c.init(Cipher.DECRYPT_MODE, key);
            assertEquals("secret message", new String(c.doFinal(ct)));
        }
    }

    @Test
    public void secretKeyFactoriesTranslateSpecs() throws Exception {
        byte[] des = KeyGenerator.getInstance("DES", P).generateKey().getEncoded();
        SecretKeyFactory f = SecretKeyFactory.getInstance("DES", P);
        // Bytes from the provider's DES generator must come back unchanged through generateSecret,
        // getKeySpec and translateKey.
        SecretKey k = f.generateSecret(new DESKeySpec(des));
        assertArrayEquals(des, ((DESKeySpec) f.getKeySpec(k, DESKeySpec.class)).getKey());
        assertArrayEquals(des, f.translateKey(new SecretKeySpec(des, "DES")).getEncoded());

        byte[] des3 = new byte[24];
        // Random bytes with no parity adjustment; the exact comparison below requires the DESede
        // factory to keep them as given, parity bits included.
        new SecureRandom().nextBytes(des3);
        SecretKeyFactory f3 = SecretKeyFactory.getInstance("DESede", P);
        SecretKey k3 = f3.generateSecret(new DESedeKeySpec(des3));
        assertArrayEquals(des3, ((SecretKeySpec) f3.getKeySpec(k3, SecretKeySpec.class)).getEncoded());

        SecretKeyFactory fa = SecretKeyFactory.getInstance("AES", P);
        // The AES factory takes a plain SecretKeySpec and keeps its algorithm name and its 32-byte
        // length.
        SecretKey ka = fa.generateSecret(new SecretKeySpec(new byte[32], "AES"));
        assertEquals("AES", ka.getAlgorithm());
        assertEquals(32, ((SecretKeySpec) fa.getKeySpec(ka, SecretKeySpec.class)).getEncoded().length);
        try {
            // A spec whose algorithm is DES is refused even though 16 bytes is a valid AES length.
            fa.generateSecret(new SecretKeySpec(new byte[16], "DES"));
            fail("DES spec accepted by the AES factory");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            // 15 bytes is not an AES key length; 16, 24 and 32 are.
            fa.generateSecret(new SecretKeySpec(new byte[15], "AES"));
            fail("15-byte AES key accepted");
        } catch (InvalidKeySpecException expected) {
        }
    }

    @Test
    public void pbeFactoriesKeepPasswordSaltAndCount() throws Exception {
        // Each name must turn a PBEKeySpec into this provider's EtpkiPBEKey holding the password,
        // salt and iteration count as given, and translateKey of its own key must return an equal
        // key.
        String[] names = {"PBEWithMD5AndDES", "PBEWithMD2AndDES", "PBEWithSHA1AndDES", "PBEWithSHA1AndDESede",
            "PBEWithSHA1And2KeyDESede", "PBKDF2WithHmacSHA1AndDES", "PBKDF2WithHmacSHA1AndDESede"};
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        for (String name : names) {
            SecretKeyFactory f = SecretKeyFactory.getInstance(name, P);
            PBEKey key = (PBEKey) f.generateSecret(new PBEKeySpec("pw".toCharArray(), salt, 1000));
            assertTrue(key instanceof EtpkiPBEKey);
            assertArrayEquals("pw".toCharArray(), key.getPassword());
            PBEKeySpec spec = (PBEKeySpec) f.getKeySpec(key, PBEKeySpec.class);
            assertArrayEquals(salt, spec.getSalt());
            assertEquals(1000, spec.getIterationCount());
            PBEKey t = (PBEKey) f.translateKey(key);
            assertArrayEquals(salt, t.getSalt());
            assertEquals(key, t);
        }

        // keys without a salt, and equal keys hash alike
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBEWithMD5AndDES", P);
        // A spec made from a password alone gives a key whose spec reports a null salt, not an
        // empty one.
        SecretKey noSalt = f.generateSecret(new PBEKeySpec("tiger".toCharArray()));
        assertNull(((PBEKeySpec) f.getKeySpec(noSalt, PBEKeySpec.class)).getSalt());
        assertEquals(noSalt, f.translateKey(noSalt));
        SecretKey jdk = SecretKeyFactory.getInstance("PBEWithMD5AndDES", "SunJCE")
                .generateSecret(new PBEKeySpec("tiger".toCharArray()));
        // A key from SunJCE's factory, translated here, has no salt and an iteration count of 0,
        // the same as the provider's own password-only key.
        PBEKey fromJdk = (PBEKey) f.translateKey(jdk);
        assertNull(fromJdk.getSalt());
        assertEquals(0, fromJdk.getIterationCount());
        Set<SecretKey> set = new HashSet<SecretKey>();
        set.add(noSalt);
        // HashSet looks up the bucket by hashCode before it calls equals, so this succeeds only if
        // the two equal keys also hash alike.
        assertTrue(set.contains(fromJdk));
    }

    @Test
    public void ivParametersEncodeRaw() throws Exception {
        // AES, DES and DESede share the IV parameter behaviour: the generator draws a random IV,
        // and the parameters object encodes it as bare bytes under the format RAW.
        for (String alg : new String[] {"AES", "DES", "DESede"}) {
            AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance(alg, P);
            AlgorithmParameters params = gen.generateParameters();
            byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            byte[] raw = params.getEncoded("RAW");
            assertArrayEquals(iv, raw);
            // each call draws a new IV
            assertFalse(Arrays.equals(iv, gen.generateParameters().getEncoded()));
            AlgorithmParameters copy = AlgorithmParameters.getInstance(alg, P);
            // init with the RAW bytes must restore the same IV.
            copy.init(raw, "RAW");
            assertArrayEquals(iv, copy.getParameterSpec(IvParameterSpec.class).getIV());
            // a null format is the primary one, RAW
            AlgorithmParameters primary = AlgorithmParameters.getInstance(alg, P);
            primary.init(raw, null);
            assertArrayEquals(iv, primary.getEncoded(null));
            // toString must show the IV in lowercase hex, the form that HexFormat.of() produces.
            assertTrue(copy.toString().contains(HexFormat.of().formatHex(iv)));
            try {
                // ASN.1 is not an accepted encoding, so getEncoded must throw IOException.
                copy.getEncoded("ASN.1");
                fail("ASN.1 accepted");
            } catch (java.io.IOException expected) {
            }
        }
        AlgorithmParameterGenerator des = AlgorithmParameterGenerator.getInstance("DES", P);
        // DES IVs are 8 bytes, the DES block size.
        assertEquals(8, des.generateParameters().getParameterSpec(IvParameterSpec.class).getIV().length);

        // the IVs are taken by the JDK's CBC ciphers
        AlgorithmParameterGenerator aes = AlgorithmParameterGenerator.getInstance("AES", P);
        aes.init(256);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        // SunJCE's AES CBC accepts only a 16-byte IV and would throw at init otherwise, so
        // init(256) must not change the IV length.
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"),
                aes.generateParameters().getParameterSpec(IvParameterSpec.class));
        AlgorithmParameters desede = AlgorithmParameterGenerator.getInstance("DESede", P).generateParameters();
        Cipher cbc3 = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        // Likewise, the DESede IV must be 8 bytes for SunJCE's DESede CBC, used here with a DESede
        // key from this provider.
        cbc3.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("DESede", P).generateKey(),
                desede.getParameterSpec(IvParameterSpec.class));
    }
}
