/*
 * Models an RSA private key that either lives in software, with a modulus, a private exponent and
 * a PKCS#8 encoding, or was generated on a PKCS#11 token and is reached through a native key
 * address. keygenType decides which: getFormat and getEncoded return null for token keys.
 * setModulus and setExponent each rebuild the spec from unsigned bytes, keep the other half, and
 * switch back to the software type, which zeroes the key address. For that reason setKeyAddress
 * and setPKCS11KeygenType must be called after them, not before.
 */
package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateKey;

public class EtpkiRSAPrivateKey implements RSAPrivateKey, Serializable {
	protected byte []					encoded;
	protected EtpkiRSAPrivateKeySpec	spec;
	/**
	 * Values of keygenType; only these two are ever assigned.
	 */
	protected static final int 
		SOFTWARE_KEYGEN = 0, 
		PKCS11_KEYGEN = 1;
	protected int keygenType;
	protected long keyAddress;

	public EtpkiRSAPrivateKey() {
		encoded = null;
		spec = null;
		keyAddress = 0;
		setSoftwareKeygenType();
	}

	public EtpkiRSAPrivateKey(RSAPrivateKey k) throws InvalidKeyException {
		// Both "PKCS#8" and "PKCS8" are accepted; if k reports a null format, equals throws
		// NullPointerException.
		if( !k.getFormat().equals("PKCS#8") && !k.getFormat().equals("PKCS8"))
			throw new InvalidKeyException( "Unable to get key encoding");
		encoded = k.getEncoded();
		spec = new EtpkiRSAPrivateKeySpec(k.getModulus(),
																			k.getPrivateExponent());
		keyAddress = 0;
		setSoftwareKeygenType();
	}

	public BigInteger getPrivateExponent() {
		return spec != null? spec.getPrivateExponent():null;
	}
	public BigInteger getModulus() {
		  return spec != null? spec.getModulus() : null;
	}
	public String getAlgorithm() {
		return "RSA";
	}
	public String getFormat() {
		// A token-generated key has no exportable encoding, so both its format and its bytes read
		// as null.
		return keygenType == SOFTWARE_KEYGEN? "PKCS#8":null;
	}

	public byte[] getEncoded() {
		return keygenType == SOFTWARE_KEYGEN? encoded:null;
	}
	public boolean isSoftwareKeygenType() {
		return (keygenType == SOFTWARE_KEYGEN);
	}
	public boolean isPKCS11KeygenType() {
		return (keygenType == PKCS11_KEYGEN);
	}

	public void setSoftwareKeygenType() {
		keygenType = SOFTWARE_KEYGEN;
		// Switching to the software type discards any token handle.
		keyAddress = 0;
	}
	public void setPKCS11KeygenType() {
		// The key address is left as it is, so set it after this call.
		keygenType = PKCS11_KEYGEN;
	}
	protected void setEncodedBytes(byte[] b) {
		encoded = b;
	}
	
	protected void setExponent(byte[] d) {
		// Signum 1 reads the bytes as an unsigned big-endian value, so {0xFF} gives 255 rather
		// than -1.
		BigInteger exp = new BigInteger(1,d);
		setSoftwareKeygenType();
		if( spec != null) {
			BigInteger mod = spec.getModulus();
			spec = new EtpkiRSAPrivateKeySpec(mod, exp);
		}else {
			// ZERO stands in for the modulus until setModulus supplies it.
			spec = new EtpkiRSAPrivateKeySpec(BigInteger.ZERO, exp);
		}
	}
	protected void setModulus(byte[] m) {
		BigInteger mod = new BigInteger(1,m);
		setSoftwareKeygenType();
		if( spec != null) {
			BigInteger exp = spec.getPrivateExponent();
			spec = new EtpkiRSAPrivateKeySpec(mod,exp);
		} else {
			spec = new EtpkiRSAPrivateKeySpec(mod, BigInteger.ZERO);
		}
	}

	protected void setKeyAddress(long addr){
		EPLogger.logp(EPLogger.FINEST,"setKeyAddress",getClass().getName(),
									"got key address of " + Long.toString(addr));
		keyAddress = addr;
	}
	protected long getKeyAddress(){
		EPLogger.logp(EPLogger.FINEST,"getKeyAddress",getClass().getName(),
									"returning key address of " + Long.toString(keyAddress));
		return keyAddress;
	}
}
