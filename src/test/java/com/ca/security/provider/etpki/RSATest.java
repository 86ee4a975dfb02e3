/*
 * Checks RSA through the provider named P against the JDK's SunRsaSign and SunJCE providers. setUp
 * registers the provider and makes two shared 1024-bit key pairs, one from the provider's default
 * generator and one from SunRsaSign. The tests cross the two: JDK keys are imported into the
 * provider, signatures made by one side are verified by the other, and ciphertext passes between
 * them. The helpers sign, verify and crypt each build a fresh engine per call, so only the two key
 * pairs are shared between tests.
 */
package com.ca.security.provider.etpki;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.junit.BeforeClass;
import org.junit.Test;

/** RSA key pairs, KeyFactory, signatures and the cipher through ETPKI. */
public class RSATest {

    static final String P = "ETPKI";
    static KeyPair etpki;
    static KeyPair jdk;

    @BeforeClass
    public static void setUp() throws Exception {
        Security.addProvider(new EtpkiProvider());
        // With no initialize call, this pair shows the provider's defaults, which the first test
        // checks as 1024 bits and exponent 65537.
        etpki = KeyPairGenerator.getInstance("RSA", P).generateKeyPair();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        // The JDK pair is also 1024 bits, so both pairs give blocks of the same size.
        kpg.initialize(1024);
        jdk = kpg.generateKeyPair();
    }

