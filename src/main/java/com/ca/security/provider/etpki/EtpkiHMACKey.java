package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.InvalidKeyException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
    Key needed for MACer
 */

public class EtpkiHMACKey implements SecretKey, Serializable
{
    /**
     * Algorithm identifiers for callers; the key itself does not record which one applies.
     */
    static final int HMAC_MD5 = 1;
    static final int HMAC_SHA1 = 2;

    protected SecretKeySpec keySpec;

    /**
     * Basic constructor. 
     */
    public EtpkiHMACKey()
    {
        // With no key bytes, getEncoded returns null and getBitLength returns 0.
        this.keySpec = null;
    }

    /**
     * Constructor from raw key bytes. 
     */
    public EtpkiHMACKey( byte [] keyVal ) throws InvalidKeyException
    {
        /* Diagnostic */
        String signature = ("EtpkiHMACKey(byte [] bytes)");
        EPLogger.entering(signature, this.getClass().getName());

        // SecretKeySpec rejects null or empty bytes with IllegalArgumentException, not the
        // declared InvalidKeyException.
        keySpec = new SecretKeySpec(keyVal, "HMAC");

        /* Diagnostic */
        EPLogger.exiting(signature, this.getClass().getName());
    }

    /**
     * Method to return the algorithm name.
     */
    public String getAlgorithm()
    {
        // Always "HMAC", with no digest named, whatever the key was built for.
        return("HMAC");
    }

    /**
     * Method to return the encoding name.
     */
    public String getFormat()
    {
        return("RAW");
    }

    /**
     * Method to return the key in binary encoding as a byte array.
     */
    public byte [] getEncoded()
    {
        /* Return the key if it is valid */
        if( keySpec != null )
            return( keySpec.getEncoded() );
        else
            return(null);
    }

    /**
     * Method to retrieve the key bit length.
     */
    public int getBitLength()
    {
        // Length counts whole bytes, e.g. a 20-byte key gives 160 bits; each call copies the key
        // once.
        if( keySpec != null ) {
            /* Byte Array Length */
            int byteLength = keySpec.getEncoded().length;
            
            /* Return bit length */
            return(byteLength*8);
        }
        else
            return(0);
    }
}
