package com.ca.security.provider.etpki;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Holds DSA parameters as a DSAParameterSpec. Encoding and decoding go through the DSA
 * AlgorithmParameters of the helper provider from EtpkiProvider.getHelper(). Those calls throw
 * IOException when no helper is available.
 */
public class AlgorithmParametersDSA extends AlgorithmParametersSpi implements Serializable {
	protected DSAParameterSpec dsaspec;
	/**
	 * Instantiates an AlgorithmParametersDSA object.
	 *
	 * @see java.security.AlgorithmParametersSpi#AlgorithmParametersSpi
	 */
	public AlgorithmParametersDSA() {
		String methodName = "AlgorithmParametersDSA()";
		EPLogger.entering(methodName, this.getClass().getName());

		dsaspec = null;
		
		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Initializes this parameters object using the parameters
	 * specified in <code>paramSpec</code>.
	 *
	 * @param the parameter specification.
	 *
	 * @exception InvalidParameterSpecException if the given parameter
	 * specification is inappropriate for the initialization of this parameter
	 * object.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineInit(java.security.spec.AlgorithmParameterSpec)
	 */
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		String methodName = "engineInit(AlgorithmParameterSpec paramSpec)";
		EPLogger.entering(methodName, this.getClass().getName());
		
		if (!(paramSpec instanceof DSAParameterSpec)) {
			InvalidParameterSpecException e = new InvalidParameterSpecException("Not the correct type of AlgorithmParameterSpec");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e; 
		}
		
		// The spec is kept by reference, and p, q and g are not checked here.
		dsaspec = (DSAParameterSpec)paramSpec;
		
		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Imports the specified parameters and decodes them according to the
	 * primary decoding format for parameters. The primary decoding format for
	 * parameters is ASN.1, if an ASN.1 specification for this type of
	 * parameters exists.
	 *
	 * @param params the encoded parameters.
	 *
	 * @exception IOException on decoding errors.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineInit(byte[])
	 */
	protected void engineInit(byte[] params) throws IOException {
		String methodName = "engineInit(byte[] params)";
		EPLogger.entering(methodName, this.getClass().getName());
		
		// Decoding depends entirely on the helper provider; without one, the bytes cannot be read.
		AlgorithmParameters algParams = getEngineFromHelper();
		if (algParams == null) {
			IOException e = new IOException("Unable to decode params");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e;
		}
		
		try {
			algParams.init(params);
			// The helper decodes, and only the resulting DSAParameterSpec is kept; the helper
			// object is dropped.
			dsaspec = algParams.getParameterSpec(DSAParameterSpec.class);
		}
		catch (Exception e) {
			// On failure dsaspec keeps its previous value. The IOException carries the original's
			// text, and its cause is the original's own cause rather than the original exception.
			IOException ioe = new IOException(e.toString());
			ioe.initCause(e.getCause());
			EPLogger.exiting(methodName, this.getClass().getName(), ioe);

			throw ioe;
		}
		
		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Imports the parameters from <code>params</code> and
	 * decodes them according to the specified decoding format.
	 * If <code>format</code> is null, the
	 * primary decoding format for parameters is used. The primary decoding
	 * format is ASN.1, if an ASN.1 specification for these parameters
	 * exists.
	 *
	 * @param params the encoded parameters.
	 *
	 * @param format the name of the decoding format.
	 *
	 * @exception IOException on decoding errors.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineInit(byte[],java.lang.String)
	 */
	protected void engineInit(byte[] params, String format) throws IOException {
		String methodName = "engineInit(byte[] params, String format)";
		EPLogger.entering(methodName, this.getClass().getName());
		
		// This works like engineInit(byte[]), but the format name is handed to the helper
		// unchanged.
		AlgorithmParameters algParams = getEngineFromHelper();
		if (algParams == null) {
			IOException e = new IOException("Unable to decode params");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e;
		}
		
		try {
			algParams.init(params, format);
			dsaspec = algParams.getParameterSpec(DSAParameterSpec.class);
		}
		catch (Exception e) {
			IOException ioe = new IOException(e.toString());
			ioe.initCause(e.getCause());
			EPLogger.exiting(methodName, this.getClass().getName(), ioe);
			throw ioe;
		}
		
		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Returns a (transparent) specification of this parameters object.
	 * <code>paramSpec</code> identifies the specification class in which
	 * the parameters should be returned. Only
	 * <code>DSAParameterSpec.class</code> is accepted.
	 *
	 * @param paramSpec the specification class in which
	 * the parameters should be returned.
	 *
	 * @exception InvalidParameterSpecException if the requested parameter
	 * specification is inappropriate for this parameter object.
	 *
	 * @return the parameter specification.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineGetParameterSpec(java.lang.Class)
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
		String methodName = "engineGetParameterSpec(Class paramSpec)";
		EPLogger.entering(methodName, this.getClass().getName());
		
		// This is an identity check, so only DSAParameterSpec.class itself passes; a subclass or
		// AlgorithmParameterSpec.class is rejected.
		if (paramSpec != DSAParameterSpec.class) {
			InvalidParameterSpecException e =
				new InvalidParameterSpecException("Not the correct type of AlgorithmParameterSpec");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e; 
		}
		
		EPLogger.exiting(methodName, this.getClass().getName());
		// This is null until one of the engineInit methods has succeeded.
		return dsaspec;
	}
	/**
	 * Returns the parameters in their primary encoding format.
	 * The primary encoding format for parameters is ASN.1, if an
	 * ASN.1 specification for these parameters exists.
	 *
	 * @return the parameters encoded using their primary encoding format.
	 *
	 * @exception IOException on encoding errors.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineGetEncoded()
	 */
	protected byte[] engineGetEncoded() throws IOException {
		String methodName = "engineGetEncoded()";
		EPLogger.entering(methodName, this.getClass().getName());
		
		byte[] result = null;
		// With no spec set, null is returned without consulting the helper.
		if (dsaspec != null) {
			AlgorithmParameters algParams = getEngineFromHelper();
			if (algParams == null) {
				IOException e = new IOException("Unable to encode params");
				EPLogger.exiting(methodName, this.getClass().getName(), e);
				throw e;
			}
			
			try {
				// A fresh helper instance is initialized from the stored spec on every call, so no
				// encoding is cached.
				algParams.init(dsaspec);
				result = algParams.getEncoded();
			}
			catch (Exception e) {
				IOException ioe = new IOException(e.toString());
				ioe.initCause(e.getCause());
				EPLogger.exiting(methodName, this.getClass().getName(), ioe);
				throw ioe;
			}
		}
		EPLogger.exiting(methodName, this.getClass().getName());
		return result;
	}
	/**
	 * Returns the parameters in the specified format.
	 *
	 * @param format the name of the decoding format.
	 * If <code>format</code> is null, the
	 * primary encoding format for parameters is used. The primary encoding
	 * format for parameters is ASN.1, if an ASN.1 specification for
	 * these parameters exists.
	 *
	 * @return the parameters encoded using the specified encoding scheme.
	 *
	 * @exception IOException on encoding errors.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineGetEncoded(java.lang.String)
	 */
	protected byte[] engineGetEncoded(String format) throws IOException {
		String methodName = "engineGetEncoded()";
		EPLogger.entering(methodName, this.getClass().getName());

		byte[] result = null;
		if (dsaspec != null) {
			AlgorithmParameters algParams = getEngineFromHelper();
			if (algParams == null) {
				IOException e = new IOException("Unable to encode params");
				EPLogger.exiting(methodName, this.getClass().getName(), e);
				throw e;
			}
			
			try {
				algParams.init(dsaspec);
				// The format, null included, is passed to the helper unchanged.
				result = algParams.getEncoded(format);
			}
			catch (Exception e) {
				IOException ioe = new IOException(e.toString());
				ioe.initCause(e.getCause());
				EPLogger.exiting(methodName, this.getClass().getName(), ioe);
				throw ioe;
			}
		}
		EPLogger.exiting(methodName, this.getClass().getName());
		return result;
	}
	/**
	 * Returns a formatted string describing the parameters.
	 *
	 * @return a formatted string describing the paramteres.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineToString()
	 */
	protected String engineToString() {
		StringBuffer rc = new StringBuffer();
		
		rc.append("etpki DSA Parameters:\n");
		if (dsaspec != null) {
			// Values are printed in hexadecimal without a prefix; p = 255 prints as "ff".
			rc.append("p: " + dsaspec.getP().toString(16) + "\n");
			rc.append("q: " + dsaspec.getQ().toString(16) + "\n");
			rc.append("g: " + dsaspec.getG().toString(16) + "\n");
		}
		else {
			rc.append("null parameters\n");
		}
		
		return rc.toString();
	}
	/**
	 * This method creates an instance of an AlgorithmParameters service defined
	 * by an alternate provider.
	 * 
	 * @return AlgorithmParameters object from helping provider
	 */
	protected AlgorithmParameters getEngineFromHelper() {
		// Returns null when no helper provider is registered or it cannot supply DSA parameters.
		// The exception is dropped, so callers report only a generic message.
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
