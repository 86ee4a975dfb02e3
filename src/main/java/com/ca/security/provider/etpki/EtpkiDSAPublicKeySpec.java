/*
 * Holds DSA public key values (y, p, q, g) in the standard JCA spec, optionally paired with an
 * EtpkiPKCS11KeySpec that carries a library filename and PIN. Each constructor hands the key
 * values to DSAPublicKeySpec and then sets the PKCS#11 part to null, to one built from lib and
 * pin, or to the object given. The package-private getters pass through to that part, or return
 * null when it is absent.
 */
package com.ca.security.provider.etpki;

import java.math.BigInteger;
import java.security.spec.DSAPublicKeySpec;

public class EtpkiDSAPublicKeySpec extends DSAPublicKeySpec
{

    /**
     * Null when no PKCS#11 details were supplied; both delegating getters check for this before
     * use.
     */
    protected EtpkiPKCS11KeySpec p11spec;

    public EtpkiDSAPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
    {
        super(y, p, q, g);

        /* Diagnostic */
        String signature = ("EtpkiDSAPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g)");
        EPLogger.entering(signature, this.getClass().getName());

        this.p11spec = null;

        /* Diagnostic */
        EPLogger.exiting(signature, this.getClass().getName());
    }
    
    public EtpkiDSAPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g, 
            String lib, String pin)
    {
        super(y, p, q, g);

        /* Diagnostic */
        String signature = ("EtpkiRSAPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g, String lib, String pin)");
        EPLogger.entering(signature, this.getClass().getName());

        this.p11spec = new EtpkiPKCS11KeySpec(lib, pin);

        /* Diagnostic */
        EPLogger.exiting(signature, this.getClass().getName());
    }
    
    public EtpkiDSAPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g, EtpkiPKCS11KeySpec p11spec)
    {
        super(y, p, q, g);

        /* Diagnostic */
        String signature = ("EtpkiRSAPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g, EtpkiPKCS11KeySpec ks)");
        EPLogger.entering(signature, this.getClass().getName());

        // Stored as given; a null argument leaves the spec like one from the four-argument
        // constructor.
        this.p11spec = p11spec;

        /* Diagnostic */
        EPLogger.exiting(signature, this.getClass().getName());
    }
    
    EtpkiPKCS11KeySpec getPKCS11KeySpec()
    {
        return this.p11spec;
    }
    
    String getLibFilename()
    {
        // Without PKCS#11 details there is no library, so callers must handle a null result;
        // getPin behaves the same way.
        if (this.p11spec != null)
            return this.p11spec.getLibFilename();
        else
            return null;
    }
    
    String getPin()
    {
        if (this.p11spec != null)
            return this.p11spec.getPin();
        else
            return null;
    }
}
