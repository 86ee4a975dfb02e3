/*
 * Generates triple-DES secret keys for the JCA KeyGenerator API by calling native code through
 * EtpkiJNI. The init methods record a random source and, in the int form, a key size.
 * engineGenerateKey reads both: it draws a 24-byte seed when a random source is set and builds
 * either a two-key or a three-key encoding. If generation fails, the error is logged and the
 * method returns null instead of throwing.
 */
package com.ca.security.provider.etpki;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class KeyGeneratorDESede
		extends KeyGeneratorSpi
{
	/**
	 * Starts at 0, which matches neither length constant, so a generator given no valid size takes
	 * the three-key branch in engineGenerateKey.
	 */
	protected int keySize;
	protected SecureRandom srandom;

	public KeyGeneratorDESede()
	{
		// The provider integrity check runs before any key can be generated by this instance.
		EtpkiProvider.selfIntegrityChecking();
		keySize = 0;
	}

	protected void engineInit(SecureRandom random)
	{
		this.srandom = random;
	}

	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException
	{
		String theMethodName = "engineInit(AlgorithmParameterSpec params, SecureRandom random)";
		EPLogger.entering(theMethodName, this.getClass().getName());

		// first thing is to make sure the params is null
		if (params != null)
		{
			InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
					"Invalid triple DES specification.");
			EPLogger.exiting(theMethodName, this.getClass().getName(), e);
			throw e;
		}
		this.srandom = random;

		EPLogger.exiting(theMethodName, this.getClass().getName());
	}

	protected void engineInit(int keysize, SecureRandom random)
	{
		String theMethodName = "engineInit(int keysize, SecureRandom srandom)";
		EPLogger.entering(theMethodName, this.getClass().getName());

		// Sizes other than the two constants are logged and dropped, and the previous keySize is
		// kept; the random source is still replaced below.
		if ( keysize == EtpkiDESedeKey.ETPKI_3KEY_3DES_KEY_LEN)
		{ this.keySize = keysize; }
		else if ( keysize == EtpkiDESedeKey.ETPKI_2KEY_3DES_KEY_LEN)
		{ this.keySize = keysize; }
		else
		{ // just ignore
			EPLogger.logp( EPLogger.FINEST, theMethodName, this.getClass().getName(),
			 "Invalid key size, ignoring it.");
		}

		this.srandom = random;
		EPLogger.exiting(theMethodName, this.getClass().getName());
	}

	protected SecretKey engineGenerateKey()
	{
		String theMethodName = "engineGenerateKey()";
		EPLogger.entering(theMethodName, this.getClass().getName());
		EtpkiDESedeKey key = null;
		try {
			byte[] seed = null;
			// With no random source the seed stays null, and null is what the native generator
			// receives.
			if ( srandom != null)
			{
			  seed = srandom.generateSeed(24);
			}
			byte[] keyEncoding = null;
			if ( keySize == EtpkiDESedeKey.ETPKI_2KEY_3DES_KEY_LEN)
			{// 2-key triple DES: the first key is repeated as the third
				byte[] des2keyEncoding = EtpkiJNI.generateDES2Key(seed);
				// The first key is repeated by copying the whole native result and then its first
				// 8 bytes after it; for a 16-byte result K1||K2 this gives K1||K2||K1. If the
				// target array is shorter than the native result plus 8, arraycopy throws and the
				// catch below returns null.
				keyEncoding = new byte[EtpkiDESedeKey.ETPKI_3KEY_3DES_KEY_LEN];
				System.arraycopy(des2keyEncoding, 0, keyEncoding, 0, des2keyEncoding.length);
				System.arraycopy(des2keyEncoding, 0, keyEncoding, des2keyEncoding.length, 8);
			}
			else
			{// three key triple DES
			  keyEncoding = EtpkiJNI.generateDES3Key(seed);
			}
			  
			EPLogger.logp(EPLogger.SEVERE, theMethodName, this.getClass().getName(), 
			 "generated key has length " + Integer.toString( keyEncoding.length));
			key = new EtpkiDESedeKey(keyEncoding);
		} catch (Exception e) {
		   EPLogger.logp( EPLogger.SEVERE, theMethodName, this.getClass().getName(), e.toString());
		}

		EPLogger.exiting(theMethodName, this.getClass().getName());

		return key;
	}
}
