/*
 * Checks the ETPKI PKCS12 KeyStore in three ways: it loads a store file from the test data, it
 * builds a store in memory, and it writes stores that both ETPKI and the JDK's SUN provider read
 * back. load makes an empty store when data is null. signAndCheck shows that a key taken from a
 * store signs through ETPKI and that SunRsaSign verifies the result with the certificate's public
 * key.
 */
package com.ca.security.provider.etpki;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The PKCS12 KeyStore through ETPKI. */
public class KeyStoreTest {

    /**
     * Serves as both the store password and, in most entries, the key password.
     */
    static final char[] PASS = "changeit".toCharArray();

    @BeforeClass
    public static void register() {
        Security.addProvider(new EtpkiProvider());
    }

    static KeyStore load(String provider, byte[] data, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", provider);
        // Under the KeyStore contract, a null stream creates an empty store that is ready for
        // entries.
        ks.load((data != null) ? new ByteArrayInputStream(data) : null, password);
        return ks;
    }

    static byte[] signAndCheck(PrivateKey key, Certificate cert) throws Exception {
        byte[] msg = "keystore".getBytes();
        assertTrue(RSATest.verify("SHA1withRSA", "SunRsaSign", cert.getPublicKey(), msg,
                RSATest.sign("SHA1withRSA", "ETPKI", key, msg)));
        return msg;
    }

    @Test
    public void loadsAStoreMadeElsewhere() throws Exception {
        byte[] data = X509Test.data("store.p12").readAllBytes();
        KeyStore ks = load("ETPKI", data, PASS);
        // The test data store must hold exactly two aliases: a key entry "leaf" and a certificate
        // entry "ca".
        assertEquals(new HashSet<String>(Set.of("leaf", "ca")), new HashSet<String>(Collections.list(ks.aliases())));
        assertEquals(2, ks.size());
        assertTrue(ks.isKeyEntry("leaf"));
        assertTrue(ks.isCertificateEntry("ca"));
        Certificate[] chain = ks.getCertificateChain("leaf");
        assertEquals(2, chain.length);
        assertEquals(X509Test.cert("leaf.pem").getSubjectX500Principal(),
                ((EtpkiX509Certificate) ks.getCertificate("leaf")).getSubjectX500Principal());
        // The lookups use certificates parsed again from files, not the objects held in the store,
        // so both the comparison and getCertificateAlias must work on content.
        assertArrayEquals(X509Test.cert("ca.der").getEncoded(), ks.getCertificate("ca").getEncoded());
        assertEquals("ca", ks.getCertificateAlias(X509Test.cert("ca.pem")));
        assertEquals("leaf", ks.getCertificateAlias(chain[0]));

        // In this data file the key is protected by the same password as the store.
        Key key = ks.getKey("leaf", PASS);
        assertTrue(key instanceof EtpkiRSAPrivateKey);
        signAndCheck((PrivateKey) key, chain[0]);
        try {
            ks.getKey("leaf", "wrong".toCharArray());
            fail("wrong key password accepted");
        } catch (UnrecoverableKeyException expected) {
        }
        try {
            // A wrong store password shows up at load as an IOException, while a wrong key
            // password at getKey gives UnrecoverableKeyException.
            load("ETPKI", data, "wrong".toCharArray());
            fail("wrong store password accepted");
        } catch (IOException expected) {
        }
        // Stores the entries again under a new password and reads them with SUN: both entries must
        // still be there.
        assertEquals(2, load("SUN", store(ks, "other".toCharArray()), "other".toCharArray()).size());
    }

    static byte[] store(KeyStore ks, char[] password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password);
        return out.toByteArray();
    }

    @Test
    public void buildsAndStoresAStore() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA", "ETPKI").generateKeyPair();
        Certificate ca = X509Test.cert("ca.pem");
        Certificate[] chain = {X509Test.cert("leaf.pem"), ca};
        KeyStore ks = load("ETPKI", null, PASS);
        // The key password "keypass" deliberately differs from the store password PASS.
        ks.setKeyEntry("mykey", pair.getPrivate(), "keypass".toCharArray(), chain);
        ks.setCertificateEntry("trusted", ca);
        ks.setCertificateEntry("other", ca);
        assertArrayEquals(chain, ks.getCertificateChain("mykey"));
        // Before the store is written, getKey must return the very key object that was put in.
        assertSame(pair.getPrivate(), ks.getKey("mykey", "keypass".toCharArray()));
        ks.deleteEntry("other");
        assertFalse(ks.containsAlias("other"));
        try {
            // Deleting an alias that is already gone must throw KeyStoreException.
            ks.deleteEntry("other");
            fail("deleted an unknown alias");
        } catch (KeyStoreException expected) {
        }
        try {
            // A private key from SunRsaSign must be refused; this store expects keys from ETPKI.
            ks.setKeyEntry("jdk", KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair().getPrivate(),
                    PASS, chain);
            fail("JDK key accepted");
        } catch (KeyStoreException expected) {
        }

        byte[] data = store(ks, PASS);
        KeyStore again = load("ETPKI", data, PASS);
        // Only two entries remain because "other" was deleted, leaving "mykey" and "trusted".
        assertEquals(2, again.size());
        assertTrue(again.isCertificateEntry("trusted"));
        // After the round trip, the key opens with PASS, not with "keypass". The stored file
        // protects it with the store password.
        PrivateKey key = (PrivateKey) again.getKey("mykey", PASS);
        assertArrayEquals(pair.getPrivate().getEncoded(), key.getEncoded());
        assertArrayEquals(chain[1].getEncoded(), again.getCertificateChain("mykey")[1].getEncoded());

        // The same bytes must load in SUN with the same key and certificate.
        KeyStore jdk = load("SUN", data, PASS);
        assertArrayEquals(pair.getPrivate().getEncoded(), jdk.getKey("mykey", PASS).getEncoded());
        assertArrayEquals(ca.getEncoded(), jdk.getCertificate("trusted").getEncoded());
    }

    @Test
    public void keyEntryWithAChainReadByTheJdk() throws Exception {
        // The chain is parsed by SUN's factory, so the key entry holds JDK certificate objects
        // rather than ETPKI ones.
        CertificateFactory jdk = CertificateFactory.getInstance("X.509", "SUN");
        Certificate[] chain = {jdk.generateCertificate(X509Test.data("leaf.pem")),
            jdk.generateCertificate(X509Test.data("ca.pem"))};
        KeyStore ks = load("ETPKI", null, PASS);
        ks.setKeyEntry("mykey", KeyPairGenerator.getInstance("RSA", "ETPKI").generateKeyPair().getPrivate(), PASS, chain);
        ks.setCertificateEntry("ca", X509Test.cert("ca.pem"));
        // getCertificate on a key entry must return the first element of its chain, as the same
        // object.
        assertSame(chain[0], ks.getCertificate("mykey"));
        assertTrue(ks.entryInstanceOf("mykey", KeyStore.PrivateKeyEntry.class));
        assertEquals("ca", ks.getCertificateAlias(X509Test.cert("ca.pem")));
        // The leaf exists only inside the chain of "mykey", and the test expects no alias for it.
        assertNull(ks.getCertificateAlias(X509Test.cert("leaf.pem")));
    }
}
