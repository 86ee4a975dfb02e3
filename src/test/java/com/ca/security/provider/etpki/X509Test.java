package com.ca.security.provider.etpki;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** X.509 certificates and CRLs through ETPKI's CertificateFactory. */
public class X509Test {

    static CertificateFactory etpki;
    static CertificateFactory jdk;

    @BeforeClass
    public static void setUp() throws Exception {
        Security.addProvider(new EtpkiProvider());
        etpki = CertificateFactory.getInstance("X.509", "ETPKI");
        jdk = CertificateFactory.getInstance("X.509", "SUN");
    }

    static InputStream data(String name) {
        return X509Test.class.getResourceAsStream("/x509/" + name);
    }

    static X509Certificate cert(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", "ETPKI").generateCertificate(data(name));
    }

    @Test
    public void certificatesReadAsPemAndDer() throws Exception {
        X509Certificate ca = cert("ca.pem");
        X509Certificate caPublic = (X509Certificate) jdk.generateCertificate(data("ca.pem"));
        for (String form : new String[] {"pem", "der"}) {
            X509Certificate leaf = cert("leaf." + form);
            X509Certificate expected = (X509Certificate) jdk.generateCertificate(data("leaf." + form));
            assertTrue(leaf instanceof EtpkiX509Certificate);
            assertEquals(expected.getSubjectX500Principal(), leaf.getSubjectX500Principal());
            assertEquals(caPublic.getSubjectX500Principal(), leaf.getIssuerX500Principal());
            assertEquals(BigInteger.valueOf(4096), leaf.getSerialNumber());
            assertEquals(expected.getNotBefore(), leaf.getNotBefore());
            assertEquals(expected.getNotAfter(), leaf.getNotAfter());
            assertEquals(3, leaf.getVersion());
            assertArrayEquals(expected.getEncoded(), leaf.getEncoded());
            assertTrue(leaf.getPublicKey() instanceof EtpkiRSAPublicKey);
            assertArrayEquals(expected.getPublicKey().getEncoded(), leaf.getPublicKey().getEncoded());
            boolean[] usage = leaf.getKeyUsage();
            assertTrue(usage[0] && usage[2]);
            assertFalse(usage[1] || usage[5]);
            assertNull(ca.getKeyUsage());
            assertTrue(leaf.toString().contains("Test Leaf"));

            leaf.checkValidity(new Date(leaf.getNotBefore().getTime() + 1000));
            try {
                leaf.checkValidity(new Date(leaf.getNotAfter().getTime() + 1000));
                fail("expired certificate valid");
            } catch (CertificateExpiredException expectedEx) {
            }
            try {
                leaf.checkValidity(new Date(leaf.getNotBefore().getTime() - 1000));
                fail("future certificate valid");
            } catch (CertificateNotYetValidException expectedEx) {
            }

            leaf.verify(ca.getPublicKey());
            leaf.verify(caPublic.getPublicKey(), "SunRsaSign");
            try {
                leaf.verify(leaf.getPublicKey());
                fail("verified with the leaf's own key");
            } catch (SignatureException expectedEx) {
            }
            try {
                leaf.verify(ca.getPublicKey(), "SUN");
                fail("SUN has no RSA signature");
            } catch (NoSuchAlgorithmException expectedEx) {
            }
        }
        assertEquals(2, etpki.generateCertificates(new ByteArrayInputStream(
                (new String(data("ca.pem").readAllBytes()) + new String(data("leaf.pem").readAllBytes())).getBytes())).size());
        try {
            etpki.generateCertificate(new ByteArrayInputStream("not a certificate".getBytes()));
            fail("text accepted as a certificate");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void crlsReadAsPemAndDer() throws Exception {
        X509Certificate ca = cert("ca.pem");
        PublicKey other = KeyPairGenerator.getInstance("RSA", "ETPKI").generateKeyPair().getPublic();
        for (String form : new String[] {"pem", "der"}) {
            X509CRL crl = (X509CRL) etpki.generateCRL(data("crl." + form));
            X509CRL expected = (X509CRL) jdk.generateCRL(data("crl." + form));
            assertTrue(crl instanceof EtpkiX509CRL);
            assertEquals(ca.getSubjectX500Principal(), crl.getIssuerX500Principal());
            assertEquals(expected.getThisUpdate(), crl.getThisUpdate());
            assertEquals(expected.getNextUpdate(), crl.getNextUpdate());
            assertEquals(2, crl.getVersion());
            assertEquals(2, crl.getRevokedCertificates().size());

            X509CRLEntry one = crl.getRevokedCertificate(BigInteger.valueOf(4096));
            assertEquals(expected.getRevokedCertificate(BigInteger.valueOf(4096)).getRevocationDate(),
                    one.getRevocationDate());
            assertTrue(one.toString().contains("Key Compromise"));
            X509CRLEntry two = crl.getRevokedCertificate(new BigInteger("1002", 16));
            assertEquals(new BigInteger("1002", 16), two.getSerialNumber());
            assertFalse(two.hasExtensions());
            assertNull(crl.getRevokedCertificate(BigInteger.ONE));
            assertTrue(crl.isRevoked(cert("leaf.pem")));
            assertFalse(crl.isRevoked(ca));

            crl.verify(ca.getPublicKey());
            try {
                crl.verify(other);
                fail("CRL verified with another key");
            } catch (SignatureException expectedEx) {
            }
        }
    }
}
