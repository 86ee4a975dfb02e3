package com.ca.security.provider.etpki;

import java.io.Serializable;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * Produces DSA domain parameters. It either returns a DSAParameterSpec given through engineInit,
 * or builds new ones through EtpkiJNI.genDSAParms for the set size.
 */
public class AlgorithmParameterGeneratorDSA extends AlgorithmParameterGeneratorSpi implements Serializable {
	protected int size;
	protected SecureRandom srandom;
	protected DSAParameterSpec dsaspec;
	/**
	 * Instantiates an AlgorithmParameterGeneratorDSA object.
	 *
	 * @see java.lang.Object
	 */
	public AlgorithmParameterGeneratorDSA() {
		String methodName = "AlgorithmParameterGeneratorDSA()";
		EPLogger.entering(methodName, this.getClass().getName());

		// The toolkit's default length until engineInit(int, ...) sets another; the size is
		// passed to genDSAParms unchecked.
		size = EtpkiJNI.getDSAKeyGenDefaultKeyLen();
		srandom = null;
		dsaspec = null;
		
		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Generates a parameter object for the specified algorithm, using the
	 * specified size and a source of randomness.
	 *
	 * @param size the size (in bits) of the prime modulus.
	 * @param random the source of randomness to use to generate the
	 *		    parameters.
	 *
	 * @see java.security.AlgorithmParameterGeneratorSpi#engineInit(int,java.security.SecureRandom)
	 */
	protected void engineInit(int size, SecureRandom random) {
		String methodName = "engineInit(int size, SecureRandom srandom)";
		EPLogger.entering(methodName, this.getClass().getName());
	
		this.size = size;
		this.srandom = random;
		// Clearing dsaspec makes the next generate call build parameters for the new size.
		dsaspec = null;
		EPLogger.exiting(methodName, this.getClass().getName());
	}

	/**
	 * Generates a parameter object for the specified algorithm, using the
	 * specified set of initialisation values.
	 *
	 * @param genParamSpec the set of algorithm-specific parameter generation values.
	 * @param random the source of randomness to use to generate the
	 *		    parameters.
	 * @exception InvalidAlgorithmParameterException if the given parameter
	 * generation values are inappropriate for this parameter generator.
	 *
	 * @see java.security.AlgorithmParameterGeneratorSpi#engineInit(AlgorithmParameterSpec,SecureRandom)
	 */
	protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
		String methodName = "engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)";
		EPLogger.entering(methodName, this.getClass().getName());
		
		if (!(genParamSpec instanceof DSAParameterSpec)) {
			InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException("Not the correct type of AlgorithmParameterSpec");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e; 
		}
		
	    srandom = srandom;
	    // A supplied spec takes precedence over size in every later generate call.
	    dsaspec = (DSAParameterSpec)genParamSpec;
		
		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Generates the parameters.
	 *
	 * @return new algorithm parameters
	 *
	 * @see java.security.AlgorithmParameterGeneratorSpi#engineGenerateParameters()
	 */
	protected AlgorithmParameters engineGenerateParameters() {
		String methodName = "engineGenerateParameters()";
		EPLogger.entering(methodName, this.getClass().getName());
		
		AlgorithmParameters algParams = null;
		try { 
			algParams = AlgorithmParameters.getInstance("DSA", EtpkiProvider.name());
			// Generated parameters are not cached. Each call without a supplied spec builds a new
			// set.
			if (dsaspec != null) {
				algParams.init(dsaspec);
			} else {
				// Without a SecureRandom the seed stays null. With one, the seed is size bytes
				// long; a size of 1024 asks for a 1024-byte seed.
				byte[] seed = null;
				if (srandom != null)
					seed = srandom.generateSeed(size);
	
				algParams.init(EtpkiJNI.genDSAParms(size, seed));
			}
		} catch (Exception e) {
			EPLogger.logp(EPLogger.SEVERE, methodName , this.getClass().getName(), e.toString());
		}
		
		EPLogger.exiting(methodName, this.getClass().getName());
		algParams.toString();
		return algParams;
	}
	/**
	 * This method creates an instance of an AlgorithmParameters service defined
	 * by an alternate provider.
	 * 
	 * @return AlgorithmParameters object from helping provider
	 */
	protected AlgorithmParameters getEngineFromHelper() {
		AlgorithmParameters algParams = null;
		Provider helper = EtpkiProvider.getHelper();
		if (helper != null) {
			try {
				algParams = AlgorithmParameters.getInstance("DSA", helper);
			} catch (Exception e) {
				;
			}
		}
		return algParams;
	}

}
