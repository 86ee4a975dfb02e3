/*
 * Reads X.509 certificates and CRLs from test resources under /x509 with the provider's
 * CertificateFactory, then compares each field with what the JDK's SUN factory reads from the same
 * bytes. setUp registers the provider and creates both factories once. data opens a resource, and
 * cert parses one through a fresh provider factory. The tests cover PEM and DER forms, several
 * items read from one stream, validity and signature checks, PKIX path validation by the JDK, and
 * CRL lookups by serial number and issuer.
 */
package com.ca.security.provider.etpki;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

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
        // Opens a test file from the classpath; each stream is read by one factory call.
        return X509Test.class.getResourceAsStream("/x509/" + name);
    }

    static X509Certificate cert(String name) throws Exception {
        // Uses a new provider factory on each call instead of the shared etpki field.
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
            // The leaf's issuer must equal the CA's subject as SUN reads it.
            assertEquals(caPublic.getSubjectX500Principal(), leaf.getIssuerX500Principal());
            // 4096 is 0x1000; the CRL test relies on this serial.
            assertEquals(BigInteger.valueOf(4096), leaf.getSerialNumber());
            assertEquals(expected.getNotBefore(), leaf.getNotBefore());
            assertEquals(expected.getNotAfter(), leaf.getNotAfter());
            assertEquals(3, leaf.getVersion());
            // The encoding must equal SUN's DER bytes for both input forms, so a PEM leaf and a
            // DER leaf give the same bytes.
            assertArrayEquals(expected.getEncoded(), leaf.getEncoded());
            assertTrue(leaf.getPublicKey() instanceof EtpkiRSAPublicKey);
            assertArrayEquals(expected.getPublicKey().getEncoded(), leaf.getPublicKey().getEncoded());
            boolean[] usage = leaf.getKeyUsage();
            // Key usage bits are indexed as in X.509: 0 is digitalSignature, 1 nonRepudiation, 2
            // keyEncipherment and 5 keyCertSign. The CA certificate has no key usage extension, so
            // it gives null.
            assertTrue(usage[0] && usage[2]);
            assertFalse(usage[1] || usage[5]);
            assertNull(ca.getKeyUsage());
            assertTrue(leaf.toString().contains("Test Leaf"));

            // One second after notBefore must pass; one second past notAfter, or one second before
            // notBefore, must throw the matching exception.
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

            // The CA key verifies the leaf both as the provider's key and as the JDK key with
            // SunRsaSign named.
            leaf.verify(ca.getPublicKey());
            leaf.verify(caPublic.getPublicKey(), "SunRsaSign");
            try {
                // The leaf is not self-signed, so its own key must yield SignatureException.
                leaf.verify(leaf.getPublicKey());
                fail("verified with the leaf's own key");
            } catch (SignatureException expectedEx) {
            }
            try {
                // SUN offers no RSA signature, so naming it as the provider gives
                // NoSuchAlgorithmException.
                leaf.verify(ca.getPublicKey(), "SUN");
                fail("SUN has no RSA signature");
            } catch (NoSuchAlgorithmException expectedEx) {
            }
        }
        try {
            // Text that is neither PEM nor DER must raise CertificateException.
            etpki.generateCertificate(new ByteArrayInputStream("not a certificate".getBytes()));
            fail("text accepted as a certificate");
        } catch (CertificateException expected) {
        }
    }

    static InputStream twoInARow(String first, String second) throws Exception {
        // Joins two resources into one in-memory stream, so available() reports the bytes still
        // unread.
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(data(first).readAllBytes());
        both.write(data(second).readAllBytes());
        return new ByteArrayInputStream(both.toByteArray());
    }

    @Test
    public void eachCallReadsOneItem() throws Exception {
        for (String form : new String[] {"pem", "der"}) {
            // the loop of the CertificateFactory javadoc
            InputStream in = twoInARow("ca." + form, "leaf." + form);
            List<Certificate> read = new ArrayList<Certificate>();
            // For a ByteArrayInputStream, available() reaches 0 only when every byte has been
            // consumed. Each generateCertificate call must read exactly one item, or the count
            // would not be 2.
            while (in.available() > 0) {
                read.add(etpki.generateCertificate(in));
            }
            assertEquals(2, read.size());
            // The second item read from the stream must equal the leaf read on its own.
            assertEquals(cert("leaf.pem"), read.get(1));
            assertEquals(2, etpki.generateCertificates(twoInARow("ca." + form, "leaf." + form)).size());
            // The same CRL given twice must yield two CRLs.
            assertEquals(2, etpki.generateCRLs(twoInARow("crl." + form, "crl." + form)).size());
        }
    }

    @Test
    public void pathValidatesWithTheJdk() throws Exception {
        X509Certificate ca = cert("ca.pem");
        // The JDK builds a path from the provider's leaf and validates it against the provider's
        // CA certificate as the trust anchor; revocation checking is off, so no CRL is needed.
        CertPath path = jdk.generateCertPath(List.of(cert("leaf.pem")));
        PKIXParameters params = new PKIXParameters(Set.of(new TrustAnchor(ca, null)));
        params.setRevocationEnabled(false);
        CertPathValidator.getInstance("PKIX").validate(path, params);
    }

    @Test
    public void crlsReadAsPemAndDer() throws Exception {
        X509Certificate ca = cert("ca.pem");
        // A fresh key that did not sign the CRL.
        PublicKey other = KeyPairGenerator.getInstance("RSA", "ETPKI").generateKeyPair().getPublic();
        for (String form : new String[] {"pem", "der"}) {
            X509CRL crl = (X509CRL) etpki.generateCRL(data("crl." + form));
            X509CRL expected = (X509CRL) jdk.generateCRL(data("crl." + form));
            assertTrue(crl instanceof EtpkiX509CRL);
            assertEquals(ca.getSubjectX500Principal(), crl.getIssuerX500Principal());
            assertEquals(expected.getThisUpdate(), crl.getThisUpdate());
            assertEquals(expected.getNextUpdate(), crl.getNextUpdate());
            // getVersion returns 2 for a version 2 CRL.
            assertEquals(2, crl.getVersion());
            assertEquals(2, crl.getRevokedCertificates().size());

            // 4096 is the leaf's serial, so isRevoked on the leaf below is true.
            X509CRLEntry one = crl.getRevokedCertificate(BigInteger.valueOf(4096));
            assertEquals(expected.getRevokedCertificate(BigInteger.valueOf(4096)).getRevocationDate(),
                    one.getRevocationDate());
            assertTrue(one.toString().contains("Key Compromise"));
            // The entry for serial 0x1002 carries no extensions.
            X509CRLEntry two = crl.getRevokedCertificate(new BigInteger("1002", 16));
            assertEquals(new BigInteger("1002", 16), two.getSerialNumber());
            assertFalse(two.hasExtensions());
            // A serial that is not listed gives null.
            assertNull(crl.getRevokedCertificate(BigInteger.ONE));
            assertTrue(crl.isRevoked(cert("leaf.pem")));
            assertFalse(crl.isRevoked(ca));
            // the same serial number from another issuer
            X509Certificate otherIssuer = cert("other.pem");
            // other.pem has the leaf's serial but a different issuer, so isRevoked must compare
            // the issuer as well as the serial.
            assertEquals(BigInteger.valueOf(4096), otherIssuer.getSerialNumber());
            assertFalse(crl.isRevoked(otherIssuer));

            crl.verify(ca.getPublicKey());
            try {
                crl.verify(other);
                fail("CRL verified with another key");
            } catch (SignatureException expectedEx) {
            }
        }
    }
}
