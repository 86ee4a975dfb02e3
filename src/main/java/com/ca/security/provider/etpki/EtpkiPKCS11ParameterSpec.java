/*
 * Bundles an optional key-generation parameter spec with a PKCS#11 library filename and PIN, which
 * are held in an EtpkiPKCS11KeySpec. The three-argument constructor accepts only RSA
 * key-generation or DSA parameters and rejects anything else before the key spec is built. The
 * two-argument form leaves the algorithm spec null. The package-private getters read the filename
 * and PIN through the key spec.
 */
package com.ca.security.provider.etpki;

import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public class EtpkiPKCS11ParameterSpec implements AlgorithmParameterSpec
{
	protected AlgorithmParameterSpec algoSpec;
	protected EtpkiPKCS11KeySpec keySpec;

    public  EtpkiPKCS11ParameterSpec(AlgorithmParameterSpec spec, String filename,
    																			 String pin) throws NoSuchAlgorithmException
    {
    	String sigmeth = "EtpkiPKCS11ParameterSpec(AlgorithmParameterSpec spec, String lib, String pin)";
    	EPLogger.entering(sigmeth,getClass().getName());

    	// A null spec fails both instanceof tests, so it is rejected with NoSuchAlgorithmException
    	// as well.
    	if ((spec instanceof RSAKeyGenParameterSpec) || spec instanceof DSAParameterSpec) {
    		algoSpec = spec;
    	}else {
			NoSuchAlgorithmException nsae = new NoSuchAlgorithmException("Unknown parameter spec");
			
	    	// The exit is logged before throwing so that every logged entry has a matching exit
	    	// record.
	    	EPLogger.exiting(sigmeth,getClass().getName(),nsae);
			throw nsae;
	    }  
    	keySpec = new EtpkiPKCS11KeySpec(filename,pin);

    	EPLogger.exiting(sigmeth,getClass().getName());
    }
    public  EtpkiPKCS11ParameterSpec(String filename,String pin) {
    	String sigmeth = "EtpkiPKCS11ParameterSpec(String lib, String pin)";
    	EPLogger.entering(sigmeth,getClass().getName());

    	keySpec = new EtpkiPKCS11KeySpec(filename,pin);
    	algoSpec = null;

    	EPLogger.exiting(sigmeth,getClass().getName());
    }
    AlgorithmParameterSpec getSpec() {
    	return algoSpec;
    }
    String getLibFilename() {
		if (keySpec != null){
			return keySpec.getLibFilename();
		}
		return null;
    }
    String getPin() {
		if (keySpec != null){
			return keySpec.getPin();
		}
		return null;
    }
}
