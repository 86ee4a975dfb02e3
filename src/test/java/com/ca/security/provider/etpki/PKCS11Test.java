/*
 * Makes RSA and DSA key pairs on a PKCS#11 token through ETPKI. Each generator is initialized with
 * an EtpkiPKCS11ParameterSpec that carries the token library path and PIN, both read from system
 * properties. signOnToken requires that the private key reports the PKCS#11 key generation type
 * and has no encoding. It then requires that a signature made with ETPKI verifies under a JDK
 * provider. A wrong PIN must make generation fail.
 */
package com.ca.security.provider.etpki;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key pairs made on a PKCS#11 token (SoftHSM2, set up by the build) through ETPKI. */
public class PKCS11Test {

    /**
     * System.getProperty returns null when a property is not set, so the build must pass both
     * values.
     */
    static final String LIB = System.getProperty("softhsm.lib");
    static final String PIN = System.getProperty("softhsm.pin");

    @BeforeClass
    public static void register() {
        Security.addProvider(new EtpkiProvider());
    }

    static void signOnToken(String alg, String verifier, KeyPair pair) throws Exception {
        PrivateKey key = pair.getPrivate();
        // The cast is chosen by the key's class: the RSA class first, and any other key is treated
        // as DSA.
        assertTrue((key instanceof EtpkiRSAPrivateKey) ? ((EtpkiRSAPrivateKey) key).isPKCS11KeygenType()
                : ((EtpkiDSAPrivateKey) key).isPKCS11KeygenType());
        // The private key stays on the token, so it has no encoding, while the public key can
        // still be encoded.
        assertNull(pair.getPrivate().getEncoded());
        assertNotNull(pair.getPublic().getEncoded());
        byte[] msg = "signed on the token".getBytes();
        assertTrue(RSATest.verify(alg, verifier, pair.getPublic(), msg, RSATest.sign(alg, "ETPKI", pair.getPrivate(), msg)));
    }

    @Test
    public void rsaKeyPairOnTheToken() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "ETPKI");
        // Requests a 1024-bit modulus and the exponent F4, which is 65537, as the next two asserts
        // check.
        kpg.initialize(new EtpkiPKCS11ParameterSpec(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4), LIB, PIN));
        KeyPair pair = kpg.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        assertEquals(1024, pub.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65537), pub.getPublicExponent());
        signOnToken("SHA1withRSA", "SunRsaSign", pair);
    }

    @Test
    public void dsaKeyPairOnTheToken() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "ETPKI");
        // No algorithm spec is given here, so the token key gets the 1024-bit parameters that the
        // test checks.
        kpg.initialize(new EtpkiPKCS11ParameterSpec(LIB, PIN));
        KeyPair pair = kpg.generateKeyPair();
        DSAParams params = ((DSAPublicKey) pair.getPublic()).getParams();
        assertEquals(1024, params.getP().bitLength());
        signOnToken("SHA1withDSA", "SUN", pair);
        // no spec on the token key: neither x nor the parameters
        assertNull(((DSAPrivateKey) pair.getPrivate()).getX());
        assertNull(((DSAPrivateKey) pair.getPrivate()).getParams());

        // The same parameters are passed in explicitly for the second pair, which must therefore
        // keep the same g.
        DSAParameterSpec spec = new DSAParameterSpec(params.getP(), params.getQ(), params.getG());
        kpg = KeyPairGenerator.getInstance("DSA", "ETPKI");
        kpg.initialize(new EtpkiPKCS11ParameterSpec(spec, LIB, PIN));
        KeyPair second = kpg.generateKeyPair();
        assertEquals(params.getG(), ((DSAPublicKey) second.getPublic()).getParams().getG());
        signOnToken("SHA1withDSA", "SUN", second);
    }

    @Test
    public void wrongPinGivesNoKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "ETPKI");
        // Adding "0" to the PIN makes it wrong. For both algorithms the failure must reach the
        // caller as a ProviderException whose cause is an EtpkiException.
        kpg.initialize(new EtpkiPKCS11ParameterSpec(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4), LIB, PIN + "0"));
        ProviderException rsa = assertThrows(ProviderException.class, kpg::generateKeyPair);
        assertTrue(rsa.getCause() instanceof EtpkiException);
        kpg = KeyPairGenerator.getInstance("DSA", "ETPKI");
        kpg.initialize(new EtpkiPKCS11ParameterSpec(LIB, PIN + "0"));
        ProviderException dsa = assertThrows(ProviderException.class, kpg::generateKeyPair);
        assertTrue(dsa.getCause() instanceof EtpkiException);
    }
}
