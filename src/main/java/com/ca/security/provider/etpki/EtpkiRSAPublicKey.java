/*
 * Models an RSA public key with a modulus, a public exponent and an X.509 encoding. It is built
 * either by copying another X.509-format RSA key or empty, with the parts filled in later.
 * setModulus and setExponent rebuild the spec from unsigned bytes and keep the other half. Until
 * one of them runs, a default-constructed key returns null for both numbers and for its encoding.
 */
package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPublicKey;

public class EtpkiRSAPublicKey implements RSAPublicKey, Serializable {
	protected EtpkiRSAPublicKeySpec spec;
	protected byte[] encoded;

	public EtpkiRSAPublicKey() {
		encoded = null;
	}

	public EtpkiRSAPublicKey(RSAPublicKey k) throws InvalidKeyException {
		// Both "X.509" and "X509" are accepted; a null format from k raises NullPointerException.
		if( !k.getFormat().equals("X.509") && !k.getFormat().equals("X509"))
			throw new InvalidKeyException( "Unable to get key encoding");
		encoded = k.getEncoded();
		spec = new EtpkiRSAPublicKeySpec(k.getModulus(), k.getPublicExponent());
	}

	public BigInteger getPublicExponent() {
		return spec != null? spec.getPublicExponent():null;
	}

	public BigInteger getModulus() {
		return spec != null? spec.getModulus() : null;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		// "X.509" is reported even when no encoding has been set.
		return "X.509";
	}

	public byte[] getEncoded() {
		return encoded;
	}

	protected void setEncodedBytes(byte[] b) {
		encoded = b;
	}

	protected void setExponent(byte[] d) {
		// Signum 1 makes the bytes an unsigned magnitude, so {0x01, 0x00, 0x01} becomes 65537.
		BigInteger exp = new BigInteger(1,d);
		if( spec != null) {
			BigInteger mod = spec.getModulus();
			spec = new EtpkiRSAPublicKeySpec(mod, exp);
		}else {
			// ZERO stands in for the modulus until setModulus is called.
			spec = new EtpkiRSAPublicKeySpec(BigInteger.ZERO, exp);
		}
	}
	
	protected void setModulus(byte[] m) {
		BigInteger mod = new BigInteger(1,m);
		if( spec != null) {
			BigInteger exp = spec.getPublicExponent();
			spec = new EtpkiRSAPublicKeySpec(mod, exp);
		} else {
			spec = new EtpkiRSAPublicKeySpec(mod, BigInteger.ZERO);
		}
	}
	
	protected void dump() {
	System.out.println("RSA Public Key information:");
		// Both parts must be set first, otherwise a null spec throws here. The values are printed
		// in hexadecimal.
		System.out.println("modulus: " + spec.getModulus().toString(16));
	System.out.println("exponent: " + spec.getPublicExponent().toString(16));
	}	
}
