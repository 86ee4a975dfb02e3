package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * Produces AES cipher parameters holding an IV. A spec given through engineInit is used as is.
 * Otherwise random bytes are drawn once and cached in spec.
 */
public class AlgorithmParameterGeneratorAES extends
		AlgorithmParameterGeneratorSpi implements Serializable {
	
	protected int size;
	protected SecureRandom srandom;
	protected IvParameterSpec spec;
	
	/**
	 * Construct a new generator, set it to the default size.
	 */
	public AlgorithmParameterGeneratorAES() {
		String methodName = "AlgorithmParameterGeneratorAES()";
		EPLogger.entering(methodName, this.getClass().getName());
		
		size = KeyGeneratorAES.AES_KEY_LEN_192;
		srandom = null;
		spec = null;
		
		EPLogger.exiting(methodName, this.getClass().getName());
	}

	/* (non-Javadoc)
	 * @see java.security.AlgorithmParameterGeneratorSpi#engineInit(int, java.security.SecureRandom)
	 */
	protected void engineInit(int size, SecureRandom random) {
		String methodName = "engineInit(int size, SecureRandom srandom)";
		EPLogger.entering(methodName, this.getClass().getName());
	
		// Only sizes of 128, 192 or 256 are accepted; others keep the current size.
		if ((size == KeyGeneratorAES.AES_KEY_LEN_128) || (size == KeyGeneratorAES.AES_KEY_LEN_192) || (size == KeyGeneratorAES.AES_KEY_LEN_256))
		{
			this.size = size;
		}	
		this.srandom = random;
		// Clearing spec drops a supplied IV, so generate calls draw new random bytes again.
		spec = null;

		EPLogger.exiting(methodName, this.getClass().getName());
	}

	/* (non-Javadoc)
	 * @see java.security.AlgorithmParameterGeneratorSpi#engineInit(java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	protected void engineInit(AlgorithmParameterSpec genParamSpec,
			SecureRandom random) throws InvalidAlgorithmParameterException {
		String methodName = "engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)";
		EPLogger.entering(methodName, this.getClass().getName());
		
		if (!(genParamSpec instanceof IvParameterSpec)) {
			InvalidAlgorithmParameterException e =
				new InvalidAlgorithmParameterException(
						genParamSpec.getClass() + " is not the correct type of AlgorithmParameterSpec");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e; 
		}

		srandom = srandom;
		// The supplied IV replaces any generated one and is used unchanged by every later generate
		// call.
		spec = (IvParameterSpec)genParamSpec;
		
		EPLogger.exiting(methodName, this.getClass().getName());
	}

	/* (non-Javadoc)
	 * @see java.security.AlgorithmParameterGeneratorSpi#engineGenerateParameters()
	 */
	protected AlgorithmParameters engineGenerateParameters() {
		String methodName = "engineGenerateParameters()";
		EPLogger.entering(methodName, this.getClass().getName());
		
		AlgorithmParameters algParams = null;
		try { 
			algParams =
				AlgorithmParameters.getInstance("AES", EtpkiProvider.name());
			// A supplied IV is used as given; otherwise each call draws a new one.
			IvParameterSpec ivSpec = spec;
			if (ivSpec == null) {
				// An AES IV is one 16-byte block, whatever the key size.
				byte[] bytes = new byte[16]; 
				if (srandom == null) {
					// This falls back to this provider's "ETPKI" SecureRandom and keeps it for
					// later calls.
					srandom = SecureRandom.getInstance("ETPKI", EtpkiProvider.name());
				}
				srandom.nextBytes(bytes);
				ivSpec = new IvParameterSpec(bytes);
			}
			algParams.init(ivSpec);
		} catch (Exception e) {
			EPLogger.logp(EPLogger.SEVERE, methodName , this.getClass().getName(), e.toString());
		}
		
		EPLogger.exiting(methodName, this.getClass().getName());
		return algParams;
	}

}