    @Test
    public void keyPairGeneratorHonoursSizeAndExponent() throws Exception {
        RSAPublicKey pub = (RSAPublicKey) etpki.getPublic();
        // The modulus must have exactly the requested bit length.
        assertEquals(1024, pub.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65537), pub.getPublicExponent());
        assertEquals(pub.getModulus(), ((RSAPrivateKey) etpki.getPrivate()).getModulus());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", P);
        kpg.initialize(2048);
        assertEquals(2048, ((RSAPublicKey) kpg.generateKeyPair().getPublic()).getModulus().bitLength());
        // F0 is the public exponent 3.
        kpg.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F0));
        assertEquals(BigInteger.valueOf(3), ((RSAPublicKey) kpg.generateKeyPair().getPublic()).getPublicExponent());
        try {
            // 100 bits is below the sizes the generator accepts, and initialize(int) reports this
            // as InvalidParameterException.
            kpg.initialize(100);
            fail("100 bits accepted");
        } catch (InvalidParameterException expected) {
        }
        try {
            // An even exponent cannot be coprime to (p-1)(q-1), which is always even, so the spec
            // is refused.
            kpg.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(4)));
            fail("even exponent accepted");
        } catch (InvalidAlgorithmParameterException expected) {
        }
    }

    @Test
    public void keyFactoryImportsAndExportsKeys() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA", P);
        // The JDK keys' X.509 and PKCS#8 encodings go in and come out as the provider's own key
        // classes.
        PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        assertTrue(pub instanceof EtpkiRSAPublicKey);
        assertTrue(priv instanceof EtpkiRSAPrivateKey);
        RSAPublicKey jpub = (RSAPublicKey) jdk.getPublic();
        // Equal modulus and exponent in the exported spec show that the import kept the numbers.
        RSAPublicKeySpec ps = kf.getKeySpec(pub, RSAPublicKeySpec.class);
        assertEquals(jpub.getModulus(), ps.getModulus());
        assertEquals(jpub.getPublicExponent(), ps.getPublicExponent());
        RSAPrivateKeySpec ks = kf.getKeySpec(priv, RSAPrivateKeySpec.class);
        assertEquals(((RSAPrivateKey) jdk.getPrivate()).getPrivateExponent(), ks.getPrivateExponent());
        // The encoded specs must return the same bytes as the JDK keys they came from.
        assertArrayEquals(jpub.getEncoded(), kf.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
        assertArrayEquals(jdk.getPrivate().getEncoded(), kf.getKeySpec(priv, PKCS8EncodedKeySpec.class).getEncoded());
        assertTrue(kf.translateKey(jdk.getPublic()) instanceof EtpkiRSAPublicKey);
        try {
            // This factory imports only encoded specs, so the RSAPublicKeySpec it just exported is
            // refused with InvalidKeySpecException.
            kf.generatePublic(ps);
            fail("RSAPublicKeySpec accepted");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            // Three bytes are not a DER SubjectPublicKeyInfo, so the failure must surface as
            // InvalidKeySpecException.
            kf.generatePublic(new X509EncodedKeySpec(new byte[] {1, 2, 3}));
            fail("garbage accepted");
        } catch (InvalidKeySpecException expected) {
        }
    }

    /**
     * Signs the data in one update with a fresh engine from the named provider.
     */
    static byte[] sign(String alg, String provider, PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance(alg, provider);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /**
     * Verifies the data in one update; a non-matching signature returns false, which the
     * assertFalse checks rely on.
     */
    static boolean verify(String alg, String provider, PublicKey key, byte[] data, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg, provider);
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    @Test
    public void signaturesInteroperateWithTheJdk() throws Exception {
        byte[] msg = "message to sign".getBytes();
        for (String alg : new String[] {"SHA1withRSA", "MD5withRSA"}) {
            // For each digest: the provider signs and SunRsaSign verifies; the provider signs with
            // the JDK key and both sides verify; changed data must fail.
            byte[] sig = sign(alg, P, etpki.getPrivate(), msg);
            assertTrue(alg, verify(alg, "SunRsaSign", etpki.getPublic(), msg, sig));
            byte[] jsig = sign(alg, P, jdk.getPrivate(), msg);
            assertTrue(alg, verify(alg, P, jdk.getPublic(), msg, jsig));
            assertTrue(alg, verify(alg, "SunRsaSign", jdk.getPublic(), msg, jsig));
            assertFalse(alg, verify(alg, P, etpki.getPublic(), "other message".getBytes(), sig));
        }
        // A signature made with MD5 must not verify as SHA-1, because the digest identifier and
        // value inside the padded block differ.
        assertFalse(verify("SHA1withRSA", P, etpki.getPublic(), msg, sign("MD5withRSA", P, etpki.getPrivate(), msg)));
        Signature s = Signature.getInstance("SHA1withRSA", P);
        s.initSign(etpki.getPrivate());
        try {
            // sign with no update must throw SignatureException rather than sign an empty message.
            s.sign();
            fail("signed no data");
        } catch (SignatureException expected) {
        }
        initStartsANewMessage("SHA1withRSA", "SunRsaSign", etpki);
    }

    /** initSign and initVerify drop the data given before them. */
    static void initStartsANewMessage(String alg, String verifier, KeyPair pair) throws Exception {
        byte[] msg = "message to sign".getBytes();
        Signature s = Signature.getInstance(alg, P);
        s.initSign(pair.getPrivate());
        s.update("junk".getBytes());
        // The second initSign must drop "junk"; otherwise the signature would cover "junkmessage
        // to sign" and fail the JDK check below.
        s.initSign(pair.getPrivate());
        s.update(msg);
        byte[] sig = s.sign();
        assertTrue(alg, verify(alg, verifier, pair.getPublic(), msg, sig));
        s.initVerify(pair.getPublic());
        s.update("junk".getBytes());
        // Likewise, the second initVerify must drop "junk" before the real message is verified.
        s.initVerify(pair.getPublic());
        s.update(msg);
        assertTrue(alg, s.verify(sig));
    }

    /**
     * Passes the whole input through one doFinal of a new Cipher.
     */
    static byte[] crypt(String t, String provider, int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(t, provider);
        c.init(mode, key);
        return c.doFinal(data);
    }

    @Test
    public void cipherEncryptsAndDecrypts() throws Exception {
        byte[] msg = "secret".getBytes();
        PublicKey pub = etpki.getPublic();
        PrivateKey priv = etpki.getPrivate();
        // The bare name RSA and the full transformation must both use PKCS#1 padding, round-trip
        // with either key encrypting, and decrypt SunJCE's ciphertext.
        for (String t : new String[] {"RSA", "RSA/ECB/PKCS1Padding"}) {
            byte[] ct = crypt(t, P, Cipher.ENCRYPT_MODE, pub, msg);
            // A 1024-bit modulus gives 128 bytes of ciphertext, whatever the message length.
            assertEquals(128, ct.length);
            assertArrayEquals(msg, crypt(t, P, Cipher.DECRYPT_MODE, priv, ct));
            assertArrayEquals(msg, crypt(t, P, Cipher.DECRYPT_MODE, pub, crypt(t, P, Cipher.ENCRYPT_MODE, priv, msg)));
            assertArrayEquals(msg, crypt(t, P, Cipher.DECRYPT_MODE, priv, crypt(t, "SunJCE", Cipher.ENCRYPT_MODE, pub, msg)));
        }
        byte[] block = new byte[128];
        block[5] = 7;
        // The 128-byte block has leading zeros, so its value is below the modulus. Raw RSA with no
        // padding uses no randomness, so the provider and SunJCE must give the same bytes.
        byte[] raw = crypt("RSA/ECB/NoPadding", P, Cipher.ENCRYPT_MODE, pub, block);
        assertArrayEquals(raw, crypt("RSA/ECB/NoPadding", "SunJCE", Cipher.ENCRYPT_MODE, pub, block));
        assertArrayEquals(block, crypt("RSA/ECB/NoPadding", P, Cipher.DECRYPT_MODE, priv, raw));
        try {
            // PKCS#1 padding leaves at most 128 - 11 = 117 bytes for data in a 128-byte block, so
            // 200 bytes must fail.
            crypt("RSA/ECB/PKCS1Padding", P, Cipher.ENCRYPT_MODE, pub, new byte[200]);
            fail("200 bytes encrypted with a 1024-bit key");
        } catch (IllegalBlockSizeException expected) {
        }
        try {
            // Only encrypt and decrypt modes are accepted; WRAP_MODE fails at init with
            // InvalidKeyException.
            Cipher.getInstance("RSA", P).init(Cipher.WRAP_MODE, pub);
            fail("wrap mode accepted");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void cipherStateAcrossInitAndShortBuffer() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", P);
        // A 1536-bit pair gives 192-byte blocks, so the sizes below differ from the shared
        // 128-byte pair.
        kpg.initialize(1536);
        KeyPair pair = kpg.generateKeyPair();
        byte[] block = new byte[192];
        block[5] = 7;
        // SunJCE makes the ciphertext, so the provider only decrypts.
        byte[] ct = crypt("RSA/ECB/NoPadding", "SunJCE", Cipher.ENCRYPT_MODE, pair.getPublic(), block);
        Cipher c = Cipher.getInstance("RSA/ECB/NoPadding", P);
        // a new init drops the input given before it
        c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        c.update("stale".getBytes());
        c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(block, c.doFinal(ct));
        // a short buffer keeps the input for a retry, and the output size counts the buffered input
        c.update(ct);
        try {
            // 8 bytes is too small for the 192-byte result, and the ShortBufferException must
            // leave ct buffered for the retry.
            c.doFinal(new byte[8], 0);
            fail("short buffer accepted");
        } catch (ShortBufferException expected) {
        }
        // getOutputSize(0) counts the 192 buffered bytes, so out is 192 bytes long and the retry
        // decrypts the same input.
        byte[] out = new byte[c.getOutputSize(0)];
        assertEquals(192, c.doFinal(out, 0));
        assertArrayEquals(block, out);
    }
}
