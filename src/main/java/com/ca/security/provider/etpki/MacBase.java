package com.ca.security.provider.etpki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/** This class is used as the base class for the specific hashed
 *  message authentication code algorithms.
 */
abstract class MacBase extends MacSpi {

    /**
     * Every byte passed to update is kept in this buffer until doFinal, because the HMAC is
     * computed in a single native call over the whole message.
     */
    protected byte[] rawData;
    /**
     * Native digest identifier that each subclass sets in its constructor. It is passed unchanged
     * to EtpkiJNI.
     */
    protected int type;
    protected Key mkey;
    protected String algorithm;

    /** This constructor prepares the instance for use.
     */
    protected MacBase(String alg) {
        String sourceMethod = "MacBase()";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	rawData = null;
	algorithm = alg;
        EPLogger.exiting(sourceMethod, this.getClass().getName());
    }

    
    // Implement abstract methods of the Macspi interface.
    
    /** Complete the MAC calculation over the data accumulated
        so far. In this implementation,
        Key 'mkey' must exist when engineDoFinal is called.
        @return - returns the HMAC value in byte array, or null
        if the calculation failed. */
    protected byte[] engineDoFinal() {
        String sourceMethod = "engineDoFinal()";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	byte[] hmac = null;
	// The returned length is discarded.
	engineGetMacLength();

	// No update since creation or reset is the empty message. mkey must be set, or this throws
	// NullPointerException.
	if (rawData == null) {
	    rawData = new byte[0];
	}
        try {
	    hmac = EtpkiJNI.hmac(type, rawData, mkey.getEncoded());
        } catch (Exception e) {
	    EPLogger.logp(EPLogger.WARNING, sourceMethod,
			  this.getClass().getName(),
			  e.toString());
        }

        EPLogger.exiting(sourceMethod, this.getClass().getName(), hmac);
	return hmac;
    }

    /** Reset the MAC to the state it was in when created or after
        calling the MAC calculation methods, doFinal. */
    protected void engineReset() {
        String sourceMethod = "engineReset()";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	rawData = null;
        EPLogger.exiting(sourceMethod, this.getClass().getName());
    }

    /** Update the MAC with the byte given. */
    protected void engineUpdate(byte input) {
        String sourceMethod = "engineUpdate(byte input)";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	byte[] toUpdate = new byte[1];
	toUpdate[0] = input;
	engineUpdate(toUpdate, 0, 1);
        EPLogger.exiting(sourceMethod, this.getClass().getName());
    }

    /** Update the MAC with the block of bytes given.
        @param input - The byte array containing the data.
        @param offset - The position in the array to start the
        update process.
        @param len - Number of bytes in the array input that will
        be used in the update process. */
    protected void engineUpdate(byte[] input, int offset, int len) {
        String sourceMethod = "engineUpdate(byte [] input, int offset, int len)";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	if (rawData == null) {
	    rawData = new byte[len];
	    System.arraycopy(input, offset, rawData, 0, len);
	} else {
	    // Each update copies the whole buffer again. Appending n bytes in k calls therefore copies
	    // about k*n/2 bytes, for example 1000 one-byte updates copy about 500,000 bytes.
	    byte[] newRawData = new byte[rawData.length + len];
	    System.arraycopy(rawData, 0, newRawData, 0, rawData.length);
	    System.arraycopy(input, offset, newRawData, rawData.length, len);
	    rawData = newRawData;
	}
        EPLogger.exiting(sourceMethod, this.getClass().getName());
    }

    /** Retrieves the number of bytes in the HMAC. */
    protected int engineGetMacLength() {
        EPLogger.entering("engineGetMacLength()", this.getClass().getName());
        int l = EtpkiJNI.getHmacLength(type);
        EPLogger.exiting("engineGetMacLength()", this.getClass().getName(), new Integer(l));
	return l;
    }

    /** Intializes the instance.
        @param key - The HMAC key.
        @param alg - If supplied, not allowed in this
        implementation and that produces an error.
        @exception InvalidKeyException - Thrown if the key's
        algorithm name does not contain "HMAC".
        @exception InvalidAlgorithmParameterException - Thrown if
        parameters are supplied because that is not supported in
        this implementation. */
    protected void engineInit(Key key, AlgorithmParameterSpec alg) 
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        String sourceMethod = "engineInit(Key key, AlgorithmParameterSpec params)";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	if(alg != null) {
	    InvalidAlgorithmParameterException iape = new
		InvalidAlgorithmParameterException(algorithm +
						   " does not take any parameters");
	    EPLogger.exiting(sourceMethod, this.getClass().getName(), iape);
	    throw iape;
	}
	// Only HMAC keys are accepted.
	if(key.getAlgorithm().toUpperCase().indexOf("HMAC") < 0){
	    InvalidKeyException ik = new InvalidKeyException("Invalid key.");
	    EPLogger.exiting(sourceMethod, this.getClass().getName(), ik);
	    throw ik; 
	} 
	// The key is held by reference, and getEncoded is called only at doFinal.
	mkey = key;
	// A new key starts a new message.
	engineReset();
	EPLogger.exiting(sourceMethod, this.getClass().getName());
    }

    // Declare implementations of specific HMAC algorithms.

    /** A class to implement an HMAC using the
        MD5 hash. */
    static public final class MD5 extends MacBase {
	/** Preare the instance for use with the MD5 hash. */
	public MD5() {
	    super("HmacMD5");
	    String sourceMethod = "MD5()";
	    EPLogger.entering(sourceMethod, this.getClass().getName());
	    type = EtpkiJNI.getMD5DigestType();
	    EPLogger.exiting(sourceMethod, this.getClass().getName());
	}
	/** Returns a copy of this MAC, including its key and accumulated data. */
	public Object clone() throws CloneNotSupportedException {
	    MD5 newMac = new MD5();
	    // The clone shares the key object but gets its own copy of the accumulated data, so
	    // updating one instance does not change the other.
	    newMac.mkey = mkey;
	    if (rawData != null) {
		newMac.rawData = new byte[rawData.length];
		System.arraycopy(rawData, 0, newMac.rawData, 
				 0, rawData.length);
	    }
	    return newMac;
	}
    }

    /** A class to implement an HMAC using the
        SHA-1 hash. */
    static public final class SHA1 extends MacBase {
	/** Preare the instance for use with the SHA-1 hash. */
	public SHA1() {
	    super("HmacSHA1");
	    String sourceMethod = "SHA1()";
	    EPLogger.entering(sourceMethod, this.getClass().getName());
	    type = EtpkiJNI.getSHA1DigestType();
	    EPLogger.exiting(sourceMethod, this.getClass().getName());
	}
	/** Returns a copy of this MAC, including its key and accumulated data. */
	public Object clone() throws CloneNotSupportedException {
	    SHA1 newMac = new SHA1();
	    newMac.mkey = mkey;
	    if (rawData != null) {
		newMac.rawData = new byte[rawData.length];
		System.arraycopy(rawData, 0, newMac.rawData, 
				 0, rawData.length);
	    }
	    return newMac;
	}
    }
}
