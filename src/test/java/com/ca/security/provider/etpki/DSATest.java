/*
 * Checks the ETPKI DSA services against the JDK's SUN provider: parameter generation and encoding,
 * key pair generation, KeyFactory import and export, and SHA1withDSA signatures. setUp registers
 * ETPKI once and makes a 1024-bit SUN key pair in jdk, which all the tests share as a reference.
 * Signing and verifying go through the static helpers of RSATest.
 */
package com.ca.security.provider.etpki;

import static org.junit.Assert.*;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** DSA parameters, key pairs, KeyFactory and SHA1withDSA through ETPKI. */
public class DSATest {

    static final String P = "ETPKI";
    /**
     * Set once in setUp and only read by the tests, so its keys can be reused in every test.
     */
    static KeyPair jdk;

    @BeforeClass
    public static void setUp() throws Exception {
        // addProvider puts ETPKI after the installed providers, so each lookup names ETPKI through
        // P to be sure it reaches this provider.
        Security.addProvider(new EtpkiProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
        kpg.initialize(1024);
        jdk = kpg.generateKeyPair();
    }

    @Test
    public void parameterGeneratorGivesParametersOfTheSize() throws Exception {
        // For both sizes the modulus p must have exactly the requested bit length, while q stays
        // at 160 bits.
        for (int size : new int[] {512, 1024}) {
            AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("DSA", P);
            apg.init(size);
            AlgorithmParameters params = apg.generateParameters();
            DSAParameterSpec spec = params.getParameterSpec(DSAParameterSpec.class);
            assertEquals(size, spec.getP().bitLength());
            assertEquals(160, spec.getQ().bitLength());
            AlgorithmParameters copy = AlgorithmParameters.getInstance("DSA", P);
            // Rebuilding the parameters from their encoding must give back the same g, and
            // toString must show p in hex.
            copy.init(params.getEncoded());
            assertEquals(spec.getG(), copy.getParameterSpec(DSAParameterSpec.class).getG());
            assertTrue(copy.toString().contains(spec.getP().toString(16)));
            try {
                // Asking for a spec class that is not for DSA must throw
                // InvalidParameterSpecException.
                params.getParameterSpec(RSAKeyGenParameterSpec.class);
                fail("RSA spec given for DSA parameters");
            } catch (InvalidParameterSpecException expected) {
            }
        }
        // without init, the toolkit's default length
        AlgorithmParameters params = AlgorithmParameterGenerator.getInstance("DSA", P).generateParameters();
        assertEquals(1024, params.getParameterSpec(DSAParameterSpec.class).getP().bitLength());
    }

    @Test
    public void keyPairGeneratorKeepsItsParameters() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", P);
        // No initialize call is made, so this pair uses 1024-bit parameters. The next pair must
        // reuse the same p and g.
        KeyPair first = kpg.generateKeyPair();
        DSAParams params = ((DSAPublicKey) first.getPublic()).getParams();
        assertEquals(1024, params.getP().bitLength());
        DSAParams second = ((DSAPublicKey) kpg.generateKeyPair().getPublic()).getParams();
        assertEquals(params.getP(), second.getP());
        assertEquals(params.getG(), second.getG());

        kpg.initialize(512);
        assertEquals(512, ((DSAPublicKey) kpg.generateKeyPair().getPublic()).getParams().getP().bitLength());

        DSAParams jp = ((DSAPublicKey) jdk.getPublic()).getParams();
        // Explicit parameters taken from the SUN key must be adopted as given: the new key has the
        // same p.
        kpg.initialize(new DSAParameterSpec(jp.getP(), jp.getQ(), jp.getG()));
        assertEquals(jp.getP(), ((DSAPublicKey) kpg.generateKeyPair().getPublic()).getParams().getP());
        try {
            // A 2048-bit request must be refused with InvalidParameterException.
            kpg.initialize(2048);
            fail("2048 bits accepted");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void keyFactoryImportsAndExportsKeys() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("DSA", P);
        // Encodings made by SUN must import as ETPKI key classes, and exporting them must give
        // byte-identical encodings.
        PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        assertTrue(pub instanceof EtpkiDSAPublicKey);
        assertTrue(priv instanceof EtpkiDSAPrivateKey);
        DSAPublicKeySpec ps = kf.getKeySpec(pub, DSAPublicKeySpec.class);
        assertEquals(((DSAPublicKey) jdk.getPublic()).getY(), ps.getY());
        DSAPrivateKeySpec ks = kf.getKeySpec(priv, DSAPrivateKeySpec.class);
        assertEquals(((java.security.interfaces.DSAPrivateKey) jdk.getPrivate()).getX(), ks.getX());
        assertArrayEquals(jdk.getPublic().getEncoded(), kf.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
        assertArrayEquals(jdk.getPrivate().getEncoded(), kf.getKeySpec(priv, PKCS8EncodedKeySpec.class).getEncoded());
        assertTrue(kf.translateKey(jdk.getPrivate()) instanceof EtpkiDSAPrivateKey);
        try {
            // Only encoded specs are expected to work here, so a DSAPublicKeySpec must be
            // rejected.
            kf.generatePublic(ps);
            fail("DSAPublicKeySpec accepted");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            // Three bytes are not a valid PKCS#8 structure.
            kf.generatePrivate(new PKCS8EncodedKeySpec(new byte[] {1, 2, 3}));
            fail("garbage accepted");
        } catch (InvalidKeySpecException expected) {
        }
    }

    @Test
    public void signaturesInteroperateWithTheJdk() throws Exception {
        byte[] msg = "message to sign".getBytes();
        KeyPair etpki = KeyPairGenerator.getInstance("DSA", P).generateKeyPair();
        // Signatures must cross between providers: ETPKI's signature verifies under SUN, ETPKI
        // signs and verifies with a SUN key, and a different message fails.
        byte[] sig = RSATest.sign("SHA1withDSA", P, etpki.getPrivate(), msg);
        assertTrue(RSATest.verify("SHA1withDSA", "SUN", etpki.getPublic(), msg, sig));
        byte[] jsig = RSATest.sign("SHA1withDSA", P, jdk.getPrivate(), msg);
        assertTrue(RSATest.verify("SHA1withDSA", P, jdk.getPublic(), msg, jsig));
        assertTrue(RSATest.verify("SHA1withDSA", "SUN", jdk.getPublic(), msg, jsig));
        assertFalse(RSATest.verify("SHA1withDSA", P, etpki.getPublic(), "other message".getBytes(), sig));
        RSATest.initStartsANewMessage("SHA1withDSA", "SUN", etpki);
    }
}
