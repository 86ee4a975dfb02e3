/*
 * Extends the standard RSAPublicKeySpec with an optional EtpkiPKCS11KeySpec that carries a library
 * filename and a PIN. The constructors leave that key spec null, build it from a library name and
 * PIN, or store one passed in. The package-private getters delegate to it and yield null when it
 * is absent.
 */
package com.ca.security.provider.etpki;

import java.math.BigInteger;
import java.security.spec.RSAPublicKeySpec;

public class EtpkiRSAPublicKeySpec extends RSAPublicKeySpec
{
	protected EtpkiPKCS11KeySpec p11spec;

    public  EtpkiRSAPublicKeySpec(BigInteger modulus, BigInteger pubexp){
      super(modulus,pubexp);
    	String sigmeth = "EtpkiRSAPublicKeySpec(BigInteger modulus, BigInteger exponent)";
   		EPLogger.entering(sigmeth,getClass().getName());

      // With no PKCS#11 details, getLibFilename and getPin return null.
      p11spec = null;

    	EPLogger.exiting(sigmeth,getClass().getName());
    	
    }
    public  EtpkiRSAPublicKeySpec(BigInteger modulus, BigInteger pubexp, String
    										libname, String pin){
      super(modulus,pubexp);
    	String sigmeth = "EtpkiRSAPublicKeySpec(BigInteger modulus, BigInteger exponent, "+ 
    									"String lib, String pin)";
   		EPLogger.entering(sigmeth,getClass().getName());

      p11spec = new EtpkiPKCS11KeySpec(libname,pin);

    	EPLogger.exiting(sigmeth,getClass().getName());
    	
    }
    public  EtpkiRSAPublicKeySpec(BigInteger modulus, BigInteger pubexp, EtpkiPKCS11KeySpec spec){
      super(modulus,pubexp);
    	String sigmeth = "EtpkiRSAPublicKeySpec(BigInteger modulus, BigInteger exponent, "+
    									 "EtpkiPKCS11KeySpec ks)";
   		EPLogger.entering(sigmeth,getClass().getName());

      // The key spec is kept by reference; passing null gives the same result as the two-argument
      // constructor.
      p11spec = spec;

    	EPLogger.exiting(sigmeth,getClass().getName());
    }
    
    EtpkiPKCS11KeySpec getPKCS11KeySpec() {
    	return p11spec;
	}
    
    String getLibFilename() {
		if (p11spec != null){
			return p11spec.getLibFilename();
		}
		return null;
	}
        
    String getPin() {
		if (p11spec != null){
			return p11spec.getPin();
		}
		return null;
    }
    
}
